/*
 * setHtml renames the list tags, parses with Html.fromHtml and a fresh ListTagHandler per call,
 * then installs LocalLinkMovementMethod. That method sets linkHit inside super.onTouchEvent, and
 * the touch counts as handled only then. Over one parse, ListTagHandler keeps two stacks: the next
 * number of each open list and the start offset of each open item.
 */
package com.rallevel.zuanke8.htmltext;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import org.xml.sax.XMLReader;

import java.util.ArrayList;

/**
 * TextView for post and message html: links and images open through LocalLinkMovementMethod, and
 * <ol><li> items get their numbers through NumberLeadingMarginSpan.
 */
public class HtmlTextView extends TextView {
	/** Set by LocalLinkMovementMethod when the current touch hit a link or an image. */
	public boolean linkHit;

	public HtmlTextView(Context context) {
		super(context);
	}

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHtml(String html) {
		setHtml(html, null);
	}

	/**
	 * A null html shows nothing. Images come from the getter; without one they show as the
	 * framework's placeholder.
	 */
	public void setHtml(String html, HtmlImageGetter imageGetter) {
		if (html == null) {
			html = "";
		}
		// The framework renders <li> itself (as bullets) and never passes it on, so ol and li are
		// renamed for ListTagHandler. The \b keeps <link> out.
		html = html.replaceAll("(?i)<(/?)(ol|li)\\b", "<$1zk_$2");
		// For example <LI> becomes <zk_LI> and </ol> becomes </zk_ol>; the case is kept, which is
		// why the handler compares with equalsIgnoreCase.
		setText(Html.fromHtml(html, imageGetter, new ListTagHandler()));
		setMovementMethod(LocalLinkMovementMethod.obtain(getContext()));
	}

	public void setHtmlWithImages(String html, HtmlImageGetter imageGetter) {
		setHtml(html, imageGetter);
	}

	/**
	 * A touch outside links and images is not taken, so it reaches the row beneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reset before super runs so that only this touch's hit counts.
		linkHit = false;
		super.onTouchEvent(event);
		// Returning false lets the event go on to the parent.
		return linkHit;
	}

	/**
	 * Numbers the items of an ol from 1; an li outside an ol gets a bullet.
	 */
	class ListTagHandler implements Html.TagHandler {
		/** Next number of each open ol, innermost last. */
		private final ArrayList<Integer> numbers = new ArrayList<Integer>();
		/**
		 * Output offset where each open li's text starts, innermost last.
		 */
		private final ArrayList<Integer> starts = new ArrayList<Integer>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("zk_ol")) {
				if (opening) {
					numbers.add(1);
				} else if (!numbers.isEmpty()) {
					numbers.remove(numbers.size() - 1);
				}
			} else if (tag.equalsIgnoreCase("zk_li")) {
				// Every item starts and ends on its own line; no newline is added at the very
				// start of the output.
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
					output.append('\n');
				}
				if (opening) {
					starts.add(output.length());
				} else if (!starts.isEmpty()) {
					// The span runs from the item's start to the current end, which also covers
					// any nested items' text.
					int start = starts.remove(starts.size() - 1);
					Object span;
					if (numbers.isEmpty()) {
						// 10 is the gap in pixels between the bullet and the text.
						span = new BulletSpan(10);
					} else {
						// The number advances once per closed item: the third </li> of a list gets
						// 3 and leaves 4 as the next.
						int n = numbers.remove(numbers.size() - 1);
						numbers.add(n + 1);
						span = new NumberLeadingMarginSpan(getPaint(), n);
					}
					// An empty item gets no span, but its number is still used up.
					if (start < output.length()) {
						output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}
}
