/*
 * Turns a vertical LinearLayout into a pull-to-refresh list: an inflated header is inserted above
 * the RecyclerView child and hidden by a negative top margin equal to its height. After the first
 * layout, dispatchTouchEvent drives everything. ACTION_DOWN calls checkCanPull, which may set
 * state to statePulling. ACTION_MOVE then moves the header down by a third of the finger travel
 * and switches between statePulling and stateRelease at refreshThreshold. ACTION_UP either hides
 * the header again or shows it fully, animates the arrows and calls the RefreshListener. The int
 * state field is shared by all these steps, and reset() returns the header to hidden and idle.
 */
package com.rallevel.zuanke8.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallevel.zuanke8.R;

import org.xutils.common.util.DensityUtil;

public class MRecyclerView extends LinearLayout {

    /**
     * Child index 1 (the header holds index 0), assigned during the first layout; null before
     * that.
     */
    public RecyclerView recyclerView;
    public View firstItemView;

    public int maxHeaderHeight = 0;
    /**
     * How far, in px (110dp), each arrow slides down in animateArrows.
     */
    public int arrowTravelHeight = 0;
    public int headerHeightCopy = 0;
    /**
     * The header offset at which a release starts a refresh: 3/5 of the header height, compared
     * against the already divided pull distance. Example: a 100 px header gives 60, so the finger
     * must travel 180 px.
     */
    public int refreshThreshold = 0;
    public int pullOffset = 0;
    /**
     * Holds one of the six values below; applyState switches on the same numbers as literals 0 to
     * 5.
     */
    public int state = 0;
    public int stateIdle = 0;
    public int statePulling = 1;
    public int stateRelease = 2;
    public int stateRefreshing = 3;
    public int stateBusy = 4;
    public int stateDone = 5;

    public ImageView headerImage;
    private View headerView;
    public ImageView arrowFirst, arrowSecond, arrowThird;
    /**
     * Makes the header measurement in onLayout run once, on the first layout that reports a
     * change.
     */
    private boolean initialized = false;
    private int headerHeight;
    MarginLayoutParams headerParams;
    public RefreshListener refreshListener;
    /**
     * Current header offset in px; dispatchTouchEvent declares a local with the same name, so it
     * writes this one through this.pullDistance.
     */
    int pullDistance = 0;
    /**
     * Raw screen Y at ACTION_DOWN, the reference for each later ACTION_MOVE.
     */
    float touchStartY = 0;
    boolean pullEnabled = true;

    private boolean canPull = false;

    public MRecyclerView(Context context) {
        this(context, null);
    }

    public MRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // DensityUtil.dip2px converts dp values to device pixels.
        maxHeaderHeight = DensityUtil.dip2px(160);
        arrowTravelHeight = DensityUtil.dip2px(110);
        // With a null root, the header gets its layout params from addView below, as LinearLayout
        // params, which are MarginLayoutParams, so the cast in onLayout holds.
        headerView = LayoutInflater.from(context).inflate(R.layout.item_header, null, true);
        arrowFirst = headerView.findViewById(R.id.item_h_down1);
        arrowSecond = headerView.findViewById(R.id.item_h_down2);
        arrowThird = headerView.findViewById(R.id.item_h_down3);

        // Zero-duration animators apply a fixed starting rotation at once: 20 degrees for the
        // first arrow and -45 for the third.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(arrowFirst, "rotation", 0, 20).setDuration(0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(arrowThird, "rotation", 0, -45).setDuration(0);
        animator1.start();
        animator2.start();
        this.setOrientation(VERTICAL);
        // Index 0 puts the header above any children declared in XML, which shifts the list to
        // index 1.
        this.addView(headerView, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The header height is only known after a layout pass, so the hiding margin and threshold
        // are computed here.
        if (changed && !initialized) {
            headerHeight = headerView.getHeight();
            headerParams = (MarginLayoutParams) headerView.getLayoutParams();
            // A margin of minus the full height pushes the header out of view; the formula
            // pullDistance - headerHeight used later then reveals exactly pullDistance px.
            headerParams.topMargin = -1 * headerHeight;
            headerHeightCopy = headerHeight;

            refreshThreshold = headerHeight * 3 / 5;
            recyclerView = (RecyclerView) getChildAt(1);

            // This is null while the list has no items; checkCanPull fetches it again on each touch.
            firstItemView = recyclerView.getChildAt(0);
            initialized = true;
        }
    }

