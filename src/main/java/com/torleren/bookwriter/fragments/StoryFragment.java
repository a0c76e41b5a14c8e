/*
 * Shows a story one screen-sized page at a time. onViewCreated reads the story from the database
 * and then does one of three things. It starts DownloadStoryTask when the story is missing or an
 * update is flagged and the network is up. It posts a success message to the handler when a stored
 * copy can be shown. Otherwise it reports no network. A one-shot layout listener calls
 * buildChapter once the views have real heights. buildChapter cuts the current chapter into pages,
 * and refreshPage shows one page and sets the buttons. The package-level fields are shared state
 * read and changed by the listeners, the download task and the handler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;

import java.util.ArrayList;

public class StoryFragment extends Fragment {
    TextView mTextView;
    private TextView mChapterName;
    TextView userNameView;

    private RelativeLayout mUserProfile;
    private LinearLayout mButtons;
    private Button mNext;
    private Button mPrev;
    ImageView userImageView;

    String storyId = null;
    Story story;
    /**
     * While this is null, buildChapter returns early and both page listeners do nothing.
     */
    ArrayList chapters = null;
    /**
     * Holds one Spannable per page of the current chapter only, and buildChapter replaces it on
     * every chapter change.
     */
    ArrayList pages;
    int currentChapter = 0;
    int currentPage = 0;
    /**
     * Set from the fragment arguments. When true, a download is started even if a stored copy
     * exists, and the downloaded story updates the row instead of being inserted.
     */
    boolean updateAvailable;


    /**
     * The download task and onViewCreated report to this handler, with arg1 1 for success and 0
     * for failure.
     */
    Handler handler = new StoryHandler(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = null;
        try {
            activity = getActivity();

            if (getArguments() != null) {
                if (getArguments().containsKey("STORY_ID")) {
                    storyId = getArguments().getString("STORY_ID");
                    // This is read only when STORY_ID is present. Bundle.getBoolean gives false
                    // when the key is absent.
                    updateAvailable = getArguments().getBoolean("UPDATE_AVAILABLE_ID");
                }
            }
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "BW.FragmentStory.onCreate", ex);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_story, container, false);

        mUserProfile = (RelativeLayout) v.findViewById(R.id.rl_user_profile);
        mUserProfile.setOnClickListener(new UserProfileClickListener(this));

        userNameView = (TextView) v.findViewById(R.id.user_name);
        userImageView = (ImageView) v.findViewById(R.id.user_image);

        mTextView = (TextView) v.findViewById(android.R.id.list);
        mChapterName = (TextView) v.findViewById(R.id.txtChapterName);

        mButtons = (LinearLayout) v.findViewById(R.id.ll_buttons);
        mNext = (Button) v.findViewById(R.id.btnNext);
        mPrev = (Button) v.findViewById(R.id.btnPrev);
        mNext.setOnClickListener(new NextPageListener(this));
        mPrev.setOnClickListener(new PrevPageListener(this));

        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // A recreated fragment skips the load and only registers the layout listener below.
        if (savedInstanceState == null) {
            try {
                if (isAdded() && !isDetached()) {
                    Activity activity = getActivity();
                    BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
                    story = db.getStory(storyId);

                    // Example: no stored story and a network leads to a download. No stored story
                    // and no network shows the not-connected notice. A stored story with no update
                    // needs no network at all.
                    if (story == null || updateAvailable) {
                        if (com.torleren.bookwriter.tools.BookWriterTools.isNetworkAvailable(activity)) {
                            Thread t = new Thread(new DownloadStoryTask(this));
                            t.setName("Download Story");
                            t.start();
                        } else if (story != null) {
                            Message storyDownloadMessage = handler.obtainMessage();
                            storyDownloadMessage.arg1 = 1;
                            handler.sendMessage(storyDownloadMessage);
                        } else {
                            com.torleren.bookwriter.tools.BookWriterTools.showNetworkNotConnected(activity);
                        }
                    } else {
                        // The success message goes through the handler even for a stored story, so
                        // every load ends on one path.
                        Message storyDownloadMessage = handler.obtainMessage();
                        storyDownloadMessage.arg1 = 1;
                        handler.sendMessage(storyDownloadMessage);
                    }
                }
            } catch (Exception ex) {
            }
        }

        // The ViewTreeObserver allows us to attach a listener once the layout has been
        // created
        ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        // Before the first layout mTextView has height 0 and buildChapter would return at once.
        // The listener removes itself and calls it once sizes are known.
        viewTreeObserver.addOnGlobalLayoutListener(new ChapterLayoutListener(this, v));

    }

    public Story getStory() {
        return story;
    }

    /**
     * An index past the last chapter is clamped to the last chapter inside buildChapter.
     */
    public void scrollToChapter(int chapterIndex) {
        Activity activity = null;
        try {
            activity = getActivity();
            if (isAdded() && !isDetached()) {
                currentChapter = chapterIndex;
                currentPage = 0;
                buildChapter();
            }
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "FragmentStory.scrollToChapter", ex);
        }
    }

    /**
     * Splits the current chapter into pages that fit between the chapter title and the button row,
     * stores them in pages, then calls refreshPage(1). Page breaks are chosen by line count from
     * the text's own Layout, so a page never cuts a line.
     */
    final void buildChapter() {
        int fullChapterHeight = 0;
        int visibleHeight = 0;
        int pageCount = 0;
        int lineHeight = 0;
        int chapterNameHeight = 0;

        Activity activity = null;

        try {
            activity = getActivity();

            visibleHeight = mTextView.getHeight();
            chapterNameHeight = mChapterName.getHeight();

            // A height of 0 means layout has not happened yet, and the layout listener will call
            // again.
            if (visibleHeight == 0)
                return;

            if (chapters == null || chapters.size() <= 0)
                return;

            // The usable height is the gap from the title's bottom to the buttons' top, less 1.5
            // times the vertical padding. Example: buttons top 1800, title bottom 200, padding 20
            // + 20 gives 1600 − 60 = 1540.
            visibleHeight = (int) ((mButtons.getTop() - mChapterName.getBottom()) -
                    1.5 * (mTextView.getPaddingBottom() + mTextView.getPaddingTop()));

            // Keep the chapter index within range
            if (currentChapter > chapters.size() - 1)
                currentChapter = chapters.size() - 1;

            Chapter chapter = ((Chapter) chapters.get(currentChapter));
            mTextView.setText(chapter.getText(activity));
            Spannable mainText = (Spannable) mTextView.getText();
            com.torleren.bookwriter.tools.BookWriterTools.applyTextSpans(activity, ((Chapter) chapters.get(currentChapter)), mainText);

            //Get the total height of the Chapter
            mTextView.measure(View.MeasureSpec.makeMeasureSpec(mTextView.getWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));

            fullChapterHeight = mTextView.getMeasuredHeight() + mTextView.getPaddingBottom() + mTextView.getPaddingTop();

            // Example pageCount: full height 5000, title 100, visible 1540 gives ceil(5100 / 1640)
            // = 4 pages.
            if (fullChapterHeight > visibleHeight) {
                lineHeight = mTextView.getLineHeight();

                // calculate how many pages the chapter will be split into
                pageCount = (int) Math.ceil(
                        (double) (fullChapterHeight + chapterNameHeight) /
                                (visibleHeight + chapterNameHeight)
                );


                pages = new ArrayList();

                // If pageCount is not positive, pages stays empty. refreshPage then clamps
                // currentPage to −1 and logs instead of showing text.
                if (pageCount > 0) {
                    int startLine = 0;
                    int endLine;

                    // set the pages
                    for (int page = 0; page < pageCount; page++) {
                        // work out the end line for this page
                        int initialEndLine;


                        if (page == 0)
                            initialEndLine = (startLine - 1) + (visibleHeight) / (lineHeight);
                        else
                            initialEndLine = (startLine - 1) + (visibleHeight + chapterNameHeight) / (lineHeight);

                        // The last page is clamped to the final line of the laid-out text.
                        if (initialEndLine > (mTextView.getLineCount() - 1))
                            endLine = mTextView.getLineCount() - 1;
                        else
                            endLine = initialEndLine;

                        // work out the start and end position
                        int pageStartPos = mTextView.getLayout().getLineStart(startLine);

                        int pageEndPos = 0;
                        try {
                            pageEndPos = mTextView.getLayout().getLineEnd(endLine);

                            // toString drops the spans, so the page text is cut from plain text.
                            // Styling for that character range is then reapplied.
                            SpannableString currentPageSS = new SpannableString(((Spannable) mTextView.getText()).toString().substring(pageStartPos, pageEndPos));
                            com.torleren.bookwriter.tools.BookWriterTools.applyTextSpansInRange(activity, ((Chapter) chapters.get(currentChapter)), currentPageSS, pageStartPos, pageEndPos);
                            pages.add(currentPageSS);
                        } catch (Exception ex) {
                            com.torleren.bookwriter.tools.BookWriterTools.logExceptionWithDetails(activity, "FragmentStory.buildChapter2",
                                            "StoryID = " + (storyId == null ? "NULL" : storyId) + "\r\n" +
                                            "page = " + page + " of " + pageCount + "\r\n" +
                                            "heightOfText = " + fullChapterHeight + "\r\n" +
                                            "mTextView.getHeight()" + mTextView.getHeight() + "\r\n" +
                                            "calculatedHeight = " + visibleHeight + "\r\n" +
                                            "mButtons.getTop() = " + mButtons.getTop() + "\r\n" +
                                            "mChapterName.getBottom() = " + mChapterName.getBottom() + "\r\n" +
                                            "mTextView.getPaddingBottom() = " + mTextView.getPaddingBottom() + "\r\n" +
                                            "mTextView.getPaddingTop() = " + mTextView.getPaddingTop() + "\r\n" +
                                            "lineHeight = " + lineHeight + "\r\n" +
                                            "startLine = " + startLine + "\r\n" +
                                            "endLine = " + endLine + "\r\n" +
                                            "initialEndLine = " + initialEndLine + "\r\n" +
                                            "pageStartPos = " + pageStartPos + "\r\n" +
                                            "pageEndPos = " + pageEndPos,
                                    ex);
                        }
                        // The next page starts after endLine even when this page failed, so later
                        // pages keep their places.
                        startLine = endLine + 1;
                    }
                } else {
                    com.torleren.bookwriter.tools.BookWriterTools.logMessage(activity, "FragmentStory.buildChapter3",
                            "StoryID = " + (storyId == null ? "NULL" : storyId) +
                                    "mChapters.size() = " + (chapters == null ? "NULL" : chapters.size()) + "\r\n" +
                                    "mCurrentChapter = " + currentChapter + "\r\n" +
                                    "chapterNameHeight = " + chapterNameHeight + "\r\n" +
                                    "calculatedHeight = " + visibleHeight + "\r\n" +
                                    "lineHeight = " + lineHeight + "\r\n" +
                                    "heightOfText = " + fullChapterHeight);
                }
            } else {
                // The whole chapter fits on one page
                pages = new ArrayList();
                // Page 0 is the whole styled chapter text already in mTextView.
                pages.add(mainText);
            }

            refreshPage(1);

        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logExceptionWithDetails(activity, "FragmentStory.buildChapter",
                    "StoryID = " + (storyId == null ? "NULL" : storyId) +
                            "mChapters.size() = " + (chapters == null ? "NULL" : chapters.size()) +
                            "\r\nmCurrentChapter = " + currentChapter +
                            "\r\nchapterNameHeight = " + chapterNameHeight +
                            "\r\ncalculatedHeight = " + visibleHeight +
                            "\r\nlineHeight = " + lineHeight +
                            "\r\nheightOfText = " + fullChapterHeight,
                    ex);
        }
    }


    /**
     * Shows pages[currentPage] and sets the buttons. calledFrom is only written to logs: 1 comes
     * from buildChapter, 2 from the next button, 3 from the previous button.
     */
    void refreshPage(int calledFrom) {
        Activity activity = null;
        try {
            if (!isAdded()) return;
            if (isDetached()) return;
            activity = getActivity();

            if (chapters != null) {

                // An index past the end is pulled back to the last page. With an empty list it
                // becomes −1 and takes the logging branch.
                if (currentPage >= pages.size())
                    currentPage = pages.size() - 1;

                if (currentPage < 0) {
                    //Catching an exceptional issue here
                    String extraInfo = "calledFrom : " + String.valueOf(calledFrom) + "\r\n";
                    extraInfo += "mCurrentChapterStrings.size() : " + String.valueOf(pages.size()) + "\r\n";
                    extraInfo += "mChapters.size() : " + String.valueOf(chapters.size()) + "\r\n";

                    for (Chapter chap : (ArrayList<Chapter>) chapters) {
                        extraInfo += "ChapterID : " + String.valueOf(chap.chapterId) + "\r\n" +
                                "ChapterScript : " + String.valueOf(chap.getScript()) + "\r\n";
                    }
                    com.torleren.bookwriter.tools.BookWriterTools.logMessage(activity, "FragmentStory.refreshPage2", extraInfo);
                } else {
                    mTextView.setText((CharSequence) pages.get(currentPage));

                    // The title shows only on page 0, which matches the smaller line budget
                    // buildChapter gives that page.
                    if (currentPage == 0) {
                        mChapterName.setText(((Chapter) chapters.get(currentChapter)).getTitle());
                        mChapterName.setVisibility(View.VISIBLE);
                    } else {
                        mChapterName.setVisibility(View.GONE);
                    }
                }
            }

            // Next stays enabled while either a page or a chapter remains. Example: page 3 of 4 in
            // the last chapter disables it. Prev is disabled only on chapter 0, page 0.
            if (chapters != null && pages != null) {
                // Update whether the Next Button is enabled or disablbed
                if (currentPage < pages.size() - 1)
                    mNext.setEnabled(true);
                else if (currentChapter < chapters.size() - 1)
                    mNext.setEnabled(true);
                else
                    mNext.setEnabled(false);

                // Update whether the Prev Button is enabled or disablbed
                if (currentChapter == 0 && currentPage == 0)
                    mPrev.setEnabled(false);
                else
                    mPrev.setEnabled(true);
            } else {
                mNext.setEnabled(false);
                mPrev.setEnabled(false);
            }

        } catch (Exception ex) {
            String details = "calledFrom: " + String.valueOf(calledFrom);
            details += "\rmCurrentPage: " + String.valueOf(currentPage);
            details += "\rmCurrentChapterStrings: " + (pages == null ? "-1" : String.valueOf(pages));
            com.torleren.bookwriter.tools.BookWriterTools.logExceptionWithDetails(activity, "FragmentStory.refreshPage1", details, ex);
        }
    }

    //This task spins of a separate Thread, so the calling Thread shouldn't matter
    public static void loadUserImage(String userID, Activity activity, String fileName, ImageView imageView, boolean loadFromNetwork) {
        // Each call starts a new thread.
        Thread t = new Thread(new UserImageTask(userID, activity, loadFromNetwork, fileName, imageView));
        t.setName("Get UserImage");
        t.start();
    }

    /**
     * Stored as "chapter|page", e.g. "2|5", the form StoryHandler parses when the story is
     * shown again.
     */
    void saveReadPosition(Activity activity) {
        try {
            // If story is still null, the exception is caught and logged, and nothing is stored.
            story.readPosition = String.valueOf(currentChapter) + "|" + String.valueOf(currentPage);
            BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
            dbh.updateStoryReadPosition(story);
        } catch (Exception ex) {
            com.torleren.bookwriter.tools.BookWriterTools.logException(activity, "BW.FragmentStory.saveReadPosition", ex);
        }
    }
}
