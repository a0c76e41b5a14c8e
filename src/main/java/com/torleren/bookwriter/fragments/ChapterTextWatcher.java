/*
 * Makes a name span in the chapter editor delete as a whole. beforeTextChanged remembers the text
 * and any TextSpan ending exactly where the replaced range ends. onTextChanged drops that span if
 * the text did not really change. afterTextChanged then removes the whole span's text and
 * refreshes the fragment.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.TextSpan;

final class ChapterTextWatcher implements TextWatcher
{
	/**
	 * Span marked for whole deletion by beforeTextChanged; null when no span is affected.
	 */
	private TextSpan activeSpan;
	
	private ChapterDetailFragment detailFragment;
    /**
     * True while afterTextChanged is deleting span text, so the nested watcher calls caused by
     * that delete neither pick nor delete another span.
     */
    private boolean updating;
    private String lastText;
    
    ChapterTextWatcher(ChapterDetailFragment detailFragment)
    {
    	this.detailFragment = detailFragment;
    	updating = false;
    	lastText = null;
    }

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    	FragmentActivity activity = null;
		try {
    		if (!detailFragment.isAdded() 
    				|| detailFragment.isDetached())
    			return;
    		activity = detailFragment.getActivity();
			if (!updating) {
				lastText = s.toString();
				Spannable original = detailFragment.editor.getText();
	            TextSpan[] spans = original.getSpans(start + 1, start + count, TextSpan.class);
	            // Deleting one character at offset 10 gives the range 10 to 11; a span from 5 to
	            // 11 ends there and is marked, while a span from 5 to 12 is not.
	            if (spans.length > 0 && original.getSpanEnd(spans[0]) == (start + count)) {
	            	activeSpan = spans[0];
	            }
	            else {
	            	activeSpan = null;
	            }
			}
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChapterDetail.beforeTextChanged", err);
		}
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    	FragmentActivity activity = null;
		try {
    		if (!detailFragment.isAdded() 
    				|| detailFragment.isDetached())
    			return;
    		activity = detailFragment.getActivity();
			// Same text before and after means nothing was removed, so no span is deleted.
			if (lastText.equals(s.toString())) {
				activeSpan = null;
			}
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChapterDetail.onTextChanged", err);
		}
        
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
    	FragmentActivity activity = null;
		try {
    		if (!detailFragment.isAdded() 
    				|| detailFragment.isDetached())
    			return;
    		activity = detailFragment.getActivity();
    		if (!updating
    				&& activeSpan != null) {
				updating = true;
				int start = s.getSpanStart(activeSpan);
				int end = s.getSpanEnd(activeSpan);
				if (start != -1 && end != -1) {
					s.delete(start, end);
					s.removeSpan(activeSpan);
				}
				activeSpan = null;
				updating = false;
			}
	        detailFragment.refreshText();
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChapterDetail.afterTextChanged", err);
		}
    }
}