    private void handleDrag(float startY, float endY) {
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Shadows the field; each branch copies it into this.pullDistance before using it for the
        // margin.
        int pullDistance = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // checkCanPull must run first, because only statePulling or stateRelease lets
                // ACTION_MOVE move the header.
                checkCanPull();
                // Raw screen coordinates are used because the layout itself shifts under the
                // finger as the header margin changes.
                touchStartY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Released below the threshold: the header is hidden again and no refresh happens.
                if (state == statePulling) {
                    pullDistance = 0;
                    this.pullDistance = pullDistance;
                    headerParams.topMargin = pullDistance - headerHeight;
                    headerView.setLayoutParams(headerParams);
                    state = stateIdle;
                } else if (state == stateRelease) {
                    Log.v("111", "......" + headerHeight);

                    pullDistance = headerHeight;
                    this.pullDistance = pullDistance;
                    headerParams.topMargin = 0;
                    headerView.setLayoutParams(headerParams);

                    animateArrows();
                    if (refreshListener != null) {
                        try {
                            refreshListener.onRefresh(this);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float touchEndY = ev.getRawY();
                pullDistance = (int) (touchEndY - touchStartY);

                if (state == statePulling || state == stateRelease) {
                    // Dragging back above the start point hides the header and ends the pull for
                    // the rest of this gesture, and events go to the list again.
                    if (pullDistance < 0) {
                        reset();
                    } else {
                        // the header follows the finger at a third of the drag distance
                        pullDistance = pullDistance / 3;
                        this.pullDistance = pullDistance;
                        if (pullDistance < refreshThreshold) {
                            state = statePulling;
                        } else {
                            state = stateRelease;
                        }

                        headerParams.topMargin = pullDistance - headerHeight;
                        headerView.setLayoutParams(headerParams);

                        // Consuming the move stops the RecyclerView from scrolling while the
                        // header is being dragged.
                        return true;
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Needs onLayout to have run, since it writes through headerParams; it is also called when a
     * drag goes back above its start point.
     */
    public void reset() {
        state = stateIdle;
        pullDistance = 0;
        headerParams.topMargin = pullDistance - headerHeight;
        headerView.setLayoutParams(headerParams);
    }

    /**
     * Each arrow moves down arrowTravelHeight over 400 ms, one after another (first, second,
     * third), so the whole sequence takes 1200 ms.
     */
    private void animateArrows() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(arrowFirst, "translationY", 0, arrowTravelHeight).setDuration(400);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(arrowSecond, "translationY", 0, arrowTravelHeight).setDuration(400);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(arrowThird, "translationY", 0, arrowTravelHeight).setDuration(400);
        animatorSet.play(animator1).before(animator2);
        animatorSet.play(animator3).after(animator2);
        animatorSet.start();
    }

    /**
     * Every non-idle state places the header at pullDistance below its hidden position; state 3
     * also runs the arrow animation.
     */
    private void applyState() {
        switch (state) {
            case 0:
                break;
            case 1://下拉刷新
                headerParams.topMargin = pullDistance - headerHeight;
                headerView.setLayoutParams(headerParams);
                break;
            case 2://释放刷新
                headerParams.topMargin = pullDistance - headerHeight;
                headerView.setLayoutParams(headerParams);
                break;
            case 3://正刷新
                headerParams.topMargin = pullDistance - headerHeight;
                headerView.setLayoutParams(headerParams);
                animateArrows();
                break;
            case 4://繁忙
                headerParams.topMargin = pullDistance - headerHeight;
                headerView.setLayoutParams(headerParams);

                break;
            case 5://刷新完成
                headerParams.topMargin = pullDistance - headerHeight;
                headerView.setLayoutParams(headerParams);
                break;
        }
    }

    private void updateHeaderMargin() {
        headerParams.topMargin = pullDistance - headerHeight;
        headerView.setLayoutParams(headerParams);
    }


    /**
     * While busy, the state is left unchanged. Otherwise pulling is allowed only if adapter item 0
     * is visible and its view, the first child now, sits flush with the top. This requires a
     * LinearLayoutManager.
     */
    private void checkCanPull() {
        if (state == stateBusy) {
            return;
        }
        firstItemView = recyclerView.getChildAt(0);
        int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (firstVisiblePosition == 0 && firstItemView.getTop() == 0) {
            Log.v("111", "isEnablePull--" + firstItemView.getTop());
            canPull = true;
            // On the else path, state is left as it was.
            state = statePulling;
        } else {
            canPull = false;
        }
    }


    /**
     * Called from ACTION_UP with this view; an InterruptedException it throws is caught and
     * printed there.
     */
    public interface RefreshListener {
        void onRefresh(MRecyclerView mRecyclerView) throws InterruptedException;
    }
}
