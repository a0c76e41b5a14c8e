/*
 * Downloads a given list of server collaborations on a background thread and stores each one as a
 * local book. For each item it asks the server for the full collaboration, decompresses the Base64
 * text into JSON, builds a Book from it, imports the book and then records the collaboration
 * details against that book. One item failing does not stop the loop. When the loop ends it
 * reports any server errors once and posts a message to the fragment's refreshHandler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class CollaborationImporter implements Runnable {
	private FragmentBookList fragment;
	private final Activity activity;
	private final ArrayList books;

	CollaborationImporter(FragmentBookList f, Activity _activity, ArrayList _books) {
		this.fragment = f;
		this.activity = _activity;
		this.books = _books;
	}

	@Override
	public void run() {
		try {
			// Bails out if the fragment is no longer attached, since there would be no list to
			// refresh afterwards.
			if(!this.fragment.isAdded() || this.fragment.isDetached()) {
				return;
			}

			// Without a signed-in user there is nothing to request, so the thread ends quietly.
			String userId = MyApplication.getUserId(this.activity);
			if(userId == null) {
				return;
			}

			String password = MyApplication.getPassword(this.activity);
			BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(this.activity);
			// Counts only replies whose code is not NoError; items that throw are logged but not
			// counted, so they never trigger the error message.
			int importErrorCount = 0;
			Iterator iterator = this.books.iterator();

			while(iterator.hasNext()) {
				Collaboration collaboration = (Collaboration)iterator.next();

				// The per-item try keeps one bad download or corrupt payload from aborting the
				// rest; e.g. with three items where the second throws, the first and third are
				// still imported.
				try {
					ObjectResult result = WebInterface.collaborationGet(this.activity, userId, password, collaboration.collaborationId);
					if(result.code == ErrorCode.NoError) {
						// The collaboration's text is a compressed Base64 string holding the book
						// as JSON.
						String compressed = ((Collaboration)result.value).text;
						String s = BookWriterTools.decompressFromBase64(compressed);
						JSONObject json = new JSONObject(s);
						Book book = new Book(this.activity, json);
						dbh.importBook(book);
						// Runs after importBook so it links the collaboration record to
						// book.bookId as it stands after the import; every other value comes from
						// the server reply, not from the requested item.
						dbh.insertCollaboration(book.bookId, ((Collaboration)result.value).collaborationId, ((Collaboration)result.value).userId, ((Collaboration)result.value).userName, ((Collaboration)result.value).version, ((Collaboration)result.value).createdDate, ((Collaboration)result.value).lastEditedDate, ((Collaboration)result.value).lastEditedByUserId, ((Collaboration)result.value).lastEditedByUserName, ((Collaboration)result.value).publishUnder, ((Collaboration)result.value).onlyAuthorPublish, ((Collaboration)result.value).onlyAuthorUnpublish);
					} else {
						++importErrorCount;
					}
				} catch(Exception e) {
					BookWriterTools.logException(this.activity, "BW.FragmentBookList.importMissingBooks.loop", e);
				}
			}

			// A single message covers all failed items instead of one dialog per item.
			if(importErrorCount > 0) {
				BookWriterTools.showErrorMessage(this.activity, this.activity.getString(R.string.error_collaborate_import), ErrorCode.NoError);
			}

			// Signals the fragment through its handler with arg1 set to 1 rather than touching its
			// views from this worker thread.
			Message message = this.fragment.refreshHandler.obtainMessage();
			message.arg1 = 1;
			this.fragment.refreshHandler.sendMessage(message);
		} catch(Exception e) {
			BookWriterTools.logException(this.activity, "BW.FragmentBookList.importMissingCollaborations", e);
		}

	}
}
