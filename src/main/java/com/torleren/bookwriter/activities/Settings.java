package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Implements the settings for the BookWriter application
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {

	/*
	 * The listener for preference changes
	 */
   private SettingsPreferenceListener preferenceListener;

   /*
    * The result which will be returned to the previous activity
    */
  int resultCode = 0;
  
  /**
   * The listener is created here but only attached while the activity is resumed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
      preferenceListener= new SettingsPreferenceListener(this);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	try{
	  	// Up navigation returns the same resultCode as the back button, so the caller sees one
	  	// result either way.
	  	if (item.getItemId() == android.R.id.home){
	  		 //Send the result back to the activity underneath the settings
		      setResult(resultCode);
	          finish();
	  	}
  	}
  	catch (Exception ex){
    	BookWriterTools.logException(this, "BW.Settings.onOptionsItemSelected", ex); 		
  	}
      return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onBackPressed() {
	  //Send the result back to the activity underneath the settings
      setResult(resultCode);
      super.onBackPressed();
  }

  @Override
  protected void onResume() {
      super.onResume();
      // This registration is paired with the removal in onPause, so the listener only receives
      // changes while the screen is visible.
      getPreferenceScreen().getSharedPreferences()
              .registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  protected void onPause() {
      super.onPause();
      getPreferenceScreen().getSharedPreferences()
              .unregisterOnSharedPreferenceChangeListener(preferenceListener);
  }
}
