/*
 * Shows one saved version of a chapter. The chapter and version ids from the launching intent are
 * passed as arguments to a ChapterHistoryDetailFragment. Up navigation returns to the version list
 * for the same chapter.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ActivityChapterHistoryDetail extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_history_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both ids default to -1 when the extra is absent and are passed on unchanged.
        final int chapterId = getIntent().getIntExtra("chapter_id", -1);
        final int versionId = getIntent().getIntExtra("version_id", -1);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putInt("chapter_id", chapterId);
            arguments.putInt("version_id", versionId);
            ChapterHistoryDetailFragment fragment = new ChapterHistoryDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.chapter_detail_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The list screen reads chapter_id in onCreate, so the Up intent has to carry it
            // again.
            Intent upIntent = new Intent(this, ActivityChapterHistoryList.class);
            upIntent.putExtra("chapter_id", getIntent().getIntExtra("chapter_id", -1));
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
