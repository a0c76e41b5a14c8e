package com.torleren.bookwriter.activities;

/**
 * Posted to the UI thread after a save attempt so the profile activity reloads its profile.
 */
final class ProfileRefreshRunnable implements Runnable {
    private ProfileSaveRunnable task;
    
    ProfileRefreshRunnable(ProfileSaveRunnable task){
        this.task = task;
    }
    
    @Override
    public void run() {
        task.activity.loadProfile();
    }
}
