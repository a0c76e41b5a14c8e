package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torleren.bookwriter.adapters.DrawerChapterAdapter;
import com.torleren.bookwriter.fragments.RateStoryFragment;
import com.torleren.bookwriter.fragments.StoryFragment;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

public abstract class ActivityStoryBase extends AppCompatActivity {
	
    /**
     * Variable for holding the drawer layout
     */
    DrawerLayout drawerLayout;
    
    /**
     * List showing the chapters in the story
     */
    private ListView drawerList;
    
    /**
     * The user id
     */
    protected String userId;
    
    /**
     * The story id
     */
    protected String storyId;
    
    /**
     * Indicates an update is available
     */
    private boolean updateAvailable;
    
	/**
	 * The progress bar
	 */
	ProgressBar progressBar;
    
    /**
     * Identifies if it is in the process of reporting a story.
     */
    boolean reporting = false;
    
    /**
     * Identifies if it is in the process of nominating a story.
     */
    boolean nominating = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The theme is applied before super.onCreate so that views created from here on pick it
		// up.
		setTheme(MyApplication.getThemeRes(this));
		super.onCreate(savedInstanceState);
		// No layout has been set by this class yet, so progressBar can be null here; every later
		// use checks for null.
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
	}
    
    /**
     * Set up the initial screen
     * @param savedInstanceState state of the application
     */
    protected final void setupData(Bundle savedInstanceState){
    	// Any failure during setup is logged rather than rethrown, which leaves the screen partly
    	// set up instead of crashing.
    	try{
	        // Setup ActionBar
	        ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayShowHomeEnabled(true);
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        
	        // Fetch the drawer layout and use a left drawer
	        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
	        drawerList = (ListView)findViewById(R.id.left_drawer);
	        drawerLayout.closeDrawer(Gravity.LEFT);
	    	
	        // These extras come from the launching intent; missing strings stay null and
	        // updateAvailable defaults to false.
	        storyId = getIntent().getStringExtra("STORY_ID");
	        userId = getIntent().getStringExtra("USER_ID");
	        updateAvailable = getIntent().getBooleanExtra("UPDATE_AVAILABLE_ID", false);
	        
	        // Check existence of saved instance state
	        if (savedInstanceState == null){
	            // Create the fragment and add it to the view
	            Bundle args = new Bundle();
	            // The fragment receives the same story id and update flag that this activity read
	            // from its intent.
	            args.putString("STORY_ID", storyId);
	            args.putBoolean("UPDATE_AVAILABLE_ID", updateAvailable);
	            StoryFragment fragment = new StoryFragment();
	            fragment.setArguments(args);
	
	            getSupportFragmentManager()
	                    .beginTransaction()
	                    .replace(R.id.detail_container, fragment)
	                    .commit();
	        }
    	}
    	catch (Exception ex){
        	BookWriterTools.logException(this, "BW.ActivityStoryBase.setupData", ex);     		
    	}
    }
    
    /**
     * Returning true makes the inflated story menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_story, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try{
	    	int id = item.getItemId();
	    	// Every branch, including an unknown item id, still falls through to the superclass
	    	// call at the end.
	    	if (id == android.R.id.home)
	    		finish();//Same as hitting the back button
	    	else if (id == R.id.action_story_rate){
	    		rateStory();
	    	}
	    	else if (id == R.id.action_story_nominate){
	    		checkNominateStory();
	    	}
	    	else if (id == R.id.action_story_report){
	    		reportStory();
	    	}
	    	else if (id == R.id.action_play_chapter){
	    		readStory();
	    	}
    	}
    	catch (Exception ex){
        	BookWriterTools.logException(this, "BW.ActivityStoryBase.onOptionsItemSelected", ex);     		
    	}
        // Reached after any branch has run, even after finish() or a logged exception.
        return super.onOptionsItemSelected(item);
    }
    
    /// <summary>
    /// Allow the user to rate or re-rate the story
    /// </summary>
    private void rateStory(){
    	try{
    		FragmentManager supportFragmentManager = getSupportFragmentManager();
	        RateStoryFragment dialogFragment = new RateStoryFragment();
	        // This assumes detail_container holds a StoryFragment; any other fragment makes the
	        // cast throw, which is logged.
	        StoryFragment fragment = (StoryFragment)supportFragmentManager.findFragmentById(R.id.detail_container);
	        Story story = fragment.getStory();
	        // No dialog appears until the fragment has a loaded story.
	        if (story != null){
	        	Bundle args = new Bundle();
	        	args.putString("STORY_ID", story.storyId);
	        	// The version is passed along so the rating is tied to the story version being
	        	// viewed.
	        	args.putInt("VERSION", story.version);
	        	dialogFragment.setArguments(args);
	        	dialogFragment.show(supportFragmentManager, "fragment_rate_story");
	        }
    	}
    	catch (Exception ex){
    		BookWriterTools.logException(this, "BW.ActivityStoryBase.rateStory", ex);
    	}
    }

    /**
     * Nominate the book for best of the week
     */
    private void checkNominateStory(){
    	try{
    		StoryFragment fragment = (StoryFragment)getSupportFragmentManager().findFragmentById(R.id.detail_container);
	        Story story = fragment.getStory();
	        if (story != null){
	        	String currentUserId = MyApplication.getUserId(this);
	        	// Authors may not nominate their own story; they get a message instead of the
	        	// confirmation dialog.
	        	if (story.userId.equals(currentUserId)){
	        		BookWriterTools.showMessageBox(this, getString(R.string.cannot_nominate_own_story), getString(R.string.cannot_nominate_own_story_detail));        		
	        	}
	        	else{
	        		// The yes answer is handled by NominateConfirmListener, which is given this
	        		// activity and the story.
	        		BookWriterTools.showYesNoDialog(this, getString(R.string.title_nominate_botw), 
	        				getString(R.string.nominate_detail), true, new NominateConfirmListener(this, story), null);
	        	}
	        }
    	}
    	catch (Exception ex){
    		BookWriterTools.logException(this, "BW.ActivityStoryBase.checkNominateStory", ex);
    	}
    }

    /**
     * Nominates the story on a background thread, unless a nomination is in progress
     * @param story the story to nominate
     */
    void nominateStory(Story story){
    	// While nominating is true, further requests are ignored.
    	if (!nominating){
    		Toast.makeText(this, getString(R.string.nominating), Toast.LENGTH_SHORT).show();
    		// NominateRunnable runs on its own named thread instead of the UI thread.
    		Thread thread = new Thread(new NominateBookTask(this, story));
    		thread.setName("NominatingBook");
    		thread.start();
    	}
    }

    /**
     * Starts the voice-data check; its result (request 7645) starts reading the story aloud
     */
    private void readStory(){
    	Intent checkIntent = new Intent();
    	checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	startActivityForResult(checkIntent, 7645);
    }

    /**
     * Report that this is a story that breaks the standards of BookWriter 
     * Ask why they think it breaks the standards
     */
    private void reportStory(){
    	try{
    		ArrayList<String> items = new ArrayList<String>();
    		items.add( getString(R.string.incorrect_age_rating));
    		items.add( getString(R.string.illegal_content));
    		items.add( getString(R.string.copyright_infringement));
    		String[] reasons = BookWriterTools.toStringArray(items.toArray());
    		String title = getString(R.string.report_choose_reason);
    		getString(R.string.report_choose_reason_detail);
	    	BookWriterTools.showMessageBoxWithList(this, title, 
	    			reasons, new DialogChoiceListener(this));
    	}
	    catch (Exception ex) {
	    	BookWriterTools.logException(this, "ReportStory", ex);
	    }
    }

    /**
     * Sets up the chapter list in the drawer layout
     * @param newChapters the new list of chapters
     */
    public final void setDrawerList(ArrayList newChapters) {
        // Setup list of items in the drawer along with adapter
        drawerList.setAdapter(new DrawerChapterAdapter(ActivityStoryBase.this, 
        		newChapters));

        // Set item click listener
        drawerList.setOnItemClickListener(new StoryChapterClickListener(this));
    }

    /**
     * Hides the progress bar
     */
    void hideProgressBar(){
    	// The bar may never have been found in onCreate.
    	if (progressBar != null)
    		progressBar.setVisibility(View.GONE);
    }

    /**
     * Ends the reporting state once the report has been sent, so another report can be made
     */
    void clearReporting(){
    	reporting = false;
    }

    /**
     * Asks the user for the details of the report
     * @param reason the index of the chosen report reason
     */
    void enterReportDetail(int reason){
    	// The chosen reason index selects the dialog texts, using the same order as the list built
    	// in reportStory.
    	try{
    		EditText input = (EditText)LayoutInflater.from(this).inflate(R.layout.edittext, null, false);
    		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    		// Report details are limited to 200 characters.
    		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
    		String title = "";
    		String message = "";
    		String emptyMessage = "";
    		switch (reason){
    			// An age rating complaint asks for the rating the user thinks is correct.
    			case 0:
    				title = getString(R.string.age_rating);
    				message = getString(R.string.age_rating_choose);
    				emptyMessage = getString(R.string.please_enter_an_age_rating);
    				break;
    			case 1:
    			case 2:
    				title = getString(R.string.enter_details);
    				message = getString(R.string.enter_details_detail);
    				emptyMessage = getString(R.string.please_enter_a_reason);
    				break;
    			default:
    				break;
    		}
    		// The listener gets the input, the text to show when it is left empty, and the reason
    		// index.
    		BookWriterTools.showMessageBoxForText(this, title, message, input, 
    				new ReportReasonConfirmListener(this, input, emptyMessage, reason));
    	}
    	catch (Exception ex){
    		BookWriterTools.logException(this, "enterReportDetail", ex);
    	}
    }

    /**
     * Sends the report on a background thread, unless a report is in progress
     * @param reason the index of the chosen report reason
     * @param detail the details entered by the user
     */
    void sendReportStory(int reason, String detail){
    	try{
    		// The flag is set before the thread starts, so repeat taps while a report is running
    		// send nothing more.
    		if (!reporting){
    			Toast.makeText(this, getString(R.string.reporting_book), Toast.LENGTH_SHORT).show();
    			if (progressBar != null)
    				progressBar.setVisibility(View.VISIBLE);
    			reporting = true;
    			Thread thread = new Thread(new ReportBookTask(this, reason, detail));
    			thread.setName("Reporting Book");
    			thread.start();
    		}
    	}
    	catch (Exception ex){
    		BookWriterTools.logException(this, "sendReportStory", ex);
    	}
    }
    
    /**
     * Refresh the story and the chapter's content
     */
    public abstract void refreshContent();
    
}
