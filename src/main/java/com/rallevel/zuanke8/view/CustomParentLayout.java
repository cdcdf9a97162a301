/*
 * Wraps a RecyclerView in a pull-to-refresh container that switches between loading, error and
 * list states and also drives paged loading. The constructor builds four children: header, error,
 * loading, and a CustomFrameLayout holding the list. The show methods toggle the visibility and
 * z-order of these children, and set listShown, which gates pulling. dispatchTouchEvent drags the
 * list down by scrolling the CustomFrameLayout to a negative y. Releasing past pullThreshold holds
 * the list there and runs playArrowAnimation, which ends by calling RefreshListener.onRefresh;
 * callers then call refreshComplete to scroll back and rebuild the header. A scroll listener
 * installed by setAdapter moves the adapter footer state and calls LoadMoreListener.
 */
package com.rallevel.zuanke8.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevel.zuanke8.R;
import com.rallevel.zuanke8.adapter.LoadMoreAdapter;
import com.rallevel.zuanke8.entity.Error;

import org.xutils.common.util.DensityUtil;

public class CustomParentLayout extends FrameLayout {

    /**
     * These are the stacked states; the show methods reorder them with bringChildToFront, so child
     * indexes do not stay fixed after construction.
     */
    View headerView, errorView, loadingView, bgView;
    RecyclerView recyclerView = null;
    ViewGroup.MarginLayoutParams recyclerParams;
    LoadMoreAdapter adapter = null;
    FrameLayout headerContainer;
    CustomFrameLayout scrollLayout;
    LinearLayoutManager layoutManager;
    /**
     * Holds the vertical delta from the latest onScrolled callback; the load-more check at idle
     * requires it to be nonzero.
     */
    int scrollDy = 0;

    /**
     * Updated on each onScrolled call, and read by the load-more check and by getLastVisibleItem.
     */
    int lastVisiblePosition = 0;
    int pendingOffset = 0;
    boolean listShown = false;

    LoadMoreListener loadMoreListener;
    RefreshListener refreshListener;
    ImageView downArrow1, downArrow2, downArrow3, rotateIcon0, rotateIcon1;
   
    /**
     * When false, dispatchTouchEvent skips all pull handling and passes every event straight to
     * FrameLayout.
     */
    public boolean pullEnabled = true;
    /**
     * With -1, every qualifying idle calls onLoadMore, and with 0 it is never called. A positive N
     * calls it only while loadedPages is below N: with N=3, loadedPages 2 loads, while 3 sets
     * footer state 2 instead.
     */
    public int loadMoreThreshold = 0;
    /**
     * Read by the load-more check, but only callers change it.
     */
    public int loadedPages = 1;

    /**
     * Header geometry in px, converted from dp: the icons sit 57dp below the container top, and
     * the arrows start 39dp above it.
     */
    int headerWidth = DensityUtil.dip2px(48);
	int headerHeight = DensityUtil.dip2px(38);
	int arrowWidth = DensityUtil.dip2px(33);
	int arrowHeight = DensityUtil.dip2px(39);
	int headerTopMargin = DensityUtil.dip2px(19 * 3);
	int arrowTopMargin = DensityUtil.dip2px(13 * 3) * -1;
	/**
	 * The distance each arrow drops is 57 - 10 + 39 = 86dp.
	 */
	int arrowTravel = headerTopMargin
			- DensityUtil.dip2px(10)
			+ arrowHeight;
	/**
	 * The pull needed to trigger a refresh, and also the offset the list holds while the arrows
	 * animate: 57 + 38 + 5 = 100dp.
	 */
	int pullThreshold = headerTopMargin + headerHeight + DensityUtil.dip2px(5);
	/**
	 * How far the header container rises after the arrows drop: 86 - 39 - 10 = 37dp. The list then
	 * settles at -(100 - 37) = -63dp.
	 */
	int containerTravel = arrowTravel
			- arrowHeight
			- DensityUtil.dip2px(10);

	boolean firstLayout = true;
	/**
	 * Arrow k (counting from 0) starts k * 400 * 0.7 ms after the first, which gives 0, 280 and
	 * 560 ms.
	 */
	int animDuration = 400;
	float delayFactor = 0.7f;
	int animIndex = 0;
	/**
	 * startY anchors deltaY for the whole gesture, lastY gives the per-move change vy, and
	 * pullDistance is the scaled offset checked on ACTION_UP.
	 */
	float lastY = 0;
	float startY = 0;
	int deltaY = 0;
	int pullDistance = 0;
	/**
	 * Finger travel is multiplied by this factor to get the pull offset.
	 */
	float pullFactor = 0.35f;

	Context context;

	TextView errorText, errorButton;
	ImageView errorIcon;

