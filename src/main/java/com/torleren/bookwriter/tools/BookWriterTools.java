/*
 * Static helpers used across the app: dialogs and toasts, rebuilding editor spans from a chapter's
 * stored ranges, error reporting, exporting and importing books as files in the public downloads
 * folder, settings storage, image and font handling, and small string, date and compression
 * utilities. Nearly every method catches its own exceptions and passes them to logException or
 * logExceptionWithDetails. Both of those end in sendErrorReport, which posts the report on a new
 * thread, so callers get null, false, -1 or an ErrorCode instead of an exception. Shared static
 * state is limited to the two date formats, the cached density, serverUrl and the creatingUser
 * flag that getOrCreateUser reads and sets. Most storage paths are built from
 * getStorageFolderName, so each install keeps its files in its own folder on external storage.
 */
package com.torleren.bookwriter.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.model.PageRange;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.TextResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.model2.WebResult;
import com.torleren.bookwriter.model2.WebService;
import com.torleren.bookwriter.paid.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookWriterTools {

	// Database date
	private static SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	// Web date
	private static SimpleDateFormat webDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);

	/**
	 * Base address for the web service and font downloads; a JVM system property of the same name
	 * replaces the built-in default when set.
	 */
	static String serverUrl = System.getProperty("bookwriter.serverUrl", "https://server.example/app/");

	/**
	 * Any failure while building or showing the dialog, for example from a context that cannot
	 * host a window, is reported instead of thrown.
	 */
	public static void showMessageBox(Context context, String windowTitle, String error) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setTitle(windowTitle);
			dialog.setMessage(error);
			dialog.show();
		} catch (Exception e) {
			logException(context, "BW.Tools.showMessageBox", e);
		}
	}

	/**
	 * The buttons carry fixed English labels. A BadTokenException, raised when the context's
	 * window is no longer valid, is dropped silently, while other failures are reported.
	 */
	public static void showYesNoDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setCancelable(cancelable);
			alert.setMessage(message);
			alert.setPositiveButton("Yes", yesListener);
			alert.setNegativeButton("No", noListener);
			alert.create().show();
		} catch(WindowManager.BadTokenException e) {
		} catch (Exception e) {
			logException(context, "BW.Tools.showMessageBoxWithOKButton", e);
		}
	}

	/**
	 * The negative button has no listener, so pressing it only dismisses the dialog; the view
	 * passed in must not already have a parent, or setView cannot attach it.
	 */
	public static void showMessageBoxWithCustomView(Context context, String title, View view, String okText, DialogInterface.OnClickListener okClickListener, String cancelText) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setPositiveButton(okText, okClickListener);
			alert.setNegativeButton(cancelText, null);
			alert.setView(view);
			alert.create().show();
		} catch (Exception e) {
			logException(context, "BW.Tools.showMessageBoxWithCustomView", e);
		}
	}

	/**
	 * Each array entry becomes a row, and clickListener receives the tapped row's index as its
	 * which argument.
	 */
	public static void showMessageBoxWithList(Context context, String title, String[] array, DialogInterface.OnClickListener clickListener) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setItems(array, clickListener);
			alert.create().show();
		} catch (Exception e) {
			logException(context, "BW.Tools.showMessageBoxWithList", e);
		}
	}

	// Shows a message box with a text entry box and OK/Cancel buttons
	public static void showMessageBoxForText(Context context, String title, String message, EditText editText, DialogInterface.OnClickListener buttonListener) {
		// The cancel button uses DismissClickListener, and the dialog window is asked to show the
		// soft keyboard so the user can type straight away.
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setView(editText);
			alert.setPositiveButton(context.getString(android.R.string.ok), buttonListener);
			alert.setNegativeButton(context.getString(android.R.string.cancel), new DismissClickListener());
			AlertDialog alertDialog = alert.create();
			// Must come after create, because the window belongs to the built dialog.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.show();
		} catch (Exception e) {
			logException(context, "BW.Tools.showMessageBoxForText", e);
		}
	}

	/**
	 * Appends a localised reason to text. For example, Timeout turns text into text + " - " + the
	 * network timeout string, and GeneralError, DataParseError and any unlisted code share the
	 * general error string. A null errorCode leaves text as it is. The toast is posted with
	 * runOnUiThread, so this can be called from a worker thread.
	 */
	public static void showErrorToast(Activity activity, String text, ErrorCode errorCode) {
		if (errorCode != null) {
			switch (errorCode) {
			case StoryDoesntExist:
				text += (" - " + activity.getString(R.string.error_story_doesnt_exist));
				break;
			case IncorrectDetails:
				text += (" - " + activity.getString(R.string.error_incorrect_details));
				break;
			case UserDoesntExist:
				text += (" - " + activity.getString(R.string.error_user_doesnt_exist));
				break;
			case Timeout:
				text += (" - " + activity.getString(R.string.network_timeout));
				break;
			case NotCollaborationOwner:
				text += (" - " + activity.getString(R.string.error_not_collaboration_owner));
				break;
			case NoData:
				text += (" - " + activity.getString(R.string.error_nodata));
				break;
			case NetworkIssue:
				text += (" - " + activity.getString(R.string.network_not_connected));
				break;
			case GeneralError:
			case DataParseError:
			default:
				text += (" - " + activity.getString(R.string.error_general));
				break;
			}
		}
		if (text != null) {
			activity.runOnUiThread(new ToastRunnable(activity, text));
		}
	}

	/**
	 * Errors reach the user only as toasts; this forwards unchanged.
	 */
	public static void showErrorMessage(Activity activity, String text, ErrorCode errorCode) {
		showErrorToast(activity, text, errorCode);
	}

	/**
	 * Forwards unchanged to logException.
	 */
	public static void logError(Context context, String message, Exception e) {
		logException(context, message, e);
	}

	/**
	 * Left-justifies text in a field at least 100 characters wide: a 5-character string gains 95
	 * trailing spaces, and longer text is returned whole, not cut.
	 */
	public static String padTo100Chars(String text) {
		return String.format("%1$-100s", text);
	}

	/**
	 * Rebuilds the formatting of the whole chapter text. It removes every CharacterStyle span,
	 * then maps each PageRange from theChapter.getSpans to a span type chosen by its owner. Ranges
	 * are absolute offsets into sp, so sp must hold the full chapter text. A range that throws
	 * ends the pass, leaves later ranges unapplied, and sends a report with the chapter JSON, the
	 * failing range and the text.
	 */
	public static void applyTextSpans(Context context, Chapter theChapter, Spannable sp) {
		PageRange theSpan = null;
		try {
			String spanText = sp.toString();
			// Clear any old spans out
			CharacterStyle[] oldSpans = sp.getSpans(0, sp.length(), CharacterStyle.class);
			// Old spans are removed first so that reapplying does not stack duplicate styles on
			// the same text.
			for (int i = 0; i < oldSpans.length; i++) {
				sp.removeSpan(oldSpans[i]);
			}
	
			// And apply the new ones
			for (Iterator<PageRange> iterator = theChapter.getSpans(context).iterator(); iterator.hasNext();) {
				theSpan = iterator.next();
				// Pulls a range end down by one only when it sits exactly one past the text
				// length; any other end reaches setSpan unchanged.
				if (theSpan.end - 1 == sp.length()) {
					theSpan.end--;
				}
				// Name ranges become TextSpan objects that carry the range's sequence, the covered
				// text and its label. Bold and italic use EXCLUSIVE_INCLUSIVE, so text typed at
				// the end of the range takes the style; alignment spans are inclusive at both
				// ends.
				switch (theSpan.owner) {
				case Name:
					sp.setSpan(new TextSpan(context, theSpan.sequence, spanText.substring(theSpan.start, theSpan.end), theSpan.label), theSpan.start, theSpan.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				case Bold:
					sp.setSpan(new StyleSpan(Typeface.BOLD), theSpan.start, theSpan.end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					break;
				case Italic:
					sp.setSpan(new StyleSpan(Typeface.ITALIC), theSpan.start, theSpan.end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					break;
					
				case AlignLeft:
					sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), theSpan.start, theSpan.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					break;
				case AlignRight:
					sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), theSpan.start, theSpan.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					break;
				case AlignCentre:
					sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), theSpan.start, theSpan.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					break;
				}
			}
		} catch (Exception e) {
			String details = "";
			try {
			    // The details are built in their own try, so a failure while serialising the
			    // chapter still lets the original exception be reported, with blank details.
			    details = "Chapter : " + ((theChapter == null) ? "NULL" : theChapter.toJson(context).toString());
			    details += ("theSpan : " + ((theSpan == null) ? "NULL" : theSpan.toString()));
			    details += ("\r\nsp : " + ((sp == null) ? "NULL" : sp.toString()));
			} catch (Exception exDetails) {
			    //Leaving details blank here
			}
			logExceptionWithDetails(context, "BW.Tools.setTextSpans", details, e);
		}
	}

	/**
	 * Variant for when sp holds only one block of the chapter, starting at chapter offset
	 * offsetStart. Each range is shifted by offsetStart, skipped if it lies wholly outside the
	 * block, and clamped to it. For example, a range 120-150 with offsetStart 100 in a
	 * 40-character block becomes 20-50, and its end is then clamped to 39. offsetEnd appears only
	 * in the error details.
	 */
	public static void applyTextSpansInRange(Context context, Chapter theChapter, Spannable sp, int offsetStart, int offsetEnd) {

		// Declared outside the try so the error report can show the last shifted positions.
		int newStart = 0;
		int newEnd = 0;

		try {
			String spanText = sp.toString();
			// Clear any old spans out
			CharacterStyle[] oldSpans = sp.getSpans(0, sp.length(), CharacterStyle.class);
			for (int i = 0; i < oldSpans.length; i++) {
				sp.removeSpan(oldSpans[i]);
			}
	
			// And apply the new ones
			for (Iterator<PageRange> iterator = theChapter.getSpans(context).iterator(); iterator.hasNext();) {
				PageRange theSpan = iterator.next();
				// Shift the span into this block's positions
				newStart = theSpan.start - offsetStart;
				// A shifted end of 0 or less, or a start at or past the block length, means the
				// range belongs to another block.
				newEnd = theSpan.end - offsetStart;
	
				// Only apply spans that overlap this block
				if ((newStart < sp.length()) && (newEnd > 0)) {
					// Keep the span within the block's bounds
					if (newStart < 0)
						newStart = 0;
					if (newEnd > sp.length() - 1)
						newEnd = sp.length() - 1;
					if (newEnd - 1 == sp.length()) {
						newEnd--;
					}
					switch (theSpan.owner) {
					case Name:
						sp.setSpan(new TextSpan(context, theSpan.sequence, spanText.substring(newStart, newEnd), theSpan.label), newStart, newEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						break;
					case Bold:
						sp.setSpan(new StyleSpan(Typeface.BOLD), newStart, newEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						break;
					case Italic:
						sp.setSpan(new StyleSpan(Typeface.ITALIC), newStart, newEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						break;
						
					case AlignLeft:
						sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), newStart, newEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						break;
					case AlignRight:
						sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), newStart, newEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						break;
					case AlignCentre:
						sp.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), newStart, newEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						break;
					}
				}
			}
		} catch (Exception e) {
			String details = "";
			try {
			    details = "startPos : " + offsetStart + "\r\nendPos : " + offsetEnd + 
			              "\r\nnewStart : " + newStart + "\r\nnewEnd : " + newEnd + 
			              "\r\nChapter : " + ((theChapter == null) ? "NULL" : theChapter.toJson(context).toString()) + 
			              "\r\nsp : " + ((sp == null) ? "NULL" : sp.toString());
			} catch (Exception exDetails) {
			    //Leaving details blank here
			}
			logExceptionWithDetails(context, "BW.Tools.setTextSpans(2)", details, e);
		}

	}

	/**
	 * Linear search through names, whose elements must be Name objects, for a matching nameId.
	 * Returns the text getTextForType picks for uiCulture, or null when nothing matches or the
	 * search fails.
	 */
	public static String lookupName(Context context, ArrayList names, int nameId, String uiCulture) {
		try {
			for (Iterator iterator = names.iterator(); iterator.hasNext();) {
				Name theName = (Name) iterator.next();
				if (theName.nameId == nameId) {
					return theName.getTextForType(uiCulture);
				}
			}
		} catch (Exception e) {
			logException(context, "BW.Tools.getName", e);
		}
		return null;
	}

	/**
	 * Converts the gap from lastCalendar to now into the largest fitting unit, stepping from
	 * seconds to minutes, hours, days, weeks and years at thresholds of 60, 60, 24, 7 and 52. For
	 * example, 90,000 seconds is 1,500 minutes, then 25 hours, then about 1.04 days, which gives
	 * "1d ago". Returns an empty string for a null calendar or on failure.
	 */
	public static String getTimeAgoString(Context context, Calendar lastCalendar) {
		String timeAgo = "";
		if (lastCalendar != null) {
			try {
				Calendar nowCalendar = new GregorianCalendar();
				double number;
				// Shows whole numbers with grouping. DecimalFormat rounds half-even by default, so
				// 90 seconds (1.5 minutes) shows as "2m ago", and 150 seconds (2.5 minutes) also
				// shows as "2m ago".
				DecimalFormat df = new DecimalFormat("#,###,###,##0");
				// A calendar in the future gives a negative count, which stays below 60 and is
				// shown in seconds.
				number = (nowCalendar.getTimeInMillis() - lastCalendar.getTimeInMillis()) / 1000.0;
				if (number < 60)  
					timeAgo = df.format(number) + "s ago";
				else {
					number = number / 60;
					if (number < 60)  
						timeAgo = df.format(number) + "m ago";
					else {
						number = number / 60;
						if (number < 24)  
							timeAgo = df.format(number) + "h ago";
						else {
							number = number / 24;
							if (number < 7)  
								timeAgo = df.format(number) + "d ago";
							else {
								number = number / 7;
								if (number < 52)  
									timeAgo = df.format(number) + "wk ago";
								else {
									number = number / 52;
									timeAgo = df.format(number) + "y ago";
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logException(context, "BW.Tools.getDaysAgoString", e);
			}
		}
		return timeAgo;
	}

	/**
	 * Returns the current display width in pixels from the resources' metrics, or -1 when context
	 * is null or the lookup fails.
	 */
	public static int getDisplayWidth(Context context) {
		if (context != null) {
			try {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				return dm.widthPixels;
			} catch (Exception e) {
				logException(context, "BW.Tools.Tools.getDisplayWidth", e);
			}
		}
		return -1;
	}

	/**
	 * Cached after the first call. Converting 1 dip to pixels gives the scale factor, for example
	 * 2.0 on a screen at twice the baseline density. Zero marks "not yet computed", so the first
	 * call needs a non-null context.
	 */
	private static float density = 0;
	public static float getDensity(Context context) {
		if (density == 0) {
			density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
		}
		return density;
	}

	/**
	 * All three logging entry points end in sendErrorReport; an exception is flattened to its
	 * toString followed by one stack frame per line.
	 */
	public static void logException(Context context, String message, Exception e) {
		sendErrorReport(context, message, "", stackTraceToString(e.toString(), e.getStackTrace()));
	}

	public static void logMessage(Context context, String title, String message) {
		sendErrorReport(context, title, "", message);
	}

	public static void logExceptionWithDetails(Context context, String message, String details, Exception e) {
		sendErrorReport(context, message, details, stackTraceToString(e.toString(), e.getStackTrace()));
	}

	/**
	 * Prefixes the report with the OS API level, device model, app version name and details, then
	 * hands it to ErrorLogRunnable on a new thread so the caller, often a UI callback, is not
	 * blocked. The version stays empty if the package info lookup fails.
	 */
	private static void sendErrorReport(
			Context context, 
			String message, 
			String details, 
			String errorText) {
		String version = "";

		if (context == null) {
			version = "CONTEXT = NULL";
		} else {
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// No package name, so no version
			}
		}
		String fullText =	"OSVer=" + Build.VERSION.SDK_INT + "\r\n" +
				"Model=" + Build.MODEL + "\r\n" +
				"BWVer=" + version + "\r\n" +
				"Details=" + details + "\r\n" +
				message;
		try {
			new Thread(new ErrorLogRunnable(fullText, errorText, context)).start();
		} catch (Exception e) {
			// A failure to start the thread is written to the system log only and not rethrown.
			Log.e("BW.Tools.LogError", stackTraceToString(e.toString(), e.getStackTrace()));
		}
	}

	/**
	 * Puts the message on the first line, then each frame's toString on its own line, each line
	 * ending with a newline.
	 */
	public static String stackTraceToString(String message, StackTraceElement[] stackTrace) {
		StringBuilder returnText = new StringBuilder();

		try {
			returnText.append(message);
			returnText.append("\n");
			for (StackTraceElement item : stackTrace) {
				returnText.append(item.toString());
				returnText.append("\n");
			}
		} catch (Exception e) {
			return "Error in stackTraceToString\r\n" + e.getMessage();
		}

		return returnText.toString();
	}

	/**
	 * Sends the user's message with device details through the SendMessage web method. A null
	 * email or user id is written as the text NULL, so every field line is present. A failure
	 * while building or invoking the call is reported and gives a null result.
	 */
	public static TextResult sendFeedback(Context context, String email, String messageText) {
		WebResult wsResult = null;
		String version = "";

		if (context == null) {
			version = "CONTEXT = NULL";
		} else {
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// No package name, so no version
			}
		}

		if (email == null) { email = "NULL"; }

		String userId = MyApplication.getUserId(context);
		if (userId == null) { userId = "NULL"; }

		String logMessage =	"OSVer=" + Build.VERSION.SDK_INT + "\r\n" +
				"Model=" + Build.MODEL + "\r\n" +
				"BWVer=" + version + "\r\n" +
				"Email: " + email + "\r\n" +
				"UserID: " + userId + "\r\n" +
				"Message: " + messageText;

		try {
			WebService ws = new WebService(serverUrl + "webservice.asmx/");
			Map<String, String> params = new HashMap<String, String>();
			params.put("message", logMessage);
			wsResult = ws.webInvoke(context, "SendMessage", params);
		} catch (Exception e) {
			logException(context, "BW.Tools.sendFeedback", e);
			wsResult = null;
		}
		return wsResult;
	}

	/**
	 * True only when primary external storage is mounted read-write; a read-only mount counts as
	 * not mounted.
	 */
	public static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/**
	 * Writes the book's JSON to the public downloads folder as a .bwf file, the format
	 * listImportableBooks reads back. Every outcome is a TextResult: the file path with NoError;
	 * CantWrite when storage is unmounted or the folder cannot be made; ReadOnly or DiskFull when
	 * the error message carries EROFS or ENOSPC; and GeneralError otherwise, with the failure
	 * reported.
	 */
	public static TextResult exportBook(Context context, Book book) {

		TextResult result;
		File file = null;
		FileOutputStream fos;

		try {
			if (isExternalStorageMounted()) {
				JSONObject jsonObject = book.toJson(context);
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (path.exists() || path.mkdirs()) {
					// Characters other than letters, digits, dots and dashes become underscores,
					// so bookId 12 named "My Book!" gives BookWriter-12-My_Book_.bwf.
					String bookName = book.bookId + "-" + book.name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
					file = new File(path, "BookWriter-" + bookName + ".bwf");
					fos = new FileOutputStream(file);
					// Uses the platform default charset, the same one readStream decodes with when
					// the file is imported.
					fos.write(jsonObject.toString().getBytes());
					fos.flush();
					fos.close();
					result = new TextResult(file.toString(), ErrorCode.NoError);
				} else {
					result = new TextResult(null, ErrorCode.CantWrite);
				}
			} else {
				result = new TextResult(null, ErrorCode.CantWrite);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so an open that
			// fails on a read-only file system maps to ReadOnly instead of falling into the
			// general IOException branch.
			String detail;
			if (e.getMessage().contains("EROFS")) {
				result = new TextResult(file.toString(), ErrorCode.ReadOnly);
			} else {
				detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
				logExceptionWithDetails(context, "BW.Tools.exportBook.FileNotFoundException", detail, e);
				result = new TextResult(file.toString(), ErrorCode.GeneralError);
			}
		} catch (IOException e) {
			String detail;
			if (e.getMessage().contains("ENOSPC")) {
				result = new TextResult(file.toString(), ErrorCode.DiskFull);
			} else {
				detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
				logExceptionWithDetails(context, "BW.Tools.exportBook.IOException", detail, e);
				result = new TextResult(file.toString(), ErrorCode.GeneralError);
			}
		} catch (Exception e) {
			String detail;
			detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
			logExceptionWithDetails(context, "BW.Tools.exportBook", detail, e);
			result = new TextResult((file == null) ? null : file.toString(), ErrorCode.GeneralError);
		}
		return result;
	}

	/**
	 * Same flow and error mapping as exportBook, but writes the plain text from getText to a .txt
	 * file with the same base name, so both exports of one book sit side by side.
	 */
	public static TextResult exportBookAsText(Context context, Book book) {

		TextResult result;
		File file = null;
		FileOutputStream fos;

		try {
			if (isExternalStorageMounted()) {
				String text = book.getText(context);
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (path.exists() || path.mkdirs()) {
					String bookName = book.bookId + "-" + book.name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
					file = new File(path, "BookWriter-" + bookName + ".txt");
					fos = new FileOutputStream(file);
					fos.write(text.getBytes());
					fos.flush();
					fos.close();
					result = new TextResult(file.toString(), ErrorCode.NoError);
				} else {
					result = new TextResult(null, ErrorCode.CantWrite);
				}
			} else {
				result = new TextResult(null, ErrorCode.CantWrite);
			}
		} catch (FileNotFoundException e) {
			String detail;
			if (e.getMessage().contains("EROFS")) {
				result = new TextResult(file.toString(), ErrorCode.ReadOnly);
			} else {
				detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
				logExceptionWithDetails(context, "BW.Tools.exportBookAsText.FileNotFoundException", detail, e);
				result = new TextResult(file.toString(), ErrorCode.GeneralError);
			}
		} catch (IOException e) {
			String detail;
			if (e.getMessage().contains("ENOSPC")) {
				result = new TextResult(file.toString(), ErrorCode.DiskFull);
			} else {
				detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
				logExceptionWithDetails(context, "BW.Tools.exportBookAsText.IOException", detail, e);
				result = new TextResult(file.toString(), ErrorCode.GeneralError);
			}
		} catch (Exception e) {
			String detail;
			detail = "File:" + ((file == null) ? "NULL" : file.toString()) + "\r\nMessage" + e.getMessage();
			logExceptionWithDetails(context, "BW.Tools.exportBookAsText", detail, e);
			result = new TextResult((file == null) ? null : file.toString(), ErrorCode.GeneralError);
		}
		return result;
	}

	/**
	 * Parses every file in the downloads folder that BwfFileFilter accepts into a Book, skipping
	 * files that fail to read or parse. Gives an empty list when there are none or listFiles
	 * returns null, but null after an unexpected exception, so callers must check for both.
	 */
	public static ArrayList listImportableBooks(Context context) {
		ArrayList results = null;
		try {
			results = new ArrayList();
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File[] bookFiles = path.listFiles(new BwfFileFilter());
			if (bookFiles != null) {
				for(File f : bookFiles) {
					Book b = parseBookFile(context, f);
					if (b != null) {
						results.add(b);
					}
				}
			}
		} catch (Exception e) {
			logException(context, "BW.Tools.getImportBooks", e);
			results = null;
		}
		return results;
	}
	/**
	 * Returns null for unreadable files or invalid JSON; JSON errors are reported with the raw
	 * text that failed.
	 */
	private static Book parseBookFile(Context context, File bookFile) {
		String json = null;
		try {
			json = readFileText(context, bookFile);
			if (json != null) {
				JSONObject jsonObject = new JSONObject(json);
				return new Book(context, jsonObject);
			} 
	    }catch(JSONException e) {
	    	logExceptionWithDetails(context, "BW.Tools.importBook.JSONException", "JSON:" + json, e);
	    }catch(Exception e) {
	    	logException(context, "BW.Tools.importBook", e);
	    }
		return null;
	}

	/**
	 * Reads line by line with the platform default charset, so \r\n and \r endings come back as
	 * \n, and a final newline is added even when the input had none. Closing the reader also
	 * closes in.
	 */
	public static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder content = new StringBuilder();

		String line;
		while ((line = reader.readLine()) != null) {
			content.append(line).append("\n");
		}

		reader.close();

		return content.toString();
	}

	/**
	 * Returns the whole file as text, or null after a report when the file cannot be opened or
	 * read.
	 */
	public static String readFileText(Context context, File file) {
		String json = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			json = readStream(fis);
			fis.close();
		} catch (Exception e) {
			logException(context, "BW.Tools.readFile", e);
		}
		return json;
	}

	/**
	 * Returns exactly maxLength characters, each drawn by SecureRandom from the 36 lowercase
	 * letters and digits; 0 gives an empty string.
	 */
	public static String randomString(int maxLength) {
		SecureRandom rand = new SecureRandom();
		final String chars = "0123456789qwertyuiopasdfghjklzxcvbnm";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < maxLength; i++) {
			sb.append(chars.charAt(rand.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Set while a server registration is in progress, so overlapping calls return ReadOnly instead
	 * of starting a second registration.
	 */
	private static boolean creatingUser = false;

	public static ObjectResult getOrCreateUser(Context context) {
		ObjectResult obr = null;
		// Already have a user stored? If so we don't need to query any details/create one.
		String userId = MyApplication.getUserId(context);
		// Returns an ObjectResult whose value is a two-element array: the user id, and the
		// password only when a user was created on this call (otherwise an empty string). A stored
		// id gives NoError at once. Otherwise a 32-character id and password are generated and
		// registered through WebInterface.userInsert, and they are saved locally only when the
		// server answers 0.
		if (userId == null) {
			// Nothing currently stored for this user
			if (!creatingUser) {
				// And we're not in the middle of already trying to create one somewhere else
				String userName = "User_" + randomString(16);	
				String data[] = new String[2];	
				// Reads the stored id again after the user name is generated, in case another
				// caller saved one in between.
				String userIdTest = MyApplication.getUserId(context);
				// Check again in case one has been stored meanwhile
				if (userIdTest == null) {
					if (!creatingUser) {
						// Ok lets create one then
						creatingUser = true;
						userId = randomString(32);
						String password = randomString(32);
						ObjectResult obrTest = WebInterface.userInsert(context, userId, userName, password);
						if (obrTest.code == ErrorCode.NoError) {
							// A value other than 0 is taken to mean the id already exists on the
							// server, so one fresh id is tried with the same name and password.
							// Nothing is stored unless that second insert answers NoError with 0,
							// and the returned id and code come from the second attempt.
							if ((Integer)obrTest.value == 0) {
								// Locally created our details and have successfully saved them on the server.
								MyApplication.setUserId(context, userId);
								MyApplication.setUserNameWithFlag(context, userName, false);
								MyApplication.setPassword(context, password);						
							} else {
								// User already exists on the server, so try one more random id.
								userId = randomString(32);
								obrTest = WebInterface.userInsert(context, userId, userName, password);
								if ((obrTest.code == ErrorCode.NoError) && ((Integer)obrTest.value == 0)) {
									MyApplication.setUserId(context, userId);
									MyApplication.setUserNameWithFlag(context, userName, false);
									MyApplication.setPassword(context, password);																		
								}
							}
						} else {
							Log.e("BW.Tools.CreateUser", "Create User Failed - " + obrTest.code.toString());
						}
						data[0] = userId;
						data[1] = password;
						// Cleared once the attempt finishes, so a later call can try again after a
						// failure code.
						creatingUser = false;
						obr = new ObjectResult(data, obrTest.code);
					} else {
						data[0] = userIdTest;
						data[1] = "";
						obr = new ObjectResult(data, ErrorCode.ReadOnly);
					}
				} else {
					data[0] = userIdTest;
					data[1] = "";
					obr = new ObjectResult(data, ErrorCode.NoError);
				}
			} else {
				String data[] = new String[2];	
				data[0] = userId;
				data[1] = "";
				obr = new ObjectResult(data, ErrorCode.ReadOnly);
			}
		} else {
			String data[] = new String[2];	
			data[0] = userId;
			data[1] = "";
			obr = new ObjectResult(data, ErrorCode.NoError);
		}
		return obr;
	}
	
	/**
	 * Returns 0 when running under the paid package name and 100 for any other package; callers
	 * decide what the number limits.
	 */
	public static int getFreeLimit(Context context) {
		String packageName = context.getPackageName();

		if (packageName.equals("com.torleren.bookwriter.paid")) {
			return 0;
		} else {
			return 100;
		}
	}

	/**
	 * The paid package and any other package use separate folders on external storage, so their
	 * covers, fonts, audio, backups and settings don't mix.
	 */
	private static String getStorageFolderName(Context context) {
		String packageName = context.getPackageName();
		if (packageName.equals("com.torleren.bookwriter.paid")) {
			return ("BookWriterPaid");
		} else {
			return ("BookWriter");
		}
	}

	/**
	 * A network that is still connecting counts as available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean available = false;
		
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// if no network is available networkInfo will be null
			// otherwise check if we are connected
			if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
				available = true;
			} 
		}

		return available;
	}

	/**
	 * Posts NetworkToastRunnable to the UI thread, so this may be called from background work.
	 */
	public static void showNetworkNotConnected(Activity activity) {
		activity.runOnUiThread(new NetworkToastRunnable(activity));
	}

	/**
	 * Copies each element's toString into an array of the same length; a null element throws.
	 */
	public static String[] toStringArray(Object[] a) {
		String[] c;
		c = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i].toString();
		}
		return c;
	}

	/**
	 * Removes only these exact tag spellings, including the space before > in the div tags, so any
	 * other markup or attribute layout stays in the text.
	 */
	public static String stripHtmlTags(String htmlInput) {
		htmlInput = htmlInput.replace("<b>", "");
		htmlInput = htmlInput.replace("</b>", "");
		htmlInput = htmlInput.replace("<i>", "");
		htmlInput = htmlInput.replace("</i>", "");
		htmlInput = htmlInput.replace("<div align=\"right\" >", "");
		htmlInput = htmlInput.replace("<div align=\"left\" >", "");
		htmlInput = htmlInput.replace("<div align=\"center\" >", "");
		htmlInput = htmlInput.replace("</div>", "");
		return htmlInput;
	}

	/**
	 * Before Honeycomb, the older android.text.ClipboardManager, which takes no label, is used;
	 * later releases get a plain-text ClipData that carries clipLabel. Any failure returns false
	 * instead of throwing.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") // Properly handled
	public static boolean copyToClipboard(final Context context, final String clipLabel, final String text) {
		boolean result = false;
		try {
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(clipLabel, text);
				clipboard.setPrimaryClip(clip);
			}
			result = true;
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Matches the name Android gives an app's default shared preferences file: the package name
	 * plus _preferences.
	 */
	public static String getPreferencesName(Context context) {
		return context.getPackageName() + "_preferences";
	}

	/**
	 * Only tells the backup manager that data changed; the system decides when the backup runs.
	 */
	public static void requestBackup(Context context) {
		try {
			BackupManager bmgr = new BackupManager(context);
			bmgr.dataChanged();
		} catch (Exception e) {
			logException(context, "BW.Tools.requestBackup", e);
		}
	}

	/**
	 * Names the recording after its chapter, so chapter 7 gives CHAPTER_RECORDING_7, to which
	 * callers add .3gp.
	 */
	private static String getRecordingFileName(int chapterId) {
		return "CHAPTER_RECORDING_" + String.valueOf(chapterId);
	}

	public static File getRecordingFile(Context context, int chapterId) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/Audio", getRecordingFileName(chapterId) + ".3gp");
	}

	/**
	 * Unlike getRecordingFile, always uses the BookWriter folder and chapter 1, whatever the
	 * installed package.
	 */
	public static File getDefaultRecordingFile() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/BookWriter/Audio", getRecordingFileName(1) + ".3gp");
	}

	/**
	 * One folder per calendar day, named yyyy_MM_dd under Backup, so backups made on the same day
	 * share a folder. Nothing is created here, so callers must make the directory.
	 */
	public static File getBackupFolder(Context context) {
		SimpleDateFormat sdBackupFolder = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
		Calendar c = new GregorianCalendar();
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/Backup/" + sdBackupFolder.format(c.getTime()));
	}

	public static File getCoversFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/BookCovers/");
	}

	private static File getFontsFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/Fonts/");
	}

	/**
	 * A fixed BookWriter path shared by every install, unlike getCoversFolder.
	 */
	public static File getSharedCoversFolder() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/BookWriter/BookCovers/");
	}

	private static File getUserImageFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/UserImage/");
	}

	// The settings file lives in the app folder, or in the downloads folder as a fallback
	public static File getSettingsFile(Context context, boolean inDownloads) {
		// With inDownloads, the file is BWSettings.dat directly in the public downloads folder;
		// otherwise it is Settings/Settings.dat under this install's storage folder. Neither file
		// is created here.
		File file;
		if (inDownloads) {
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			file = new File(downloads, "/BWSettings.dat");
		} else {
			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getStorageFolderName(context) + "/Settings/Settings.dat");
		}
		return file;
	}

	/**
	 * True if either the primary file or the downloads copy exists, checked in the same order
	 * readSettings uses.
	 */
	public static boolean settingsFileExists(Context context) {
		File file = getSettingsFile(context, false);
		if (!file.exists()) {
			file = getSettingsFile(context, true);
		}
		return file.exists();
	}

	/**
	 * Encrypts author name, password and email as one |-separated string and writes it as UTF-8.
	 * The downloads fallback is used only when the primary folder is missing and cannot be
	 * created. Failures whose message carries ENOSPC, ENOENT, EACCES or EROFS return false without
	 * a report; other failures are reported and also return false.
	 */
	public static boolean writeSettings(Context context, String authorName, String password, String email) {
		try {
			File file = getSettingsFile(context, false);
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				file = getSettingsFile(context, true);
			}
			String settings = encodeSettings(authorName, password, email);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(settings.getBytes("UTF-8"));
			fos.flush();
			fos.close();
			return true;
		} catch (IOException e) {
			if (e.getMessage().contains("ENOSPC")) {
				return false;
			}
			if (e.getMessage().contains("ENOENT")) {
				return false;
			}
			if (e.getMessage().contains("EACCES")) {
				return false;
			}
			if (e.getMessage().contains("EROFS")) {
				return false;
			}
			logException(context, "BW.Tools.writeSettings", e);
		} catch (Exception e) {
			logException(context, "BW.Tools.writeSettings", e);
		}
		return false;
	}

	/**
	 * The three values are joined with | before encryption, and readSettings splits on the same
	 * character after decrypting.
	 */
	public static String encodeSettings(String authorName, String password, String email) {
		return (SettingsCipher.encrypt(authorName + "|" + password + "|" + email));
	}

	public static String decodeSettings(String encrypted) {
		return (SettingsCipher.decrypt(encrypted));
	}

	/**
	 * Tries the primary file, then the downloads fallback, and returns author name, password and
	 * email in the order encodeSettings joins them. A missing or unreadable file gives null; other
	 * failures are reported.
	 */
	public static String[] readSettings(Context context) {
		try {
			File file = getSettingsFile(context, false);
			if (file.exists() && file.canRead()) {
				// split drops trailing empty strings, so a blank email leaves only two parts;
				// reading index 2 then throws and lands in the incomplete-settings branch, which
				// returns null.
				String[] parts = SettingsCipher.decrypt(readFileText(context, file)).split("\\|");
				return new String[] { parts[0], parts[1], parts[2] };
			}
			File fallbackFile = getSettingsFile(context, true);
			if (fallbackFile.exists() && fallbackFile.canRead()) {
				String[] parts = SettingsCipher.decrypt(readFileText(context, fallbackFile)).split("\\|");
				return new String[] { parts[0], parts[1], parts[2] };
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Incomplete settings, treat as none
		} catch (Exception e) {
			logException(context, "BW.Tools.readSettings", e);
		}
		return null;
	}

	private static String userImageFileName = "UserImage.jpg"; // Just one of these.

	public static File getUserImageFile(Context context) {
		File path = BookWriterTools.getUserImageFolder(context);
		return (new File(path, BookWriterTools.userImageFileName));
	}

	/**
	 * Decodes the file at full size and returns null when it is missing, cannot be decoded or
	 * throws; failures are logged with the path only.
	 */
	public static Bitmap loadBitmap(Context context, File file) {
		try {
			if(file.exists()) {
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}catch(Exception e) {
			logMessage(context, "BW.Tools.getBitmap", "File : " + ((file == null)? "NULL" : file.getAbsolutePath()));
		}
		return null;
	}

	/**
	 * Writes bitmap as a JPEG at quality 90 into the covers or user image folder chosen by
	 * imageKind, creating the folder if needed. Returns true only after the file is written and
	 * closed.
	 */
	public static boolean saveImage(Context context, ImageKind imageKind, Bitmap bitmap, String fileName) {
		boolean bRet = false;
		File path, file;
		FileOutputStream fos;
		try {
			path = null;
			switch(imageKind) {
			case COVER_IMAGE:
				path = BookWriterTools.getCoversFolder(context);
				break;
			case USER_IMAGE:
				path = BookWriterTools.getUserImageFolder(context);
				break;
			}
			file = new File(path, fileName);
			if (path.exists() || path.mkdirs()) {
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
				bRet = true;
			}
		} catch (Exception e) {
			// Errors whose message names full, missing, denied or read-only storage give false
			// silently; only other failures are reported.
			if (e.getMessage().contains("ENOSPC")) {
				// Ignore this
			} else if (e.getMessage().contains("ENOENT")) {
				// Ignore this
			} else if (e.getMessage().contains("EACCES")) {
				// Ignore this
			} else if (e.getMessage().contains("EROFS")) {
				// Ignore this
			} else {
				logException(context, "BW.Tools.saveBitmap", e);
			}
		}
		return bRet;
	}

	public static float getCoverHeight() { return (280); }
	public static float getCoverWidth() { return (160); }

	/**
	 * Cached images live in the app's private cache directory, which the system may clear, so a
	 * null result means the image has to be fetched or built again.
	 */
	public static Bitmap getCachedImage(Context context, String fileName) {
		return (loadCachedImage(context, fileName));
	}

	private static Bitmap loadCachedImage(Context context, String fileName) {
		Bitmap bitmap = null;
		try {
			File file, dir;
			dir = context.getCacheDir();
			file = new File(dir, fileName);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		} catch (Exception e) {
			logException(context, "BW.Tools.getCachedAnyImage", e);
		}
		return (bitmap);
	}

	public static boolean cacheImage(Context context, String fileName, Bitmap bm) {
		return (writeCachedImage(context, fileName, bm));
	}

	/**
	 * Returns compress's own success flag and overwrites any earlier file of the same name; a null
	 * bitmap returns false without touching the file.
	 */
	private static boolean writeCachedImage(Context context, String fileName, Bitmap bm) {
		boolean bRet = false;
		if (bm != null) {
			File file, dir;
			dir = context.getCacheDir();
			file = new File(dir, fileName);
			try {
				FileOutputStream out = new FileOutputStream(file);
				bRet = bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				logException(context, "BW.Tools.cacheAnyAvatar", e);
			}
		}
		return bRet;
	}

	/**
	 * Null-safe equality: two nulls or the same reference count as equal, one null against a
	 * non-null does not, and otherwise String.equals decides.
	 */
	public static boolean stringsEqual(String string1, String string2) {
		boolean result = true;
		if (string1 != string2) {
			if ((string1 != null) || (string2 != null)) {
				if ((string1 != null) && (string2 != null)) {
					result = string1.equals(string2);
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Always writes to the single fixed UserImage.jpg, replacing any earlier image.
	 */
	public static boolean saveUserImage(Context context, Bitmap bitmap) {
		return (saveImage(context, ImageKind.USER_IMAGE, bitmap, BookWriterTools.userImageFileName));
	}

	/**
	 * Draws a filled circle, then draws the bitmap with SRC_IN, so only pixels inside the circle
	 * remain and the rest stay transparent. The radius is half the width, centred on the image, so
	 * on a tall image the top and bottom are cut off. The input bitmap is recycled here and must
	 * not be used afterwards; null is returned on failure.
	 */
	public static Bitmap circulariseImage(Context context, Bitmap bitmap) {
		Bitmap circleImage = null;
		try {
			circleImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); 
			Canvas canvas = new Canvas(circleImage);
			Paint p = new Paint(); 
			Rect dest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			canvas.drawARGB(0, 0, 0, 0); 
			// This colour only marks coverage for SRC_IN and does not appear in the result.
			p.setColor(Color.parseColor("#BAB399"));
			canvas.drawCircle(bitmap.getWidth() / 2 + 0.0f, bitmap.getHeight() / 2 + 0.0f, bitmap.getWidth() / 2 + 0.0f, p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, dest, dest, p);
			bitmap.recycle();		
		} catch (Exception e) {
			logException(context, "BW.Tools.circulariseImage", e);
			circleImage = null;
		}
		return circleImage;
	}

	/**
	 * Asks an image picker to crop to an aspect of 10:aspectY at sizeX by 300 pixels and return
	 * the bitmap in the result data. If no app handles that request, a plain pick is sent through
	 * the activity instead. Both use request code 2348, so result handling must watch for that
	 * code on the fragment and on the activity. A toast shows when neither can start.
	 */
	public static void pickAndCropImage(Activity activity, Fragment fragment, int aspectY, int sizeX) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 10);
			intent.putExtra("aspectY", aspectY);
			intent.putExtra("outputX", sizeX);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			fragment.startActivityForResult(intent, 2348);
		} catch (ActivityNotFoundException ex) {
			// Fall back to a plain pick request without cropping
			try {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				activity.startActivityForResult(intent, 2348); // Activity startActivityForResult
			}
			catch (Exception e) {
				// Display warning
				Toast.makeText(activity, activity.getString(R.string.cannot_get_image), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Display warning
			Toast.makeText(activity, activity.getString(R.string.cannot_get_image), Toast.LENGTH_SHORT).show();
		}
	}

	public static Bitmap decodeImageUri(Activity activity, Uri selectedImage) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes only the bounds first, then doubles the sample size while both halved dimensions
		// stay at least 300. For example, 1600x1200 goes to 800x600, then 400x300, then stops,
		// giving inSampleSize 4 and roughly a 400x300 bitmap. The content is opened twice because
		// the first decode consumes its stream. Returns null when the image is gone or cannot be
		// decoded.
		o.inJustDecodeBounds = true;
		Bitmap b = null;
		try {
			BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o);
			// Find the correct scale value. It should be the power of 2. 
			final int REQUIRED_SIZE = 300;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(selectedImage), null, o2);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			BookWriterTools.logExceptionWithDetails(activity, "BW.Tools.decodeUri", "selectedImage = " + ((selectedImage == null) ? "NULL" : selectedImage.toString()), e);
			b = null;
		}
		return b;
	}

	/**
	 * Scales input to fill newWidth by 300 and crops the overflow equally from both ends of the
	 * longer axis; when the aspect ratios differ by 0.02 or less, the image is simply stretched.
	 * For example, 400x300 at newWidth 200 has ratio 1.33 against 0.67, so it is scaled to 400x300
	 * and drawn at x = -100, which keeps the middle 200 columns. input itself is not recycled.
	 */
	public static Bitmap resizeCoverBitmap(Bitmap input, int newWidth) {
		Bitmap output;
		Bitmap adjustedInput;
		float inputRatio;
		float outputRatio;
		
		inputRatio = (float)input.getWidth() / (float)input.getHeight();
		outputRatio = (float)newWidth / (float)300;
		if (Math.abs(inputRatio - outputRatio) > 0.02) {
			// The image needs to be stretched to fill the required area, then cropped.
			int adjustedWidth;
			int adjustedHeight;
			// A wider input is scaled to height 300 so its width overflows; a taller one is scaled
			// to newWidth so its height overflows.
			if (inputRatio > outputRatio) {
				// Need to stretch this on the horizontal
				adjustedHeight = 300;
				adjustedWidth = Math.round(((float)adjustedHeight / (float)input.getHeight()) * input.getWidth());
			} else {
				// Need to stretch this on the vertical
				adjustedWidth = newWidth;
				adjustedHeight = Math.round(((float)newWidth / (float)input.getWidth()) * input.getHeight());
			}
			
			adjustedInput = Bitmap.createScaledBitmap(input, adjustedWidth, adjustedHeight, true);
			output = Bitmap.createBitmap(newWidth, 300, adjustedInput.getConfig());
			Canvas canvas = new Canvas(output);
			Paint pnt = new Paint();
			
			// Draw the middle section of the scaled image
			if (adjustedInput.getHeight() > 300) {
				// An image taller than 300 was matched on width, so it is shifted up by half the
				// extra height; otherwise it was matched on height and is shifted left by half the
				// extra width.
				canvas.drawBitmap(adjustedInput, 0, -((adjustedInput.getHeight() - output.getHeight()) / 2), pnt);
			} else {
				canvas.drawBitmap(adjustedInput, -((adjustedInput.getWidth() - output.getWidth()) / 2), 0, pnt);
			}
			adjustedInput.recycle();
		} else {
			output = Bitmap.createScaledBitmap(input, newWidth, 300, true);
		}
		return output;
	}

	/**
	 * Copies src to dst recursively, creating each missing destination directory and copying files
	 * in 1 KB chunks. Destination files that already exist are left as they are, not overwritten.
	 * Returns false as soon as a directory cannot be created or a child copy fails, or after
	 * reporting an exception.
	 */
	public static boolean copyFolder(Context context, File src, File dst) {
		boolean success = false;
		try {
			if (src.isDirectory()) {
				//if directory not exists, create it
				if (!dst.exists()) {
					if(!dst.mkdir()) {
						return false;
					}
				}

				//list all the directory contents
				String files[] = src.list();

				for (String file : files) {
					//construct the src and dest file structure
					File srcFile = new File(src, file);
					File dstFile = new File(dst, file);
					//recursive copy
					if (!copyFolder(context, srcFile, dstFile)) {
						return false;
					}
				}

			} else if (!dst.exists()) {
				//if file, then copy it
				//Use bytes stream to support all file types
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst);     

				byte[] buffer = new byte[1024];
				int length;
				//copy the file content in bytes 
				while ((length = in.read(buffer)) > 0){
					out.write(buffer, 0, length);
				}

				in.close();
				out.close();
			}
			success = true;
		} catch (Exception e) {
			logException(context, "Tools.copyFolder", e);
		}
		return success;
	}

	/**
	 * Produces URL-safe Base64 without line breaks: a 4-byte little-endian header holding
	 * data.length(), the character count, followed by the gzip of data's default-charset bytes.
	 * decompressFromBase64 skips the header instead of reading it.
	 */
	public static byte[] compressToBase64(String data) throws IOException {
		ByteBuffer lengthBuff;

		lengthBuff = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
		byte[] lengthBytes = lengthBuff.order(ByteOrder.LITTLE_ENDIAN).putInt(data.length()).array();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length());
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		gzos.write(data.getBytes());
		gzos.close();
		baos.close();

		byte[] dataToEncode = new byte[baos.toByteArray().length + 4];
		System.arraycopy(lengthBytes, 0, dataToEncode, 0, 4);  // Include original length for decompression
		System.arraycopy(baos.toByteArray(), 0, dataToEncode, 4, baos.toByteArray().length);

		return Base64.encode(dataToEncode, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Reverses compressToBase64: decodes the Base64, skips the 4-byte header, gunzips the rest and
	 * reads it as UTF-8. Input that decodes to 4 bytes or fewer, such as a header with no body,
	 * gives an empty string.
	 */
	public static String decompressFromBase64(String compressedData) throws IOException {
		byte[] dataToDecode = Base64.decode(compressedData, Base64.NO_WRAP | Base64.URL_SAFE);
		StringBuilder outString;

		if (dataToDecode.length > 4) {
			outString = new StringBuilder();
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(dataToDecode, 4, dataToDecode.length - 4));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b = 0;
			while (b != -1) {
				b = gis.read();
				if (b != -1) { baos.write(b); }
			}
			gis.close();
			baos.close();
			outString.append(new String(baos.toByteArray(), "UTF-8"));
			return(outString.toString());
		} else {
			return("");
		}
	}

	/**
	 * True when parseInt accepts the text as a base-10 int, so values outside the int range, blank
	 * text and null all give false.
	 */
	public static boolean isInteger(String input) {  
		boolean bRet;
		try {  
			Integer.parseInt( input );
			bRet = true ;  
		} catch( NumberFormatException e ) {  
			bRet = false ;  
		}  
		return bRet;  
	}

	/**
	 * Parses with the shared format chosen by formatType. If that fails and the text is exactly 19
	 * characters long, each field is read from its fixed position instead. Anything that still
	 * cannot be parsed leaves the calendar at the current time, so a calendar is returned rather
	 * than null.
	 */
	public static Calendar parseDate(String dateText, DateFormatType formatType) {
		SimpleDateFormat format = null;
		switch (formatType) {
		case DB:
			format = dbDateFormat;
			break;
		case Web:
			format = webDateFormat;
			break;
		}
		Calendar calendar = new GregorianCalendar();
		try {
			calendar.setTime(format.parse(dateText));
		} catch (Exception e) {
			// Fall back to reading each field from its fixed position
			if ((dateText != null) && (dateText.length() == 19)) {
				try {
					int yearPos = 0;
					int monthPos = 0;
					int dayPos = 0;
					int hourPos = 0;
					int minutePos = 0;
					int secondPos = 0;
					// DB text is laid out yyyy-MM-dd HH:mm:ss and Web text dd/MM/yyyy HH:mm:ss, so
					// only the date fields' positions differ; the time fields sit at 11, 14 and 17
					// in both.
					switch (formatType) {
					case DB:
						yearPos = 0;
						monthPos = 5;
						dayPos = 8;
						hourPos = 11;
						minutePos = 14;
						secondPos = 17;
						break;
					case Web:
						yearPos = 6;
						monthPos = 3;
						dayPos = 0;
						hourPos = 11;
						minutePos = 14;
						secondPos = 17;
						break;
					}
					String yearText = dateText.substring(yearPos, yearPos + 4);
					String monthText = dateText.substring(monthPos, monthPos + 2);
					String dayText = dateText.substring(dayPos, dayPos + 2);
					String hourText = dateText.substring(hourPos, hourPos + 2);
					String minuteText = dateText.substring(minutePos, minutePos + 2);
					String secondText = dateText.substring(secondPos, secondPos + 2);
					int year = Integer.parseInt(yearText);
					int month = Integer.parseInt(monthText);
					int day = Integer.parseInt(dayText);
					int hour = Integer.parseInt(hourText);
					int minute = Integer.parseInt(minuteText);
					int second = Integer.parseInt(secondText);
					calendar.set(Calendar.YEAR, year);
					// Calendar months count from 0, so the month from the text is lowered by one.
					calendar.set(Calendar.MONTH, month - 1);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, second);
				} catch (Exception ex) {
					// Leave the calendar at the current time
				}
			}
		}
		return calendar;
	}

	// Builds a colour from the first, middle and last characters of the text
	public static int getColourForText(boolean normal, String text) {
		// Each channel is the lowercased character's code modulo 64, so normal colours stay dark
		// at 0-63, and the other setting gives 255 minus each channel for a light colour. For
		// "abc", the codes 97, 98 and 99 give rgb(33, 34, 35), or rgb(222, 221, 220) when normal
		// is false. Empty text throws, since charAt(0) has nothing to read.
		int middle = text.length() / 2;
		int last = text.length() - 1;
		char firstChar = text.toLowerCase(Locale.getDefault()).charAt(0);
		char middleChar = text.toLowerCase(Locale.getDefault()).charAt(middle);
		char lastChar = text.toLowerCase(Locale.getDefault()).charAt(last);
		int red = firstChar % 64;
		int green = middleChar % 64;
		int blue = lastChar % 64;
		return normal ? Color.rgb(red, green, blue) : Color.rgb(255 - red, 255 - green, 255 - blue);
	}

	// The app's main colour, used for name tags and tinted icons
	public static int getMainColour(Context context) {
		// Reads the colour through ContextCompat so the same call works on every supported API
		// level.
		return ContextCompat.getColor(context, R.color.Main);
	}

	/**
	 * Formats each extra as [key=value], with CRLF between entries, for diagnostics. Returns an
	 * empty string when the intent has no extras; an exception while reading appends its text to
	 * what was built so far.
	 */
	public static String getExtrasString(Intent intent) {
		String text = "";
		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				text = "";
				for (Iterator<String> iterator = extras.keySet().iterator(); iterator.hasNext();) {
					String key = iterator.next();
					if (text.equals("")) {
						text += "[" + key + "=" + extras.get(key) + "]";
					} else {
						text += "\r\n[" + key + "=" + extras.get(key) + "]";
					}
				}
				return text;
			}
		} catch (Exception e) {
			text += "\r\nError: " + e.toString();
		}
		return text;
	}

	/**
	 * Loads a font file previously saved in this install's fonts folder, and returns null when it
	 * is missing or cannot be loaded.
	 */
	public static Typeface getTypeface(Activity activity, String fileName) {
		try {
			File fontFile, path;
			path = BookWriterTools.getFontsFolder(activity);
			fontFile = new File(path, fileName );
			if (fontFile.exists()) {
				return Typeface.createFromFile(fontFile);
			}
		}catch(Exception e) {
			logException(activity, "BW.Tools.getTypeface", e);
		}
		return null;
	}

	public static boolean isTypefaceAvailable(Activity activity, String fileName) {
		boolean bAvailable = false;
		try {
			File fontFile, path;
			path = BookWriterTools.getFontsFolder(activity);
			fontFile = new File(path, fileName);
			bAvailable = fontFile.exists();
		} catch(Exception e) {
			logException(activity, "BW.Tools.isTypefaceAvailable", e);
			bAvailable = false;
		}
		return bAvailable;
	}

	/**
	 * Lists the font files FontFileFilter accepts. Each file name is paired with a display name
	 * that drops the last extension, so MyFont.ttf shows as MyFont, and the list is then sorted in
	 * FontEntry's natural order. Gives an empty list when the folder is missing.
	 */
	public static ArrayList getAvailableFonts(Activity activity) {
		ArrayList fontList = new ArrayList();
		try {
			File dir = BookWriterTools.getFontsFolder(activity);
			if (dir.exists()) {
				File[] fontFiles = dir.listFiles(new FontFileFilter());
				if (fontFiles != null) {
					for(File f : fontFiles) {
						// Display name is the file name without its extension
						String fontName = f.getName();
						if ((fontName != null) && fontName.contains(".")) {
							fontName = fontName.substring(0, fontName.lastIndexOf('.'));
						}
						fontList.add(new FontEntry( f.getName(), fontName ));
					}
				}
			}
			Collections.sort(fontList);
		} catch(Exception e) {
			logException(activity, "BW.Tools.getFonts", e);
		}
		return fontList;
	}

	/**
	 * Runs FontDownloader on a named, minimum-priority background thread and returns at once.
	 */
	public static void downloadFonts(Activity activity, boolean displayError) {
		FontDownloader fd = new FontDownloader(activity, displayError);
		Thread thread = new Thread(fd);
		thread.setName("Downloading Fonts");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Fetches the font from the fonts path under serverUrl into the fonts folder, creating the
	 * folder if needed, and returns true once the file is written. The whole download is held in
	 * memory before writing, and any failure returns false without a report.
	 */
	static boolean downloadFont(Activity activity, String fileName) {
		boolean bSuccess = false;
		File fontFile, fontDir;
		
		try {
			URL url = new URL(serverUrl + "/fonts/" + fileName);
			fontDir = BookWriterTools.getFontsFolder(activity);
			fontFile = new File(fontDir, fileName);
			if(fontFile.getParentFile().exists() || fontFile.getParentFile().mkdirs()) {
				InputStream input = url.openConnection().getInputStream();
				byte[] data = BookWriterTools.readAllBytes( new BufferedInputStream(input) );
				FileOutputStream fos = new FileOutputStream(fontFile);
				fos.write(data);
				fos.close();
				bSuccess = true;
			}
		} catch (Exception e) {
			// Nothing to report, the download simply failed
		}
		return (bSuccess);
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and closes it before returning the collected
	 * bytes.
	 */
	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
		final int bufLen = 1024;
		byte[] buf = new byte[bufLen];
		int readLen;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	
		while ((readLen = inputStream.read(buf)) != -1) { outputStream.write(buf, 0, readLen); }
		inputStream.close();
		outputStream.flush();
		outputStream.close();
	
		return outputStream.toByteArray();
	}

	/**
	 * When the hide setting is on, returns a new list of only the stories rated under 18;
	 * otherwise it returns storyList itself, so callers must not assume they got a copy. Elements
	 * must be Story objects.
	 */
	public static ArrayList filterUnderEighteen(Context context, ArrayList storyList) {
		ArrayList results = new ArrayList();
		if (MyApplication.isHideNsfw(context)) {
			for (Iterator<Story> iterator = storyList.iterator(); iterator.hasNext();) {
				Story story = iterator.next();
				if (story.ageRating < 18) {
					results.add(story);
				}
			}
			return(results);
		} else {
			return (storyList);
		}
	}
}
