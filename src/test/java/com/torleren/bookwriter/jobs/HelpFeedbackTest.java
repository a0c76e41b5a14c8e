/*
 * Robolectric tests for the feedback screen, the help dialog and error reporting, each starting
 * from the book list's menu. Feedback is typed into the email and message fields and sent with the
 * send menu item. The tests then read what the test server received, the toasts shown and whether
 * the screen finished. A special message text makes the screen dump the books to a file in the
 * downloads folder instead of sending, and a failing dump shows how errors are reported to the
 * server. The helpers at the end open the screen, fill in and send it, and fetch the newest
 * feedback message.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.activities.ActivityFeedback;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, help and error reports. */
public class HelpFeedbackTest extends AppTestCase
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sendFeedbackFromTheBookList() throws Exception
    {
        // Creating the user first gives the message a user id to report.
        BookWriterTools.getOrCreateUser(app);
        ActivityFeedback feedback = openFeedback();
        String text = "Lovely app, thanks " + System.nanoTime();

        send(feedback, "reader@mail.example", text);

        waitFor(() -> feedback.isFinishing());
        String sent = lastFeedback();
        // The received text is built from CRLF-terminated header lines with the message last.
        assertTrue(sent.contains("Email: reader@mail.example\r\n"));
        assertTrue(sent.contains("UserID: " + MyApplication.getUserId(app) + "\r\n"));
        assertTrue(sent.endsWith("Message: " + text));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.feedback_sent)));
    }

    @Test
    public void aShortMessageIsRefusedAndAMissingEmailIsAskedAbout() throws Exception
    {
        ActivityFeedback feedback = openFeedback();
        // Counting first lets the test prove that neither of the first two sends reaches the
        // server.
        int before = server.getFeedback().size();

        send(feedback, "reader@mail.example", "Too short");
        // "Too short" is refused with a toast.
        assertEquals(app.getString(R.string.message_too_short), latestToast());

        String text = "No address given " + System.nanoTime();
        send(feedback, "", text);
        // A missing address does not send; it opens a dialog asking about it instead.
        assertEquals(before, server.getFeedback().size());
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(app.getString(R.string.no_email_detail)));
        // Confirming the dialog sends anyway, with an empty Email line.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> feedback.isFinishing());
        assertTrue(lastFeedback().contains("Email: \r\n"));
        assertTrue(lastFeedback().endsWith(text));
    }

    @Test
    public void feedbackThatCannotBeSentCanBeSentAgain() throws Exception
    {
        ActivityFeedback feedback = openFeedback();
        String text = "Second time lucky " + System.nanoTime();
        // The server address is a private static field of BookWriterTools. It is changed by
        // reflection and restored in the finally block so later tests reach the test server again.
        Field serverUrl = BookWriterTools.class.getDeclaredField("serverUrl");
        serverUrl.setAccessible(true);
        Object url = serverUrl.get(null);
        try
        {
            // No server answers at this local address, so the send fails with the not-connected
            // error.
            serverUrl.set(null, "https://localhost:1/");
            send(feedback, "reader@mail.example", text);
            String error = app.getString(R.string.error_feedback) + " - " + app.getString(R.string.network_not_connected);
            // Waiting also for the "Sending Email" work to end keeps the address from being
            // restored while the send may still use it.
            waitFor(() -> ShadowToast.showedToast(error) && !running("Sending Email"));
        }
        finally
        {
            serverUrl.set(null, url);
        }
        // After a failure the screen stays open with its progress bar hidden and the typed text
        // kept, so sending again needs only the menu item.
        assertFalse(feedback.isFinishing());
        assertEquals(View.GONE, feedback.findViewById(R.id.progressBar).getVisibility());

        shadowOf(feedback).clickMenuItem(R.id.action_send);

        waitFor(() -> feedback.isFinishing());
        assertTrue(lastFeedback().endsWith(text));
    }

    @Test
    public void dumpBooksWritesTheBooksToDownloadsInsteadOfSending() throws Exception
    {
        BookDatabaseHelper db = BookDatabaseHelper.getInstance(app);
        Book book = db.insertBook("Dumped Tale");
        db.insertChapter(book.bookId, new Chapter(0, book.bookId, "One", 1, 1, null, "Kept safe."));
        ActivityFeedback feedback = openFeedback();
        int before = server.getFeedback().size();

        // Leading and trailing spaces and lower case still trigger the dump, as the upper-case
        // DUMPBOOKS in a later test does.
        send(feedback, "", " dumpbooks ");

        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bookwriterdata.dat");
        // The dump is compressed Base64 text; decoded, it holds the book name and chapter script
        // in single quotes.
        String books = BookWriterTools.decompressFromBase64(new String(Files.readAllBytes(dump.toPath()), "UTF-8"));
        assertTrue(books.contains("'Dumped Tale'"));
        assertTrue(books.contains("'Kept safe.'"));
        assertTrue(feedback.isFinishing());
        // The unchanged feedback count shows the dump replaced sending.
        assertEquals(before, server.getFeedback().size());
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception
    {
        ActivityBookList list = launch();

        shadowOf(list).clickMenuItem(R.id.action_help);
        // Running the main looper's queue lets the fragment transaction complete before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment help = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("fragment_help");
        assertEquals(app.getString(R.string.title_help), shadowOf(help.getDialog()).getTitle());
        WebView page = (WebView) help.getView().findViewById(R.id.webView);
        // The expected page address comes from a system property. It is checked both as the URL
        // the WebView loaded and, over the network, as a page that answers 200.
        String url = System.getProperty("bookwriter.helpUrl");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void aFailureIsReportedToTheServerAndTheJobCarriesOn() throws Exception
    {
        ActivityFeedback feedback = openFeedback();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A directory at the dump file's path makes writing the dump fail with
        // FileNotFoundException.
        assertTrue(new File(downloads, "bookwriterdata.dat").mkdirs());
        int before = server.getLoggedErrors().size();

        send(feedback, "", "DUMPBOOKS");

        // The failure is shown to the user, and the screen still finishes.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_export_file_cant_write)));
        assertTrue(feedback.isFinishing());
        waitFor(() -> server.getLoggedErrors().size() > before);
        JSONObject report = server.getLoggedErrors().get(server.getLoggedErrors().size() - 1);
        // The report's Function value starts with the OS version and ends with a CRLF and the
        // failing method's name.
        assertTrue(report.getString("Function").startsWith("OSVer="));
        assertTrue(report.getString("Function").endsWith("\r\nBW.ActivityFeedback.zipData"));
        assertTrue(report.getString("Error").startsWith("java.io.FileNotFoundException"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** From the launcher's menu. */
    private static ActivityFeedback openFeedback()
    {
        ActivityBookList list = launch();
        shadowOf(list).clickMenuItem(R.id.action_feedback);
        return follow(list, ActivityFeedback.class);
    }

    private static void send(ActivityFeedback feedback, String email, String text)
    {
        ((EditText) feedback.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) feedback.findViewById(R.id.txtFeedback)).setText(text);
        shadowOf(feedback).clickMenuItem(R.id.action_send);
    }

    private static String lastFeedback()
    {
        List<String> all = server.getFeedback();
        return all.get(all.size() - 1);
    }
}
