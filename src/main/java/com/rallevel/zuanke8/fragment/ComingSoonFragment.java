/*
 * Shows a placeholder layout whose two tip views each answer a click with a short "not open yet"
 * toast; the clicks are wired by the xUtils Event annotations when BaseFragment injects the view.
 */
package com.rallevel.zuanke8.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rallevel.zuanke8.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.fragment_act)
public class ComingSoonFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Event(R.id.f_t_firsttip)
    private void onFirstTipClick(View view){
        Toast.makeText(activity, "暂未开放", Toast.LENGTH_SHORT).show();
    }

    @Event(R.id.f_t_secondtip)
    private void onSecondTipClick(View view){
        Toast.makeText(activity, "暂未开放", Toast.LENGTH_SHORT).show();
    }

}
