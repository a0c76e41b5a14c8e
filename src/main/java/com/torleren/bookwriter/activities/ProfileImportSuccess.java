/*
 * UI-thread step run after ProfileImportTask succeeds: refreshes the profile screen if it is
 * showing, shows a long profile-imported toast and hides the progress indicator.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.MyProfileFragment;
import com.torleren.bookwriter.paid.R;

final class ProfileImportSuccess implements Runnable {
    private ProfileImportTask importTask;

    ProfileImportSuccess(ProfileImportTask task) {
        importTask = task;
    }

    @Override
    public final void run() {
        Fragment profileFragment = importTask.activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The container may hold another fragment or none, so refreshProfile runs only for a
        // MyProfileFragment.
        if ((profileFragment != null) && profileFragment instanceof MyProfileFragment)
            ((MyProfileFragment) profileFragment).refreshProfile();
        Toast.makeText(importTask.activity, importTask.activity.getString(R.string.profile_imported), Toast.LENGTH_LONG).show();
        importTask.activity.hideProgress();
    }
}
