/*
 * Static client for a remote web service, built on the shared service object. Most public methods
 * put their arguments into a name-to-value map, call service.webInvoke with an operation name, and
 * turn the reply into an ObjectResult (one value) or a ListResult (a list), each paired with an
 * ErrorCode. The reply is a JSON object whose "d" field holds a string, and that string is itself
 * a JSON array. The code parses that inner array, then reads either a RETCODE row or data rows
 * through the private parse helpers. Transport errors pass through unchanged, a null response
 * becomes NoData, and any parse exception is logged with host and response and becomes
 * DataParseError. Image methods read, rescale and Base64-encode local files for upload, or build a
 * URL from baseUrl and decode the downloaded stream.
 */
package com.torleren.bookwriter.model2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model.StoryMessage;
import com.torleren.bookwriter.model.NamedCount;
import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.StoryHolder;
import com.torleren.bookwriter.model.TextCount;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.DateFormatType;
import com.torleren.bookwriter.tools.ImageKind;
import com.torleren.bookwriter.tools.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps its state in the two static fields below, so every call
 * shares the same base address and service object.
 */
public final class WebInterface
{
        /**
         * Read once from the "bookwriter.baseUrl" system property when the class loads, with a
         * built-in default. It is the root of both the service endpoint below and the image
         * folders used by loadImage. Setting the property after the class has loaded has no
         * effect. The value must end with a slash, because the code appends folder names such as
         * "covers/" directly.
         */
        private static String baseUrl = System.getProperty("bookwriter.baseUrl", "https://api.bookwriter.example/bookwriter/");
	
	/**
	 * Operation names passed to webInvoke are joined to this endpoint, which is baseUrl followed
	 * by "webservice.asmx/". The one instance serves every request in this class.
	 */
	private static WebService service = new WebService(baseUrl + "webservice.asmx/");

	
	/**
	 * Registers a user. The value of the result is the server's RETCODE from the first row, paired
	 * with NoError. On any local or transport failure the value is 1, paired with a non-NoError
	 * code, so callers must check the error code before reading the value.
	 */
	public static ObjectResult userInsert(Context ctx, String call_userId, String call_name, String call_password)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Name", call_name);
		parameters.put("Password", call_password);
		
		// The result carries errorCode, response and host. Later steps read response only when
		// errorCode is NoError.
		WebResult webResult = service.webInvoke(ctx, "UserInsert", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					// The reply is parsed in two layers: first the outer JSON object, then the
					// string in its "d" field as a JSON array. If "d" holds something other than a
					// string, the cast throws ClassCastException, and the catch below turns that
					// into DataParseError as well.
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					// An empty array makes getJSONObject(0) throw, and a first row without RETCODE
					// makes getInt throw. Both end in DataParseError.
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// The log entry records the method name, the host and the raw response, with
					// the text NULL standing in for missing values, so a failed parse can be
					// traced to the exact reply.
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userInsert", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				// The transport reported success but returned no body, which is reported as NoData
				// rather than as a parse error.
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			// Transport errors are passed through unchanged, so the caller sees the same code that
			// webInvoke produced.
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;			
	}
	
	/**
	 * Sends the full profile. A null location or biography is sent as "", so those keys always
	 * carry a string. The stored user image is attached as Base64 text in FileData. The value is
	 * RETCODE, or 1 on failure.
	 */
	public static ObjectResult userUpdateFull(Context ctx, String call_userId, String call_password, String call_name, String call_location, String call_biography)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("Name", call_name);
		parameters.put("Location", call_location == null ? "" : call_location);
		parameters.put("Biography", call_biography == null ? "" : call_biography);
		
		// FileData stays "" when there is no image file or its bytes cannot be read, so a profile
		// update goes ahead without an image.
		File imageFile = BookWriterTools.getUserImageFile(ctx);
		
		String userImageData = "";
		
		if (imageFile.exists())
		{
			Bitmap image = BookWriterTools.loadBitmap(ctx, imageFile);
		
			if (image != null)
			{
				// The image is forced to exactly 300 by 300 without keeping the aspect ratio. For
				// example, a 640 by 480 file is stretched to 300 by 300 and saved back over the
				// original file; a 300 by 300 file is left untouched.
				if (image.getWidth() != 300 || image.getHeight() != 300)
				{
					image = Bitmap.createScaledBitmap(image, 300, 300, true);
					
					// The image is saved before the bytes are read below, so the upload carries
					// the rescaled file rather than the original. Reversing these two steps would
					// send the old size.
					BookWriterTools.saveUserImage(ctx, image);
				}
			}
				
			// The file is read even when decoding above returned null, so an image that cannot be
			// decoded is still sent as raw bytes.
			byte[] imageData = readFileBytes(imageFile);
			
			// Base64.DEFAULT breaks the output into lines, so the encoded text contains line
			// breaks.
			if (imageData != null)
				userImageData = Base64.encodeToString(imageData, Base64.DEFAULT);
		}			
		
		parameters.put("FileData", userImageData);
		
