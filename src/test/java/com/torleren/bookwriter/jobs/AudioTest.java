/*
 * Drives the chapter editor, the chapter list's wide-screen pane and the story reader through
 * Robolectric's shadows of the speech, recorder and player classes. Speech tests answer the
 * voice-data check that the activity starts for result, then fire the engine's init callback by
 * hand and compare the exact spoken fragments. Recording tests read the activity's private
 * recorder field by reflection. Playback tests register the media length beforehand and capture
 * the player the activity creates. Each test turns off collaboration on new books before creating
 * any.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.fragments.StoryFragment;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityChapterDetail;
import com.torleren.bookwriter.paid.ActivityChapterList;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading aloud, recording and playback. Robolectric's TextToSpeech, MediaRecorder
 * and MediaPlayer stand in for the device: the test answers the voice-data check, reports the
 * engine ready, and writes the bytes a recorder would have written.
 */
public class AudioTest extends AppTestCase
{
    private Context app;
    private BookDatabaseHelper db;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        db = BookDatabaseHelper.getInstance(app);
        keepBooksPrivate();
    }

    @Test
    public void readAChapterAloudAndStopOnLeaving() throws Exception
    {
        newChapter(newBook("Spoken Words"), "Hello there. How are you?");
        ActivityController<ActivityChapterDetail> controller = openChapter("Spoken Words", 0);
        ActivityChapterDetail detail = controller.get();

        shadowOf(detail).clickMenuItem(R.id.action_play_chapter);
        TextToSpeech tts = passVoiceCheck(detail);

        // The expected list shows how text reaches the engine: a heading ending in a carriage
        // return, then a lone carriage return. Each sentence is then split at its full stop or
        // question mark with the mark dropped, and the second keeps its leading space.
        assertEquals(Arrays.asList("Chapter 1\r", "\r", "Hello there", " How are you"), shadowOf(tts).getSpokenTextList());
        assertTrue(toastShown(app.getString(R.string.speech_started)));

        // Pausing through the controller runs onPause, after which the engine must report stopped.
        controller.pause();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void missingVoiceDataOpensTheInstaller() throws Exception
    {
        newChapter(newBook("Silent Words"), "Hush.");
        ActivityChapterDetail detail = openChapter("Silent Words", 0).get();

        shadowOf(detail).clickMenuItem(R.id.action_play_chapter);
        Intent check = shadowOf(detail).getNextStartedActivityForResult().intent;
        // A FAIL result leads to the installer instead of an engine being created, which the null
        // last instance confirms.
        shadowOf(detail).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);

        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(detail).getNextStartedActivity().getAction());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void readAloudInTheTabletPane() throws Exception
    {
        newChapter(newBook("Wide Words"), "Far away.");
        ActivityChapterList chapters = openBook(launch(), "Wide Words");

        shadowOf(chapters).clickMenuItem(R.id.action_play_chapter);
        assertTrue("no chapter in the pane yet", toastShown(app.getString(R.string.select_chapter)));

        clickItem((ListView) chapters.findViewById(android.R.id.list), 0);
        shadowOf(chapters).clickMenuItem(R.id.action_play_chapter);
        TextToSpeech tts = passVoiceCheck(chapters);

        assertEquals(Arrays.asList("Chapter 1\r", "\r", "Far away"), shadowOf(tts).getSpokenTextList());
        assertTrue(toastShown(app.getString(R.string.speech_started)));
    }

    @Test
    public void readAStoryAloud() throws Exception
    {
        // The device user is created first, so the story can be inserted under that user's id and
        // password with the book's own publish JSON as content.
        BookWriterTools.getOrCreateUser(app);
        int bookId = newBook("Told Tale");
        newChapter(bookId, "Once upon a time. The end!");
        String storyId = BookWriterTools.randomString(64);
        assertEquals(0, WebInterface.storyInsert(app, MyApplication.getUserId(app), MyApplication.getPassword(app), storyId,
                "Told Tale", 0, "EN", db.getBook(bookId).getPublishJson(app).toString(), 0, "", "", "", "", 6).value);

        ActivityBookList list = launch();
        settle();
        list.searchStories(storyId, MyApplication.getUserId(app), false, false);
        final ActivityStory story = follow(list, ActivityStory.class);
        // The menu action is used only once the detail fragment holds the loaded story.
        waitFor(() -> ((StoryFragment) story.getSupportFragmentManager().findFragmentById(R.id.detail_container)).getStory() != null);

        shadowOf(story).clickMenuItem(R.id.action_play_chapter);
        Intent check = shadowOf(story).getNextStartedActivityForResult().intent;
        // A failed check leads to the installer on this screen as well; the second attempt is let
        // through.
        shadowOf(story).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(story).getNextStartedActivity().getAction());

        shadowOf(story).clickMenuItem(R.id.action_play_chapter);
        TextToSpeech tts = passVoiceCheck(story);
        // Unlike the chapter editor, the story's spoken list ends with an extra carriage return,
        // and "The end!" loses its exclamation mark.
        assertEquals(Arrays.asList("Chapter 1\r", "\r", "Once upon a time", " The end", "\r"), shadowOf(tts).getSpokenTextList());
        assertTrue(toastShown(app.getString(R.string.speech_started)));
    }

    @Test
    public void recordAChapter() throws Exception
    {
        int chapterId = newChapter(newBook("Voice Notes"), "Read me.");
        ActivityChapterDetail detail = openChapter("Voice Notes", 0).get();
        File recording = BookWriterTools.getRecordingFile(app, chapterId);
        ImageButton record = (ImageButton) detail.findViewById(R.id.btn_record);
        assertFalse(detail.findViewById(R.id.btn_play).isEnabled());

        record.performClick();
        // The recorder sits in a private field of the activity, read by reflection. Its shadow
        // exposes the output path, source and state.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(detail, "recorder"));
        assertEquals(recording.getAbsolutePath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // getCreatedFromResId tells which resource the button's drawable was made from: stop while
        // recording, record again afterwards.
        assertEquals(R.drawable.ic_stop, shadowOf(record.getDrawable()).getCreatedFromResId());

        // The recorder shadow writes nothing, so bytes are written by hand. After stopping, the
        // play button is enabled with the file present.
        Files.write(recording.toPath(), new byte[]{1, 2, 3}); // what the microphone wrote
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(R.drawable.ic_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertTrue("the new recording can be played", detail.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void recordingNeedsItsFolder() throws Exception
    {
        int chapterId = newChapter(newBook("No Room"), "Read me.");
        // Two getParentFile calls climb from the recording to the app's folder. An empty regular
        // file is put at that path, so the folder cannot be created there.
        File appFolder = BookWriterTools.getRecordingFile(app, chapterId).getParentFile().getParentFile();
        appFolder.getParentFile().mkdirs();
        Files.write(appFolder.toPath(), new byte[0]); // a file where the app's folder should be
        ActivityChapterDetail detail = openChapter("No Room", 0).get();

        detail.findViewById(R.id.btn_record).performClick();

        // The error toast appears and no recorder is ever assigned.
        assertTrue(toastShown(app.getString(R.string.error_creating_audio_folder)));
        assertNull(field(detail, "recorder"));
    }

    @Test
    public void playFinishAndDeleteARecording() throws Exception
    {
        int chapterId = newChapter(newBook("Played Back"), "Listen.");
        // The file and its length exist before the chapter opens, so the play button starts
        // enabled and the player has a known duration.
        MediaPlayer[] player = recordingOfSeconds(chapterId, 3);
        ActivityChapterDetail detail = openChapter("Played Back", 0).get();
        ImageButton play = (ImageButton) detail.findViewById(R.id.btn_play);
        assertTrue(play.isEnabled());

        play.performClick();
        assertEquals(DataSource.toDataSource(BookWriterTools.getRecordingFile(app, chapterId).getAbsolutePath()), shadowOf(player[0]).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Advancing the main looper four seconds passes the three-second length. The player is
        // then released to END and the icon returns to play.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("released when done", ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The first press starts playback; the second stops it and releases the player.
        play.performClick();
        play.performClick();
        assertEquals("a second press stops", ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        play.performClick();
        // btn_pause acts as delete here: during playback it releases the player, removes the file
        // and disables play.
        detail.findViewById(R.id.btn_pause).performClick();
        assertEquals("deleting stops the player", ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertFalse(BookWriterTools.getRecordingFile(app, chapterId).exists());
        assertFalse(play.isEnabled());
    }

    @Test
    public void showAndHideTheAudioPanel() throws Exception
    {
        newChapter(newBook("Panel Book"), "Text.");
        ActivityChapterDetail detail = openChapter("Panel Book", 0).get();
        View panel = detail.findViewById(R.id.rl_audio_tools);
        assertEquals(View.GONE, panel.getVisibility());

        shadowOf(detail).clickMenuItem(R.id.action_audio_tools);
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(detail).clickMenuItem(R.id.action_audio_tools);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Recording, playback and the audio panel in the chapter list's tablet pane

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void recordAndPlayInTheTabletPane() throws Exception
    {
        int chapterId = newChapter(newBook("Wide Voice"), "Text.");
        ActivityChapterList chapters = openBook(launch(), "Wide Voice");
        clickItem((ListView) chapters.findViewById(android.R.id.list), 0);
        View panel = chapters.findViewById(R.id.rl_audio_tools);
        shadowOf(chapters).clickMenuItem(R.id.action_audio_tools);
        assertEquals(View.VISIBLE, panel.getVisibility());

        File recording = BookWriterTools.getRecordingFile(app, chapterId);
        chapters.findViewById(R.id.btn_record).performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(chapters, "recorder"));
        assertEquals(recording.getAbsolutePath(), recorder.getOutputPath());
        // Writing the file while recording supplies what the microphone would have written, and
        // the same call registers its length and captures the next player.
        MediaPlayer[] player = recordingOfSeconds(chapterId, 2);
        chapters.findViewById(R.id.btn_record).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(chapters.findViewById(R.id.btn_play).isEnabled());

        chapters.findViewById(R.id.btn_play).performClick();
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), shadowOf(player[0]).getDataSource());
        chapters.findViewById(R.id.btn_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertFalse(recording.exists());
        assertFalse(chapters.findViewById(R.id.btn_play).isEnabled());

        shadowOf(chapters).clickMenuItem(R.id.action_audio_tools);
        assertEquals(View.GONE, panel.getVisibility());
    }

    // helpers

    /**
     * A recording of the chapter on disk, known to the stand-in player as lasting {@code seconds};
     * the returned slot receives the next player created.
     */
    private MediaPlayer[] recordingOfSeconds(int chapterId, int seconds) throws Exception
    {
        // mkdirs creates the folder if needed; the length is given in milliseconds, so 3 seconds
        // becomes 3000.
        File recording = BookWriterTools.getRecordingFile(app, chapterId);
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // The one-element array lets the lambda store into a slot the caller keeps. The static
        // listener overwrites it on every creation, so it holds the most recent player.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        return player;
    }

    /** Answers the voice-data check as passed and reports the engine it starts as ready. */
    private static TextToSpeech passVoiceCheck(Activity activity)
    {
        // The pending start-for-result must carry ACTION_CHECK_TTS_DATA or the test fails. The
        // engine is the last TextToSpeech instance Robolectric recorded, and its init listener is
        // called with SUCCESS by hand.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only fields declared on the owner's exact class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
