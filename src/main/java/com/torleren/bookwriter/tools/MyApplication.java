/*
 * Reads and writes the user's settings in the default SharedPreferences, one key per getter and
 * setter. It keeps process-wide static caches for the theme and the hideNSFW flag. The theme loads
 * lazily on the first getThemeRes call and reloads only through reloadTheme. The hideNSFW flag
 * loads on the first isHideNsfw call and is refreshed by setHideNsfw or reloadHideNsfw. All other
 * reads go to SharedPreferences every time, and setters write with commit, which blocks until the
 * value is stored.
 */
package com.torleren.bookwriter.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.torleren.bookwriter.paid.R;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Application class holding the theme and the accessors for the user preferences
 */
public class MyApplication extends Application {
	/**
	 * Null until loadTheme first runs. After that getThemeRes returns it without rereading
	 * preferences, so a changed theme preference takes effect only after reloadTheme.
	 */
	private static Integer themeRes = null;
	private static String themeName = null;
	/**
	 * Boxed so that null can mean not read yet. Any write to hideNSFW that bypasses setHideNsfw
	 * needs reloadHideNsfw to keep this value in step.
	 */
	private static Boolean hideNsfwCache = null;
	
	public static int getThemeRes(Context context) {
		if (themeRes == null)
			loadTheme(context);
		
		return themeRes;
	}
	
	public static boolean isLightTheme(Context context) {
		// The first getThemeRes call fills the cache, so the later calls only compare. Only the
		// three styles listed count as light; every other style counts as dark.
		return getThemeRes(context) == R.style.Theme_Bookwriter ||
				getThemeRes(context) == R.style.Theme_Bookwriter_Blue ||
				getThemeRes(context) == R.style.Theme_Bookwriter_Red;
	}
	
	/**
	 * The plain icons suit the light styles; the dark styles take the _dark variants.
	 */
	public static boolean useDefaultIcons(Context context) {
		return isLightTheme(context);
	}
	
	public static String getThemeName() {
		return themeName;
	}
	
	public static void reloadTheme(Context context) {
		loadTheme(context);
	}
	
	private static void loadTheme(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference holds a string index and defaults to "0" when unset. For example, "3"
		// selects the dark blue style, and a value outside "0" to "5" leaves themeRes as it was.
		themeName = prefs.getString("theme", "0");
		
		if (themeName.equals("0"))
			themeRes = R.style.Theme_Bookwriter;
		else if (themeName.equals("1"))
			themeRes = R.style.Theme_Bookwriter_Dark;
		else if (themeName.equals("2"))
			themeRes = R.style.Theme_Bookwriter_Blue;
		else if (themeName.equals("3"))
			themeRes = R.style.Theme_Bookwriter_Blue_Dark;
		else if (themeName.equals("4"))
			themeRes = R.style.Theme_Bookwriter_Red;
		else if (themeName.equals("5"))
			themeRes = R.style.Theme_Bookwriter_Red_Dark;
	}
	
