/*
 * Stand-in for the app's web service, written from the app's calls (WebInterface, WebService,
 * BookWriterTools, ErrorLogRunnable, FontDownloader).
 * It is not the real service: it keeps its state in memory and uploaded files under a data folder.
 */
package com.torleren.bookwriter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTPS server answers every remote method (POST, any path ending in the method name) and the
 * file GETs (covers/, users/, collaborations/covers/, fonts/). The plain HTTP server answers
 * message.txt and help.htm.
 *
 * Choices where the contract leaves things open:
 * - Dates are sent as dd/MM/yyyy HH:mm:ss in UTC.
 * - Followers, CountStories, Subscribers, Rating and NumRatings are computed on every reply.
 * - StoryGet by the story's own author neither subscribes them nor counts as a book read.
 * - Publishing lists the story under the publisher; PublishUnder is only stored.
 * - A title the same author already uses for another story gives 3 (DuplicateName).
 * - List filters: Tags must all be present (AND, case-insensitive); Language and Category apply
 *   only when some story uses that value (so misplaced search text or user ids are ignored); a
 *   user with HIDE_NSFW=true does not see AgeRating 18+ in the list and search calls.
 * - Lists hold at most 50 rows. Latest: newest first; Popular: Subscribers desc; TopRated: rated
 *   stories only, by average then NumRatings; Unrated: no ratings, newest first.
 * - Search keywords (comma separated) must all occur in Title, Synopsis or author name.
 * - UserSearch lists authors only (users with a story); UserSearchAll lists everyone.
 * - Tag Count is the number of stories using the tag.
 * - An empty FileData in UserUpdateFull keeps the old avatar.
 * - CollaborationGetUsers lists the members without the owner; UpdateSettings adds 1 to Version.
 * - Book of the week: the story with the most nominations in the latest week that has any
 *   nominations (normally the current one), ties going to the story nominated first; Week is the
 *   Monday 00:00:00 (UTC) that starts that week.
 */
public final class StubServer implements HttpHandler
{
	public static final String SUCCESS = "{\"d\":\"Success\"}";
	private static final int CAP = 50;

	public static final class User
	{
		public String id, password, name, location = "", biography = "";
		public final Map<String, String> attributes = new HashMap<String, String>();
	}

	public static final class Story
	{
		public String id, userId, title = "", language = "EN", text, synopsis = "", category = "", font = "", coverFileName, collaborationId;
		public int storyType, ageRating, wordCount, version = 1;
		public Date created = new Date();
		public List<String> tags = new ArrayList<String>();
		long seq;
	}

	public static final class Rating
	{
		public String storyId, userId, review, date;
		public int rating, version, reported;
	}

	public static final class Message
	{
		public String storyId, fromUserId, toUserId, text;
		public Date date = new Date();
		public boolean read;
	}

	public static final class Collaboration
	{
		public String id, ownerId, title = "", text = "", storyId = "", lastEditedBy;
		public int version = 1, publishUnder, onlyOwnerPublish, onlyOwnerUnpublish;
		public Date created = new Date(), lastEdited = new Date();
		public final Set<String> members = new LinkedHashSet<String>();
	}

	private static final class Nomination
	{
		String userId, storyId;
		long week;
	}

	private final File dataDir;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Story> stories = new LinkedHashMap<String, Story>();
	private final List<Rating> ratings = new ArrayList<Rating>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, Collaboration> collaborations = new LinkedHashMap<String, Collaboration>();
	private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>(); // user -> stories
	private final Map<String, Set<String>> booksRead = new HashMap<String, Set<String>>(); // user -> stories
	private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>(); // user -> users
	private final List<Nomination> nominations = new ArrayList<Nomination>();
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<JSONObject> loggedErrors = new ArrayList<JSONObject>();
	private final List<String> feedback = new ArrayList<String>();
	private volatile String message;
	private long seq;

	private HttpsServer https;
	private HttpServer http;
	private ExecutorService executor;

	private StubServer(File dataDir)
	{
		this.dataDir = dataDir;
	}

	public static StubServer start(File dataDir) throws Exception
	{
		return start(dataDir, 0, 0);
	}

