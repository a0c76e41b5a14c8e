/*
 * Collects user feedback through a FeedbackFragment and sends it when the send menu item is
 * pressed. A send is refused while a previous send is in progress, when the text is shorter than
 * ten characters, or, after a yes/no prompt, when no email address was given. A valid message
 * starts a background thread that does the sending while a progress bar is shown. A message
 * reading "DUMPBOOKS" instead writes a compressed export of all books to the public Downloads
 * folder and closes the screen.
 */
package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.FeedbackFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class ActivityFeedback extends AppCompatActivity {

    ProgressBar pb;
    /**
     * Set by sendEmail so that a second press of send only shows a toast instead of starting
     * another thread.
     */
    boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(MyApplication.getThemeRes(this));
            // Requested before super.onCreate, since window features cannot be added once content
            // exists.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_feedback);

            try {
                // standard initialization stuff
                final ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);

                // savedInstanceState is non-null when there is fragment state
                // saved from previous configurations of this activity
                // (e.g. when rotating the screen from portrait to landscape).
                // In this case, the fragment will automatically be re-added
                // to its container so we don't need to manually add it.
                if (savedInstanceState == null) {
                    Bundle arguments = new Bundle();
                    FeedbackFragment fragment = new FeedbackFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, fragment).commit();
                }
            } catch (Exception e) {
                BookWriterTools.logException(ActivityFeedback.this, "BW.ActivityFeedback.setupData", e);
            }

            // Looked up after the layout is set; if onCreate failed first it stays null, which is
            // why the progress methods check it.
            pb = (ProgressBar) findViewById(R.id.progressBar);
        } catch (Exception e) {
            BookWriterTools.logException(ActivityFeedback.this, "BW.ActivityFeedback.onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            // Handle action bar item clicks here.
            final int id = item.getItemId();

            switch (id) {
                case android.R.id.home:
                    // This ID represents the Home or Up button.
                    finish();
                    return true;
                case R.id.action_send:
                    if (!isSending) {
                        FeedbackFragment fragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                        if (fragment != null) {
                            String message = fragment.getFeedbackText();
                            boolean sent = false;
                            // The text is trimmed and upper-cased before comparing, so " dumpbooks
                            // " also matches.
                            if (message.trim().toUpperCase(Locale.getDefault()).equals("DUMPBOOKS")) {
                                BookDatabaseHelper db = BookDatabaseHelper.getInstance(this);
                                String t = db.dumpBooks();
                                try {
                                    // The database dump is compressed into Base64 bytes and
                                    // written to "bookwriterdata.dat" in Downloads, replacing any
                                    // file of that name.
                                    byte[] encodedData = BookWriterTools.compressToBase64(t);
                                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    boolean doSave = true;
                                    // The Downloads folder is created when missing; if that fails
                                    // nothing is written and an error toast is shown.
                                    if (!root.exists())
                                        doSave = root.mkdirs();
                                    if (doSave) {
                                        File targetFile = new File(root, "bookwriterdata.dat");

                                        FileOutputStream out = new FileOutputStream(targetFile);
                                        out.write(encodedData);
                                        out.close();
                                    } else
                                        Toast.makeText(this, getString(R.string.error_export_file_cant_write), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    BookWriterTools.logException(ActivityFeedback.this, "BW.ActivityFeedback.zipData", e);
                                    Toast.makeText(this, getString(R.string.error_export_file_cant_write), Toast.LENGTH_SHORT).show();
                                }
                                // Shown after the write attempt whether or not it succeeded, and
                                // sent is set so the screen closes without sending a message.
                                Toast.makeText(this, "Books Dumped", Toast.LENGTH_SHORT).show();
                                sent = true;
                            }
                            if (!sent) {
                                // Messages under ten characters, counted before trimming, are
                                // rejected with a toast.
                                if (message.length() < 10)
                                    Toast.makeText(this, getString(R.string.message_too_short), Toast.LENGTH_SHORT).show();
                                 else {
                                    String email = fragment.getEmail();
                                    if (email == null || email.equals("")) {
                                        // A missing or empty email address brings up a yes/no
                                        // dialog instead of sending; FeedbackCancelListener
                                        // decides what happens next.
                                        BookWriterTools.showYesNoDialog(this, getString(R.string.no_email), getString(R.string.no_email_detail), true, new FeedbackCancelListener(this), null);
                                    } else {
                                        // Send email
                                        sendEmail();
                                    }
                                }
                            } else
                                finish();
                        }
                    } else
                        Toast.makeText(this, getString(R.string.message_being_sent), Toast.LENGTH_SHORT).show();

                    // Returned on every send path, including refused and in-progress sends.
                    return true;
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityFeedback.this, "BW.ActivityFeedback.onOptionsItemSelected", e);
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * The thread is named so it can be told apart in thread dumps; the progress bar stays visible
     * until hideProgressBar is called.
     */
    final void sendEmail() {
        isSending = true;
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
        Thread t = new Thread(new FeedbackSendRunnable(this));
        t.setName("Sending Email");
        t.start();
    }

    /**
     * Only hides the bar; isSending is left as it is.
     */
    final void hideProgressBar() {
        if (pb != null)
            pb.setVisibility(View.GONE);
    }

    /**
     * Handles a feedback that was not sent, on the UI thread: the progress is hidden and the
     * feedback can be sent again.
     */
    final void onFeedbackFailed() {
        hideProgressBar();
    }
}