	public interface ErrorClickListener{
		void onErrorClick();
	}

	ErrorClickListener errorClickListener;

	public CustomParentLayout(Context context) {
		this(context, null);
	}

	/**
	 * Children are added as header, error, loading, then the list container, so the list starts on
	 * top until onLayout switches to loading.
	 */
	public CustomParentLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// inflateHeader must run before layoutArrows, because layoutArrows sets params on the
		// views that inflateHeader looks up.
		inflateHeader();
		
		layoutArrows();

		errorView = View.inflate(context, R.layout.child_error, null);
		errorText = errorView.findViewById(R.id.c_e_tv);
		errorIcon = errorView.findViewById(R.id.c_e_iv);
		errorButton = errorView.findViewById(R.id.c_e_btn);

		// The retry button forwards to errorClickListener; if no listener is set, a tap does
		// nothing.
		errorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(errorClickListener != null){
					errorClickListener.onErrorClick();
				}
			}
		});

		loadingView = View.inflate(context, R.layout.child_loading, null);

		bgView = View.inflate(context, R.layout.child_bg, null);

		addView(headerView);
		addView(errorView);
		addView(loadingView);
		setupRecyclerView();
	}

	/**
	 * Rebuilds the params of the header's container, rotating icons and arrows. It runs again
	 * after each refresh because the header is reinflated.
	 */
	private void layoutArrows(){
		LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerContainer.setLayoutParams(containerParams);

		LayoutParams icon0Params = new LayoutParams(headerWidth, headerHeight);
		icon0Params.topMargin = headerTopMargin;
		icon0Params.gravity = Gravity.CENTER_HORIZONTAL;
		rotateIcon0.setLayoutParams(icon0Params);

		LayoutParams icon1Params = new LayoutParams(headerWidth, headerHeight);
		icon1Params.topMargin = headerTopMargin;
		icon1Params.gravity = Gravity.CENTER_HORIZONTAL;
		rotateIcon1.setLayoutParams(icon1Params);

		LayoutParams arrow1Params = new LayoutParams(arrowWidth, arrowHeight);
		arrow1Params.topMargin = arrowTopMargin;
		arrow1Params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		LayoutParams arrow2Params = new LayoutParams(arrowWidth, arrowHeight);
		arrow2Params.topMargin = arrowTopMargin;
		arrow2Params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		LayoutParams arrow3Params = new LayoutParams(arrowWidth, arrowHeight);
		arrow3Params.topMargin = arrowTopMargin;
		arrow3Params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		downArrow1.setLayoutParams(arrow1Params);
		downArrow2.setLayoutParams(arrow2Params);
		downArrow3.setLayoutParams(arrow3Params);
	}

	public void inflateHeader() {
		// The header is inflated without a parent, so its params are set here. Each call replaces
		// the view fields with the new header's views.
		headerView = LayoutInflater.from(context).inflate(R.layout.item_header, null, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(lp);

		downArrow1 = headerView.findViewById(R.id.item_h_down1);
		downArrow2 = headerView.findViewById(R.id.item_h_down2);
		downArrow3 = headerView.findViewById(R.id.item_h_down3);
		headerContainer = headerView.findViewById(R.id.item_h_fl);
		rotateIcon0 = headerView.findViewById(R.id.item_h_zhuan0);
		rotateIcon1 = headerView.findViewById(R.id.item_h_zhuan1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout that reports a change switches to the loading state; later layouts
		// keep whatever state callers chose.
		if(changed && firstLayout){
			View child0 = getChildAt(3);
			if(child0 instanceof RecyclerView){
			}
			showLoading();
			firstLayout = false;
		}
	}

	public int getLastVisibleItem(){
		return lastVisiblePosition;
	}

	public RecyclerView getRecyclerView(){
		return recyclerView;
	}
	
	/**
	 * Replaces any previous container. It then nests a white RecyclerView with a vertical
	 * LinearLayoutManager inside a new CustomFrameLayout, whose scroll offset is what the pull
	 * gesture moves.
	 */
	private void setupRecyclerView(){
		if(scrollLayout != null){
			removeView(scrollLayout);
		}

		scrollLayout = new CustomFrameLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollLayout.setLayoutParams(lp);
		
		recyclerView = new RecyclerView(context);
		recyclerView.setBackgroundColor(Color.WHITE);
		recyclerParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
		recyclerView.setLayoutParams(recyclerParams);

		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);

		scrollLayout.addView(recyclerView);

		addView(scrollLayout);
	}

	/**
	 * A null adapter is stored here, but the RecyclerView keeps its previous adapter and scroll
	 * listener.
	 */
	public void setAdapter(LoadMoreAdapter adapter){
		this.adapter = adapter;
		if(this.adapter !=  null){
			recyclerView.setAdapter(this.adapter);
			recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);

					// Load-more runs only when scrolling comes to rest after real movement, with a
					// listener set and the last visible position at or past the adapter's
					// getExtraCount().
					if(loadMoreListener != null && lastVisiblePosition > 0
							&& newState == RecyclerView.SCROLL_STATE_IDLE && scrollDy != 0 && lastVisiblePosition >= CustomParentLayout.this.adapter.getExtraCount()) {
						// Footer states 0 and 4 allow a new request; any other state, including
						// the 1 set while loading, blocks repeat requests.
						if (CustomParentLayout.this.adapter.getFooterState() == 0
								|| CustomParentLayout.this.adapter.getFooterState() == 4) {

							if(loadMoreThreshold != -1 && (loadMoreThreshold == 0 || loadedPages >= loadMoreThreshold)){
								// Sets footer state 2 and refreshes the item at index
								// getExtraCount(), without requesting any data.
								CustomParentLayout.this.adapter.setFooterState(2);
								CustomParentLayout.this.adapter.notifyItemChanged(CustomParentLayout.this.adapter.getExtraCount());
							}else{
								CustomParentLayout.this.adapter.setFooterState(1);
								CustomParentLayout.this.adapter.notifyItemChanged(CustomParentLayout.this.adapter.getExtraCount());
								loadMoreListener.onLoadMore();
							}
						}
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					scrollDy = dy;
					lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
					if(loadMoreListener != null && layoutManager != null){
						loadMoreListener.onScrolled(layoutManager);
					}
				}
			});
		}
	}

	/**
	 * Codes -2 and -3 show the retry button, while -1, -4 and 0 hide it; any other code leaves the
	 * text, icon and button unchanged. This method does not switch visibility, so it is paired
	 * with showError.
	 */
	public void setError(Error error){
		switch (error.code){
			case -1:
				errorText.setText(error.msg);
				errorIcon.setBackgroundResource(R.mipmap.error_login);
				errorButton.setVisibility(GONE);
				break;
			case -2:
				errorText.setText(error.msg);
				errorIcon.setBackgroundResource(R.mipmap.error_net);
				errorButton.setVisibility(VISIBLE);
				break;
			case -4:
				errorText.setText(error.msg);
				errorIcon.setBackgroundResource(R.mipmap.error_empty);
				errorButton.setVisibility(GONE);
				break;
			case -3:
				errorText.setText(error.msg);
				errorIcon.setBackgroundResource(R.mipmap.error_404);
				errorButton.setVisibility(VISIBLE);
				break;
			case 0:
				errorText.setText(error.msg);
				errorIcon.setBackgroundResource(R.mipmap.error_normal);
				errorButton.setVisibility(GONE);
				break;
		}
	}

	/**
	 * Shows the error view and turns pulling off.
	 */
	public void showError(){
		// Moves the error view to the top of the z-order so it covers the other children.
		bringChildToFront(errorView);
		errorView.setVisibility(VISIBLE);
		loadingView.setVisibility(GONE);
		scrollLayout.setVisibility(GONE);
		headerView.setVisibility(GONE);
		listShown = false;
	}

	public void showList(){
		if(scrollLayout != null){
			// listShown is true only while the list is visible. Touch handling checks it before
			// allowing any pull.
			listShown = true;
			// The list is brought to the front after the header so it draws above it. The header
			// shows only where the list is scrolled away.
			bringChildToFront(headerView);
			bringChildToFront(scrollLayout);
			errorView.setVisibility(GONE);
			loadingView.setVisibility(GONE);
			scrollLayout.setVisibility(VISIBLE);
			headerView.setVisibility(VISIBLE);
		}
	}

	public void showLoading(){
		listShown = false;
		bringChildToFront(loadingView);
		errorView.setVisibility(GONE);
		loadingView.setVisibility(VISIBLE);
		scrollLayout.setVisibility(GONE);
		headerView.setVisibility(GONE);
	}

	public void setOnErrorClickListener(ErrorClickListener errorClickListener){
		this.errorClickListener = errorClickListener;
	}

	/**
	 * Drops the three arrows with staggered starts; arrows 1 and 3 also tilt by -20 and 20
	 * degrees. When all three finish, the header container is lifted; when that lift ends, the
	 * footer is reset, onRefresh is called and the list eases to -63dp.
	 */
	private void playArrowAnimation(){
		animIndex = 0;
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator down1 = ObjectAnimator.ofFloat(downArrow1, "translationY", 0, arrowTravel).setDuration(animDuration);
		ObjectAnimator rotate1 = ObjectAnimator.ofFloat(downArrow1, "rotation", 0, -20).setDuration(animDuration);

		++animIndex;
		ObjectAnimator down2 = ObjectAnimator.ofFloat(downArrow2, "translationY", 0, arrowTravel).setDuration(animDuration);
		down2.setStartDelay((long)(animDuration * animIndex * delayFactor));

		++animIndex;
		ObjectAnimator down3 = ObjectAnimator.ofFloat(downArrow3, "translationY", 0, arrowTravel).setDuration(animDuration);
		ObjectAnimator rotate3 = ObjectAnimator.ofFloat(downArrow3, "rotation", 0, 20).setDuration(animDuration);
		down3.setStartDelay((long)(animDuration * animIndex * delayFactor));
		rotate3.setStartDelay((long)(animDuration * animIndex * delayFactor));

		set.play(down1).with(rotate1).with(down2).with(down3).with(rotate3);
		set.start();
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onAnimationEnd(Animator animation) {
				final int py = recyclerParams.topMargin;
				AnimatorSet set2 = new AnimatorSet();
				ObjectAnimator containerUp = ObjectAnimator.ofFloat(headerContainer, "translationY", 0, containerTravel * -1).setDuration(300);
				containerUp.setAutoCancel(true);
				set2.play(containerUp);
				set2.start();
				set2.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The footer is reset to state 0 only when load-more is configured, so a
						// new page request is allowed after the refresh.
						if(adapter != null && loadMoreListener != null){
							adapter.setFooterState(0);
							adapter.notifyItemChanged(adapter.getExtraCount());
						}

						if(refreshListener != null){
							refreshListener.onRefresh();
						}
						// Moves the list from -pullThreshold to -(pullThreshold -
						// containerTravel), following the lifted container; refreshComplete later
						// returns it to 0.
						scrollLayout.smoothScrollTo(0, (pullThreshold - containerTravel) * -1);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Pull handling sits in dispatchTouchEvent, so this layout sees each move before the
	 * RecyclerView does.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!pullEnabled){
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getAction()) {
			// A release short of the threshold springs the list back; at or past it, the list is
			// held at -pullThreshold and the refresh starts. Both cases consume the event, while a
			// zero pullDistance falls through to the children.
			case MotionEvent.ACTION_UP:
				if(listShown){
					if(pullDistance > 0 && pullDistance < pullThreshold){
						scrollLayout.smoothScrollTo(0, 0);
						return true;
					}else if(pullDistance >= pullThreshold){
						scrollLayout.smoothScrollTo(0, pullThreshold * -1);
						playArrowAnimation();
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// A new gesture clears the previous pull and resets both anchors.
				pullDistance = 0;
				startY = ev.getY();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if(listShown) {
					float y = ev.getY();
					float vy = y - lastY;
					lastY = y;
					// deltaY is the total travel since ACTION_DOWN, so the offset follows the
					// finger absolutely instead of adding up per move.
					deltaY = (int)(y - startY);
					// pull down only while the list is scrolled to its top
					if(layoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() > -10 && deltaY >= 0){
						Log.v("111", "deltY>>>>" + deltaY + "..." + recyclerView.getChildAt(0).getTop());
						// A negative scroll shifts the list down by the scaled distance: a 200px
						// drag gives scrollTo(0, -70).
						scrollLayout.scrollTo(0, (int) (deltaY * pullFactor) * -1);
						pullDistance = (int) (deltaY * pullFactor);
						if(pullThreshold <=0){
							lastY = ev.getY();
						}

						if(vy < 0){

						}else{
							requestDisallowInterceptTouchEvent(false);
						}

						// Consuming the move keeps the RecyclerView from scrolling while the list
						// is being pulled.
						return true;
					}else{
						// Otherwise, ancestors are asked not to intercept, and the move reaches
						// the list normally.
						requestDisallowInterceptTouchEvent(true);
					}

					break;
				}

		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Scrolls the list back to 0 and swaps in a freshly inflated header at child index 2. The
	 * arrows and container therefore start untranslated for the next pull.
	 */
	public void refreshComplete(){
		Log.v("111", "refreshComplete");
		scrollLayout.smoothScrollTo(0, 0);
		removeView(headerView);
		inflateHeader();
		layoutArrows();
		addView(headerView, 2);
	}

	public interface RefreshListener{
		void onRefresh();
	}

	public void setRefreshListener(RefreshListener refreshListener){
		this.refreshListener = refreshListener;
    }

	/**
	 * onLoadMore must be implemented; onScrolled is an optional hook called on every list scroll.
	 */
	public static abstract class LoadMoreListener{
		public abstract void onLoadMore();
		public void onScrolled(LinearLayoutManager layoutManager){

		}
	}

    public void setLoadMoreListener(LoadMoreListener loadMoreListener){
        this.loadMoreListener = loadMoreListener;
    }
}
