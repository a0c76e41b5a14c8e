/*
 * Writes each not-deleted book as a JSON file into the backup folder, but only when MyApplication
 * reports a backup is due and external storage is mounted. The last-backup time is recorded only
 * after every book has been written. Errors go to the activity's handler as a message with arg1 0
 * and an obj array of ErrorCode.CantWrite plus a message string. That message is posted when the
 * folder can't be created, when the disk is full, or on any other non-IO exception.
 */
package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class BackupTask implements Runnable {
    private ActivityBookListBase activity;

    BackupTask(ActivityBookListBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
        	if (MyApplication.isBackupDue(activity))
                if (BookWriterTools.isExternalStorageMounted()) {
                    BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
                    ArrayList books = helper.getBooks(BookFilter.NotDeleted);
                    // With no books, nothing is written and the last-backup time is left
                    // unchanged.
                    if (books.size() > 0) {
                    	File d = BookWriterTools.getBackupFolder(activity);
                    	boolean dirExists = d.exists();
                    	// A missing parent is created first; dirExists ends true only if every
                    	// mkdirs call that was needed succeeded.
                    	if (!dirExists)
                    		if (!d.getParentFile().exists()) {
                    			dirExists = d.getParentFile().mkdirs();
                        		if (dirExists)
                        			dirExists = d.mkdirs();
                    		}else 
                    			dirExists = d.mkdirs();
                    	
                    	if(dirExists) {
                            Iterator i = books.iterator();
                            while (i.hasNext()) {
                                Book b = (Book) i.next();
                                JSONObject json = b.toJson(activity);
                                // Characters other than ASCII letters, digits, dots and hyphens
                                // become underscores, and the id prefix keeps names apart; e.g. id
                                // 7 named "My Book!" gives BookWriter-7-My_Book_.bwf.
                                String name = b.bookId + "-" + b.name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
                                File f = new File(d, "BookWriter-" + name + ".bwf");
                                FileOutputStream output = new FileOutputStream(f);
                                // getBytes uses the platform default charset.
                                output.write(json.toString().getBytes());
                                output.flush();
                                output.close();
                            }
                            // Reached only if the loop ends without an exception, so a backup that
                            // stops partway does not update the last-backup time.
                            MyApplication.setLastBackup(activity);
                        }else{
                        	Message msg = activity.handler.obtainMessage();
			        	    msg.arg1 = 0;
			        	    Object[] objs = new Object[2];
			        	    objs[0] = ErrorCode.CantWrite;
			        	    objs[1] = activity.getString(R.string.backup_error);
			        		msg.obj = objs;
			        		activity.handler.sendMessage(msg);
                        }
                    }
                }
        }
        catch (IOException ex) {
            // Only a disk-full IOException is reported; any other IOException posts nothing.
            if (ex.getMessage().contains("ENOSPC")) {
        	    Message msg = activity.handler.obtainMessage();
        	    msg.arg1 = 0;
        	    Object[] objs = new Object[2];
        	    objs[0] = ErrorCode.CantWrite;
        	    objs[1] = activity.getString(R.string.error_disk_full);
        		msg.obj = objs;
                activity.handler.sendMessage(msg);
            }
        }
        catch (Exception e) {
            // Any non-IO exception is logged and reported with the generic backup error text.
            BookWriterTools.logException(activity, "ActivityBookListBase.checkBackup", e);
            Message msg = activity.handler.obtainMessage();
    	    msg.arg1 = 0;
    	    Object[] objs = new Object[2];
    	    objs[0] = ErrorCode.CantWrite;
    	    objs[1] = activity.getString(R.string.backup_error);
    		msg.obj = objs;
            activity.handler.sendMessage(msg);
        }
    }
}
