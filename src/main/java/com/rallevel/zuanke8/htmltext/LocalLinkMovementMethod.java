/*
 * Routes taps on spans in a TextView's text to screens of the app, as one shared instance that
 * obtain hands out. When a touch is released over a URLSpan whose last path segment carries
 * "thread-" and a numeric id, PostDetailActivity opens with that id as "tid". Any other URLSpan
 * opens CusWebViewActivity with the URL, other ClickableSpans run their own onClick, and an
 * ImageSpan opens ImageActivity with its source. Touch actions other than press and release go to
 * Touch unchanged.
 */
package com.rallevel.zuanke8.htmltext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.rallevel.zuanke8.CusWebViewActivity;
import com.rallevel.zuanke8.ImageActivity;
import com.rallevel.zuanke8.PostDetailActivity;

public class LocalLinkMovementMethod extends LinkMovementMethod {
	/**
	 * Both fields are shared statically; appContext comes from the first obtain call only, later
	 * contexts are ignored, and every activity below is started from it.
	 */
	static LocalLinkMovementMethod instance;
	static Context appContext;

	public static LocalLinkMovementMethod obtain(Context cx) {
		if (instance == null) {
			instance = new LocalLinkMovementMethod();
			appContext = cx;
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		boolean result;
		int action = event.getAction();
		Log.v("111", "LocalLinkMovementMethod--onTouch");
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_DOWN) {
			// Converts the touch from view coordinates to layout coordinates: subtract padding,
			// then add scroll, so the line and character offset match the text actually shown.
			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// With start equal to end, this returns spans covering that single offset; only the
			// first is acted on.
			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					if (link[0] instanceof URLSpan) {
						URLSpan aspan = (URLSpan) link[0];
						Log.v("111", "clicklink－－" + aspan.getURL());

						Uri uri = Uri.parse(aspan.getURL());
						boolean ispost = false;
						String tidResult = "";
						if (uri != null) {
							String last = uri.getLastPathSegment();
							// Example: segment "thread-123-1-1.html" splits on "." to
							// "thread-123-1-1", then on "-" to give "123", which parses, so ispost
							// is true. "thread-abc.html" or an id too large for an int fails
							// Integer.valueOf, resetting tidResult so the URL opens in the web
							// view instead.
							if (last != null && last.contains("thread-")) {
								String[] arr = last.split("\\.");

								if (arr != null && arr.length > 0) {
									String[] tidArr = arr[0].split("-");
									if (tidArr.length > 1) {
										tidResult = tidArr[1];
										try {
											Integer.valueOf(tidResult);
											ispost = true;
										} catch (Exception ex) {
											// not a numeric thread id
											tidResult = "";
										}
									}
								}
							}
						}
						if (ispost) {
							Intent it = new Intent(appContext,
									PostDetailActivity.class);
							it.putExtra("tid", tidResult);
							it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							appContext.startActivity(it);
						} else {
							String url = aspan.getURL();
							Intent it = new Intent(appContext,
									CusWebViewActivity.class);
							it.putExtra("url", url);
							appContext.startActivity(it);
						}

					} else {
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
							buffer.getSpanStart(link[0]),
							buffer.getSpanEnd(link[0]));
				}
				// Set on both press and release when a span is under the touch, so the
				// HtmlTextView can see that this touch hit a span.
				if (widget instanceof HtmlTextView) {
					((HtmlTextView) widget).linkHit = true;
				}
				Selection.removeSelection(buffer);
			} else {
				ImageSpan[] imgs = buffer.getSpans(off, off, ImageSpan.class);
				if (imgs.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						Intent it = new Intent(appContext, ImageActivity.class);
						it.putExtra("url", imgs[0].getSource());
						appContext.startActivity(it);
					} else if (action == MotionEvent.ACTION_DOWN) {
						Selection.setSelection(buffer,
								buffer.getSpanStart(imgs[0]),
								buffer.getSpanEnd(imgs[0]));
					}
					if (widget instanceof HtmlTextView) {
						((HtmlTextView) widget).linkHit = true;
					}
				}
				Log.v("111", "ontouch--" + imgs.length);
				Selection.removeSelection(buffer);
			}
			// Touch still handles scrolling here, but its result is ignored: press and release are
			// always reported as consumed, even when no span was hit.
			Touch.onTouchEvent(widget, buffer, event);
			result = true;
		} else {
			result = Touch.onTouchEvent(widget, buffer, event);
		}
		return result;
	}
}
