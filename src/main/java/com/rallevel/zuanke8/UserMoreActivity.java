/*
 * Shows a static layout whose back control closes the screen.
 */
package com.rallevel.zuanke8;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_usermore)
public class UserMoreActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Event(R.id.a_u_back)
    private void back(View v){
        finish();
    }
}
