/*
 * Main screen hosting four fragment pages in a MyViewPager, with a "mine" panel laid over them.
 * The unread count lives in the shared App.noReadInfo. It is filled by a NoReadEntity request, by
 * "com.rallevel.zuanke8.noread" broadcasts, and lowered by other screens; noReadView shows it. The
 * login entry either logs out locally or opens LoginActivity. The user name and login label are
 * redrawn after a token change or a failed request.
 */
package com.rallevel.zuanke8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.rallevel.zuanke8.entity.Error;
import com.rallevel.zuanke8.entity.NoReadEntity;
import com.rallevel.zuanke8.entity.Result;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.fragment.ComingSoonFragment;
import com.rallevel.zuanke8.fragment.ConcernFragment;
import com.rallevel.zuanke8.fragment.HomeFragment;
import com.rallevel.zuanke8.fragment.PlateFragment;
import com.rallevel.zuanke8.service.LongRunningService;
import com.rallevel.zuanke8.util.ApiConfig;
import com.rallevel.zuanke8.view.MyViewPager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 主界面: the tab pages (home, plates, listened posts, coming soon) and the "mine" section, which
 * holds one entry per screen that nothing else opens.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    @ViewInject(R.id.a_m_vp)
    MyViewPager viewPager;
    @ViewInject(R.id.a_m_mine)
    View mineLayout;
    @ViewInject(R.id.a_m_name)
    TextView nameView;
    @ViewInject(R.id.a_m_login)
    TextView loginView;
    @ViewInject(R.id.a_m_noread)
    TextView noReadView;

    BroadcastReceiver noReadReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is turned off so a horizontal drag never closes this screen.
        swipeBackLayout.swipeEnabled = false;
        // All four pages stay alive; HomeFragment puts its own pages into its child manager.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        noReadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The count arrives as a string extra, e.g. "3" gives 3 and shows the badge; a
                // missing or non-numeric extra makes Integer.valueOf throw.
                int all = Integer.valueOf(intent.getStringExtra("noread"));
                App.noReadInfo.All = all;
                showNoRead(all);
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(noReadReceiver, new IntentFilter("com.rallevel.zuanke8.noread"));

        showUser();
        NoReadEntity noRead = new NoReadEntity(this);
        App.noReadInfo = noRead.new Info(); // all 0 until the unread answer replaces it
        // onRequestResult does not check requestType and casts every result to
        // NoReadEntity.Entity, so this activity sends no other kind of request.
        noRead.request(0);
        // Started on every onCreate; starting a service that is already running only delivers
        // another start command.
        startService(new Intent(this, LongRunningService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message screens lower App.noReadInfo as they mark things read.
        showNoRead(App.noReadInfo.All);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(noReadReceiver);
        super.onDestroy();
    }

    @Override
    public void onTokenChanged() {
        // The name and label are redrawn and the unread count is fetched again for the new login.
        super.onTokenChanged();
        showUser();
        new NoReadEntity(this).request(0);
    }

    @Override
    public void onRequestResult(Result result, int requestType) {
        App.noReadInfo = ((NoReadEntity.Entity) result).data;
        showNoRead(App.noReadInfo.All);
    }

    @Override
    public void onFailed(Error error, int requestType) {
        super.onFailed(error, requestType);
        // A login the server no longer knows has just been cleared.
        showUser();
    }

    private void showUser() {
        nameView.setText(UserInfo.getInstance().UserName);
        // A UserID above 0 means logged in; the label then offers logout (退出登录), otherwise login
        // (登录).
        loginView.setText(UserInfo.getInstance().UserID > 0 ? "退出登录" : "登录");
    }

    private void showNoRead(int all) {
        // A count of zero or below hides the badge.
        noReadView.setText(all + "");
        noReadView.setVisibility(all > 0 ? View.VISIBLE : View.GONE);
    }

    @Event({R.id.a_m_home, R.id.a_m_plate, R.id.a_m_concern, R.id.a_m_act})
    private void onTabClick(View v) {
        mineLayout.setVisibility(View.GONE);
        // Each tab's tag is its page index as a string, e.g. "2" selects ConcernFragment; hiding
        // mineLayout first uncovers the pager.
        viewPager.setCurrentItem(Integer.valueOf((String) v.getTag()));
    }

    @Event(R.id.a_m_me)
    private void onMineClick(View v) {
        mineLayout.setVisibility(View.VISIBLE);
    }

    @Event(R.id.a_m_login)
    private void onLoginClick(View v) {
        // Logout is local only: the user is cleared and saved, the shared unread info is reset and
        // both views are redrawn, with no server call.
        if (UserInfo.getInstance().UserID > 0) {
            UserInfo.getInstance().clearUserInfo();
            UserInfo.getInstance().saveUserInfo(this);
            App.clearNoReadInfo();
            showNoRead(0);
            showUser();
        } else {
            // LoginActivity answers RESULT_OK under this code when the login succeeds.
            startActivityForResult(new Intent(this, LoginActivity.class), ApiConfig.loginRequestCode);
        }
    }

    @Event({R.id.a_m_question, R.id.a_m_atme, R.id.a_m_replyme, R.id.a_m_concernmsg, R.id.a_m_sysnote,
            R.id.a_m_notifyset, R.id.a_m_letter, R.id.a_m_collect, R.id.a_m_history, R.id.a_m_myreply,
            R.id.a_m_userreply, R.id.a_m_theme, R.id.a_m_follows, R.id.a_m_fans, R.id.a_m_about})
    private void onEntryClick(View v) {
        // The tag names the screen; those that read "uid" and "name" get the logged-in user's.
        Intent intent = new Intent().setClassName(this, (String) v.getTag());
        // UserID is sent as text; when nobody is logged in, the extras carry whatever UserInfo
        // holds at that moment.
        intent.putExtra("uid", UserInfo.getInstance().UserID + "");
        intent.putExtra("name", UserInfo.getInstance().UserName);
        startActivity(intent);
    }

    class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 match the tab tags; any other position falls through to
            // ComingSoonFragment.
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new PlateFragment();
                case 2:
                    return new ConcernFragment();
                default:
                    return new ComingSoonFragment();
            }
        }

        @Override
        public int getCount() {
            // Four pages, all of which the offscreen limit of 3 keeps alive.
            return 4;
        }
    }
}