		WebResult webResult = service.webInvoke(ctx, "UserUpdateFull", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				// obj and o are declared outside the try so that the JSONException handler can
				// parse the same "d" string again in a different way.
				JSONObject obj = null;
				
				Object o = null;
				
				try
				{
					obj = new JSONObject(webResult.response);
					
					o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (JSONException e)
				{
					// Fallback for a "d" string that holds a single JSON object instead of an
					// array: new JSONArray fails, and RETCODE is read from the object directly. If
					// the first failure happened before "d" was read, o is still null, the cast
					// yields null, and the JSONObject constructor fails, which ends in
					// DataParseError.
					try
					{
						JSONObject x = new JSONObject((String) o);
						
						int retCode = x.getInt("RETCODE");
						
						result = new ObjectResult(retCode, ErrorCode.NoError);
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userUpdateFull", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(1, ErrorCode.DataParseError);
					}
				}					
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userUpdateFull", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Sends UserID, Password and StoryID to UserRemoveSubscription. The value is RETCODE from the
	 * first row, or 1 together with an error code.
	 */
	public static ObjectResult userRemoveSubscription(Context ctx, String call_userId, String call_password, String call_storyId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "UserRemoveSubscription", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userRemoveSubscription", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;			
	}
	
	/**
	 * Searches users by a text fragment. The fragment is wrapped in percent signs on both sides,
	 * so "tom" is sent as "%tom%". A null fragment becomes the text "%null%" through string
	 * concatenation.
	 */
	public static ListResult userSearch(Context ctx, String call_userId, String call_search)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Search", "%" + call_search + "%");
		
		WebResult webResult = service.webInvoke(ctx, "UserSearch", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					// An empty array gives an empty list with NoError rather than NoData.
					ArrayList users = parseUsers(arr);
					
					result = new ListResult(users, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// Unlike most handlers here, this log also records the caller's UserID.
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userSearch", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	
	/**
	 * Same request and parsing as userSearch, with the same wildcard wrapping, but sent to the
	 * UserSearchAll operation.
	 */
	public static ListResult userSearchAll(Context ctx, String call_userId, String call_search)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Search", "%" + call_search + "%");
		
		WebResult webResult = service.webInvoke(ctx, "UserSearchAll", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList users = parseUsers(arr);
					
					result = new ListResult(users, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userSearchAll", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Builds User objects from rows in array order. UserID, Name and CountStories are required,
	 * and a missing one throws, which fails the whole calling method as DataParseError. Location
	 * and Biography become "" and Followers becomes 0 when the key is null or absent, because
	 * isNull is true in both cases.
	 */
	private static ArrayList parseUsers(JSONArray arr) throws JSONException
	{
		ArrayList users = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);

			users.add(new User(x.getString("UserID"), x.getString("Name"), x.isNull("Location") ? "" : x.getString("Location"), x.isNull("Biography") ? "" : x.getString("Biography"), x.getInt("CountStories"), x.isNull("Followers") ? 0 : x.getInt("Followers")));
		}

		return users;
	}
	
	/**
	 * Sends only UserID to the UsersGetTopRated operation and returns the rows as a list of User
	 * objects.
	 */
	public static ListResult userGetTopRated(Context ctx, String call_userId)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		
		WebResult webResult = service.webInvoke(ctx, "UsersGetTopRated", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList users = parseUsers(arr);
					
					result = new ListResult(users, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetTopRated", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Returns the stories the user follows as TextCount pairs of story id and version. A first row
	 * carrying RETCODE is taken to mean a rejected password, whatever its value, and no list is
	 * returned.
	 */
	public static ListResult userGetSubscriptions(Context ctx, String call_userId, String call_password)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		
		WebResult webResult = service.webInvoke(ctx, "UserGetSubscriptions", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					ArrayList subs = new ArrayList();
					
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					// An empty array skips the RETCODE check and yields an empty list with
					// NoError.
					if (arr.length() > 0)
					{
						if (arr.getJSONObject(0).has("RETCODE"))
						{
							result = new ListResult(null, ErrorCode.IncorrectPassword);
						}
						else
						{
							// Each row must have StoryID, Title and Version; getString and getInt
							// throw on a missing key, which fails the whole call as
							// DataParseError.
							for (int i = 0; i < arr.length(); i++)
							{
								JSONObject x = arr.getJSONObject(i);
								
								String storyId = x.getString("StoryID");
								
								String title = x.getString("Title");
								
								int version = x.getInt("Version");
								
								subs.add(new TextCount(storyId, version));
							}
							
							result = new ListResult(subs, ErrorCode.NoError);
						}
					}
					else
					{
						result = new ListResult(subs, ErrorCode.NoError);
					}
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetSubscriptions", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Returns the number of waiting messages as the value. Unlike the RETCODE methods above, the
	 * value is null on every failure path, not 1.
	 */
	public static ObjectResult userGetNewMessagesCount(Context ctx, String call_userId, String call_password)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		
		WebResult webResult = service.webInvoke(ctx, "UserGetNewMessagesCount", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					if (arr.length() > 0)
					{
						// The first row decides the outcome: RETCODE means IncorrectPassword,
						// MessagesWaiting carries the count, and any other shape, or an empty
						// array, is NoData. For example, a "d" of [{"MessagesWaiting":3}] gives
						// the value 3 with NoError.
						if (arr.getJSONObject(0).has("RETCODE"))
						{
							result = new ObjectResult(null, ErrorCode.IncorrectPassword);
						}
						else if (arr.getJSONObject(0).has("MessagesWaiting"))
						{
							JSONObject x = arr.getJSONObject(0);

							int messagesWaiting = x.getInt("MessagesWaiting");

							result = new ObjectResult(messagesWaiting, ErrorCode.NoError);
						}
						else
						{
							result = new ObjectResult(null, ErrorCode.NoData);
						}
					}
					else
					{
						result = new ObjectResult(null, ErrorCode.NoData);
					}					
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetNewMessagesCount", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Fetches the user's messages. A first row with RETCODE means IncorrectPassword, and an empty
	 * array yields an empty list with NoError.
	 */
	public static ListResult userGetMessages(Context ctx, String call_userId, String call_password)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		
		WebResult webResult = service.webInvoke(ctx, "UserGetMessages", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					ArrayList messages = new ArrayList();
					
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					if (arr.length() > 0)
					{
						if (arr.getJSONObject(0).has("RETCODE"))
						{
							result = new ListResult(null, ErrorCode.IncorrectPassword);
						}
						else
						{
							messages = parseMessages(arr);

							result = new ListResult(messages, ErrorCode.NoError);							
						}
					}
					else
					{
						result = new ListResult(messages, ErrorCode.NoError);
					}					
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetMessages", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}	

	/**
	 * Fetches the messages for one story between the user and ResponderUserID. It has the same
	 * RETCODE check, empty-array handling and parsing as userGetMessages.
	 */
	public static ListResult userGetConversation(Context ctx, String call_userId, String call_password, String call_storyId, String call_responderUserId)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("ResponderUserID", call_responderUserId);
		
		WebResult webResult = service.webInvoke(ctx, "UserGetConversation", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					ArrayList messages = new ArrayList();
					
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					if (arr.length() > 0)
					{
						if (arr.getJSONObject(0).has("RETCODE"))
						{
							result = new ListResult(null, ErrorCode.IncorrectPassword);
						}
						else
						{
							messages = parseMessages(arr);

							result = new ListResult(messages, ErrorCode.NoError);							
						}
					}
					else
					{
						result = new ListResult(messages, ErrorCode.NoError);
					}					
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetConversation", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}		

	
	/**
	 * Builds StoryMessage objects in array order. The Date text is parsed with the Web date
	 * format, StoryID, the user ids and the user names are required, and Message may be null. The
	 * new-message flag is true only for the exact text "Y"; for example "y" or "N" gives false.
	 */
	private static ArrayList parseMessages(JSONArray arr) throws JSONException
	{
		ArrayList msgs = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);
			
			Calendar c = BookWriterTools.parseDate(x.getString("Date"), DateFormatType.Web);

			msgs.add(new StoryMessage(x.getString("StoryID"), x.getString("UserID"), x.getString("FromUserID"), x.getString("FromUserName"), x.getString("ToUserID"), x.getString("ToUserName"), c, x.isNull("Message") ? null : x.getString("Message"), x.getString("NewMessage").equals("Y")));
		}

		return msgs;
	}	
	
	/**
	 * Downloads a user's picture by appending ".jpg" to the id. For example, id "u1" is fetched
	 * from baseUrl + "users/u1.jpg". It returns null when loadImage fails.
	 */
	static public Bitmap loadUserImage(String userId)
	{
		return loadImage(userId + ".jpg", ImageType.Users);
	}

	/**
	 * Sends a message about a story to ResponderUserID. The value is RETCODE, or 1 together with
	 * an error code.
	 */
	public static ObjectResult userSendMessage(Context ctx, String call_userId, String call_password, String call_storyId, String call_responderUserId, String call_message)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("ResponderUserID", call_responderUserId);
		parameters.put("Message", call_message);
		
		WebResult webResult = service.webInvoke(ctx, "UserSendMessage", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// The diagnostic text lists the request values, with the password replaced by
					// **** whenever it is present, so the log never holds the password itself.
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "ResponderUserID : " + (call_responderUserId == null ? "NULL" : call_responderUserId) + "\r\n";
					content = content + "Message : " + (call_message == null ? "NULL" : call_message) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userSendMessage", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Looks up one user. A null or empty id returns IncorrectDetails without any request. A first
	 * row carrying RETCODE means the user does not exist; otherwise the first parsed user is the
	 * value. The value is null on every failure path.
	 */
	public static ObjectResult userGet(Context ctx, String call_userId)
	{
		ObjectResult result;
		
		if (call_userId != null && !call_userId.equals(""))
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			
			WebResult webResult = service.webInvoke(ctx, "UserGet", parameters);
			
			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
		
						if (arr.length() > 0)
						{
							if (arr.getJSONObject(0).has("RETCODE"))
							{
								result = new ObjectResult(null, ErrorCode.UserDoesntExist);
							}
							else
							{
								// Only the first row is used, even when the server returns
								// several.
								ArrayList users = parseUsers(arr);
								
								result = new ObjectResult((User) users.get(0), ErrorCode.NoError);
							}
							
						}
						else
						{
							result = new ObjectResult(null, ErrorCode.NoData);
						}
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGet", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(null, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ObjectResult(null, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ObjectResult(null, webResult.errorCode);
			}
			
		}
		else
		{
			result = new ObjectResult(null, ErrorCode.IncorrectDetails);
		}		
		
		return result;
	}
	
	/**
	 * Sets one user attribute named by call_filter.toString(). call_filter must not be null,
	 * because toString is called while the request is built, outside any try. The value is a
	 * Boolean: true when RETCODE reads "0".
	 */
	public static ObjectResult userSetAttribute(Context ctx, String call_userId, String call_password, ContentFilter call_filter, String call_value)
	{
		ObjectResult result;
		
		if (call_userId != null && !call_userId.equals(""))
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("Password", call_password);
			parameters.put("Attribute", call_filter.toString());
			parameters.put("Value", call_value);
			
			WebResult webResult = service.webInvoke(ctx, "UserSetAttribute", parameters);
			
			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
		
						if (arr.length() > 0)
						{
							if (arr.getJSONObject(0).has("RETCODE"))
							{
								// RETCODE is read through get().toString(), so both a numeric 0
								// and the string "0" compare equal to "0" and give true. Any other
								// code, such as 1, gives false, but still with NoError.
								String retCode = arr.getJSONObject(0).get("RETCODE").toString();
								
								boolean output = retCode.equals("0") ? true : false;
								
								result = new ObjectResult(output, ErrorCode.NoError);
							}
							else
							{
								// A row without RETCODE is unexpected here and is reported as
								// GeneralError.
								result = new ObjectResult(null, ErrorCode.GeneralError);
							}
							
						}
						else
						{
							result = new ObjectResult(null, ErrorCode.NoData);
						}
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userSetAttribute", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(null, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ObjectResult(null, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ObjectResult(null, webResult.errorCode);
			}
			
		}
		else
		{
			result = new ObjectResult(null, ErrorCode.IncorrectDetails);
		}		
		
		return result;
	}
	
	/**
	 * Returns the users this user follows. The rows go straight to parseUsers with no RETCODE
	 * check, so a row that lacks the user fields fails as DataParseError.
	 */
	public static ListResult userGetUserSubscriptions(Context ctx, String call_userId, String call_password)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		
		WebResult webResult = service.webInvoke(ctx, "UserGetUserSubscriptions", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList users = parseUsers(arr);
					
					result = new ListResult(users, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userGetUserSubscriptions", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;
	}
	
	/**
	 * Starts following FollowUserID. The value is RETCODE from the first row, or 1 together with
	 * an error code.
	 */
	public static ObjectResult userAddUserSubscription(Context ctx, String call_userId, String call_password, String call_followUserId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("FollowUserID", call_followUserId);
		
		WebResult webResult = service.webInvoke(ctx, "UserAddUserSubscription", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userAddUserSubscription", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;				
	}
	
	/**
	 * Stops following FollowUserID. It has the same reply handling as userAddUserSubscription.
	 */
	public static ObjectResult userRemoveUserSubscription(Context ctx, String call_userId, String call_password, String call_followUserId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("FollowUserID", call_followUserId);
		
		WebResult webResult = service.webInvoke(ctx, "UserRemoveUserSubscription", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.userRemoveUserSubscription", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;			
	}		
	
	/**
	 * Publishes a new story through StoryInsert6. The int arguments are sent as decimal strings,
	 * for example 250 words becomes "250". A null synopsis, tags, category or font is sent as "",
	 * while title and text are passed as given. The value is RETCODE, or 1 together with an error
	 * code.
	 */
	public static ObjectResult storyInsert(Context ctx, String call_userId, String call_password, String call_storyId, String call_title, int call_storyType, String call_language, String call_text, int call_ageRating, String call_synopsis, String call_tags, String call_category, String call_font, int call_wordCount)
	{
		ObjectResult result;
		
		// default language
		if (call_language == null || call_language.equals(""))
			call_language = "EN";
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("Title", call_title);
		parameters.put("StoryType", String.valueOf(call_storyType));
		parameters.put("Language", call_language);
		parameters.put("Text", call_text);
		parameters.put("AgeRating", String.valueOf(call_ageRating));
    parameters.put("Synopsis", call_synopsis == null ? "" : call_synopsis);
		parameters.put("Tags", call_tags == null ? "" : call_tags);
		parameters.put("Category", call_category == null ? "" : call_category); 
		parameters.put("Font", call_font == null ? "" : call_font);
		parameters.put("WordCount", String.valueOf(call_wordCount));
		
		WebResult webResult = service.webInvoke(ctx, "StoryInsert6", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// Because the language is defaulted before this point, the log shows "EN" when
					// the caller passed null or "".
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "Title : " + (call_title == null ? "NULL" : call_title) + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "StoryType : " + String.valueOf(call_storyType) + "\r\n";
					content = content + "Language : " + (call_language == null ? "NULL" : call_language) + "\r\n";
					content = content + "Text : " + (call_text == null ? "NULL" : call_text) + "\r\n";
					content = content + "AgeRating : " + String.valueOf(call_ageRating) + "\r\n";
          content = content + "Synopsis : " + (call_synopsis == null ? "NULL" : call_synopsis) + "\r\n";
					content = content + "Tags : " + (call_tags == null ? "NULL" : call_tags) + "\r\n";
					content = content + "Category : " + (call_category == null ? "NULL" : call_category) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyInsert", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;
	}
	
	/**
	 * Same as storyInsert but sent to StoryInsertCollaboration2 with a CollaborationID, which is
	 * passed as given without replacing null.
	 */
	public static ObjectResult storyInsertCollaboration(Context ctx, String call_userId, String call_password, String call_storyId, String call_title, int call_storyType, String call_language, String call_text, int call_ageRating, String call_synopsis, String call_tags, String call_category, String call_collaborationID, String call_font, int call_wordCount)
	{
		ObjectResult result;
		
		// default language
		if (call_language == null || call_language.equals(""))
			call_language = "EN";
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("Title", call_title);
		parameters.put("StoryType", String.valueOf(call_storyType));
		parameters.put("Language", call_language);
		parameters.put("Text", call_text);
		parameters.put("AgeRating", String.valueOf(call_ageRating));
		parameters.put("Synopsis", call_synopsis == null ? "" : call_synopsis);
		parameters.put("Tags", call_tags == null ? "" : call_tags);
		parameters.put("Category", call_category == null ? "" : call_category); 
		parameters.put("CollaborationID",  call_collaborationID);
		parameters.put("Font", call_font == null ? "" : call_font);
		parameters.put("WordCount", String.valueOf(call_wordCount));
		
		WebResult webResult = service.webInvoke(ctx, "StoryInsertCollaboration2", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "Title : " + (call_title == null ? "NULL" : call_title) + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "StoryType : " + String.valueOf(call_storyType) + "\r\n";
					content = content + "Language : " + (call_language == null ? "NULL" : call_language) + "\r\n";
					content = content + "Text : " + (call_text == null ? "NULL" : call_text) + "\r\n";
					content = content + "AgeRating : " + String.valueOf(call_ageRating) + "\r\n";
					content = content + "Synopsis : " + (call_synopsis == null ? "NULL" : call_synopsis) + "\r\n";
					content = content + "Tags : " + (call_tags == null ? "NULL" : call_tags) + "\r\n";
					content = content + "Category : " + (call_category == null ? "NULL" : call_category) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyInsertCollaboration", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;
	}
	
	
	/**
	 * Sends the same parameter set as storyInsert, including the EN language default, to
	 * StoryUpdate6. On a parse failure only the host and response are logged, not the request
	 * values.
	 */
	public static ObjectResult storyUpdate(Context ctx, String call_userId, String call_password, String call_storyId, String call_title, int call_storyType, String call_language, String call_text, int call_ageRating, String call_synopsis, String call_tags, String call_category, String call_font, int call_wordCount)
	{
		ObjectResult result;
		
		// default language
		if (call_language == null || call_language.equals(""))
			call_language = "EN";
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("Title", call_title);
		parameters.put("StoryType", String.valueOf(call_storyType));
		parameters.put("Language", call_language);
		parameters.put("Text", call_text);
		parameters.put("AgeRating", String.valueOf(call_ageRating));
    parameters.put("Synopsis", call_synopsis == null ? "" : call_synopsis);
		parameters.put("Tags", call_tags == null ? "" : call_tags);
		parameters.put("Category", call_category == null ? "" : call_category); 
		parameters.put("Font", call_font == null ? "" : call_font);
		parameters.put("WordCount", String.valueOf(call_wordCount));
		
		WebResult webResult = service.webInvoke(ctx, "StoryUpdate6", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyUpdate", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Deletes a story by id. The value is RETCODE, or 1 together with an error code. The failure
	 * log includes the StoryID.
	 */
	public static ObjectResult storyDelete(Context ctx, String call_userId, String call_password, String call_storyId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "StoryDelete", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyDelete", "StoryID: " + (call_storyId == null ? "NULL" : call_storyId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Uploads a book's cover from the local covers folder, using the file named by book.coverImage
	 * and the id book.storyId. A missing file or an undecodable image returns NoData with value 1
	 * before any request is made.
	 */
	public static ObjectResult storyUploadCover(Context ctx, String call_userId, String call_password, Book book)
	{
		ObjectResult result;
		
		File coversFolder = BookWriterTools.getCoversFolder(ctx);
		
		File img = new File(coversFolder, book.coverImage);
		
		if (img.exists())
		{
			Bitmap image = BookWriterTools.loadBitmap(ctx, img);
			
			if (image != null)
			{
				// Covers are forced to 200 by 300. For example, 400 by 600 shrinks proportionally,
				// but a 300 by 300 image is stretched to fit. The rescaled image overwrites the
				// same file name, so the bytes read next are the rescaled ones.
				if (image.getWidth() != 200 || image.getHeight() != 300)
				{
					image = Bitmap.createScaledBitmap(image, 200, 300, true);
					
					BookWriterTools.saveImage(ctx, ImageKind.COVER_IMAGE, image, book.coverImage);
				}
			}
			else
			{
				// This early return leaves the method directly instead of reaching the single
				// return at the end.
				return new ObjectResult(1, ErrorCode.NoData);
			}
			
			byte[] imageData = readFileBytes(img);
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("Password", call_password);
			parameters.put("StoryID", book.storyId);
			parameters.put("FileData", Base64.encodeToString(imageData, Base64.DEFAULT));
			
			// The image goes to the generic UploadFile operation, keyed by StoryID. The reply is
			// then read as a RETCODE row like the other write calls.
			WebResult webResult = service.webInvoke(ctx, "UploadFile", parameters);
			
			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						JSONObject x = arr.getJSONObject(0);
						
						int retCode = x.getInt("RETCODE");
						
						result = new ObjectResult(retCode, ErrorCode.NoError);
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyUploadCover", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(1, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ObjectResult(1, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ObjectResult(1, webResult.errorCode);
			}				
		}
		else
		{
			result = new ObjectResult(1, ErrorCode.NoData);
		}
		
		return result;
	}

	/**
	 * Reads a whole file into memory. The buffer size comes from File.length() cast to int, so an
	 * empty file gives a zero-length array. FileNotFoundException and other IOExceptions print a
	 * stack trace and return null, which callers must handle.
	 */
	private static byte[] readFileBytes(File f)
	{
		byte[] bytesArray = new byte[(int) f.length()];

		FileInputStream fis;
		try
		{
			fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			
			// A single read call is made into the pre-sized buffer, and the buffer is returned as
			// is.
			bis.read(bytesArray, 0, bytesArray.length);
			
			bis.close();
			
			return bytesArray;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Downloads an image by name from one of three folders under baseUrl: Covers uses "covers/",
	 * Users uses "users/", and Collaboration uses "collaborations/covers/". For example, "b7.jpg"
	 * of type Covers is fetched from baseUrl + "covers/b7.jpg". A null or empty name returns null
	 * without any network access.
	 */
	public static Bitmap loadImage(String imageName, ImageType type)
	{
		Bitmap image = null;
		
		if (imageName != null && !imageName.equals(""))
		{
			String url = baseUrl;
			
			switch (type)
			{
				case Covers:
					// The name is appended as is, without encoding, so it must already be valid in
					// a URL path.
					url = url + "covers/" + imageName;
					break;
				case Users:
					url = url + "users/" + imageName;
					break;
        case Collaboration:
          url = url + "collaborations/covers/" + imageName;
          break;					
			}

			InputStream stream = null;

			try
			{
				stream = openImageStream(url);
				// decodeStream returns null when the data is not a decodable image. That null is
				// returned like any other failure.
				image = BitmapFactory.decodeStream(stream);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return image;
	}			
	
	/**
	 * Opens a URL through URL.getContent and casts the result to InputStream. An empty URL returns
	 * null without connecting. The cast throws ClassCastException if the content handler returns
	 * another type, and both callers here catch that as a general Exception.
	 */
	private static InputStream openImageStream(String url) throws IOException
	{
		if (!url.equals(""))
		{
			InputStream is = (InputStream) new URL(url).getContent();
			return is;
		}
		
		return null;
	}	
	
	/**
	 * Stores a rating and review for one version of a story. Version and Rating are sent as
	 * decimal strings, for example 4 becomes "4". The value is RETCODE, or 1 together with an
	 * error code.
	 */
	public static ObjectResult storyRatingInsert(Context ctx, String call_userId, String call_password, String call_storyId, int call_version, int call_rating, String call_review)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("Version", String.valueOf(call_version));
		parameters.put("Rating", String.valueOf(call_rating));
		parameters.put("Review", call_review);
		
		WebResult webResult = service.webInvoke(ctx, "StoryRatingInsert", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyRatingInsert", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Fetches one story. Both ids must be non-null, otherwise IncorrectDetails is returned without
	 * a request; empty strings are allowed, unlike userGet. An empty result array is NoData, and
	 * otherwise the first story is the value.
	 */
	public static ObjectResult storyGet(Context ctx, String call_userId, String call_storyId)
	{
		ObjectResult result;
		
		if (call_userId != null && call_storyId != null)
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("StoryID", call_storyId);
			
			WebResult webResult = service.webInvoke(ctx, "StoryGet", parameters);
			
			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						ArrayList stories = parseStories(arr);
						
						if (stories.size() > 0)
							result = new ObjectResult((Story) stories.get(0), ErrorCode.NoError);
						else
							result = new ObjectResult(null, ErrorCode.NoData);
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGet", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nStoryID: " + (call_storyId == null ? "NULL" : call_storyId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(null, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ObjectResult(null, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ObjectResult(null, webResult.errorCode);
			}
		}
		else
		{
			result = new ObjectResult(null, ErrorCode.IncorrectDetails);
		}
		
		return result;
	}
	
	/**
	 * Lists a user's stories. A null id returns IncorrectDetails without a request.
	 */
	public static ListResult storyGetForUser(Context ctx, String call_userId)
	{
		ListResult result;
		
		if (call_userId != null)
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			
			WebResult webResult = service.webInvoke(ctx, "StoryGetForUser", parameters);

			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						ArrayList stories = parseStories(arr);
						
						result = new ListResult(stories, ErrorCode.NoError);
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetForUser", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ListResult(null, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ListResult(null, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ListResult(null, webResult.errorCode);
			}
		}
		else
		{
			result = new ListResult(null, ErrorCode.IncorrectDetails);
		}
		
		return result;
	}
	
	/**
	 * Thin wrapper over storyGetList: the operation name is the only thing that differs between
	 * this and the next three methods.
	 */
	public static ListResult storyGetLatestCreated(Context ctx, String call_userId, ArrayList call_tags, String call_language, String call_category)
	{
		return storyGetList(ctx, "StoryGetLatestCreated5", call_userId, call_tags, call_language, call_category);
	}
	
	public static ListResult storyGetPopular(Context ctx, String call_userId, ArrayList call_tags, String call_language, String call_category)
	{
		return storyGetList(ctx, "StoryGetPopular", call_userId, call_tags, call_language, call_category);
	}
	
	public static ListResult storyGetTopRated(Context ctx, String call_userId, ArrayList call_tags, String call_language, String call_category)
	{
		return storyGetList(ctx, "StoryGetTopRated5", call_userId, call_tags, call_language, call_category);
	}
	
	/**
	 * Passes null tags, language and category, which storyGetList sends as empty strings. The
	 * explicit casts only spell out the types of the nulls.
	 */
	public static ListResult storyGetUnrated(Context ctx, String call_userId)
	{
		return storyGetList(ctx, "StoryGetUnrated", call_userId, (ArrayList)null, (String)null, (String)null);
	}
	
	/**
	 * Shared body of the story-list wrappers, which are told apart only by the operation name in
	 * method. Tags are joined into one comma-separated string, and a null language or category is
	 * sent as "".
	 */
	private static ListResult storyGetList(Context ctx, String method, String call_userId, ArrayList call_tags, String call_language, String call_category)
	{
		ListResult result;
		
		String tags = joinTags(call_tags);
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Tags", tags);
		if (call_language == null)
			parameters.put("Language", "");
		else
			parameters.put("Language", call_language);
		if (call_category == null)
			parameters.put("Category", "");
		else
			parameters.put("Category", call_category);
		
		WebResult webResult = service.webInvoke(ctx, method, parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList stories = parseStories(arr);
					
					result = new ListResult(stories, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// The operation name is added to the log so that a failure can be told apart
					// among the wrappers that share this method.
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetList", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nCall: " + method + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;
	}
	
	/**
	 * Searches stories with the same tag, language and category handling as storyGetList, sent to
	 * StoryGetSearch4. Unlike userSearch, the search text is sent without wildcards added.
	 */
	public static ListResult storyGetSearch(Context ctx, String call_userId, String call_search, ArrayList call_tags, String call_language, String call_category)
	{
		ListResult result;
		
		String tags = joinTags(call_tags);
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Search", call_search);
		parameters.put("Tags", tags);
		if (call_language == null)
			parameters.put("Language", "");
		else
			parameters.put("Language", call_language);
		if (call_category == null)
			parameters.put("Category", "");
		else
			parameters.put("Category", call_category);
		
		WebResult webResult = service.webInvoke(ctx, "StoryGetSearch4", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList stories = parseStories(arr);
					
					result = new ListResult(stories, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetSearch", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Lists the stories a user has read. A null user id returns IncorrectDetails without a
	 * request.
	 */
	public static ListResult storyGetBooksRead(Context ctx, String call_userId, String call_password)
	{
		ListResult result;
		
		if (call_userId != null)
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("Password", call_password);
			
			WebResult webResult = service.webInvoke(ctx, "StoryGetBooksRead", parameters);

			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						ArrayList stories = parseStories(arr);
						
						result = new ListResult(stories, ErrorCode.NoError);
					}
					catch (Exception ex)
					{
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetBooksRead", "UserID: " + (call_userId == null ? "NULL" : call_userId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ListResult(null, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ListResult(null, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ListResult(null, webResult.errorCode);
			}
		}
		else
		{
			result = new ListResult(null, ErrorCode.IncorrectDetails);
		}
		
		return result;		
	}	

	/**
	 * Fetches the current featured story. A null or empty user id is sent as "NotSet" rather than
	 * being refused. The value is a StoryHolder wrapping the first story.
	 */
	public static ObjectResult storyGetBookOfTheWeek(Context ctx, String call_userId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId == null || call_userId.equals("") ? "NotSet" : call_userId);
		
		WebResult webResult = service.webInvoke(ctx, "StoryGetBookOfTheWeek", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList stories = parseStories(arr);
					
					if (stories.size() > 0)
					{
						// The first row must also carry a Week text in dd/MM/yyyy HH:mm:ss form. A
						// missing or differently formatted Week throws, and the catch below turns
						// that into DataParseError even though the story itself parsed.
						String week = arr.getJSONObject(0).getString("Week");
								
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
						
						Date d = sdf.parse(week);
						
						GregorianCalendar cal = new GregorianCalendar();
						
						cal.setTime(d);
						
						StoryHolder storyHolder = new StoryHolder((Story)stories.get(0));
						
						result = new ObjectResult(storyHolder, ErrorCode.NoError);
					}
					else
					{
						result = new ObjectResult(null, ErrorCode.NoData);
					}
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetBookOfWeek", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(null, webResult.errorCode);
		}
		
		return result;
	}

	/**
	 * Nominates a story to be featured. The value is RETCODE, or 1 together with an error code.
	 */
	public static ObjectResult storyNominateBookOfTheWeek(Context ctx, String call_userId, String call_password, String call_storyId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "StoryNominateBookOfTheWeek", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyNominateBookOfTheWeek", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;				
	}	
	
	/**
	 * Builds Story objects in array order. StoryID, UserID, UserName, Title, Version, StoryType,
	 * Language, CreatedDate and AgeRating are required. Text, Synopsis, Category, CoverFileName
	 * and Font become null when absent, while Rating, Subscribers, NumRatings and WordCount become
	 * 0. Rating is read as a double, so 4.5 stays 4.5.
	 */
	private static ArrayList parseStories(JSONArray arr) throws JSONException
	{
		ArrayList stories = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);
		
			Calendar c = BookWriterTools.parseDate(x.getString("CreatedDate"), DateFormatType.Web);

			// The false and "" arguments are fixed values supplied by this client, not fields read
			// from the row.
			stories.add(new Story(x.getString("StoryID"), x.getString("UserID"), x.getString("UserName"), x.getString("Title"), x.getInt("Version"), x.getInt("StoryType"), x.getString("Language"), x.isNull("Text") ? null : x.getString("Text"), c, x.getInt("AgeRating"), x.isNull("Rating") ? 0 : x.getDouble("Rating"), x.isNull("Subscribers") ? 0 : x.getInt("Subscribers"), x.isNull("NumRatings") ? 0 : x.getInt("NumRatings"), false, x.isNull("Synopsis") ? null : x.getString("Synopsis"), x.isNull("Category") ? null : x.getString("Category"), x.isNull("CoverFileName") ? null : x.getString("CoverFileName"), "", x.isNull("Font") ? null : x.getString("Font"), x.isNull("WordCount") ? 0 : x.getInt("WordCount")));
		}

		return stories;
	}
	
	/**
	 * Lists the reviews of a story. When the reply does not parse as ratings, it is parsed again
	 * as a RETCODE row.
	 */
	public static ListResult storyGetRatings(Context ctx, String call_userId, String call_password, String call_storyId)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "StoryGetRatings", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);

					ArrayList ratings = parseRatings(arr);
					
					result = new ListResult(ratings, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					// Second attempt: read RETCODE from the first row. 1 maps to IncorrectDetails,
					// 2 to NotCollaborationOwner, and any other value to GeneralError. For
					// example, [{"RETCODE":2}] makes parseRatings throw because StoryID is
					// missing, and then yields NotCollaborationOwner.
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						int retCode = arr.getJSONObject(0).getInt("RETCODE");
						
						switch (retCode)
						{
						case 1:
							result = new ListResult(null, ErrorCode.IncorrectDetails);
							break;
						case 2:
							result = new ListResult(null, ErrorCode.NotCollaborationOwner);
							break;
						default:
							result = new ListResult(null, ErrorCode.GeneralError);
						}						
					}
					catch (Exception ex2)
					{
						// If the RETCODE attempt also fails, the log records the first exception,
						// the one from parsing the ratings.
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetRatings", "StoryID: " + (call_storyId == null ? "NULL" : call_storyId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ListResult(null, ErrorCode.DataParseError);
					}					
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Builds Review objects in array order. Date and Review may be null. Reported is true only
	 * when the key is present and equals 1, so 0, null or a missing key all give false.
	 */
	private static ArrayList parseRatings(JSONArray arr) throws JSONException
	{
		ArrayList ratings = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);
			
			Calendar c = x.isNull("Date") ? null : BookWriterTools.parseDate(x.getString("Date"), DateFormatType.Web);
			
			ratings.add(new Review(x.getString("StoryID"), x.getString("UserID"), x.getString("Name"), x.getInt("Rating"), (x.isNull("Review") ? null : x.getString("Review")), c, (!x.isNull("Reported") && x.getInt("Reported") == 1 ? true : false)));
		}

		return ratings;
	}
	
	/**
	 * Lists the tags of one story as NamedCount pairs of tag and count.
	 */
	public static ListResult storyGetTags(Context ctx, String call_storyId)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "StoryGetTags", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
	
					ArrayList tags = parseTags(arr);
					
					result = new ListResult(tags, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyGetTags", "StoryID: " + (call_storyId == null ? "NULL" : call_storyId) + "\r\nHost: " + (webResult.host == null ? "NULL" : webResult.host) + "\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Takes no arguments; an empty parameter map is still passed to webInvoke.
	 */
	public static ListResult tagsGetPopular(Context ctx)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		WebResult webResult = service.webInvoke(ctx, "TagsGetPopular", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
	
					ArrayList tags = parseTags(arr);
					
					result = new ListResult(tags, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.tagsGetPopular", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Turns each row's Tag and Count into a NamedCount. Both keys are required.
	 */
	private static ArrayList parseTags(JSONArray arr) throws JSONException
	{
		ArrayList tags = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);
			
			tags.add(new NamedCount(x.getString("Tag"), x.getInt("Count")));
		}

		return tags;
	}	
	
	/**
	 * Joins the tags with commas and returns "" for a null list. For example, ["a","b"] becomes
	 * "a,b". Elements are cast to String, so a non-String element throws. Because the first-item
	 * test checks whether the output is still empty, an empty first tag is dropped: ["","b"]
	 * becomes "b", while ["a","","c"] becomes "a,,c".
	 */
	private static String joinTags(ArrayList tags)
	{
		String output = "";
		
		if (tags == null)
			return output;
		
		Iterator i = tags.iterator();
		
		while (i.hasNext())
		{
			String t = (String)i.next();
			
			if (output.equals(""))
			{
				output = t;
			}
			else
			{
				output += "," + t;
			}
		}
		
		return output;
	}

	/**
	 * Lists the user's collaborations. A first row with a Column1 key is taken as a rejected
	 * password. An empty array yields an empty list with NoError.
	 */
	public static ListResult collaborationsGet(Context ctx, String call_userId, String call_password)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationsGet", parameters);

		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);

					ArrayList collaborations = new ArrayList();

					if (arr.length() > 0 && arr.getJSONObject(0).has("Column1"))
					{
						result = new ListResult(null, ErrorCode.IncorrectPassword);
					}
					else
					{
						collaborations = parseCollaborations(arr);
	
						result = new ListResult(collaborations, ErrorCode.NoError);
					}
				}
				catch (Exception ex)
				{
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationsGetUpdates", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}

	/**
	 * Fetches one collaboration. arr is declared outside the try so that the catch can still
	 * inspect the rows that were parsed before the failure.
	 */
	public static ObjectResult collaborationGet(Context ctx, String call_userId, String call_password, String call_collaborationId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationGet", parameters);

		JSONArray arr = null;
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					arr = new JSONArray((String) o);

					ArrayList collaborations = parseCollaborations(arr);

					// An empty array produces no exception and is reported as NoData.
					if (collaborations.size() > 0)
						result = new ObjectResult((Collaboration) collaborations.get(0), ErrorCode.NoError);
					else
						result = new ObjectResult(null, ErrorCode.NoData);
				}
				catch (Exception ex)
				{
					try
					{
						// If the array was parsed but its first row carries RETCODE, the failure
						// is read as NotCollaborationOwner, whatever the code value. Otherwise,
						// including when the outer parse failed and arr is still null, the error
						// is logged as DataParseError.
						if (arr != null && arr.getJSONObject(0).has("RETCODE"))
						{
							result = new ObjectResult(null, ErrorCode.NotCollaborationOwner);
						}
						else
						{
							BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationGet", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex);
							result = new ObjectResult(null, ErrorCode.DataParseError);						
						}
					} catch(Exception ex2)
					{
						// Reached when inspecting arr throws, for example when the array is empty;
						// that exception is the one logged.
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationGet", "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\nResponse:" + (webResult.response == null ? "NULL" : webResult.response), ex2);
						result = new ObjectResult(null, ErrorCode.DataParseError);											
					}
				}
			}
			else
			{
				result = new ObjectResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(null, webResult.errorCode);
		}
		
		return result;		
	}

	/**
	 * Builds Collaboration objects in array order. The two date keys are lowercase and optional:
	 * createdDate is parsed with the Web date format, lastEditedDate with the dd/MM/yyyy HH:mm:ss
	 * pattern, and each defaults to the current time when absent. A lastEditedDate in any other
	 * form throws ParseException.
	 */
	private static ArrayList parseCollaborations(JSONArray arr) throws ParseException, JSONException
	{
		ArrayList collaborations = new ArrayList();

		// One formatter is created per call and reused for every row.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject x = arr.getJSONObject(i);
			
			Date createdDate = new java.util.Date();
			Date lastEditedDate = new java.util.Date();
			
			if (x.has("createdDate"))
			{
				createdDate = BookWriterTools.parseDate(x.getString("createdDate"), DateFormatType.Web).getTime();
			}
			
			if (x.has("lastEditedDate"))
				lastEditedDate = sdf.parse(x.getString("lastEditedDate"));
			
			// These keys are required and throw when missing: CollaborationID, UserID, Name,
			// Version, Title, Text and both LastEditedBy fields. The three publishing flags
			// default to 0 when null or absent.
			String collaborationId = x.getString("CollaborationID");
			String userId = x.getString("UserID");
			String name = x.getString("Name");
			int version = x.getInt("Version");
			String title = x.getString("Title");
			String text = x.getString("Text");
			String lastEditedByUserID = x.getString("LastEditedByUserID");
			String lastEditedByUserName = x.getString("LastEditedByUserName");
			int publishUnder = x.isNull("PublishUnder") ? 0 : x.getInt("PublishUnder");
			int publishOnlyOwner = x.isNull("OnlyOwnerPublish") ? 0 : x.getInt("OnlyOwnerPublish");
			int unpublishOnlyOwner = x.isNull("OnlyOwnerUnpublish") ? 0 : x.getInt("OnlyOwnerUnpublish");
			
			collaborations.add(new Collaboration(collaborationId, userId, name, version, text, createdDate, lastEditedDate, lastEditedByUserID, lastEditedByUserName, publishUnder, publishOnlyOwner, unpublishOnlyOwner));
		}

		return collaborations;
	}
	
	/**
	 * Creates a collaboration. A null user id or password returns IncorrectDetails with value 1
	 * and sends nothing. A null story id is sent as "", and the three int settings are sent as
	 * decimal strings.
	 */
	public static ObjectResult collaborationInsert(Context ctx, String call_userId, String call_password, String call_collaborationId, String call_title, String call_text, int call_publishUnder, int call_publishOnly, int call_unpublishOnly, String call_storyId)
	{
		ObjectResult result;
		
		if (call_userId == null || call_password == null)
		{
			result = new ObjectResult(1, ErrorCode.IncorrectDetails);
		}
		else
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("Password", call_password);
			parameters.put("CollaborationID", call_collaborationId);
			parameters.put("Title", call_title);
			parameters.put("Text", call_text);
			parameters.put("PublishUnder", String.valueOf(call_publishUnder));
			parameters.put("OnlyOwnerPublish", String.valueOf(call_publishOnly));
			parameters.put("OnlyOwnerUnpublish", String.valueOf(call_unpublishOnly));
			if (call_storyId == null)
				parameters.put("StoryID", "");
			else
				parameters.put("StoryID", call_storyId);
			
			WebResult webResult = service.webInvoke(ctx, "CollaborationInsert", parameters);
			
			if (webResult.errorCode == ErrorCode.NoError)
			{
				if (webResult.response != null)
				{
					try
					{
						JSONObject obj = new JSONObject(webResult.response);
						
						Object o = obj.get("d");
						
						JSONArray arr = new JSONArray((String) o);
						
						JSONObject x = arr.getJSONObject(0);
						
						int retCode = x.getInt("RETCODE");
						
						result = new ObjectResult(retCode, ErrorCode.NoError);
					}
					catch (Exception ex)
					{
						String content = "";
						
						content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
						content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
						content = content + "Title : " + (call_title == null ? "NULL" : call_title) + "\r\n";
						content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
						
						BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationInsert", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
						result = new ObjectResult(1, ErrorCode.DataParseError);
					}
				}
				else
				{
					result = new ObjectResult(1, ErrorCode.NoData);
				}
			}
			else
			{
				result = new ObjectResult(1, webResult.errorCode);
			}
		}
		
		return result;		
	}
	
	/**
	 * Saves a collaboration. The first row decides the result: VERSION gives the new version with
	 * NoError, and RETCODE gives that code as the value with IncorrectDetails. Any other shape, or
	 * an empty array, is NoData with a null value. A null story id is sent as "", and Title and
	 * Text are passed as given.
	 */
	public static ObjectResult collaborationUpdate(Context ctx, String call_userId, String call_password, String call_collaborationId, String call_title, String call_text, String call_storyId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		parameters.put("Title", call_title);
		parameters.put("Text", call_text);
		if (call_storyId == null)
			parameters.put("StoryID", "");
		else
			parameters.put("StoryID", call_storyId);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationUpdate", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					if (arr.length() > 0)
					{
						JSONObject x = arr.getJSONObject(0);
						
						if (x.has("VERSION"))
						{
							int version = x.getInt("VERSION");
							
							result = new ObjectResult(version, ErrorCode.NoError);
						}
						else if (x.has("RETCODE"))
						{
							int retCode = x.getInt("RETCODE");
							
							result = new ObjectResult(retCode, ErrorCode.IncorrectDetails);
						}
						else
						{
							result = new ObjectResult(null, ErrorCode.NoData);
						}
						
						
					}
					else
					{
						result = new ObjectResult(null, ErrorCode.NoData);
					}
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "Title : " + (call_title == null ? "NULL" : call_title) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationUpdate", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * collaborationUpdate without Title and Text: webInvoke leaves null values out of the request,
	 * and the service keeps what it has. Only the story link changes ("" unlinks it); the value is
	 * the new version.
	 */
	public static ObjectResult collaborationUpdateStory(Context ctx, String call_userId, String call_password, String call_collaborationId, String call_storyId)
	{
		return collaborationUpdate(ctx, call_userId, call_password, call_collaborationId, null, null, call_storyId);
	}
	
	/**
	 * Changes the three publishing settings, sent as decimal strings. The reply uses the same
	 * VERSION and RETCODE handling as collaborationUpdate.
	 */
	public static ObjectResult collaborationUpdateSettings(Context ctx, String call_userId, String call_password, String call_collaborationId, int call_publishUnder, int call_publishOnly, int call_unpublishOnly)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		parameters.put("PublishUnder", String.valueOf(call_publishUnder));
		parameters.put("OnlyOwnerPublish", String.valueOf(call_publishOnly));
		parameters.put("OnlyOwnerUnpublish", String.valueOf(call_unpublishOnly));
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationUpdateSettings", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					if (arr.length() > 0)
					{
						JSONObject x = arr.getJSONObject(0);
						
						if (x.has("VERSION"))
						{
							int version = x.getInt("VERSION");
							
							result = new ObjectResult(version, ErrorCode.NoError);
						}
						else if (x.has("RETCODE"))
						{
							int retCode = x.getInt("RETCODE");
							
							result = new ObjectResult(retCode, ErrorCode.IncorrectDetails);
						}
						else
						{
							result = new ObjectResult(null, ErrorCode.NoData);
						}						
					}
					else
					{
						result = new ObjectResult(null, ErrorCode.NoData);
					}
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationUpdateSettings", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(null, webResult.errorCode);
		}
		
		return result;			
	}
	
	/**
	 * Adds AddUserID to a collaboration. The value is RETCODE, or 1 together with an error code.
	 */
	public static ObjectResult collaborationAddUser(Context ctx, String call_userId, String call_password, String call_collaborationId, String call_addUserId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		parameters.put("AddUserID", call_addUserId);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationAddUser", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "CollaborationID : " + (call_collaborationId == null ? "NULL" : call_collaborationId) + "\r\n";
					content = content + "AddUserID : " + (call_addUserId == null ? "NULL" : call_addUserId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationAddUser", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;				
	}	
	
	/**
	 * Removes RemoveUserID from a collaboration, with the same reply handling as
	 * collaborationAddUser.
	 */
	public static ObjectResult collaborationRemoveUser(Context ctx, String call_userId, String call_password, String call_collaborationId, String call_removeUserId)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		parameters.put("RemoveUserID", call_removeUserId);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationRemoveUser", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "CollaborationID : " + (call_collaborationId == null ? "NULL" : call_collaborationId) + "\r\n";
					content = content + "RemoveUserID : " + (call_removeUserId == null ? "NULL" : call_removeUserId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationRemoveUser", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;				
	}	
	
	/**
	 * Lists a collaboration's members as User objects, with no RETCODE check before parsing.
	 */
	public static ListResult collaborationGetUsers(Context ctx, String call_userId, String call_password, String call_collaborationId)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("CollaborationID", call_collaborationId);
		
		WebResult webResult = service.webInvoke(ctx, "CollaborationGetUsers", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList users = parseUsers(arr);
					
					result = new ListResult(users, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "CollaborationID : " + (call_collaborationId == null ? "NULL" : call_collaborationId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationGetUsers", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Prepares the cover exactly as storyUploadCover does, but sends CollaborationID from
	 * book.collaborationId to UploadCollaborationCover.
	 */
	public static ObjectResult uploadCollaborationCover(Context ctx, String call_userId, String call_password, Book book)
	{
		ObjectResult result;
		
		File coversFolder = BookWriterTools.getCoversFolder(ctx);
		
		File img = new File(coversFolder, book.coverImage);
		
		if (img.exists())
		{
			Bitmap image = BookWriterTools.loadBitmap(ctx, img);
			
			if (image != null)
			{
				if (image.getWidth() != 200 || image.getHeight() != 300)
				{
					image = Bitmap.createScaledBitmap(image, 200, 300, true);
					
					BookWriterTools.saveImage(ctx, ImageKind.COVER_IMAGE, image, book.coverImage);
				}
			}
			else
			{
				return new ObjectResult(1, ErrorCode.NoData);
			}
			
			byte[] imageData = readFileBytes(img);
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("UserID", call_userId);
			parameters.put("Password", call_password);
			parameters.put("CollaborationID", book.collaborationId);
			parameters.put("FileData", Base64.encodeToString(imageData, Base64.DEFAULT));
			
			WebResult webResult = service.webInvoke(ctx, "UploadCollaborationCover", parameters);

			// The reply body is not parsed here: any transport success yields value 0 with
			// NoError, and a transport error yields value 1 with that error.
			if (webResult.errorCode == ErrorCode.NoError)
			{
				result = new ObjectResult(0, ErrorCode.NoError);
			}
			else
			{
				result = new ObjectResult(1, webResult.errorCode);
			}				
		}
		else
		{
			result = new ObjectResult(1, ErrorCode.NoData);
		}
		
		return result;
	}	

	/**
	 * Reports a rating by RatingUserID with a free-text Reason. The value is RETCODE, or 1
	 * together with an error code.
	 */
	public static ObjectResult ratingReport(Context ctx, String call_userId, String call_password, String call_storyId, String call_ratingUserId, String call_reason)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("RatingUserID", call_ratingUserId);
		parameters.put("Reason", call_reason);
		
		WebResult webResult = service.webInvoke(ctx, "RatingReport2", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.ratingReport", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}	
	
	/**
	 * Reports a story. The numeric reason is sent as a decimal string alongside free-text detail.
	 * The value is RETCODE, or 1 together with an error code.
	 */
	public static ObjectResult storyReport(Context ctx, String call_userId, String call_password, String call_storyId, int call_reason, String call_reasonDetail)
	{
		ObjectResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserID", call_userId);
		parameters.put("Password", call_password);
		parameters.put("StoryID", call_storyId);
		parameters.put("Reason", String.valueOf(call_reason));
		parameters.put("ReasonDetail", call_reasonDetail);
		
		WebResult webResult = service.webInvoke(ctx, "StoryReport2", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					JSONObject x = arr.getJSONObject(0);
					
					int retCode = x.getInt("RETCODE");
					
					result = new ObjectResult(retCode, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "UserID : " + (call_userId == null ? "NULL" : call_userId) + "\r\n";
					content = content + "Password : " + (call_password == null ? "NULL" : "****") + "\r\n";
					content = content + "StoryID : " + (call_storyId == null ? "NULL" : call_storyId) + "\r\n";
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.storyReport", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ObjectResult(1, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ObjectResult(1, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ObjectResult(1, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Lists the available font names. The list is built as a raw ListResult and returned as
	 * ListResult of String, which holds because parseFonts adds only strings.
	 */
	public static ListResult<String> fontsGet(Context ctx)
	{
		ListResult result;
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		WebResult webResult = service.webInvoke(ctx, "FontsGet", parameters);
		
		if (webResult.errorCode == ErrorCode.NoError)
		{
			if (webResult.response != null)
			{
				try
				{
					JSONObject obj = new JSONObject(webResult.response);
					
					Object o = obj.get("d");
					
					JSONArray arr = new JSONArray((String) o);
					
					ArrayList fonts = parseFonts(arr);
					
					result = new ListResult(fonts, ErrorCode.NoError);
				}
				catch (Exception ex)
				{
					String content = "";
					
					content = content + "Host: " + (webResult.host == null ? "NULL" : webResult.host) + "\r\n";
					
					BookWriterTools.logExceptionWithDetails(ctx, "WebInterface.collaborationGetUsers", content + "Response:" + (webResult.response == null ? "NULL" : webResult.response), ex);
					result = new ListResult(null, ErrorCode.DataParseError);
				}
			}
			else
			{
				result = new ListResult(null, ErrorCode.NoData);
			}
		}
		else
		{
			result = new ListResult(null, webResult.errorCode);
		}
		
		return result;		
	}
	
	/**
	 * Collects each row's Font string in array order. A row without Font throws.
	 */
	private static ArrayList parseFonts(JSONArray arr) throws JSONException
	{
		ArrayList fonts = new ArrayList();
		
		for (int i = 0; i < arr.length(); i++)
		{
			fonts.add(arr.getJSONObject(i).getString("Font"));
		}

		return fonts;
	}	
	
	/**
	 * Fetches a short text notice from the address in the "bookwriter.messageUrl" system property.
	 * It returns the notice only when it differs from the one stored last time; otherwise, and on
	 * any failure, it returns null.
	 */
	public static String getMessage(Context ctx)
	{
		try
		{
			String downloadUrl = System.getProperty("bookwriter.messageUrl", "http://www.bookwriter.example/bookwriter/message.txt");
			
			// Building a URL first checks the address format. A malformed address throws
			// MalformedURLException, which the general catch below logs.
			String url = new URL(downloadUrl).toString(); 
			
			String message = BookWriterTools.readStream(openImageStream(url));
			
			// The previous notice is read before the new one is stored, because the comparison
			// below needs the old value.
			String lastMessage = MyApplication.getLastMessage(ctx);
			
			// An empty or whitespace-only notice returns null and leaves the stored notice
			// unchanged.
			if (message == null || message.trim().equals(""))
			{
				return null;
			}
			else
			{
				// The trimmed text is stored, and the comparison also trims both sides. For
				// example, a stored "Hello" and a fetched "Hello \n" count as equal and give null,
				// while a fetched "Hi" is returned untrimmed and replaces the stored text.
				MyApplication.setLastMessage(ctx, message.trim());
				
				if (lastMessage == null || !lastMessage.trim().equals(message.trim()))
				{
					return message;
				}
				else
				{
					return null;
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			// ignore, no message we dont want to log
		}
		catch (Exception ex)
		{
			// Failures other than FileNotFoundException are logged and fall through to null.
			BookWriterTools.logException(ctx, "WebInterface.getMessage", ex);
		}
		
		return null;
	}
}
