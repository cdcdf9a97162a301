/*
 * Launches the main activity against the test forum server and prints its screen as text. It
 * prints the server's base, then the shown texts around the home page header, each laid-out row of
 * the home list and the container around the "me" view.
 */
package com.rallevel.zuanke8;

import static com.rallevel.zuanke8.TestEnv.*;

import android.support.v7.widget.RecyclerView;

import com.rallevel.zuanke8.fragment.HomeFragment2;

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
        System.out.println("forum server replacement at " + server().restBase());
        // setup() takes the activity through create, start, resume and visible as a launch would;
        // it does not go through TestEnv.open, so no store lock is held.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the home page's list has more than one child laid out.
        RecyclerView hot = rows(main, HomeFragment2.class);
        StringBuilder out = new StringBuilder("\n").append(texts(main.findViewById(R.id.f_h_platclick).getParent()));
        // Only rows currently laid out are children, so rows beyond the screen are not printed.
        for (int i = 0; i < hot.getChildCount(); i++) {
            out.append("\n  ").append(texts(hot.getChildAt(i)));
        }
        out.append("\n").append(texts(main.findViewById(R.id.a_m_me).getParent()));
        System.out.println(out);
    }
}
