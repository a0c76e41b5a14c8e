/*
 * Applies a tapped tag as a filter on the hosting stories activity and closes the chooser.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.activities.ActivityStoriesBase;
import com.torleren.bookwriter.activities.ActivityStoriesSearchBase;
import com.torleren.bookwriter.model.NamedCount;
import com.torleren.bookwriter.tools.BookWriterTools;

final class TagItemClickListener implements AdapterView.OnItemClickListener {
	
	private ChooseTagFragment fragment;
	
	TagItemClickListener(ChooseTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	FragmentActivity activity = null;
		try {
    		if (!fragment.isAdded() 
    				|| fragment.isDetached())
    			return;
    		activity = fragment.getActivity();
			// Position indexes fragment.tags directly, the same list that displayTags gave to the
			// adapter.
			NamedCount tag = (NamedCount)fragment.tags.get(position);
			// Only the two activity base types receive the tag name; under any other activity the
			// dialog just closes.
			if (activity instanceof ActivityStoriesBase) {
				((ActivityStoriesBase)activity).addTag(tag.name);
			}
			else if (activity instanceof ActivityStoriesSearchBase) {
				((ActivityStoriesSearchBase)activity).addTag(tag.name);				
			}
			// The dialog is dismissed only if the lookup and add did not throw; otherwise the
			// error is logged and the dialog stays open.
			fragment.dismiss();
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChooseTag.mOnItemClickListener", err);
		}
        
	}
}
