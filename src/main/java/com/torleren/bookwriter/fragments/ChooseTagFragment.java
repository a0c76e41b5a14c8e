package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * Lets the user select a tag for filtering
 */
public final class ChooseTagFragment extends android.support.v4.app.DialogFragment {

	private ListView listView = null;
	private ProgressBar progressBar = null;
	private ImageButton refreshButton = null;
	
	/**
	 * Null until the first successful fetch. When set, a recreated view shows these tags without
	 * fetching again. It is assigned on the fetch thread.
	 */
	ArrayList tags = null;
	
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment. The fetch thread
	 * posts its results here.
	 */
	Handler messageHandler = new TagListHandler(this);
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	// UI EVENT HANDLERS =========
	private AdapterView.OnItemClickListener itemClickListener = new TagItemClickListener(this);
	private View.OnClickListener refreshListener = new RefreshClickListener(this);
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_choose_tag, container, false);
		
		getDialog().setTitle(getString(R.string.choose_tag));
		
		// Get the ListView
		listView = (ListView)view.findViewById(android.R.id.list);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_circular);
		refreshButton = (ImageButton)view.findViewById(R.id.btnRefresh);
		
		listView.setOnItemClickListener(itemClickListener);
		
		refreshButton.setOnClickListener(refreshListener);
		
		return view;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		// Fetch only when no tags are held; otherwise show the kept list.
		if (tags == null) {
			refreshTagList();
		}
		else {
			displayTags();
		}
		
	}
	
	
	final void refreshTagList()
	{
    	FragmentActivity activity = null;
		try {
    		if (!isAdded() 
    				|| isDetached())
    			return;
    		activity = getActivity();
			// The fetch runs on its own thread because getTags waits on a web request.
			Thread thread = null;
			if (isAdded() && !isDetached()) {
				thread = new Thread(new TagListRefreshTask(this));
				thread.setName("RefreshTagList");
				thread.start();
			}
		}
		catch(Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentChooseTag.refreshTagList", err);
		}
	}
	
	// Fetches the tags and posts the result to the message handler
	final void getTags()
	{
		if (!isAdded() 
				|| isDetached())
			return;
		Activity activity = getActivity();
		if (activity != null) {
			try {
				if (BookWriterTools.isNetworkAvailable(activity))
				{
					Message msg = messageHandler.obtainMessage();
					ListResult result = WebInterface.tagsGetPopular(activity);
					if (result.code == ErrorCode.NoError) {
						// Assigned before the message is sent, so displayTags on the handler side
						// reads the new list.
						tags = result.items;
						// arg1 1 means success to TagListHandler. arg2 appears only in its error
						// log.
						msg.arg1 = 1;
						msg.arg2 = 2;
					}
					else {
						msg.arg1 = 0;
						// obj holds {ErrorCode, message text}, the order TagListHandler unpacks.
						msg.obj = new Object[]{result.code, activity.getString(R.string.error_getting_tags)};
					}
					messageHandler.sendMessage(msg);
				}
				else {
					// No message is posted in this branch, so the list and progress bar stay as
					// they are.
					BookWriterTools.showNetworkNotConnected(activity);
				}
			}
			catch (Exception err) {
				BookWriterTools.logException(activity, "BW.FragmentChooseTag.getTags", err);
			}
		}
	}
	
	
	final void displayTags()
	{
		int firstChapterIndex = 0; 
		int top = 0;
    	FragmentActivity activity = null;
		try {
			if (!isAdded() 
					|| isDetached())
				return;
			activity = getActivity();
			
			if (activity == null)
				return;
			
			try {
				// Remember where the first visible item of the list was
				// so we can put it back when we refresh the tag list
				firstChapterIndex = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				top = (v == null) ? 0 : v.getTop();
			}
			catch (IllegalStateException isErr) {
				// Just ignore this error if we have lost the view
			}
			
			// If we have a set of tags to display
			if (tags != null) {
				// Create the adapter and assign it to the ListView
				if (tags.size() > 0) {
					ArrayAdapter tagAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, tags);
					listView.setAdapter(tagAdapter);
				}
				
				// Once the adapter is finalised, put the ListView in the same position that it was before the refresh
				try {
					listView.setSelectionFromTop(firstChapterIndex, top);
				}
				catch (IllegalStateException isErr) {
					// Just ignore this error if we have lost the view
				}
				TextView txtMessage = (TextView)getView().findViewById(R.id.txtMessage);
				if (tags == null || tags.size() == 0) {
					txtMessage.setText(activity.getString(R.string.no_tags_found));
			        txtMessage.setVisibility(View.VISIBLE);
				}
				else {
					txtMessage.setVisibility(View.GONE);
				}
				
				// Hidden only once tags is non-null, so the bar stays visible while tags is null.
				progressBar.setVisibility(View.GONE);
			}
		}
		catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentTags.displayTags", err);
		}
	}
}