	public static float getEditFontSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The size is stored as a string and parsed here, so a value that is not a number makes
		// parseFloat throw NumberFormatException.
		return Float.parseFloat(prefs.getString("editfontsize", "16"));
	}
	
	public static boolean isShowLines(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("showLines", false);
	}
	
	public static boolean isShowExpanded(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("showExpanded", true);
	}

	public static int getAutoSaveFrequency(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String freq = prefs.getString("autosavefrequency", "2");
		// Uses the same string storage as the font size: the default "2" gives 2, and a
		// non-numeric value throws NumberFormatException.
		return Integer.parseInt(freq);
	}
	
	public static String getUserId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("UserID", null);
	}

	public static void setUserId(Context context, String userId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("UserID", userId);
		edit.commit();
	}

	public static String getPassword(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("Password", null);
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("Password", password);
		edit.commit();
	}

	public static String getUserName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("UserName", null);
	}

	
	/**
	 * Writes the name and its flag in one commit, so the two are updated together. isUserNameSet
	 * stays false until this is called with isSet true.
	 */
	public static void setUserNameWithFlag(Context context, String userName, boolean isSet) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("UserName", userName);
		edit.putBoolean("UserNameSet", isSet);
		edit.commit();
	}
	
	public static boolean isUserNameSet(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("UserNameSet", false);
	}

	public static String getUserLocation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("UserLocation", null);
	}

	public static void setUserLocation(Context context, String location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("UserLocation", location);
		edit.commit();
	}
	
	public static String getUserDescription(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("UserDescription", null);
	}

	public static void setUserDescription(Context context, String description) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("UserDescription", description);
		edit.commit();
	}
	
	public static Bitmap getUserAvatar(Context context) {
		// Load the file
		File imageFile = BookWriterTools.getUserImageFile(context);
		// Stays null when the image file does not exist or cannot be decoded; otherwise it becomes
		// the circularised bitmap.
		Bitmap bitmap = null;
		
		if (imageFile.exists()) {
			Bitmap bitmap2 = BookWriterTools.loadBitmap(context, imageFile);
			if (bitmap2 != null)
				bitmap = BookWriterTools.circulariseImage(context, bitmap2);
		}
		
		return bitmap;
	}
	
	public static boolean isBackupDue(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// A stored 0 means no backup has been recorded, and 0 is also the default when the key is
		// missing, so in both cases a backup is due.
		boolean shouldBackup = true;
		long value = prefs.getLong("LastBackup", 0);
		
		if (value != 0) {
			Calendar lastBackupDue = new GregorianCalendar();
			lastBackupDue.setTimeInMillis(value);

			Calendar yesterday = new GregorianCalendar();
			// This is one calendar day back from now, at the same time of day. For example, a
			// backup at 10:00 is not yet due when checked at 09:00 the next day, since 10:00 is
			// after 09:00 yesterday, but it is due at 11:00.
			yesterday.add(Calendar.DATE, -1);

			shouldBackup = lastBackupDue.before(yesterday);
		}
		
		return shouldBackup;
	}
	
	public static void setLastBackup(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		// Stores the current wall-clock time in milliseconds, which isBackupDue compares against a
		// day ago.
		edit.putLong("LastBackup", System.currentTimeMillis());
		edit.commit();
	}
	
	public static boolean isPaidCopyFinished(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getBoolean("PaidCopyFinished", false);
	}
	
	public static void setPaidCopyFinished(Context context, boolean finished) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("PaidCopyFinished", finished);
		edit.commit();
	}
	
	public static boolean isCollaborateNewBooks(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getBoolean("collaborateNewBooks", true);
	}
	
	public static boolean shouldShowNominatePopup(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// On until hideNominatePopup stores false; nothing here turns it back on.
		return prefs.getBoolean("SHOW_NOMINATE_POPUP", true);
	}
	
	public static void hideNominatePopup(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("SHOW_NOMINATE_POPUP", false);
		edit.commit();
	}
	
	public static boolean isOrderBooksByName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ORDER_BOOKS_BY_NAME", true);
	}
	
	/**
	 * Unlike setOrderBooksByName, this can only turn ordering by name off. Ordering by name is on
	 * while the key is unset.
	 */
	public static void disableOrderBooksByName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("ORDER_BOOKS_BY_NAME", false);
		edit.commit();
	}

	public static void setOrderBooksByName(Context context, boolean orderByName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("ORDER_BOOKS_BY_NAME", orderByName);
		edit.commit();
	}

	public static boolean isHideNsfw(Context context) {
		if (hideNsfwCache == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to true when the key is missing. Because this default hides whether a value
			// was ever stored, isHideNsfwUnset checks contains instead.
			hideNsfwCache = prefs.getBoolean("hideNSFW", true);
		}
		return hideNsfwCache;
	}

	public static void setHideNsfw(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("hideNSFW", value);
		// The cache is updated before commit, so isHideNsfw returns the new value even if the
		// commit fails.
		hideNsfwCache = value;
		edit.commit();
	}

	public static boolean isHideNsfwUnset(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return !prefs.contains("hideNSFW");
	}

	/**
	 * Reloads the cached hideNSFW value from SharedPreferences.
	 */
	public static void reloadHideNsfw(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		hideNsfwCache = prefs.getBoolean("hideNSFW", true);
	}

	public static boolean isShowCookiesUnset(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// markCookiesShown only ever stores true, so checking for the key's presence is the only
		// way to tell whether it has run.
		return !prefs.contains("showCookies");
	}

	public static void markCookiesShown(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putBoolean("showCookies", true);
		edit.commit();
	}

	public static String getLastMessage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("lastMessage", null);
	}
	
	public static void setLastMessage(Context context, String message) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = prefs.edit();
		edit.putString("lastMessage", message);
		edit.commit();
	}
}
