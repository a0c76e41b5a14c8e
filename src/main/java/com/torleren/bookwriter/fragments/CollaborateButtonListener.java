/*
 * Handles the collaborate button, which does one of two jobs depending on the book. A book that is
 * not yet collaborative gets a CollaborateLoadRunnable on a new thread, and a collaborative one
 * gets an UpdateSettingsRunnable. Both paths require the fragment to be attached and the network
 * to be available. Otherwise a not-connected notice is shown and the progress state is cleared.
 * Taps while the fragment's busy flag is set are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class CollaborateButtonListener implements View.OnClickListener {
	private CollaborateFragment fragment;

	CollaborateButtonListener(CollaborateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
        // busy is set by showProgress and cleared by hideProgress, so a second tap while a request
        // runs does nothing.
        if (fragment.busy == false) {
        	if (fragment.book.isCollaborative() == false) {
        		FragmentActivity activity = null;
        	    	
        		if ((fragment.isAdded() == true) && (fragment.isDetached() == false)) {
            		try {
            		   	activity = fragment.getActivity();
            		
    					if (BookWriterTools.isNetworkAvailable(activity) == true ) {
    						// showProgress sets busy before the thread starts, which closes the
    						// window for a double start.
    						fragment.showProgress();
    				
    		            	// The network request runs on its own thread so the UI thread is not
    		            	// blocked.
    		            	Thread mThread = new Thread(new CollaborateLoadRunnable(fragment,fragment.book));
    		            	mThread.setName("Collaborating Book");
    		                mThread.start();
    					}
    					else {
    						BookWriterTools.showNetworkNotConnected(activity);
    						fragment.hideProgress();
    					}	            
            		}
            		catch(Exception ex) {
            			BookWriterTools.logException(activity, "BW.FragmentCollaborate.collaborateBook",ex);
            		}
        		}
        	}
        	else {
        		FragmentActivity activity = null;

        		if ((fragment.isAdded() == true) && (fragment.isDetached() == false)) {
        			try {
        				activity = fragment.getActivity();
        		
            			if (BookWriterTools.isNetworkAvailable(activity) == true) {
            				fragment.showProgress();
            			
            				// For an existing collaboration the same button saves the settings
            				// instead of creating a new one.
            				Thread mThread = new Thread(new UpdateSettingsRunnable(fragment,fragment.book));
            				mThread.setName("Collaborating Book");
                            mThread.start();
            			}
            			else {
            				BookWriterTools.showNetworkNotConnected(activity);
            				fragment.hideProgress();
            			}
            		}
            		catch(Exception ex) {
            			BookWriterTools.logException(activity, "BW.FragmentCollaborate.updateCollaborationSettings",ex);
            		}
        		}
        	}
        }
	}

}
