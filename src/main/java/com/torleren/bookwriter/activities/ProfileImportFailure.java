package com.torleren.bookwriter.activities;

/**
 * Failure step of ProfileImportTask; it ends with hideProgress like the success path.
 */
final class ProfileImportFailure implements Runnable {
    private ProfileImportTask importTask;

    ProfileImportFailure(ProfileImportTask task) {
        importTask = task;
    }

    @Override
    public final void run() {
        importTask.activity.hideProgress();
    }
}
