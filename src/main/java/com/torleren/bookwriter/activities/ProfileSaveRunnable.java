package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.fragments.MyProfileFragment;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Saves the profile fields from the MyProfileFragment in the container to the server. If no user
 * id is stored, it first gets or creates an account. Each outcome is reported with a toast. The
 * upload's integer reply decides the outcome: 0 also stores the name, location and biography
 * locally, 1 reports a failure and 2 reports a duplicate name. After any attempt with the fragment
 * present, the profile view is refreshed and uploading is reset. Exceptions are logged.
 */
final class ProfileSaveRunnable implements Runnable {
	final ActivityMyProfileBase activity;
	
	ProfileSaveRunnable(ActivityMyProfileBase activity) {
		this.activity = activity;
	}

	/**
	 * Save the profile.<br>
	 * 
	 */
	public void run() {
	    try{
	        MyProfileFragment f = (MyProfileFragment) activity.getSupportFragmentManager()
	                .findFragmentById(R.id.container);
	        // With no fragment in the container, nothing is sent, refreshed or reset.
	        if(f != null){
	            if(f.isNameValid()){
	                String name = f.getName();
	                String location = f.getLocation();
	                String description = f.getBiography();
	                String userId = MyApplication.getUserId(activity);
	                String password = MyApplication.getPassword(activity);
	                // On success, the created account's value is a two-element String array
	                // holding the user id and then the password. On failure, userId stays null, so
	                // the upload below is skipped after the error toast.
	                if(userId == null){
	                    ObjectResult r = BookWriterTools.getOrCreateUser(activity);
	                    if(r.code == ErrorCode.NoError){
	                        userId = ((String[])r.value)[0];
	                        password = ((String[])r.value)[1];
	                    }
	                    else{
	                        BookWriterTools.showErrorToast(activity,
	                                activity.getString(R.string.error_profile_update), r.code);
	                    }
	                }
	                // A stored user id without a password also skips the upload, with no toast.
	                if(userId != null && password != null){
	                    ObjectResult result =
	                            WebInterface.userUpdateFull(activity, userId, password, name, location, description);
	                    if(result.code == ErrorCode.NoError){
	                        // Reply values other than 0, 1 and 2 are ignored and show no message.
	                        if((Integer) result.value == 0){
	                            // 0 means the save was successful
                                MyApplication.setUserNameWithFlag(activity, name, true);
	                            MyApplication.setUserLocation(activity, location);
	                            MyApplication.setUserDescription(activity, description);
	                            // This helper is given a null error code, so the success message
	                            // is shown without one.
	                            BookWriterTools.showErrorToast(activity,
	                                    activity.getString(R.string.profile_updated), (ErrorCode)null);
	                        }
	                        else if((Integer) result.value == 1){
	                            // 1 means it failed, 2 means it is a duplicate
	                            BookWriterTools.showErrorToast(activity,
	                                    activity.getString(R.string.profile_update_failed), (ErrorCode)null);
	                        }
	                        else if((Integer) result.value == 2){
	                            BookWriterTools.showErrorToast(activity,
	                                    activity.getString(R.string.duplicate_user_name), (ErrorCode)null);
	                        }
	                    }
	                    else{
	                        // A transport error shows the profile-update error together with the
	                        // result's code.
	                        BookWriterTools.showErrorToast(activity,
	                                activity.getString(R.string.error_profile_update), result.code);
	                    }
	                }
	            }
	            else{
	                BookWriterTools.showErrorToast(activity,
	                        activity.getString(R.string.name_too_short), (ErrorCode)null);
	            }

	            // so now, update the view, regardless that there may have been an error
	            activity.runOnUiThread(new ProfileRefreshRunnable(this));
	            
	            // Refresh and the end of uploading run whenever the fragment exists, even after an
	            // error. With no fragment, neither happens.
	            activity.resetUploading();
	        }
	    }
        catch (Exception e) {
            BookWriterTools.logException(activity, "BW.ActivityMyProfile.saveProfile", e);
        }
	}
}
