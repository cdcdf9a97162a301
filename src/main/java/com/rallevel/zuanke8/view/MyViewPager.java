/*
 * Adds no behaviour to ViewPager; its own type is what lets this pager be told apart from other
 * views in the tree.
 */
package com.rallevel.zuanke8.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home pager; SwipeBackLayout finds it in the view tree and lets it keep horizontal drags
 * while it is past its first page.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
