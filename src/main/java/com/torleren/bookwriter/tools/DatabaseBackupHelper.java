/*
 * Backs up and restores the single database file through FileBackupHelper. Each pass writes a log
 * line and catches any exception, so a failure is recorded through BookWriterTools rather than
 * thrown back to the agent.
 */
package com.torleren.bookwriter.tools;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Helper class for database backup to support the Backup Framework
 */
public final class DatabaseBackupHelper extends FileBackupHelper {
	/**
	 * Kept only so that exceptions can be logged against it.
	 */
	private Context context;

	/**
	 * Creates a new instance
	 * 
	 * @param context	The context
	 */
	public DatabaseBackupHelper(Context context)
	{
		// FileBackupHelper resolves names against the app's files directory, so the leading "../"
		// reaches the sibling databases directory. This name is also the key under which the file
		// is stored in the backup.
		super(context, "../databases/data.db");
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.app.backup.FileBackupHelper#performBackup(android.os.ParcelFileDescriptor, android.app.backup.BackupDataOutput, android.os.ParcelFileDescriptor)
	 */
	@Override
	public void performBackup(ParcelFileDescriptor oldState,
			BackupDataOutput data, ParcelFileDescriptor newState) {
		try {
			Log.e("BW", "Performing Backup");
			super.performBackup(oldState, data, newState);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "DBBackupHelper.performBackup", ex);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.backup.FileBackupHelper#restoreEntity(android.app.backup.BackupDataInputStream)
	 */
	@Override
	public void restoreEntity(BackupDataInputStream data) {
		try {
			Log.e("BW", "Performing Restore : " + data.getKey());
			super.restoreEntity(data);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "DBBackupHelper.restoreEntity", ex);
		}
	}
	
	

}
