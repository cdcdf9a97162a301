/*
 * Hosts the home tabs: a MyViewPager whose pages HomePagerAdapter creates in this fragment's child
 * fragment manager, above a header of tab labels and underline bars. Tab clicks move the pager,
 * and each page change calls selectTab, so the header follows both taps and swipes. The adapter
 * reports two pages, a HomeFragment2 at 0 and a NewFragment at 1. It keeps the instances it
 * creates in fields, so syncUserToken can forward a token change to the page on screen.
 */
package com.rallevel.zuanke8.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.rallevel.zuanke8.R;
import com.rallevel.zuanke8.SelectPlatActivity;
import com.rallevel.zuanke8.util.DialogUtil;
import com.rallevel.zuanke8.view.MyViewPager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_home)
public class HomeFragment extends BaseFragment {

    @ViewInject(R.id.f_h_vp)
    MyViewPager viewPager;
    @ViewInject(R.id.f_h_tvhot)
    TextView hotTab;
    @ViewInject(R.id.f_h_tvnew)
    TextView newTab;
    @ViewInject(R.id.f_h_tvconcern)
    TextView concernTab;
    @ViewInject(R.id.f_h_tvzhuan)
    TextView zhuanTab;
    @ViewInject(R.id.f_h_bar)
    View hotBar;
    @ViewInject(R.id.f_h_barnew)
    View newBar;
    @ViewInject(R.id.f_h_barconcern)
    View concernBar;
    @ViewInject(R.id.f_h_barzhuan)
    View zhuanBar;

    HomePagerAdapter pagerAdapter;
    HomeFragment2 hotFragment;
    ComingSoonFragment comingSoonFragment;
    ConcernFragment concernFragment;
    NewFragment newFragment;

    /**
     * Starts at -1 so the first selectTab call has no previous tab to reset.
     */
    int currentTab = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v("111", "MainActivity--" + activity.getTaskId());
        // Styles the first tab before the pager exists; both calls need the views injected by
        // super.
        selectTab(0);
        setupPager();
    }

    private void setupPager() {
        // The pages are added to this fragment's child manager.
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Keeps the header in step with the page on screen, whether it arrived by tab
                // click or swipe.
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void syncUserToken() {
        super.syncUserToken();
        // On the first visible call, BaseFragment runs this before setting hasLoaded, so
        // forwarding happens only on later token changes. The null checks cover a sync that
        // arrives before the view and pager are set up.
        if (hasLoaded && pagerAdapter != null && viewPager != null) {
            BaseFragment current = null;
            // Maps the shown position to the page instance stored by getItem; a position whose
            // field is null forwards nothing.
            switch (viewPager.getCurrentItem()){
                case 0:
                    current = hotFragment;
                    break;
                case 1:
                    current = newFragment;
                    break;
                case 2:
                    current = comingSoonFragment;
                    break;
            }
            if (current != null){
                current.syncUserToken();
            }
        }
    }

    @Event(R.id.f_h_platclick)
    private void onSelectPlatClick(View v) {
        // The platform picker opens only when promptLoginIfNeeded returns false.
        if (!DialogUtil.promptLoginIfNeeded(activity)) {
            Intent intent = new Intent(activity, SelectPlatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    @Event(R.id.f_h_hotclick)
    private void onHotTabClick(View v) {
        viewPager.setCurrentItem(0);
    }

    @Event(R.id.f_h_newclick)
    private void onNewTabClick(View v) {
        viewPager.setCurrentItem(1);
    }

    @Event(R.id.f_h_concernclick)
    private void onConcernTabClick(View v) {
        viewPager.setCurrentItem(2);
    }

    @Event(R.id.f_h_zhuanclick)
    private void onZhuanTabClick(View v) {
        viewPager.setCurrentItem(3);
    }

    /**
     * First resets the previous tab to size 16, normal weight and a hidden bar, then gives the new
     * one size 18, fake bold and a visible bar. E.g. going from 0 to 1 restores the hot tab,
     * highlights the new tab and stores 1. A call with the current position does nothing, and
     * positions without a case only update currentTab.
     */
    private void selectTab(int pos) {
        if (pos != currentTab) {
            switch (currentTab) {
                case 0:
                    hotTab.setTextSize(16);
                    hotTab.getPaint().setFakeBoldText(false);
                    hotBar.setVisibility(View.GONE);
                    break;
                case 1:
                    newTab.setTextSize(16);
                    newTab.getPaint().setFakeBoldText(false);
                    newBar.setVisibility(View.GONE);
                    break;
                case 2:
                    zhuanTab.setTextSize(16);
                    zhuanTab.getPaint().setFakeBoldText(false);
                    zhuanBar.setVisibility(View.GONE);
                    break;
            }
            switch (pos) {
                case 0:
                    hotTab.setTextSize(18);
                    hotTab.getPaint().setFakeBoldText(true);
                    hotBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    newTab.setTextSize(18);
                    newTab.getPaint().setFakeBoldText(true);
                    newBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    zhuanTab.setTextSize(18);
                    zhuanTab.getPaint().setFakeBoldText(true);
                    zhuanBar.setVisibility(View.VISIBLE);
                    break;
            }
            currentTab = pos;
        }
    }

    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its manager has no fragment for the position
         * yet, so each field holds the instance made at that time.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    hotFragment = new HomeFragment2();
                    fragment = hotFragment;
                    break;
                case 1:
                    newFragment = new NewFragment();
                    fragment = newFragment;
                    break;
                default:
                    hotFragment = new HomeFragment2();
                    fragment = hotFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The pager is told there are exactly two pages.
            return 2;
        }
    }

}
