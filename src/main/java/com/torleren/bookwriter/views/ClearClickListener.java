/*
 * Clear-formatting button. It notifies the editor's change listener first, puts the selection ends
 * in order, strips the spans that overlap the selection and then refreshes the style buttons
 * through onSelectionChanged.
 */
package com.torleren.bookwriter.views;

import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

/**
 * Removes bold, italics, underline and centring from the editor's selection.
 */
final class ClearClickListener implements View.OnClickListener {
	private LinedEditText editText;

	ClearClickListener(LinedEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		// Runs before any span is removed, so the listener is called while the old spans are still
		// in place.
		if(editText.onChangedListener!=null){editText.onChangedListener.onChanged();}
		// Example: a backward selection from 10 to 4 becomes start 4 and end 10 below.
		int start=editText.getSelectionStart();
		int end=editText.getSelectionEnd();
		if(start>end){//selection made backwards
			int tmp=start;
			start=end;
			end=tmp;
		}
		Spannable text=editText.getText();
		// As in applyStyle, overlapping spans are removed whole; centring goes with a bare cursor
		// too, the other styles need a non-empty range.
		AlignmentSpan[] paras=text.getSpans(start, end, AlignmentSpan.class);
		for(int x=0;x<paras.length;x++){
			text.removeSpan(paras[x]);
		}
		if(end>start){
			StyleSpan[] styles=text.getSpans(start, end, StyleSpan.class);
			for(int x=0;x<styles.length;x++){
				text.removeSpan(styles[x]);
			}
			UnderlineSpan[] underlines=text.getSpans(start, end, UnderlineSpan.class);
			for(int x=0;x<underlines.length;x++){
				text.removeSpan(underlines[x]);
			}
		}
		// Uncheck the toggle buttons to match.
		editText.onSelectionChanged(start, end);
	}
}
