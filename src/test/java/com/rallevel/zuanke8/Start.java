package com.rallevel.zuanke8;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallevel.zuanke8.fragment.HomeFragment2;
import com.rallevel.zuanke8.view.CustomParentLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the forum server replacement, points the app at it, launches
 * the launcher activity as the system would, waits for the hot list and prints what the screen
 * shows. Run: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("forum server replacement at " + TestEnv.server().restBase());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView hot = list(main, HomeFragment2.class);
        TestEnv.waitFor(() -> hot.isShown() && hot.getChildCount() > 1);
        StringBuilder out = new StringBuilder("\n").append(texts(main.findViewById(R.id.f_h_platclick).getParent()));
        for (int i = 0; i < hot.getChildCount(); i++) {
            out.append("\n  ").append(texts(hot.getChildAt(i)));
        }
        out.append("\n").append(texts(main.findViewById(R.id.a_m_me).getParent()));
        System.out.println(out);
    }

    /** The list of the main screen's page (or home page) of the given class. */
    static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        TestEnv.waitFor(() -> page(main, page) != null && page(main, page).getView() != null);
        return ((CustomParentLayout) page(main, page).getView()).getRecyclerView();
    }

    static Fragment page(MainActivity main, Class<? extends Fragment> page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page == f.getClass()) {
                return f;
            }
        }
        return null;
    }

    /** The shown texts under v, in order, joined by " | ". */
    static String texts(Object v) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return ((View) v).isShown() && t.length() > 0 ? t.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && ((View) v).isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
