/*
 * Paid-edition chapter screen that adds text-to-speech and audio recording on top of the base
 * editor. Reading aloud takes several steps: the first playChapter call starts a voice-data check
 * with request 7645, and onActivityResult then creates the engine with an init listener. Later
 * calls either stop speech or queue the chapter's sentences. The record, play and pause buttons
 * call the static helpers onRecord, onPlay and onPausePlaying through small listener classes,
 * which share the recorder, player and flag fields. onPause releases the recorder and player, and
 * onDestroy shuts the engine down.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityChapterDetailBase;
import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.io.File;

public class ActivityChapterDetail extends ActivityChapterDetailBase
{
    /**
     * Stays null until the voice-data check passes in onActivityResult.
     */
    private TextToSpeech tts = null;
    /**
     * Set true only through setTtsReady and never reset in this class; speaking is skipped while
     * it is false.
     */
    boolean ttsReady = false;
    /**
     * Once set, playChapter never launches the voice-data check again, even if the check failed or
     * could not start.
     */
    private boolean ttsCheckStarted = false;
    /**
     * Non-null only while a recording is being played or paused; package-visible so the static
     * helpers and listeners can use it.
     */
    MediaPlayer player = null;
    /**
     * Non-null only while recording; released in onPause or when recording stops.
     */
    MediaRecorder recorder = null;
    boolean recording = false;
    boolean playing = false;
    ImageButton recordButton;
    ImageButton playButton;

    private ImageButton pauseButton;

    private LinearLayout audioTools;

    private TextToSpeech.OnInitListener ttsListener = new ChapterDetailTtsInitListener(this);

    static void setTtsReady(ActivityChapterDetail detail)
    {
        detail.ttsReady = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter_detail);
        setupData(savedInstanceState);

        audioTools = (LinearLayout) findViewById(R.id.rl_audio_tools);
        recordButton = (ImageButton) findViewById(R.id.btn_record);
        playButton = (ImageButton) findViewById(R.id.btn_play);
        pauseButton = (ImageButton) findViewById(R.id.btn_pause);

        recordButton.setOnClickListener(new ChapterDetailToggleClickListener(this));
        playButton.setOnClickListener(new ChapterDetailSecondToggleClickListener(this));
        pauseButton.setOnClickListener(new ChapterDetailActionClickListener(this));

        checkForAudioFile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 7645) && (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS))
        {
            tts = new TextToSpeech(this, this.ttsListener);
            // A rate of 0.9 speaks slightly slower than the normal rate of 1.0.
            tts.setSpeechRate(0.9f);
        }
        else if (requestCode == 7645)
        {
            // Any other result for the check opens the system install screen; tts stays null, so
            // later playChapter calls reach refreshNames, which speaks only once an engine exists.
            try
            {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
            catch (Exception _ex)
            {
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Speech is stopped but the engine is kept so that it can be used again after resuming;
        // only onDestroy shuts it down.
        if (tts != null) tts.stop();

        if (recorder != null)
        {
            recorder.release();
            recorder = null;
            // The flags are cleared together with the objects so that the next button press starts
            // fresh instead of stopping a released object.
            recording = false;
        }

        if (player != null)
        {
            player.release();
            player = null;
            playing = false;
        }
    }

    @Override
    public void onDestroy()
    {
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        super.onDestroy();
    }

    @Override
    public final void viewHistory()
    {
        Intent intent = new Intent(this, ActivityChapterHistoryList.class);
        intent.putExtra("chapter_id", this.getChapterId());
        startActivity(intent);
    }

    @Override
    public final void onNameAdded(int nameId)
    {
        Intent intent = new Intent(this, ActivityNameDetail.class);
        intent.putExtra("name_id", nameId);
        startActivityForResult(intent, 1);
    }

    @Override
    public final void playChapter()
    {
        try
        {
            if (ttsCheckStarted == false)
            {
                try
                {
                    Intent checkIntent = new Intent();
                    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                    startActivityForResult(checkIntent, 7645);
                }
                catch (Exception _ex)
                {
                }
                ttsCheckStarted = true;
            }
            else if (tts != null && ttsReady && tts.isSpeaking())
            {
                tts.stop();
                Toast.makeText(this, this.getString(R.string.speech_stopped), Toast.LENGTH_SHORT).show();
            }
            else refreshNames();
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.playChapter", _ex);
        }
    }

    @Override
    public final void openAudioTools()
    {
        try
        {
            if (audioTools.isShown()) audioTools.setVisibility(View.GONE);
            else audioTools.setVisibility(View.VISIBLE);
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.showAudioTools", _ex);
        }
    }

    /**
     * Speaks the chapter: each sentence from the fragment is appended to the speech queue,
     * followed by 200 ms of silence, so three sentences add six queue entries; nothing happens
     * until the engine is ready or when the container holds no ChapterDetailFragment.
     */
    final void refreshNames()
    {
        try
        {
            if (tts != null && ttsReady)
            {
                ChapterDetailFragment _fragment = (ChapterDetailFragment) getSupportFragmentManager().findFragmentById(R.id.chapter_detail_container);
                if (_fragment != null)
                {
                    for (String sentence : _fragment.getSentences(this))
                    {
                        tts.speak(sentence, TextToSpeech.QUEUE_ADD, null);
                        tts.playSilence(200, TextToSpeech.QUEUE_ADD, null);
                    }
                    Toast.makeText(this, this.getString(R.string.speech_started), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.playString", _ex);
        }
    }

    // starts or stops recording audio for the current chapter
    static void onRecord(ActivityChapterDetail detail, boolean start)
    {
        if (start)
        {
            try
            {
                File _file = BookWriterTools.getRecordingFile(detail, detail.getChapterId());
                // The parent folder is created when missing; if that fails, only a toast appears
                // and no recorder is built.
                if (!_file.getParentFile().exists() && !_file.getParentFile().mkdirs())
                {
                    Toast.makeText(detail, detail.getString(R.string.error_creating_audio_folder), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // MediaRecorder requires this order of calls (source, format, output and
                    // encoder, then prepare, then start); calling them in a different order throws
                    // IllegalStateException.
                    detail.recorder = new MediaRecorder();
                    detail.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    detail.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    detail.recorder.setOutputFile(_file.getAbsolutePath());
                    detail.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    detail.recorder.prepare();
                    detail.recorder.start();
                    detail.recording = true;
                    detail.recordButton.setImageResource(R.drawable.ic_stop);
                }
            }
            catch (Exception _ex)
            {
                BookWriterTools.logException(detail, "BW.ActivityChapterDetail.startRecording", _ex);
                Toast.makeText(detail, detail.getString(R.string.error_recording_audio), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {
                if (detail.recorder != null)
                {
                    // stop can throw, for example when almost nothing was recorded; finally still
                    // releases the recorder and resets the button, after which the exception
                    // reaches the outer catch and skips checkForAudioFile.
                    try
                    {
                        detail.recorder.stop();
                    }
                    finally
                    {
                        detail.recorder.release();
                        detail.recorder = null;
                        detail.recording = false;
                        detail.recordButton.setImageResource(R.drawable.ic_record);
                    }
                    // The play button is enabled again if the new recording file exists.
                    detail.checkForAudioFile();
                }
            }
            catch (Exception _ex)
            {
                BookWriterTools.logException(detail, "BW.ActivityChapterDetail.stopRecording", _ex);
            }
        }
    }

    // starts or stops playing the recording of the current chapter
    static void onPlay(ActivityChapterDetail detail, boolean start)
    {
        if (start)
        {
            try
            {
                Fragment _fragment = detail.getSupportFragmentManager().findFragmentById(R.id.chapter_detail_container);
                // Playback starts only while the chapter fragment is in the container; otherwise
                // the tap does nothing.
                if (_fragment instanceof ChapterDetailFragment)
                {
                    File _file = BookWriterTools.getRecordingFile(detail, detail.getChapterId());
                    if (_file.exists())
                    {
                        detail.player = new MediaPlayer();
                        detail.player.setDataSource(_file.getAbsolutePath());
                        detail.player.prepare();
                        detail.player.start();
                        detail.playing = true;
                        detail.playButton.setImageResource(R.drawable.ic_stop);
                        // Playback completion is handled by ChapterDetailCompletionListener.
                        detail.player.setOnCompletionListener(new ChapterDetailCompletionListener(detail));
                    }
                    else
                        Toast.makeText(detail, detail.getString(R.string.no_recording_found), Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception _ex)
            {
                BookWriterTools.logException(detail, "BW.ActivityChapterDetail.startPlaying", _ex);
                Toast.makeText(detail, detail.getString(R.string.error_playing_recording), Toast.LENGTH_SHORT).show();
            }
        }
        else detail.saveChapter();
    }

    static void onPausePlaying(ActivityChapterDetail detail)
    {
        try
        {
            if (detail.player != null)
            {
                // Toggles between pausing and resuming; it does nothing when no player exists, and
                // the button icons are left unchanged.
                if (detail.player.isPlaying()) detail.player.pause();
                else detail.player.start();
            }
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(detail, "BW.ActivityChapterDetail.onPausePlaying", _ex);
        }
    }

    /**
     * Releases the player and restores the play icon; the recording file itself is not touched.
     */
    final void saveChapter()
    {
        try
        {
            if (player != null)
            {
                player.release();
                player = null;
                playing = false;
                playButton.setImageResource(R.drawable.ic_play);
            }
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.stopPlaying", _ex);
        }
    }

    final void checkForAudioFile()
    {
        try
        {
            File myAudio = BookWriterTools.getRecordingFile(this, this.getChapterId());
            // The play button is enabled only when this chapter's recording file exists.
            if (myAudio.exists())
                playButton.setEnabled(true);
            else
                playButton.setEnabled(false);
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.checkForAudioFile", _ex);
        }
    }

    /**
     * Stops the player if it plays, deletes this chapter's recording and updates the play button.
     */
    final void deleteRecording()
    {
        // The player is released before the file is deleted, so the file is no longer being played
        // when it is removed.
        saveChapter();
        try
        {
            File myAudio = BookWriterTools.getRecordingFile(this, this.getChapterId());
            // The result of delete is ignored; checkForAudioFile below sets the button from
            // whether the file still exists.
            if (myAudio.exists()) myAudio.delete();
        }
        catch (Exception _ex)
        {
            BookWriterTools.logException(this, "BW.ActivityChapterDetail.deleteRecording", _ex);
        }
        checkForAudioFile();
    }
}