	/** Port 0 picks a free port. The key store comes from -Dstub.keystore (alias localhost, password changeit). */
	public static StubServer start(File dataDir, int httpsPort, int httpPort) throws Exception
	{
		final StubServer s = new StubServer(dataDir);
		for (String f : new String[] { "covers", "users", "collaborations/covers", "fonts" })
			new File(dataDir, f).mkdirs();
		s.copyFont();

		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"));
		try { ks.load(in, pw); } finally { in.close(); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		s.executor = Executors.newCachedThreadPool();
		s.https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
		s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.https.createContext("/", s);
		s.https.setExecutor(s.executor);
		s.http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		s.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException { s.handlePlain(ex); }
		});
		s.http.setExecutor(s.executor);
		s.https.start();
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws Exception
	{
		StubServer s = start(new File(args.length > 2 ? args[2] : "target/stub-data"),
				args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("HTTPS " + s.httpsBase());
		System.out.println("HTTP  " + s.httpBase());
		System.out.println("App settings: -Dbookwriter.baseUrl=" + s.httpsBase() + " -Dbookwriter.serverUrl=" + s.httpsBase()
				+ " -Dbookwriter.messageUrl=" + s.httpBase() + "message.txt -Dbookwriter.helpUrl=" + s.httpBase() + "help.htm");
	}

	private static StubServer shared;

	/** One server for the whole run, started on first use, with the app pointed at it. */
	public static synchronized StubServer shared() throws Exception
	{
		if (shared == null)
		{
			shared = start(Files.createTempDirectory("stub-data").toFile());
			System.setProperty("bookwriter.baseUrl", shared.httpsBase());
			System.setProperty("bookwriter.serverUrl", shared.httpsBase());
			System.setProperty("bookwriter.messageUrl", shared.httpBase() + "message.txt");
			System.setProperty("bookwriter.helpUrl", shared.httpBase() + "help.htm");
		}
		return shared;
	}

	public String httpsBase() { return "https://localhost:" + https.getAddress().getPort() + "/"; }

	public String httpBase() { return "http://localhost:" + http.getAddress().getPort() + "/"; }

	public void stop()
	{
		https.stop(0);
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- accessors for tests -------------------------------------------------------------------

	public void setMessage(String text) { message = text; }
	public File getDataDir() { return dataDir; }
	public synchronized User getUser(String id) { return users.get(id); }
	public synchronized List<User> getUsers() { return new ArrayList<User>(users.values()); }
	public synchronized Story getStory(String id) { return stories.get(id); }
	public synchronized List<Story> getStories() { return new ArrayList<Story>(stories.values()); }
	public synchronized List<Rating> getRatings() { return new ArrayList<Rating>(ratings); }
	public synchronized List<Message> getMessages() { return new ArrayList<Message>(messages); }
	public synchronized Collaboration getCollaboration(String id) { return collaborations.get(id); }
	public synchronized List<Collaboration> getCollaborations() { return new ArrayList<Collaboration>(collaborations.values()); }
	public synchronized boolean isSubscribed(String userId, String storyId) { return set(subscriptions, userId).contains(storyId); }
	public synchronized boolean isFollowing(String userId, String followedId) { return set(follows, userId).contains(followedId); }
	/** RatingReport2 and StoryReport2 request bodies, without Password. */
	public synchronized List<JSONObject> getReports() { return new ArrayList<JSONObject>(reports); }
	/** LogError request bodies (keys Function and Error). */
	public synchronized List<JSONObject> getLoggedErrors() { return new ArrayList<JSONObject>(loggedErrors); }
	/** SendMessage "message" values. */
	public synchronized List<String> getFeedback() { return new ArrayList<String>(feedback); }

	// ---- transport -----------------------------------------------------------------------------

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = readAll(ex.getRequestBody());
			String p = path(ex);
			if ("POST".equals(ex.getRequestMethod()))
			{
				String out = call(p.substring(p.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
				if (out == null)
					send(ex, 404, "text/plain", "Unknown method".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String[][] folders = { { "/collaborations/covers/", "collaborations/covers" }, { "/covers/", "covers" }, { "/users/", "users" }, { "/fonts/", "fonts" } };
			for (String[] f : folders)
			{
				int i = p.lastIndexOf(f[0]);
				if (i >= 0)
				{
					File file = file(f[1], p.substring(i + f[0].length()));
					if (file != null && file.isFile())
					{
						send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
						return;
					}
					break;
				}
			}
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handlePlain(HttpExchange ex) throws IOException
	{
		readAll(ex.getRequestBody());
		String p = path(ex), text = message;
		if (p.endsWith("/message.txt") && text != null)
			send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		else if (p.endsWith("/help.htm"))
			send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Help</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The raw request target: a path like //fonts/x parses as an authority, so getPath() is not used. */
	private static String path(HttpExchange ex)
	{
		String p = ex.getRequestURI().toString();
		int q = p.indexOf('?');
		return (q >= 0 ? p.substring(0, q) : p).replaceAll("/+", "/");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * Runs one remote method on a JSON request body and returns the reply body, or null for an
	 * unknown method. Tests may also call it directly to set up state.
	 */
	public synchronized String call(String method, String body) throws Exception
	{
		JSONObject r = body == null || body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
		if (method.equals("LogError"))
		{
			loggedErrors.add(r);
			return SUCCESS;
		}
		if (method.equals("SendMessage"))
		{
			feedback.add(str(r, "message"));
			return SUCCESS;
		}
		JSONArray a = dispatch(method, r);
		if (a == null)
			return null;
		// Non-ASCII characters are escaped as \\uXXXX, so the client's charset does not matter.
		String out = new JSONObject().put("d", a.toString()).toString();
		StringBuilder sb = new StringBuilder();
		for (char c : out.toCharArray())
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}

	private JSONArray dispatch(String m, JSONObject r) throws Exception
	{
		switch (m)
		{
			case "UserInsert": return userInsert(r);
			case "UserUpdateFull": return userUpdateFull(r);
			case "UserGet": return userGet(r);
			case "UserSearch": return userSearch(r, true);
			case "UserSearchAll": return userSearch(r, false);
			case "UsersGetTopRated": return usersGetTopRated();
			case "UserSetAttribute": return userSetAttribute(r);
			case "UserGetSubscriptions": return userGetSubscriptions(r);
			case "UserRemoveSubscription": return userRemoveSubscription(r);
			case "UserGetUserSubscriptions": return userGetUserSubscriptions(r);
			case "UserAddUserSubscription": return userFollow(r, true);
			case "UserRemoveUserSubscription": return userFollow(r, false);
			case "UserGetNewMessagesCount": return userGetNewMessagesCount(r);
			case "UserGetMessages": return userGetMessages(r);
			case "UserGetConversation": return userGetConversation(r);
			case "UserSendMessage": return userSendMessage(r);
			case "StoryInsert6": return storyInsert(r, false);
			case "StoryInsertCollaboration2": return storyInsert(r, true);
			case "StoryUpdate6": return storyUpdate(r);
			case "StoryDelete": return storyDelete(r);
			case "UploadFile": return uploadFile(r);
			case "StoryGet": return storyGet(r);
			case "StoryGetForUser": return storyGetForUser(r);
			case "StoryGetLatestCreated5":
			case "StoryGetPopular":
			case "StoryGetTopRated5":
			case "StoryGetUnrated":
			case "StoryGetSearch4": return storyList(m, r);
			case "StoryGetBooksRead": return storyGetBooksRead(r);
			case "StoryGetBookOfTheWeek": return storyGetBookOfTheWeek();
			case "StoryNominateBookOfTheWeek": return storyNominate(r);
			case "StoryRatingInsert": return storyRatingInsert(r);
			case "StoryGetRatings": return storyGetRatings(r);
			case "StoryGetTags": return storyGetTags(r);
			case "TagsGetPopular": return tagsGetPopular();
			case "RatingReport2": return ratingReport(r);
			case "StoryReport2": return storyReport(r);
			case "CollaborationsGet": return collaborationsGet(r);
			case "CollaborationGet": return collaborationGet(r);
			case "CollaborationInsert": return collaborationInsert(r);
			case "CollaborationUpdate": return collaborationUpdate(r, false);
			case "CollaborationUpdateSettings": return collaborationUpdate(r, true);
			case "CollaborationAddUser": return collaborationAddUser(r);
			case "CollaborationRemoveUser": return collaborationRemoveUser(r);
			case "CollaborationGetUsers": return collaborationGetUsers(r);
			case "UploadCollaborationCover": return uploadCollaborationCover(r);
			case "FontsGet": return fontsGet();
			default: return null;
		}
	}

	// ---- users ---------------------------------------------------------------------------------

	private JSONArray userInsert(JSONObject r) throws Exception
	{
		String id = str(r, "UserID"), name = str(r, "Name"), pw = str(r, "Password");
		if (empty(id) || empty(pw) || users.containsKey(id))
			return code(1);
		if (empty(name) || byName(name) != null)
			return code(2);
		User u = new User();
		u.id = id;
		u.name = name;
		u.password = pw;
		users.put(id, u);
		return code(0);
	}

	private JSONArray userUpdateFull(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		String name = str(r, "Name");
		User other = name == null ? null : byName(name);
		if (other != null && other != u || name != null && name.trim().length() == 0)
			return code(2);
		if (name != null)
			u.name = name;
		u.location = str(r, "Location", u.location);
		u.biography = str(r, "Biography", u.biography);
		if (!empty(str(r, "FileData")) && !save("users", u.id + ".jpg", str(r, "FileData")))
			return code(3);
		return code(0);
	}

	private JSONArray userGet(JSONObject r) throws Exception
	{
		User u = users.get(str(r, "UserID"));
		return u == null ? code(1) : new JSONArray().put(userRow(u));
	}

	private JSONArray userSearch(JSONObject r, boolean authorsOnly) throws Exception
	{
		String term = str(r, "Search", "").replace("%", "").trim().toLowerCase(Locale.ENGLISH);
		JSONArray a = new JSONArray();
		for (User u : users.values())
			if (u.name.toLowerCase(Locale.ENGLISH).contains(term) && (!authorsOnly || countStories(u.id) > 0) && a.length() < CAP)
				a.put(userRow(u));
		return a;
	}

	/** Users ranked by the average of all ratings their stories received; users without ratings are left out. */
	private JSONArray usersGetTopRated() throws Exception
	{
		final Map<String, Double> avg = new HashMap<String, Double>();
		List<User> l = new ArrayList<User>();
		for (User u : users.values())
		{
			int n = 0, sum = 0;
			for (Rating x : ratings)
				if (stories.containsKey(x.storyId) && u.id.equals(stories.get(x.storyId).userId))
				{
					n++;
					sum += x.rating;
				}
			if (n > 0)
			{
				avg.put(u.id, (double) sum / n);
				l.add(u);
			}
		}
		Collections.sort(l, (a, b) -> Double.compare(avg.get(b.id), avg.get(a.id)));
		JSONArray a = new JSONArray();
		for (User u : l.subList(0, Math.min(CAP, l.size())))
			a.put(userRow(u));
		return a;
	}

	private JSONArray userSetAttribute(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null || empty(str(r, "Attribute")))
			return code(1);
		u.attributes.put(str(r, "Attribute"), str(r, "Value"));
		return code(0);
	}

	private JSONArray userGetSubscriptions(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		JSONArray a = new JSONArray();
		for (String id : set(subscriptions, u.id))
		{
			Story s = stories.get(id);
			if (s != null)
				a.put(row("StoryID", s.id, "Title", s.title, "Version", s.version));
		}
		return a;
	}

	private JSONArray userRemoveSubscription(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		set(subscriptions, u.id).remove(str(r, "StoryID"));
		return code(0);
	}

	private JSONArray userGetUserSubscriptions(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		JSONArray a = new JSONArray();
		for (String id : set(follows, u.id))
			if (users.containsKey(id))
				a.put(userRow(users.get(id)));
		return a;
	}

	private JSONArray userFollow(JSONObject r, boolean add) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		String other = str(r, "FollowUserID");
		if (!users.containsKey(other) || u.id.equals(other))
			return code(2);
		if (add)
			set(follows, u.id).add(other);
		else
			set(follows, u.id).remove(other);
		return code(0);
	}

	private JSONArray userGetNewMessagesCount(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		int n = 0;
		for (Message m : messages)
			if (u.id.equals(m.toUserId) && !m.read)
				n++;
		return new JSONArray().put(row("MessagesWaiting", n));
	}

	/** One row per (story, other user) conversation: its latest message, unread conversations first, then newest. */
	private JSONArray userGetMessages(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		final Map<String, Message> latest = new LinkedHashMap<String, Message>();
		final Set<String> unread = new LinkedHashSet<String>();
		for (Message m : messages)
		{
			String other = u.id.equals(m.fromUserId) ? m.toUserId : u.id.equals(m.toUserId) ? m.fromUserId : null;
			if (other == null)
				continue;
			String key = m.storyId + "\n" + other;
			latest.remove(key);
			latest.put(key, m);
			if (u.id.equals(m.toUserId) && !m.read)
				unread.add(key);
		}
		List<String> keys = new ArrayList<String>(latest.keySet());
		Collections.reverse(keys); // newest first
		Collections.sort(keys, (a, b) -> Boolean.compare(unread.contains(b), unread.contains(a)));
		JSONArray a = new JSONArray();
		for (String k : keys)
			a.put(messageRow(latest.get(k), k.substring(k.indexOf('\n') + 1), unread.contains(k)));
		return a;
	}

	private JSONArray userGetConversation(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		String story = str(r, "StoryID"), other = str(r, "ResponderUserID");
		JSONArray a = new JSONArray();
		for (Message m : messages)
			if (eq(story, m.storyId) && (u.id.equals(m.fromUserId) && eq(other, m.toUserId) || u.id.equals(m.toUserId) && eq(other, m.fromUserId)))
			{
				boolean isNew = u.id.equals(m.toUserId) && !m.read;
				a.put(messageRow(m, m.fromUserId, isNew));
				if (isNew)
					m.read = true;
			}
		return a;
	}

	private JSONArray userSendMessage(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		if (!users.containsKey(str(r, "ResponderUserID")) || empty(str(r, "StoryID")))
			return code(2);
		Message m = new Message();
		m.storyId = str(r, "StoryID");
		m.fromUserId = u.id;
		m.toUserId = str(r, "ResponderUserID");
		m.text = str(r, "Message");
		messages.add(m);
		return code(0);
	}

	// ---- stories -------------------------------------------------------------------------------

	private JSONArray storyInsert(JSONObject r, boolean collab) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		String id = str(r, "StoryID");
		if (empty(id) || stories.containsKey(id))
			return code(2);
		Collaboration c = null;
		if (collab)
		{
			c = collaborations.get(str(r, "CollaborationID"));
			if (c == null)
				return code(2);
			if (!isMember(c, u.id) || c.onlyOwnerPublish == 1 && !u.id.equals(c.ownerId))
				return code(4);
			for (Story s : stories.values())
				if (c.id.equals(s.collaborationId))
					return code(3); // the collaboration is already published
		}
		if (titleTaken(u.id, str(r, "Title"), id))
			return code(3);
		Story s = new Story();
		s.id = id;
		s.userId = u.id;
		s.collaborationId = c == null ? null : c.id;
		s.seq = ++seq;
		fill(s, r);
		stories.put(id, s);
		return code(0);
	}

	private JSONArray storyUpdate(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Story s = stories.get(str(r, "StoryID"));
		if (s == null)
			return code(2);
		Collaboration c = s.collaborationId == null ? null : collaborations.get(s.collaborationId);
		if (!u.id.equals(s.userId) && !(c != null && isMember(c, u.id)))
			return code(2);
		if (c != null && c.onlyOwnerPublish == 1 && !u.id.equals(c.ownerId))
			return code(4);
		if (titleTaken(s.userId, str(r, "Title"), s.id))
			return code(3);
		fill(s, r);
		s.version++;
		return code(0);
	}

	private JSONArray storyDelete(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Story s = stories.get(str(r, "StoryID"));
		if (s == null)
			return code(2);
		Collaboration c = s.collaborationId == null ? null : collaborations.get(s.collaborationId);
		if (!u.id.equals(s.userId) && !(c != null && isMember(c, u.id)))
			return code(2);
		if (c != null && c.onlyOwnerUnpublish == 1 && !u.id.equals(c.ownerId))
			return code(3);
		stories.remove(s.id);
		for (Iterator<Rating> i = ratings.iterator(); i.hasNext(); )
			if (s.id.equals(i.next().storyId))
				i.remove();
		for (Iterator<Nomination> i = nominations.iterator(); i.hasNext(); )
			if (s.id.equals(i.next().storyId))
				i.remove();
		for (Set<String> ids : subscriptions.values())
			ids.remove(s.id);
		for (Set<String> ids : booksRead.values())
			ids.remove(s.id);
		if (s.coverFileName != null)
			new File(dataDir, "covers/" + s.coverFileName).delete();
		if (c != null && s.id.equals(c.storyId))
			c.storyId = "";
		return code(0);
	}

	private JSONArray uploadFile(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Story s = stories.get(str(r, "StoryID"));
		Collaboration c = s == null || s.collaborationId == null ? null : collaborations.get(s.collaborationId);
		if (s == null || !u.id.equals(s.userId) && !(c != null && isMember(c, u.id)))
			return code(2);
		if (!save("covers", s.id + ".jpg", str(r, "FileData")))
			return code(3);
		s.coverFileName = s.id + ".jpg";
		return code(0);
	}

	private JSONArray storyGet(JSONObject r) throws Exception
	{
		Story s = stories.get(str(r, "StoryID"));
		if (s == null)
			return new JSONArray();
		String uid = str(r, "UserID");
		if (users.containsKey(uid) && !uid.equals(s.userId))
		{
			set(subscriptions, uid).add(s.id);
			set(booksRead, uid).add(s.id);
		}
		return new JSONArray().put(storyRow(s, true));
	}

	private JSONArray storyGetForUser(JSONObject r) throws Exception
	{
		List<Story> l = new ArrayList<Story>();
		for (Story s : stories.values())
			if (s.userId.equals(str(r, "UserID")))
				l.add(s);
		Collections.reverse(l);
		return storyRows(l);
	}

	/** The four lists and the keyword search, with the filters described at the top. */
	private JSONArray storyList(String m, JSONObject r) throws Exception
	{
		User u = users.get(str(r, "UserID"));
		boolean hideNsfw = u != null && "true".equalsIgnoreCase(u.attributes.get("HIDE_NSFW"));
		List<String> tags = words(str(r, "Tags", ""));
		List<String> keys = m.equals("StoryGetSearch4") ? words(str(r, "Search", "")) : new ArrayList<String>();
		String lang = str(r, "Language", ""), cat = str(r, "Category", "");
		boolean useLang = false, useCat = false;
		for (Story s : stories.values())
		{
			useLang |= lang.length() > 0 && lang.equalsIgnoreCase(s.language);
			useCat |= cat.length() > 0 && cat.equalsIgnoreCase(s.category);
		}
		List<Story> l = new ArrayList<Story>();
		for (Story s : stories.values())
		{
			boolean ok = !(hideNsfw && s.ageRating >= 18) && (!useLang || lang.equalsIgnoreCase(s.language)) && (!useCat || cat.equalsIgnoreCase(s.category));
			for (String t : tags)
				ok &= lower(s.tags).contains(t);
			String hay = (s.title + "\n" + s.synopsis + "\n" + nameOf(s.userId)).toLowerCase(Locale.ENGLISH);
			for (String k : keys)
				ok &= hay.contains(k);
			if (m.equals("StoryGetTopRated5"))
				ok &= numRatings(s) > 0;
			if (m.equals("StoryGetUnrated"))
				ok &= numRatings(s) == 0;
			if (ok)
				l.add(s);
		}
		Collections.reverse(l); // newest first, the order for Latest, Unrated and Search
		if (m.equals("StoryGetPopular"))
			Collections.sort(l, (a, b) -> Integer.compare(subscribers(b), subscribers(a)));
		if (m.equals("StoryGetTopRated5"))
			Collections.sort(l, (a, b) -> average(b) != average(a) ? Double.compare(average(b), average(a)) : Integer.compare(numRatings(b), numRatings(a)));
		return storyRows(l.subList(0, Math.min(CAP, l.size())));
	}

	private JSONArray storyGetBooksRead(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		List<Story> l = new ArrayList<Story>();
		for (String id : set(booksRead, u.id))
			if (stories.containsKey(id))
				l.add(stories.get(id));
		return storyRows(l);
	}

	private JSONArray storyGetBookOfTheWeek() throws Exception
	{
		long week = -1;
		for (Nomination n : nominations)
			week = Math.max(week, n.week);
		final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
		for (Nomination n : nominations)
			if (n.week == week)
				votes.put(n.storyId, votes.containsKey(n.storyId) ? votes.get(n.storyId) + 1 : 1);
		String best = null;
		for (String id : votes.keySet())
			if (best == null || votes.get(id) > votes.get(best))
				best = id;
		if (best == null)
			return new JSONArray();
		return new JSONArray().put(storyRow(stories.get(best), false).put("Week", date(new Date(week))));
	}

	private JSONArray storyNominate(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		if (!stories.containsKey(str(r, "StoryID")))
			return code(2);
		long week = weekStart(System.currentTimeMillis());
		for (Nomination n : nominations)
			if (n.week == week && n.userId.equals(u.id))
				return code(3);
		Nomination n = new Nomination();
		n.userId = u.id;
		n.storyId = str(r, "StoryID");
		n.week = week;
		nominations.add(n);
		return code(0);
	}

	private JSONArray storyRatingInsert(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Story s = stories.get(str(r, "StoryID"));
		if (s == null)
			return code(2);
		Rating x = rating(s.id, u.id);
		if (x == null)
		{
			x = new Rating();
			x.storyId = s.id;
			x.userId = u.id;
			ratings.add(x);
		}
		x.rating = Math.max(0, Math.min(5, num(r, "Rating", 0)));
		x.review = str(r, "Review");
		x.version = num(r, "Version", s.version);
		x.date = date(new Date());
		return code(0);
	}

	private JSONArray storyGetRatings(JSONObject r) throws Exception
	{
		if (auth(r) == null || !stories.containsKey(str(r, "StoryID")))
			return code(1);
		JSONArray a = new JSONArray();
		for (int i = ratings.size() - 1; i >= 0; i--)
		{
			Rating x = ratings.get(i);
			if (x.storyId.equals(str(r, "StoryID")))
				a.put(row("StoryID", x.storyId, "UserID", x.userId, "Name", nameOf(x.userId), "Rating", x.rating, "Review", x.review, "Date", x.date, "Reported", x.reported));
		}
		return a;
	}

	private JSONArray storyGetTags(JSONObject r) throws Exception
	{
		Story s = stories.get(str(r, "StoryID"));
		JSONArray a = new JSONArray();
		if (s != null)
		{
			Map<String, Integer> counts = tagCounts();
			for (String t : s.tags)
				a.put(row("Tag", t, "Count", counts.get(t)));
		}
		return a;
	}

	private JSONArray tagsGetPopular() throws Exception
	{
		final Map<String, Integer> counts = tagCounts();
		List<String> l = new ArrayList<String>(counts.keySet());
		Collections.sort(l, (a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
		JSONArray a = new JSONArray();
		for (String t : l.subList(0, Math.min(CAP, l.size())))
			a.put(row("Tag", t, "Count", counts.get(t)));
		return a;
	}

	/**
	 * Marks the rating of (StoryID, RatingUserID) as reported and keeps the report; 2 if there is
	 * no such rating.
	 */
	private JSONArray ratingReport(JSONObject r) throws Exception
	{
		if (auth(r) == null)
			return code(1);
		Rating x = rating(str(r, "StoryID"), str(r, "RatingUserID"));
		if (x != null)
			x.reported = 1;
		report(r);
		return code(x == null ? 2 : 0);
	}

	private JSONArray storyReport(JSONObject r) throws Exception
	{
		if (auth(r) == null)
			return code(1);
		if (!stories.containsKey(str(r, "StoryID")))
			return code(2);
		report(r);
		return code(0);
	}

	// ---- collaborations ------------------------------------------------------------------------

	private JSONArray collaborationsGet(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return new JSONArray().put(row("Column1", 1));
		JSONArray a = new JSONArray();
		for (Collaboration c : collaborations.values())
			if (isMember(c, u.id))
				a.put(collabRow(c));
		return a;
	}

	private JSONArray collaborationGet(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		if (c == null)
			return new JSONArray();
		return isMember(c, u.id) ? new JSONArray().put(collabRow(c)) : code(2);
	}

	private JSONArray collaborationInsert(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		String id = str(r, "CollaborationID");
		if (empty(id) || collaborations.containsKey(id))
			return code(2);
		Collaboration c = new Collaboration();
		c.id = id;
		c.ownerId = u.id;
		c.lastEditedBy = u.id;
		c.title = str(r, "Title", "");
		c.text = str(r, "Text", "");
		c.storyId = str(r, "StoryID", "");
		c.publishUnder = num(r, "PublishUnder", 0);
		c.onlyOwnerPublish = num(r, "OnlyOwnerPublish", 0);
		c.onlyOwnerUnpublish = num(r, "OnlyOwnerUnpublish", 0);
		collaborations.put(id, c);
		return code(0);
	}

	/** CollaborationUpdate (members; absent Title/Text/StoryID stay unchanged) and CollaborationUpdateSettings (owner only). */
	private JSONArray collaborationUpdate(JSONObject r, boolean settings) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		if (c == null)
			return code(2);
		if (settings ? !u.id.equals(c.ownerId) : !isMember(c, u.id))
			return code(3);
		if (settings)
		{
			c.publishUnder = num(r, "PublishUnder", c.publishUnder);
			c.onlyOwnerPublish = num(r, "OnlyOwnerPublish", c.onlyOwnerPublish);
			c.onlyOwnerUnpublish = num(r, "OnlyOwnerUnpublish", c.onlyOwnerUnpublish);
		}
		else
		{
			c.title = str(r, "Title", c.title);
			c.text = str(r, "Text", c.text);
			c.storyId = str(r, "StoryID", c.storyId);
			c.lastEdited = new Date();
			c.lastEditedBy = u.id;
		}
		c.version++;
		return new JSONArray().put(row("VERSION", c.version));
	}

	private JSONArray collaborationAddUser(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		User add = users.get(str(r, "AddUserID"));
		if (c == null || !u.id.equals(c.ownerId) || add == null)
			return code(2);
		if (isMember(c, add.id))
			return code(3);
		c.members.add(add.id);
		return code(0);
	}

	private JSONArray collaborationRemoveUser(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		if (c == null || !u.id.equals(c.ownerId))
			return code(2);
		return code(c.members.remove(str(r, "RemoveUserID")) ? 0 : 3);
	}

	private JSONArray collaborationGetUsers(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		if (c == null || !isMember(c, u.id))
			return code(2);
		JSONArray a = new JSONArray();
		for (String id : c.members)
			a.put(userRow(users.get(id)));
		return a;
	}

	private JSONArray uploadCollaborationCover(JSONObject r) throws Exception
	{
		User u = auth(r);
		if (u == null)
			return code(1);
		Collaboration c = collaborations.get(str(r, "CollaborationID"));
		if (c == null || !isMember(c, u.id))
			return code(2);
		return code(save("collaborations/covers", c.id + ".jpg", str(r, "FileData")) ? 0 : 3);
	}

	private JSONArray fontsGet() throws Exception
	{
		String[] names = new File(dataDir, "fonts").list();
		Arrays.sort(names);
		JSONArray a = new JSONArray();
		for (String n : names)
			a.put(row("Font", n));
		return a;
	}

	// ---- rows ----------------------------------------------------------------------------------

	private JSONObject userRow(User u) throws JSONException
	{
		int followers = 0;
		for (Set<String> ids : follows.values())
			if (ids.contains(u.id))
				followers++;
		return row("UserID", u.id, "Name", u.name, "Location", u.location, "Biography", u.biography, "CountStories", countStories(u.id), "Followers", followers);
	}

	private JSONObject storyRow(Story s, boolean withText) throws JSONException
	{
		return row("StoryID", s.id, "UserID", s.userId, "UserName", nameOf(s.userId), "Title", s.title, "Version", s.version,
				"StoryType", s.storyType, "Language", s.language, "CreatedDate", date(s.created), "AgeRating", s.ageRating,
				"Text", withText ? s.text : null, "Rating", average(s), "Subscribers", subscribers(s), "NumRatings", numRatings(s),
				"WordCount", s.wordCount, "Synopsis", s.synopsis, "Category", s.category, "CoverFileName", s.coverFileName, "Font", s.font);
	}

	private JSONArray storyRows(List<Story> l) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (Story s : l)
			a.put(storyRow(s, false));
		return a;
	}

	/** listUserId is the other party in UserGetMessages and the sender in UserGetConversation. */
	private JSONObject messageRow(Message m, String listUserId, boolean isNew) throws JSONException
	{
		return row("StoryID", m.storyId, "UserID", listUserId, "FromUserID", m.fromUserId, "FromUserName", nameOf(m.fromUserId),
				"ToUserID", m.toUserId, "ToUserName", nameOf(m.toUserId), "Date", date(m.date), "Message", m.text, "NewMessage", isNew ? "Y" : "N");
	}

	private JSONObject collabRow(Collaboration c) throws JSONException
	{
		return row("CollaborationID", c.id, "UserID", c.ownerId, "Name", nameOf(c.ownerId), "Version", c.version, "Title", c.title,
				"Text", c.text, "LastEditedByUserID", c.lastEditedBy, "LastEditedByUserName", nameOf(c.lastEditedBy),
				"createdDate", date(c.created), "lastEditedDate", date(c.lastEdited), "PublishUnder", c.publishUnder,
				"OnlyOwnerPublish", c.onlyOwnerPublish, "OnlyOwnerUnpublish", c.onlyOwnerUnpublish);
	}

	/** Builds an object from key/value pairs; a null value leaves the key out. */
	private static JSONObject row(Object... kv) throws JSONException
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONArray code(int n) throws JSONException
	{
		return new JSONArray().put(row("RETCODE", n));
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Every request value is a string and any key may be absent: absent or null gives null. */
	private static String str(JSONObject r, String k)
	{
		return r.isNull(k) ? null : r.optString(k);
	}

	private static String str(JSONObject r, String k, String def)
	{
		return r.isNull(k) ? def : r.optString(k);
	}

	private static int num(JSONObject r, String k, int def)
	{
		try { return Integer.parseInt(r.optString(k).trim()); } catch (NumberFormatException e) { return def; }
	}

	private static boolean empty(String s) { return s == null || s.length() == 0; }

	private static boolean eq(String a, String b) { return a != null && a.equals(b); }

	private User auth(JSONObject r)
	{
		User u = users.get(str(r, "UserID"));
		return u != null && u.password.equals(str(r, "Password")) ? u : null;
	}

	private User byName(String name)
	{
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	private String nameOf(String userId)
	{
		User u = users.get(userId);
		return u == null ? "" : u.name;
	}

	private static boolean isMember(Collaboration c, String userId)
	{
		return c.ownerId.equals(userId) || c.members.contains(userId);
	}

	private static Set<String> set(Map<String, Set<String>> m, String key)
	{
		if (!m.containsKey(key))
			m.put(key, new LinkedHashSet<String>());
		return m.get(key);
	}

	private void fill(Story s, JSONObject r)
	{
		s.title = str(r, "Title", s.title);
		s.storyType = num(r, "StoryType", s.storyType);
		s.language = str(r, "Language", s.language);
		s.text = str(r, "Text", s.text);
		s.ageRating = num(r, "AgeRating", s.ageRating);
		s.synopsis = str(r, "Synopsis", s.synopsis);
		s.category = str(r, "Category", s.category);
		s.font = str(r, "Font", s.font);
		s.wordCount = num(r, "WordCount", s.wordCount);
		if (!r.isNull("Tags"))
		{
			Set<String> tags = new LinkedHashSet<String>();
			for (String t : str(r, "Tags").split("\\|"))
				if (t.trim().length() > 0)
					tags.add(t.trim());
			s.tags = new ArrayList<String>(tags);
		}
	}

	private boolean titleTaken(String userId, String title, String exceptId)
	{
		for (Story s : stories.values())
			if (s.userId.equals(userId) && !s.id.equals(exceptId) && s.title.equalsIgnoreCase(title))
				return true;
		return false;
	}

	private int countStories(String userId)
	{
		int n = 0;
		for (Story s : stories.values())
			if (s.userId.equals(userId))
				n++;
		return n;
	}

	private int subscribers(Story s)
	{
		int n = 0;
		for (Set<String> ids : subscriptions.values())
			if (ids.contains(s.id))
				n++;
		return n;
	}

	private int numRatings(Story s)
	{
		int n = 0;
		for (Rating x : ratings)
			if (x.storyId.equals(s.id))
				n++;
		return n;
	}

	private double average(Story s)
	{
		int n = 0, sum = 0;
		for (Rating x : ratings)
			if (x.storyId.equals(s.id))
			{
				n++;
				sum += x.rating;
			}
		return n == 0 ? 0 : (double) sum / n;
	}

	private Rating rating(String storyId, String userId)
	{
		for (Rating x : ratings)
			if (x.storyId.equals(storyId) && x.userId.equals(userId))
				return x;
		return null;
	}

	private Map<String, Integer> tagCounts()
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Story s : stories.values())
			for (String t : s.tags)
				counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
		return counts;
	}

	private void report(JSONObject r)
	{
		r.remove("Password");
		reports.add(r);
	}

	/** Splits a comma-joined filter or keyword list into lower-case words. */
	private static List<String> words(String s)
	{
		List<String> l = new ArrayList<String>();
		for (String w : s.split(","))
			if (w.trim().length() > 0)
				l.add(w.trim().toLowerCase(Locale.ENGLISH));
		return l;
	}

	private static List<String> lower(List<String> l)
	{
		List<String> out = new ArrayList<String>();
		for (String s : l)
			out.add(s.toLowerCase(Locale.ENGLISH));
		return out;
	}

	private static String date(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** Monday 00:00 UTC of the week holding t (day 0 of the epoch was a Thursday). */
	private static long weekStart(long t)
	{
		long day = Math.floorDiv(t, 86400000L);
		return (day - Math.floorMod(day + 3, 7L)) * 86400000L;
	}

	/** A file in one of the data folders, or null for a name that would leave it. */
	private File file(String folder, String name)
	{
		return name.length() == 0 || name.contains("/") || name.contains("\\") || name.contains("..") ? null : new File(dataDir, folder + "/" + name);
	}

	/** Decodes base64 with line breaks (Android Base64.DEFAULT) into a file; false if it is not valid. */
	private boolean save(String folder, String name, String base64)
	{
		File f = file(folder, name);
		try
		{
			if (f == null || empty(base64))
				return false;
			Files.write(f.toPath(), Base64.getMimeDecoder().decode(base64));
			return true;
		}
		catch (IllegalArgumentException | IOException e)
		{
			return false;
		}
	}

	/** Puts one font of this machine into fonts/ when the folder is empty, so FontsGet has something to list. */
	private void copyFont() throws IOException
	{
		File dir = new File(dataDir, "fonts");
		if (dir.list().length > 0)
			return;
		Path src = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		if (!Files.isRegularFile(src) && Files.isDirectory(Paths.get("/usr/share/fonts")))
		{
			Stream<Path> all = Files.walk(Paths.get("/usr/share/fonts"));
			try { src = all.filter(p -> p.toString().endsWith(".ttf") && !p.getFileName().toString().contains(" ")).findFirst().orElse(null); }
			finally { all.close(); }
		}
		if (src != null && Files.isRegularFile(src))
			Files.copy(src, new File(dir, src.getFileName().toString()).toPath());
	}
}
