/*
 * Imports a profile from an encoded string that the user pastes into the dialog. The string is
 * decoded and split into user id, password and user name, then handed to validateUser. A progress
 * indicator is shown first and is hidden by every failure path here. A step counter records how
 * far the import got, for both the log and the message shown to the user.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.EditText;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ProfileImportListener implements DialogInterface.OnClickListener {
    private ActivityMyProfileBase activity;
    private final EditText editText;
    
    ProfileImportListener(ActivityMyProfileBase activity, EditText editText){
        this.activity = activity;
        this.editText = editText;
    }
    
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Values of position: 0 means the input has not been read yet, 1 means decoding, 2 means
        // splitting, 3 means checking the field count, and 4 means validating. An exception
        // reports the step where it happened.
        int position = 0;
        String s = "";
        
        try{
            activity.showProgress();
            s = editText.getText().toString().trim();
            position = 1;
            String decoded = BookWriterTools.decodeSettings(s);
            position = 2;
            // The decoded text must hold exactly three fields separated by |, in the order user id,
            // password, user name, as the export encodes them. Trailing empty fields are dropped by split, so "a|b|" gives only two
            // fields and is rejected.
            String[] arr = decoded.split("\\|"); 
            position = 3;
            if(arr.length == 3){
                String userId = arr[0];
                String password = arr[1];
                String userName = arr[2];
                position = 4;
                activity.validateUser(userId, password, userName);
            }
            else{
                // "Error:3" in this message marks a wrong field count.
                String message = activity.getString(R.string.error_import_profile_detail) + "\r\n" +
                        "Error:" + String.valueOf(3); 
                BookWriterTools.showMessageBox(activity, activity.getString(R.string.error_import_profile), message);
                activity.hideProgress();
            }
        }
        catch(Exception e){
            // A failure while decoding usually means bad input, so it is shown to the user but not
            // logged.
            if(position != 1){  // ignore decoding errors
                String text = "Position : " + String.valueOf(position);
                BookWriterTools.logExceptionWithDetails(activity, "BW.ActivityMyProfile.importProfile", text, e);
            }
            // The message gives the failing step and the length of the trimmed input, but not the
            // input itself.
            String message = activity.getString(R.string.error_import_profile_detail) + "\r\n" +
                    "Error:" + String.valueOf(position) + "\r\n" +
                    "Input Length:" + String.valueOf(s == null ? "null" : s.length()); 
            BookWriterTools.showMessageBox(activity, activity.getString(R.string.error_import_profile), message);
            activity.hideProgress();
        }   
    }
}
