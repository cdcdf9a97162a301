/*
 * Animates its own scroll offset with a Scroller: smoothScrollTo starts the run, and each
 * draw-time computeScroll applies the next offset and asks for another frame until the Scroller
 * finishes.
 */
package com.rallevel.zuanke8.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class CustomFrameLayout extends FrameLayout{

	Scroller scroller = null;
	
	public CustomFrameLayout(Context context) {
		super(context);
		scroller = new Scroller(context);
	}
	
	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()){
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
	
	public void smoothScrollTo(int fx, int fy){
		// The deltas are taken from the current offset, so a call made mid-animation starts again
		// from wherever the content is at that moment.
		int dx = fx - getScrollX();
		int dy = fy - getScrollY();
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
		invalidate();
	}

}
