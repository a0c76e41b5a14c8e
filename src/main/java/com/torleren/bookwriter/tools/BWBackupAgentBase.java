/*
 * Registers two backup helpers with the Android backup framework, one for the database file and
 * one for the app's shared preferences, and wraps the framework's backup and restore passes so
 * exceptions are logged through BookWriterTools instead of propagating. onCreate has to register
 * the helpers before the framework calls onBackup or onRestore, since BackupAgentHelper only
 * dispatches to helpers that are already registered.
 */
package com.torleren.bookwriter.tools;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class BWBackupAgentBase extends BackupAgentHelper
{
	@Override
	public void onCreate()
	{
		try
		{
			DatabaseBackupHelper dbHelper = new DatabaseBackupHelper(this);
			// BackupAgentHelper uses these keys to prefix each entity in the backup data and to
			// route restored entities to the matching helper, so renaming a key would leave
			// earlier backups unmatched.
			addHelper("database", dbHelper);		

			SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(this,
					BookWriterTools.getPreferencesName(this));
			addHelper("preferences", prefsHelper);
		} catch (Exception ex) {
			BookWriterTools.logException(this, "BW.BWBackupAgent.onCreate", ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.backup.BackupAgentHelper#onRestore(android.app.backup.BackupDataInput, int, android.os.ParcelFileDescriptor)
	 */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) {
		try {
			Log.e("BW", "Restoring Backup");
			super.onRestore(data, appVersionCode, newState);
		} catch (Exception ex) {
			BookWriterTools.logException(this, "BWBackupAgentBase.onRestore", ex);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.backup.BackupAgentHelper#onBackup(android.os.ParcelFileDescriptor, android.app.backup.BackupDataOutput, android.os.ParcelFileDescriptor)
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) {
		try {
			Log.e("BW", "Backing Up Data");
			super.onBackup(oldState, data, newState);
		} catch (IOException ex) {
			// I/O errors are ignored without logging
		} catch (Exception ex) {
			BookWriterTools.logException(this, "BWBackupAgentBase.onBackup", ex);
		}
	}

	
}
