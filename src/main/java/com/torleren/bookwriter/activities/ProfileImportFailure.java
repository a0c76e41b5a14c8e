package com.torleren.bookwriter.activities;

/**
 * Failure step of ProfileImportTask; it ends with showProgress like the success path.
 */
final class ProfileImportFailure implements Runnable {
    private ProfileImportTask importTask;

    ProfileImportFailure(ProfileImportTask task) {
        importTask = task;
    }

    @Override
    public final void run() {
        ActivityMyProfileBase.showProgress(importTask.activity);
    }
}
