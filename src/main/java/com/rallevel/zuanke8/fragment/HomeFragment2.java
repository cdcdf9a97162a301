/*
 * Installs its own request object before the base syncUserToken runs, so NewFragment's recent-list
 * calls go to requestHomeList instead. The object is created once and then reused.
 */
package com.rallevel.zuanke8.fragment;

import com.rallevel.zuanke8.entity.HomeListEntity;

/**
 * 首页热门文章列表: NewFragment's list, layouts and request codes over the hot threads (module re)
 * instead of the newest ones.
 */
public class HomeFragment2 extends NewFragment {

    @Override
    public void syncUserToken() {
        if (homeRequest == null) {
            homeRequest = new HomeListEntity(this) {
                @Override
                public void requestRecentList(int flag, int page) {
                    requestHomeList(flag, page);
                }
            };
        }
        super.syncUserToken();
    }
}
