/*
 * Indents list text by the measured width of a number label such as "3. ", drawn with the paint
 * given at construction.
 */
package com.rallevel.zuanke8.htmltext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

public class NumberLeadingMarginSpan implements LeadingMarginSpan {
	private final String text;
	private final int width;

	public NumberLeadingMarginSpan(TextPaint textPaint, int number) {
		text = Integer.toString(number).concat(". ");
		width = (int) textPaint.measureText(text);
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return width;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
			int baseline, int bottom, CharSequence text, int start, int end,
			boolean first, Layout layout) {
		// The label is drawn only on the line where this span starts, so wrapped lines of the item
		// keep the indent but show no number.
		if (text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start) {
			c.drawText(this.text, x, baseline, p);
		}
	}
}
