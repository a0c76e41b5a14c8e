package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Handles the "save changes?" dialog's confirm button. It saves the chapter in the given
 * ChapterDetailFragment, refreshes the chapter list if one is on screen, and then carries out the
 * action that was pending when the question was asked. The dialog is dismissed only when all of
 * this succeeds; exceptions are logged and leave it open.
 */
final class QuestionSaveChapterListener implements DialogInterface.OnClickListener {
    private ActivityChapterListBase activity;
    private final ChapterAction action;
    private final Fragment fragment;
    private final int position;
    
    QuestionSaveChapterListener(ActivityChapterListBase activity, Fragment fragment, ChapterAction action, int position){
        this.activity = activity;
        this.fragment = fragment;
        this.action = action;
        this.position = position;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            ((ChapterDetailFragment)fragment).saveChapter(activity);
            // The chapter list fragment exists only in layouts that show R.id.chapter_list, so
            // null just skips the refresh.
            FragmentChapterList flist = (FragmentChapterList) activity.getSupportFragmentManager().findFragmentById(R.id.chapter_list);
            if(flist != null){
                flist.refreshChapters();
            }
            // Position chooses which chapter or name to load next; it is not used by
            // RemoveFragment.
            switch(action){
            case ShowChapterFragment:
                activity.loadChapterDetail(position);
                break;
            case ShowNameFragment:
                activity.loadNameDetail(position);
                break;
            case RemoveFragment:
                // commit schedules the removal rather than doing it at once, so the list refresh
                // below can run before the fragment is actually gone.
                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                FragmentChapterList list;
                // In the paged layout, the chapter list is the pager's tab at position 1. The
                // cached fragment is null when that tab is not instantiated, and then no refresh
                // is done.
                if (activity.pagerAdapter != null) {
                    list = (FragmentChapterList) activity.pagerAdapter.getCachedFragment(1);
                } else {
                    list = (FragmentChapterList) activity.getSupportFragmentManager().findFragmentById(R.id.chapter_list);
                }
                if(list != null) {
                    list.refreshChapters();
                }
                break;
            default:
                break;
            }
            dialog.dismiss();
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.ActivityChapterListBase.questionSaveChapter.onClick", e);    
        }	
    }
}
