/*
 * Shows and edits a book's collaboration settings and its list of collaborators. onResume loads
 * the book from the "book_id" argument, and showData fills the views. showData enables editing
 * only for the collaboration owner and, for a collaborative book, starts a DownloadUsersTask
 * thread. The button, long-press and avatar listeners are separate classes that hold this fragment
 * and read its package-private fields. Worker threads post Message objects to handler, whose arg1
 * selects the UI update. showProgress and hideProgress set the busy flag that the collaborate
 * button checks.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class CollaborateFragment extends Fragment {

	/**
	 * Stays null until onResume() loads it from the "book_id" argument.
	 */
	Book book = null;
	/**
	 * Collaborator list; the handler replaces its adapter after each download.
	 */
	ListView userList;
	/**
	 * Written by DownloadUsersTask on a worker thread and read on the handler thread;
	 * UserLongClickListener uses the pressed row's position as an index into it, so it must match
	 * the adapter's rows.
	 */
	ArrayList users = null;
	Button collaborateButton;
	FloatingActionButton addButton;
	Spinner publishUnderSpinner;
	CheckBox onlyOwnerPublishCheckBox;
	CheckBox onlyOwnerUnpublishCheckBox;
	private ProgressBar progressBar;
	private int bookId;
	/**
	 * True between showProgress and hideProgress; the collaborate button ignores taps while it is
	 * set.
	 */
	boolean busy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Stays null if inflation throws, so the fragment then has no view.
    	View rootView = null;
    	
    	try {
    		 // Both layouts are read below with the same ids, so each must contain all of these
    		 // views.
    		 if (MyApplication.isLightTheme(getActivity()))
		        rootView = inflater.inflate(R.layout.fragment_collaborate, container, false);
    		 else
    		        rootView = inflater.inflate(com.torleren.bookwriter.paid.R.layout.fragment_collaborate_dark, container, false);

		        collaborateButton = (Button)rootView.findViewById(R.id.btnCollaborate);
		        addButton = (FloatingActionButton)rootView.findViewById(R.id.floating_button);
                userList = (ListView)rootView.findViewById(android.R.id.list);
		        publishUnderSpinner = (Spinner) rootView.findViewById(R.id.spPublishUnder);
		        onlyOwnerPublishCheckBox = (CheckBox) rootView.findViewById(R.id.chkOnlyOwnerPublish);
		        onlyOwnerUnpublishCheckBox = (CheckBox) rootView.findViewById(R.id.chkOnlyOwnerUnpublish);
		        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		        // The listener fields are instance initializers, so they already exist when
		        // onCreateView runs.
		        collaborateButton.setOnClickListener(collaborateClickListener);
		        addButton.setOnClickListener(addUserListener);
		        userList.setOnItemLongClickListener(userLongClickListener);
		        
		        String[] publishUnderTypes = getResources().getStringArray(R.array.publish_under);
	    	    
		        // Copied into an ArrayList because the list from Arrays.asList is fixed in size
		        // and ArrayAdapter's add or remove would throw on it.
		        List<String> typesList = new ArrayList<String>(Arrays.asList(publishUnderTypes));
		        
		        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, typesList);
		        // The spinner position is the value stored as collaborationPublishUnder, both when
		        // saving and in showData.
		        publishUnderSpinner.setAdapter(spinnerArrayAdapter);
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(getActivity(), "BW.FragmentCollaborate.onCreateView",ex);
    	}
    	
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
    	super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	try {
        
            // Without the argument, book stays null and showData is not called, so the views keep
            // their inflated defaults.
            if ((getArguments() != null) && (getArguments().containsKey("book_id") == true)) {
            	bookId = getArguments().getInt("book_id");
            	// Reloaded on every resume, so the views reflect the database each time the
            	// fragment returns to the foreground.
            	book = BookDatabaseHelper.getInstance(getActivity()).getBook(bookId);

            	showData();
            }    		
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(getActivity(), "BW.FragmentCollaborate.onResume",ex);
    	}    	
    }

    void showData() {
        // Updates views only when isAdded() is true and isDetached() is false, because the handler
        // also calls this asynchronously.
        if ((isAdded() == false) || (isDetached() == true)) {
    		return;
    	}

    	Activity activity = null;

    	try {
           	activity = getActivity();
           	
        	if (book != null) {
            	if (book.isCollaborative() == true) {
            		collaborateButton.setText(activity.getString(R.string.save_settings));
            		// Only the collaboration owner may change settings or add users; everyone else
            		// sees the same values with the controls disabled.
            		if (book.collaborationOwnerUserId.equals(MyApplication.getUserId(activity))) {
                		collaborateButton.setEnabled(true);
                		addButton.setEnabled(true);
                		publishUnderSpinner.setEnabled(true);
                		onlyOwnerPublishCheckBox.setEnabled(true);
                		onlyOwnerUnpublishCheckBox.setEnabled(true);
            		}
            		else {
                		collaborateButton.setEnabled(false);
                		addButton.setEnabled(false);
                		publishUnderSpinner.setEnabled(false);
                		onlyOwnerPublishCheckBox.setEnabled(false);
                		onlyOwnerUnpublishCheckBox.setEnabled(false);
            		}
            		
            		// The stored value is used directly as a position; for example, 1 selects the
            		// second entry of the publish_under array.
            		publishUnderSpinner.setSelection(book.collaborationPublishUnder);
            		// Flags are stored as ints: 1 means checked, and any other value means
            		// unchecked.
            		if (book.collaborationOnlyAuthorPublish == 1) {
            			onlyOwnerPublishCheckBox.setChecked(true);
            		}
            		else {
            			onlyOwnerPublishCheckBox.setChecked(false);
            		}
            		if (book.collaborationOnlyAuthorUnpublish == 1) {
            			onlyOwnerUnpublishCheckBox.setChecked(true);
            		}
            		else {
            			onlyOwnerUnpublishCheckBox.setChecked(false);
            		}
            		
            		// Collaborators are fetched only for a collaborative book; the result comes
            		// back to the handler as arg1 2, or as arg1 0 on failure.
            		if (BookWriterTools.isNetworkAvailable(activity) == true) {
	            		Thread mThread = new Thread(new DownloadUsersTask(this, activity));
	            		mThread.setName("");
	                    mThread.start();
            		}
                	else {
                		BookWriterTools.showNetworkNotConnected(activity);
                		hideProgress();
                	}
            	}
            	else {
            		// Until a collaboration exists, only the collaborate button is left usable;
            		// handler case 3 enables the rest after setup succeeds.
            		collaborateButton.setText(activity.getString(R.string.start_collaboration));
            		addButton.setEnabled(false);
            		publishUnderSpinner.setEnabled(false);
            		onlyOwnerPublishCheckBox.setEnabled(false);
            		onlyOwnerUnpublishCheckBox.setEnabled(false);
            	}

        	    String bookTitle = book.name;
        	    ((AppCompatActivity) activity).getSupportActionBar().setTitle(bookTitle);
        	}
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.showData",ex);
    	}
    }

    private View.OnClickListener collaborateClickListener = new CollaborateButtonListener(this);

    // Creates the collaboration on the server and saves its details locally.
    void pushCollaboration(String userId, Book book) {
    	FragmentActivity activity = null;

    	if ((isAdded() == true) && (isDetached() == false)) {
    		try {
    			activity = getActivity();

    			if (BookWriterTools.isNetworkAvailable(activity) == true) {
    				String password = MyApplication.getPassword(activity);
    				// The collaboration id is generated on the device and kept locally only after
    				// the server accepts it.
    				String collaborationId = BookWriterTools.randomString(64);
    				// The book is sent as JSON compressed to Base64; Base64 output is ASCII, so
    				// decoding the bytes as UTF-8 loses nothing.
    				byte[] encodedBook = BookWriterTools.compressToBase64(book.toJson(activity).toString());
    				String content = new String(encodedBook, "UTF-8");

    				// The current control values are copied into the book first, so the insert
    				// call sends the same settings the user sees.
    				book.collaborationPublishUnder = publishUnderSpinner.getSelectedItemPosition();
    				book.collaborationOnlyAuthorPublish = onlyOwnerPublishCheckBox.isChecked() ? 1 : 0;
    				book.collaborationOnlyAuthorUnpublish = onlyOwnerUnpublishCheckBox.isChecked() ? 1 : 0;

    				ObjectResult result = WebInterface.collaborationInsert(activity, userId, password, collaborationId, book.name, content, book.collaborationPublishUnder, book.collaborationOnlyAuthorPublish, book.collaborationOnlyAuthorUnpublish, book.storyId);
    				Message msg = handler.obtainMessage();

    				// A NoError result still carries a status in value: 0 is success, 1 is
    				// reported as UserDoesntExist, and 2 as GeneralError.
    				if (result.code == ErrorCode.NoError) {
    					if ((int)result.value == 0) {
    						String userName = MyApplication.getUserName(activity);
    						book.collaborationId = collaborationId;
    						book.collaborationCreatedDate = new Date();
    						book.collaborationLastEditedByUserId = userId;
    						book.collaborationLastEditedByUserName = userName;
    						book.collaborationLastEditedDate = new Date();
    						book.collaborationOwnerUserId = userId;
    						book.collaborationOwnerUserName = userName;
    						book.collaborationPublishUnder = publishUnderSpinner.getSelectedItemPosition();
    						book.collaborationOnlyAuthorPublish = onlyOwnerPublishCheckBox.isChecked() ? 1 : 0;
    						book.collaborationOnlyAuthorUnpublish = onlyOwnerUnpublishCheckBox.isChecked() ? 1 : 0;

    						BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
    						Date now = new Date();
    						int publishUnder = publishUnderSpinner.getSelectedItemPosition();
    						boolean onlyOwnerPublish = onlyOwnerPublishCheckBox.isChecked();
    						boolean onlyOwnerUnpublish = onlyOwnerUnpublishCheckBox.isChecked();
    						// The local row mirrors the server record, and the same timestamp is
    						// used for both of its date arguments.
    						db.insertCollaboration(book.bookId, book.collaborationId, userId, userName, 1, now, now, userId, userName, publishUnder, onlyOwnerPublish ? 1 : 0, onlyOwnerUnpublish ? 1 : 0);

    						// arg1 3 tells the handler to switch the controls into collaboration
    						// mode and show a confirmation toast.
    						msg.arg1 = 3;
    					}
    					else if ((int)result.value == 1) {
    						msg.arg1 = 0;
    						msg.obj = new Object[] {ErrorCode.UserDoesntExist, activity.getString(R.string.error_collaborate)};
    					}
    					else if ((int)result.value == 2) {
    						msg.arg1 = 0;
    						msg.obj = new Object[] {ErrorCode.GeneralError, activity.getString(R.string.error_collaborate)};
    					}
    				}
    				else {
    					msg.arg1 = 0;
    					msg.obj = new Object[] {result.code, activity.getString(R.string.error_collaborate)};
    				}

    				handler.sendMessage(msg);
    			}
    			else {
    				BookWriterTools.showNetworkNotConnected(activity);
    				// Progress is hidden through runOnUiThread because views may only be changed
    				// on the UI thread.
    				activity.runOnUiThread(new HideProgressRunnable(this));
    			}
    		}
    		catch(Exception ex) {
    			BookWriterTools.logException(activity, "BW.FragmentCollaborate.pushCollaboration",ex);
    		}
    	}
    }

    /**
     * Adds a collaborator on an AddUserRunnable thread; it does nothing if the fragment is not
     * attached, and it sets busy before the thread starts.
     */
    public void addUser(Activity activity, User user) {
    	try {
    		if ((isAdded() == true) && (isDetached() == false)) {
            	if (BookWriterTools.isNetworkAvailable(activity) == true ) {
            		showProgress();
            		
            		Thread mThread = new Thread(new AddUserRunnable(this, activity,user));
            		mThread.setName("Adding User to Collaboration");
                    mThread.start();
            	}
            	else {
            		BookWriterTools.showNetworkNotConnected(activity);
            		hideProgress();
            	}
    		}
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.addUser",ex);
    	}    	
    }

    private View.OnClickListener addUserListener = new AddUserClickListener(this);

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * fragment, so messages from worker threads are handled on that thread.
     */
    final Handler handler = new CollaborateMessageHandler(this);

    /**
     * busy is set even when progressBar is null, for example before the view exists.
     */
    void showProgress() {
    	busy = true;
    	if (progressBar != null) {
    		progressBar.setVisibility(View.VISIBLE);
    	}
    }

    void hideProgress() {
    	busy = false;
    	if (progressBar != null) {
    		progressBar.setVisibility(View.GONE);
    	}
    }

    /**
     * Only asks for confirmation; the removal itself starts from RemoveUserConfirmListener when
     * the dialog's listener fires.
     */
    public void removeUser(Activity activity, User user) {
    	try {
    		if ((isAdded() == true) && (isDetached() == false)) {
    			BookWriterTools.showYesNoDialog(activity, activity.getString(R.string.confirm_remove_user), activity.getString(R.string.confirm_remove_user_detail), true, new RemoveUserConfirmListener(this,activity, user), null);
    		}
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.removeUser",ex);
    	}    	
    }

    /**
     * Makes the upload call directly on the calling thread and shows an error on failure.
     */
    void uploadCollaborationCover(Activity activity) {
    	try {
    		ObjectResult result = WebInterface.uploadCollaborationCover(activity, MyApplication.getUserId(activity), MyApplication.getPassword(activity), book);

    		if (result.code == ErrorCode.NoError) {
    			// A value of 1 is reported with NoError, so the message is shown without an error
    			// code.
    			if ((int)result.value == 1) {
    				BookWriterTools.showErrorMessage(activity, activity.getString(R.string.error_collaborate_upload_image), ErrorCode.NoError);
    			}
    		}
    		else {
    			BookWriterTools.showErrorMessage(activity, activity.getString(R.string.error_collaborate_upload_image), result.code);
    		}
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.uploadCollaborationCover",ex);
    	}
    }

	/**
	 * Passed into each UserAdapter that the handler builds for the collaborator list.
	 */
	ActionListener avatarListener = new CollaboratorAvatarListener(this);

	/**
	 * A long press on a collaborator asks to remove that user.
	 */
	private AdapterView.OnItemLongClickListener userLongClickListener = new UserLongClickListener(this);

}
