/*
 * Lets the user close an activity by swiping its content to the right. attach() moves the window's
 * existing content root into this FrameLayout and puts this layout in its place, so scrolling this
 * layout moves the whole screen. onInterceptTouchEvent takes over a gesture once it moves far
 * enough right with little vertical drift, unless it starts over a MyViewPager that is not on its
 * first page. onTouchEvent then scrolls the content with the finger. On release it either animates
 * the content off-screen, and computeScroll finishes the activity when that ends, or animates it
 * back to rest. A shadow strip is drawn along the content's left edge.
 */
package com.rallevel.zuanke8.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.rallevel.zuanke8.R;

import java.util.LinkedList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {
    private static final String TAG = "SwipeBackLayout";

    private Activity activity;
    /**
     * Set in attach to the parent of the moved content, which is this layout, so its scroll
     * position is the swipe offset (negative when moved right).
     */
    private View contentParent;
    /**
     * Width captured on layout; sets the finish thresholds and the scroll-out distance.
     */
    private int viewWidth;
    private boolean dragging;
    /**
     * Decided on ACTION_UP and read by computeScroll once the scroll-out animation ends.
     */
    private boolean shouldFinish;

    public boolean swipeEnabled = true;

    private Scroller scroller;
    private Drawable shadowDrawable;

    private VelocityTracker velocityTracker = null;

    /**
     * Filled by collectViewPagers on each changed layout, appended to without being cleared.
     */
    private List<MyViewPager> viewPagers = new LinkedList<MyViewPager>();

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        shadowDrawable = getResources().getDrawable(R.mipmap.shadow_left);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set at ACTION_DOWN in onInterceptTouchEvent and used on ACTION_UP to time the gesture.
     */
    long touchDownTime = 0;
    long touchUpTime = 0;


    public void attach(Activity activity) {
        this.activity = activity;
        // The theme's windowBackground resource id, or 0 if none, is given to the moved content so
        // it carries its own background while sliding.
        TypedArray windowBackground = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int windowBg = windowBackground.getResourceId(0, 0);
        windowBackground.recycle();
        // The decor view's first child is the current content root. It must be removed from the
        // decor before it can be added here, and then this layout takes its place in the decor.
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup oldContent = (ViewGroup) parent.getChildAt(0);
        oldContent.setBackgroundResource(windowBg);
        parent.removeView(oldContent);
        addView(oldContent);
        setContentView(oldContent);
        parent.addView(this);
    }

    private void setContentView(View child) {
        contentParent = (View) child.getParent();
    }

    /**
     * Thresholds in raw pixels: at least 30 px to the right, with under 80 px of vertical drift.
     */
    private int minSwipeDistance = 30;
    //避免侧滑时上下偏移量过大
    private int maxVerticalDrift = 80;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled)
            return super.onInterceptTouchEvent(ev);
        // A pager on a later page keeps the gesture so it can page back; only on page 0 does a
        // right swipe close the activity.
        MyViewPager viewPager = findTouchedViewPager(viewPagers, ev);
        Log.i(TAG, "mViewPager = " + viewPager);
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            return super.onInterceptTouchEvent(ev);
        }
        int x;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                // lastX starts at the down point so the first dx in onTouchEvent is measured from
                // there.
                downX = lastX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                x = (int) ev.getRawX() - downX;
                // Example: 40 px right and 20 px down is intercepted, and later events go to
                // onTouchEvent; leftward moves give a negative x and are never intercepted.
                if (x > minSwipeDistance && Math.abs((int) ev.getRawY() - downY) < maxVerticalDrift) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private int downX;
    private int downY;
    private int lastX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled)
            return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchUpTime = System.currentTimeMillis();
                // The gesture duration in milliseconds.
                long gestureDuration = touchUpTime - touchDownTime;
                Log.v(TAG, "x轴滑动速率》》》》" + gestureDuration);
                dragging = false;
                // Example with viewWidth 1080: finish when scrollX is at most -540, or when the
                // gesture took 200 ms or less and the content moved more than 135 px.
                if (contentParent.getScrollX() <= -viewWidth / 2 || (gestureDuration <= 200 && Math.abs(contentParent.getScrollX()) > (Math.abs(viewWidth) / 8))) {
                    shouldFinish = true;
                    scrollOut();
                } else {
                    scrollBack();
                    shouldFinish = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scrollBack();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getRawX();
                // Moving right makes dx negative, and scrollBy with a negative value shifts the
                // content right.
                int dx = lastX - x;
                lastX = x;

                if (x - downX > minSwipeDistance && Math.abs((int) event.getRawY() - downY) < maxVerticalDrift) {
                    dragging = true;
                }
                // Content is scrolled only while the finger is at or right of where it went down.
                if (x - downX >= 0 && dragging) {
                    contentParent.scrollBy(dx, 0);
                }

                break;
            default:

                break;
        }
        // Returning true keeps the rest of the gesture coming to this method.
        return true;
    }

    /**
     * Depth-first search; it does not look inside a MyViewPager for nested pagers.
     */
    private void collectViewPagers(List<MyViewPager> vps, ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof MyViewPager) {
                vps.add((MyViewPager) v);
            }
            else if (v instanceof ViewGroup) {
                collectViewPagers(vps, (ViewGroup) v);
            }
        }
    }

    /**
     * Each pager's bounds are mapped into this layout's coordinates and tested against the event's
     * local x and y; the first pager that contains the point is returned.
     */
    private MyViewPager findTouchedViewPager(List<MyViewPager> vps, MotionEvent ev) {
        if (vps == null || vps.size() == 0)
            return null;
        Rect rdRect = new Rect();
        for (MyViewPager vp : vps) {
            rdRect.set(0, 0, vp.getWidth(), vp.getHeight());
            offsetDescendantRectToMyCoords(vp, rdRect);
            if (rdRect.contains((int) ev.getX(), (int) ev.getY())) {
                return vp;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            viewWidth = this.getWidth();
            collectViewPagers(viewPagers, this);
            Log.i(TAG, "ViewPager size = " + viewPagers.size());

        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null && contentParent != null) {
            // A strip as wide as the drawable's intrinsic width, ending at the content's left edge
            // and as tall as the content.
            int left = contentParent.getLeft() - shadowDrawable.getIntrinsicWidth();
            int right = left + shadowDrawable.getIntrinsicWidth();
            int top = contentParent.getTop();
            int bottom = contentParent.getBottom();
            shadowDrawable.setBounds(left, top, right, bottom);
            shadowDrawable.draw(canvas);
        }

    }

    private void scrollOut() {
        // Example: width 1080 and scrollX -400 give dx 680; the content scrolls by -679 to -1079
        // over 680 ms, one millisecond per pixel.
        int dx = viewWidth + contentParent.getScrollX();
        scroller.startScroll(contentParent.getScrollX(), 0, -dx + 1, 0, Math.abs(dx));
        postInvalidate();
    }


    private void scrollBack() {
        int dx = contentParent.getScrollX();
        // Returns to scrollX 0, with a duration in ms equal to the distance in px.
        scroller.startScroll(contentParent.getScrollX(), 0, -dx, 0, Math.abs(dx));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's position and asks for another frame. On the frame
        // where the scroller reaches its end, the activity is finished if a scroll-out was chosen.
        if (scroller.computeScrollOffset()) {
            contentParent.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();

            if (scroller.isFinished()) {
                if (shouldFinish) {
                    activity.finish();
                }
            }
        }
    }

}
