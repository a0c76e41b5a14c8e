/*
 * Lists the saved versions of one chapter in a ChapterHistoryListFragment. When the fragment
 * reports a selection through ChapterSelectionCallbacks, the detail screen for that version opens.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActivityChapterHistoryList extends AppCompatActivity implements ChapterSelectionCallbacks
{
    /**
     * Read once from the launching intent (-1 if absent) so that every selection can be forwarded
     * along with its chapter.
     */
    private int chapterId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_history_list);

        chapterId = getIntent().getIntExtra("chapter_id", -1);

        // The first-creation check keeps a recreated screen from adding a second list fragment.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putInt("chapter_id", chapterId);
            ChapterHistoryListFragment fragment = new ChapterHistoryListFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.chapter_history_list, fragment).commit();
        }
    }

    @Override
    public final void onChapterSelected(int versionId)
    {
        Intent detailIntent = new Intent(this, ActivityChapterHistoryDetail.class);
        detailIntent.putExtra("chapter_id", chapterId);
        detailIntent.putExtra("version_id", versionId);
        startActivity(detailIntent);
    }
}
