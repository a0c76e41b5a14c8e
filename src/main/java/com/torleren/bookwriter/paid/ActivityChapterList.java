/*
 * Runs the chapter list and, in the three-pane layout, an audio panel for the chapter shown in the
 * detail container. The panel records the microphone to a per-chapter file, plays that file back
 * with pause and resume, and reads the chapter's sentences aloud with text-to-speech.
 * checkForSave() reads the chapter id from the detail fragment, and every audio method builds its
 * file path from that id through BookWriterTools.getRecordingFile. Text-to-speech starts lazily:
 * the first playChapter() call launches a voice-data check, and onActivityResult creates the
 * engine. The recorder and player live in fields that onPause releases, and onDestroy shuts the
 * speech engine down.
 */
package com.torleren.bookwriter.paid;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityChapterListBase;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.io.File;

public class ActivityChapterList extends ActivityChapterListBase
{

    /**
     * Panel that holds the audio buttons; audioTools() flips its visibility. It is only assigned
     * in the three-pane layout, so on other layouts it stays null.
     */
    private LinearLayout rl;

    /**
     * The button fields are assigned only in the three-pane layout. The record and play icons
     * switch to a stop icon while their action runs.
     */
    ImageButton recordButton;
    ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in onActivityResult after a passed data check; stopped in onPause, and shut down and
     * set to null in onDestroy.
     */
    private TextToSpeech textToSpeech = null;
    /**
     * Both saveDetail and the stop branch of playChapter need this flag as well as a non-null
     * engine; this class only reads it.
     */
    boolean textToSpeechReady = false;
    /**
     * Becomes true after the first playChapter() call whether or not the check could be launched,
     * so the check runs at most once per activity instance.
     */
    private boolean textToSpeechDataChecked = false;
    /**
     * The player and recorder are non-null only between start and release; the stop paths test for
     * null to know whether anything is active.
     */
    MediaPlayer mp = null;
    MediaRecorder recorder = null;
    /**
     * These flags mirror whether recorder and mp are active and are reset each time those objects
     * are released.
     */
    boolean isRecording = false;
    boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);
        // setupPanes runs before the three-pane test, which decides whether the audio views are
        // looked up and wired.
        setupPanes(savedInstanceState);

        // On layouts without three panes, no click listeners are set and the button fields stay
        // null.
        if(isThreePane())
        {
            rl = (LinearLayout) findViewById(R.id.rl_audio_tools);

            recordButton = (ImageButton) findViewById(R.id.btn_record);
            playButton = (ImageButton) findViewById(R.id.btn_play);
            pauseButton = (ImageButton) findViewById(R.id.btn_pause);

            recordButton.setOnClickListener(new ChapterListToggleClickListener(this));
            playButton.setOnClickListener(new ChapterListSecondToggleClickListener(this));
            pauseButton.setOnClickListener(new ChapterListActionClickListener(this));

            // Enables the play button only if a recording already exists for the chapter now
            // shown.
            jumpToChapter();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // result of the text-to-speech data check started in playChapter()
        if (requestCode == 7645)
        {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                // ttsInitListener is a field initializer, so it already exists when this callback
                // creates the engine. A rate of 0.9 is a little below the normal rate of 1.0.
                this.textToSpeech = new TextToSpeech(this, ttsInitListener);
                this.textToSpeech.setSpeechRate(0.9f);
            }
            else
            {
                // Without voice data, the user is sent to the install screen, and a failure to
                // launch it is ignored. textToSpeechDataChecked stays true, so a later
                // playChapter() call does not check again.
                try
                {
                    Intent textToSpeechInstallData = new Intent();
                    textToSpeechInstallData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(textToSpeechInstallData);
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void closeBook()
    {
        // navigateUpTo finishes this activity and returns to the book list.
        final Intent upIntent = new Intent(this, ActivityBookList.class);
        NavUtils.navigateUpTo(this, upIntent);
    }

    @Override
    protected final void openChapter(int chapterId, int bookId)
    {
        // The chapter editor opens as its own activity, and the chapter and book ids travel as int
        // extras.
        Intent intent = new Intent(this, ActivityChapterDetail.class);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("book_id", bookId);
        startActivity(intent);
    }

    @Override
    protected final void openName(int nameId)
    {
        Intent intent = new Intent(this, ActivityNameDetail.class);
        intent.putExtra("name_id", nameId);
        startActivity(intent);
    }

    /**
     * Acts in stages over successive calls. The first call launches the voice-data check. A later
     * call stops speech that is still playing. Any other call speaks the chapter through
     * saveDetail(). Example: the first tap checks the data, a tap once the engine is ready starts
     * speaking, and a tap during speech stops it and shows a toast.
     */
    @Override
    public final void playChapter()
    {
        try
        {
            if (!textToSpeechDataChecked)
            {
                try
                {
                    Intent textToSpeechCheckInstallData = new Intent();
                    textToSpeechCheckInstallData.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(textToSpeechCheckInstallData, 7645);
                }
                catch (Exception e)
                {
                }

                // Set even when the launch fails, so a device with no check activity is never
                // asked again.
                textToSpeechDataChecked = true;
            }
            else if (textToSpeech != null && textToSpeechReady && textToSpeech.isSpeaking())
            {
                textToSpeech.stop();
                Toast.makeText(this, getString(R.string.speech_stopped), Toast.LENGTH_SHORT).show();
            }
            else
            {
                saveDetail();
            }
        }
        catch(Exception e)
        {

            BookWriterTools.logException(this, "BW.ActivityChapterList.playChapter", e);
        }
    }

    /**
     * Releases the recorder and player instead of pausing them, so an interrupted recording ends
     * and playback must start over. The speech engine is only stopped and is kept for reuse.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (textToSpeech != null)
        {
            textToSpeech.stop();
        }

        if (recorder != null)
        {
            recorder.release();
            recorder = null;
            isRecording = false;
        }

        if (mp != null)
        {
            mp.release();
            mp = null;
            isPlaying = false;
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            if (this.textToSpeech != null)
            {
                this.textToSpeech.stop();
                // shutdown frees the engine. Setting the field to null makes the null tests in
                // playChapter and saveDetail skip speech afterwards.
                this.textToSpeech.shutdown();
                this.textToSpeech = null;
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.onDestroy", e);
        }

        super.onDestroy();
    }

    private TextToSpeech.OnInitListener ttsInitListener = new ChapterListTtsInitListener(this);

    /**
     * Speaks the chapter in the detail pane one sentence at a time. Each sentence is queued with
     * QUEUE_ADD and followed by 200 ms of silence, so three sentences queue six items that play in
     * order after anything already queued. Nothing happens unless the engine exists and is ready
     * and the pane holds exactly a ChapterDetailFragment; a subclass fails the getClass test.
     */
    final void saveDetail()
    {
        try
        {
            if (textToSpeech != null && textToSpeechReady)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
                if (fragment != null && fragment.getClass() == ChapterDetailFragment.class)
                {
                    for (String oneSentence : ((ChapterDetailFragment) fragment).getSentences((Context)this))
                    {
                        textToSpeech.speak(oneSentence,TextToSpeech.QUEUE_ADD,null);
                        textToSpeech.playSilence(200, TextToSpeech.QUEUE_ADD,null);
                    }

                    Toast.makeText(this, getString(R.string.speech_started), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch(Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.playString", e);
        }
    }

    /**
     * Starts recording when start is true and stops it when false. Starting needs a chapter in the
     * detail pane and a parent folder that exists or can be created. Any failure while starting is
     * logged and shown in a toast.
     */
    final void toggleRecording(boolean start)
    {
        if (start)
        {
            try
            {
                if (getCurrentChapter() != null)
                {
                    // The path comes from the chapter id, so each chapter has a single recording
                    // path.
                    File file = BookWriterTools.getRecordingFile(this, checkForSave());
                    if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                    {
                        Toast.makeText(this, getString(R.string.error_creating_audio_folder), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // MediaRecorder needs this order: audio source, output format, output
                        // file, encoder, then prepare and start.
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setOutputFile(file.getAbsolutePath());
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.prepare();
                        recorder.start();
                        isRecording = true;
                        recordButton.setImageResource(R.drawable.ic_stop);
                    }
                }
            }
            catch (Exception e)
            {
                BookWriterTools.logException(this, "BW.ActivityChapterList.startRecording", e);
                Toast.makeText(this, getString(R.string.error_recording_audio), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {
                // Stopping does nothing when no recorder exists.
                if (recorder != null)
                {
                    try
                    {
                        // The finally block releases the recorder and resets the icon even when
                        // stop() throws, for example when it is called right after start with no
                        // data recorded. In that case the exception skips jumpToChapter and is
                        // logged.
                        recorder.stop();
                    }
                    finally
                    {
                        recorder.release();
                        recorder = null;
                        isRecording = false;
                        recordButton.setImageResource(R.drawable.ic_record);
                    }
                    // Checks the file again so the play button becomes enabled once the new
                    // recording exists.
                    jumpToChapter();
                }
            }
            catch (Exception e)
            {
                BookWriterTools.logException(this, "BW.ActivityChapterList.stopRecording", e);
            }
        }
    }

    /**
     * Plays the current chapter's recording when start is true. When false, it stops by releasing
     * the player through returnToTopLevel().
     */
    final void togglePlaying(boolean start)
    {
        if (start)
        {
            try
            {
                if (getCurrentChapter() != null)
                {
                    // A new MediaPlayer is built for each start. prepare() is synchronous, so
                    // start() can follow right away.
                    mp = new MediaPlayer();
                    mp.setDataSource(BookWriterTools.getRecordingFile(this, checkForSave()).getAbsolutePath());
                    mp.prepare();
                    mp.start();
                    isPlaying = true;
                    playButton.setImageResource(R.drawable.ic_stop);
                    mp.setOnCompletionListener(new ChapterListCompletionListener(this));
                }
            }
            catch (Exception e)
            {
                BookWriterTools.logException(this, "BW.ActivityChapterList.startPlaying", e);
            }
        }
        else
        {
            returnToTopLevel();
        }
    }

    /**
     * Switches the existing player between pause and resume. With no player it does nothing.
     */
    final void pausePlaying()
    {
        try
        {
            if (mp != null)
            {
                if (mp.isPlaying())
                {
                    mp.pause();
                }
                else
                {
                    mp.start();
                }
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.onPausePlaying", e);
        }
    }

    /**
     * Stops playback by releasing the player outright, so the next start builds a new MediaPlayer.
     * It also resets the flag and the play icon.
     */
    final void returnToTopLevel()
    {
        try
        {
            if (mp != null)
            {
                mp.release();
                mp = null;
                isPlaying = false;
                playButton.setImageResource(R.drawable.ic_play);
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.stopPlaying", e);
        }
    }

    /**
     * Enables the play button only when a recording file exists for the current chapter id. It
     * runs after creation, after recording stops and after a deletion.
     */
    final void jumpToChapter()
    {
        try
        {
            int chapterId = checkForSave();
            File filename = BookWriterTools.getRecordingFile(this, chapterId);
            if (filename != null && filename.exists())
            {
                playButton.setEnabled(true);
            }
            else
            {
                playButton.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.checkForAudioFile", e);
        }
    }

    /**
     * Stops the player if it plays, deletes the current chapter's recording and updates the play
     * button.
     */
    final void deleteRecording()
    {
        // Releases the player first, so nothing is playing the file when it is removed.
        returnToTopLevel();
        try
        {
            if (getCurrentChapter() != null)
            {
                File filename = BookWriterTools.getRecordingFile(this, checkForSave());
                if (filename.exists()) filename.delete();
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.deleteRecording", e);
        }
        // Runs even after a failure, so the play button matches whether the file still exists.
        jumpToChapter();
    }

    /**
     * The chapter shown in the detail container, or null where checkForSave() gives -1.
     */
    final Chapter getCurrentChapter()
    {
        // The -1 test stands in for a class check, because checkForSave returns a real id only
        // when the pane holds a ChapterDetailFragment.
        if (checkForSave() == -1) return null;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
        return ((ChapterDetailFragment) fragment).getChapter();
    }

    /**
     * Saves nothing. It returns the id of the chapter in the detail pane, or -1 when the pane is
     * empty, holds another fragment type, or the lookup throws. Every audio path keys its file on
     * this value.
     */
    final int checkForSave()
    {
        int chapterId = -1;
        try
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
            if (fragment != null && fragment.getClass() == ChapterDetailFragment.class)
            {
                chapterId = ((ChapterDetailFragment) fragment).getChapterId();
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.getChapterID", e);
        }

        return chapterId;
    }

    @Override
    public final void audioTools()
    {
        try
        {
            // isShown() is also false when an ancestor view is hidden, and in that case the panel
            // is set to VISIBLE.
            if(rl.isShown())
            {
                rl.setVisibility(View.GONE);
            }
            else
            {
                rl.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterList.showAudioTools", e);
        }
    }

    @Override
    public final void refreshContent()
    {
        // Opens the plotline detail screen for this book; bookId comes from the base class.
        Intent intent = new Intent(this, ActivityPlotlineDetail.class);
        intent.putExtra("book_id", bookId);
        startActivity(intent);
    }

    @Override
    public final void viewHistory()
    {
        Intent intent = new Intent(this, ActivityChapterHistoryList.class);
        // The chapter id is -1 when no chapter is shown in the detail pane.
        intent.putExtra("chapter_id", checkForSave());
        startActivity(intent);
    }

    @Override
    public final void reloadAll()
    {
        // Opens the font screen with no extras.
        Intent intent = new Intent(this, ActivityFonts.class);
        startActivity(intent);
    }
}
