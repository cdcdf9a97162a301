/*
 * Html.fromHtml calls getDrawable once per image during parsing. The UrlDrawable it returns stays
 * in the text as the span's drawable, and each asynchronous load later swaps its content and
 * bounds in place.
 */
package com.rallevel.zuanke8.htmltext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.rallevel.zuanke8.R;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Gives each <img> a placeholder at once and loads its source through xUtils; when a picture
 * arrives it takes the placeholder's place, scaled down to the view's width if wider, and the text
 * is laid out again. A failed load keeps the placeholder.
 */
public class HtmlImageGetter implements Html.ImageGetter {
	private final HtmlTextView textView;

	public HtmlImageGetter(HtmlTextView textView) {
		this.textView = textView;
	}

	@Override
	public Drawable getDrawable(String source) {
		final UrlDrawable urlDrawable = new UrlDrawable(textView);
		// The placeholder is set synchronously so the span has real bounds before any load
		// finishes.
		urlDrawable.setDrawable(textView.getResources().getDrawable(R.mipmap.def));
		x.image().loadDrawable(source, ImageOptions.DEFAULT, new Callback.CommonCallback<Drawable>() {
			@Override
			public void onSuccess(Drawable result) {
				urlDrawable.setDrawable(result);
				// Re-setting the text makes the ImageSpan measure the new bounds.
				textView.setText(textView.getText());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
		return urlDrawable;
	}

	/**
	 * Draws whichever drawable it holds, with that drawable's bounds.
	 */
	static class UrlDrawable extends BitmapDrawable {
		private final HtmlTextView textView;
		private Drawable drawable;

		UrlDrawable(HtmlTextView textView) {
			// The null bitmap means this drawable paints nothing itself; draw hands off to the
			// held drawable.
			super(textView.getResources(), (Bitmap) null);
			this.textView = textView;
		}

		void setDrawable(Drawable d) {
			int width = d.getIntrinsicWidth();
			int height = d.getIntrinsicHeight();
			// max is the width of the text area; before layout getWidth is 0, so max is not
			// positive and the intrinsic size is kept.
			int max = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
			if (max > 0 && width > max) {
				// Height scales by the same ratio: 1000x500 into a max of 400 gives 400x200, with
				// integer division rounding down.
				height = height * max / width;
				width = max;
			}
			d.setBounds(0, 0, width, height);
			// The wrapper takes the same bounds, since those are what the span measures.
			setBounds(0, 0, width, height);
			drawable = d;
		}

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
