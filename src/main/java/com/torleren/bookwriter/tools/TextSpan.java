/*
 * Replacement span that hides the characters it covers and draws its own text in their place, in
 * the colour from BookWriterTools.getMainColour. Its width is the measured width of that text, not
 * of the covered range; index and tag are stored for callers to read back.
 */
package com.torleren.bookwriter.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

public class TextSpan extends ReplacementSpan {
	private Context context;
	private String text,tag;
	public int index;
	
	public TextSpan(Context context, int index, String text, String tag) {
		super();
		this.context=context;
		this.index=index;
		this.text=text;
		this.tag=tag;
	}
	
	@Override
	public void updateDrawState(TextPaint tp) {}
	
	@Override
	public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so line height follows the surrounding text.
        return Math.round(p.measureText(this.text));
    }
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// Sets the colour on the paint passed in, then draws at baseline y from x.
		paint.setColor(BookWriterTools.getMainColour(context));
		canvas.drawText(this.text, x, y, paint);
    }
	
	public final String getTag() {
		return tag;
	}
}
