/*
 * Wraps the app's one SQLite database: books, versioned chapters, names, plotlines and their
 * items, collaborations, stored stories and favourite authors. getInstance hands out one shared
 * instance, which opens the database and compiles every write statement once. Each write method
 * binds all parameters of its shared statement and runs it. Reads build SQL text and turn cursor
 * rows into model objects through the query and parse helpers. Chapter saves insert a new version
 * row and clear the Current flag on older rows; deleting a chapter only clears that flag. Imports
 * move clashing ids to max plus one, and most methods catch their own exceptions, returning null,
 * -1, false or an empty list.
 */
package com.torleren.bookwriter.tools;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.model.NamedCount;
import com.torleren.bookwriter.model.Plotline;
import com.torleren.bookwriter.model.PlotlineItem;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Instances come only from getInstance, since the constructor is private. The compiled statements
 * and dateFormat are fields that every call reuses, so each method binds every parameter of a
 * statement before it executes it.
 */
public final class BookDatabaseHelper {

	/**
	 * Kept so the database helper object lives as long as this instance does.
	 */
	private DatabaseHelper helper = null;
	/**
	 * Stays null when opening fails in the constructor. getInstance then builds a new instance on
	 * its next call, and the read helpers check it before they query.
	 */
	private SQLiteDatabase db;
	/**
	 * Compiled once and reused. A SQLiteStatement keeps bound values between executions, so a
	 * method that skipped a bind would run with the last caller's value for that parameter.
	 */
	private SQLiteStatement insertBookStmt, insertFullBookStmt, updateBookStmt, markBookDeletedStmt, deleteBookStmt, unarchiveBookStmt;
	private SQLiteStatement insertStoryStmt, updateStoryStmt, updateStoryStatsStmt, updateStoryReadPositionStmt, deleteStoryStmt;
	private SQLiteStatement insertChapterStmt, unmarkCurrentChapterStmt, setCurrentChapterStmt, deleteAllChaptersStmt, updateOldChaptersStmt, decrementChapterNumbersStmt, incrementChapterNumbersStmt, incrementChapterNumbersFromStmt, shiftChapterNumbersUpStmt, shiftChapterNumbersDownStmt;
	private SQLiteStatement insertNameStmt, importNameStmt, updateNameStmt, deleteAllNamesStmt, deleteNameStmt;
	private SQLiteStatement insertPlotlineStmt, updatePlotlineStmt, deletePlotlineStmt, importPlotlineStmt, incrementPlotlinePositionsStmt, decrementPlotlinePositionsStmt, updatePlotlineItemPositionStmt, deletePlotlineItemsStmt, deleteAllPlotlinesStmt;
	private SQLiteStatement insertPlotlineItemStmt, updatePlotlineItemStmt, deletePlotlineItemStmt, deleteAllPlotlineItemsStmt;
	private SQLiteStatement insertCollaborationStmt, updateCollaborationStmt, updateCollaborationVersionStmt, deleteCollaborationStmt, markCollaborationUpdatedStmt, updateCollaborationPermissionsStmt;
	private SQLiteStatement insertAuthorStmt, deleteAuthorStmt, deleteAllAuthorsStmt;
	/**
	 * The single shared instance. getInstance replaces it whenever its db is null.
	 */
	private static BookDatabaseHelper instance = null;
	/**
	 * The context of the call that created the instance. It is passed to logging, to requestBackup
	 * and to the error notice for every later call.
	 */
	private Context context;

	/**
	 * Formats every date written to the database. Locale.ENGLISH keeps the digits ASCII on any
	 * device locale. The fixed-width, year-first pattern makes text order match time order, which
	 * the ORDER BY ChangeDate in getChapterHistory relies on.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Literal marker used with String.replace when an int id is spliced into SQL text. replace
	 * changes every occurrence, so the templates that use it hold only one marker.
	 */
	private String placeholder = "?";
	/**
	 * Regex form of the same marker for replaceFirst, which needs the question mark escaped. It is
	 * used where one template holds two markers that take different values.
	 */
	private String placeholderPattern = "\\?";

	/**
	 * Opens a writable database through DatabaseHelper and compiles every statement. If a step
	 * fails, the fields not yet set stay null, and later calls that use them fail inside their own
	 * try blocks.
	 */
	private BookDatabaseHelper(Context c)
	{
		// One try covers opening and compiling, so any failure stops the remaining statements from
		// being compiled.
		try {
			context = c;
			helper = new DatabaseHelper(context);
			db = helper.getWritableDatabase();
			
			// BookID is left to the database here. getLastCreatedBook later reads the row with the
			// largest BookID as the one just added.
			insertBookStmt = db.compileStatement("INSERT INTO T_BOOKS(Name, Deleted) VALUES (?, 0)");
			// Used by imports, which supply their own BookID. It has 17 parameters: the id, then
			// the book's fields in the order that insertBookRow binds them; Deleted is fixed at 0.
			insertFullBookStmt = db.compileStatement("INSERT INTO T_BOOKS(BookID, Name, StoryID, Deleted, Synopsis, Tags, Language, Category, CoverImage, RatingLastCheckedDate, RatingLastNewDate, AverageRating, Subscribers, NumRatings, NewCover, AgeRating, Font, Notes) VALUES (?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Writes every book column except BookID and Deleted, so archiving is handled only by
			// the separate statements below.
			updateBookStmt = db.compileStatement("UPDATE T_BOOKS SET Name = (?), StoryID = (?), Synopsis = (?), Tags = (?), Language = (?), Category = (?), CoverImage = (?), RatingLastCheckedDate = (?), RatingLastNewDate = (?), AverageRating = (?), Subscribers = (?), NumRatings = (?), NewCover = (?), AgeRating = (?), Font = (?), Notes = (?) WHERE BookID = (?)");
			markBookDeletedStmt = db.compileStatement("UPDATE T_BOOKS SET Deleted = 1 WHERE BookID = (?)");
			deleteBookStmt = db.compileStatement("DELETE FROM T_BOOKS WHERE BookID = (?)");
			unarchiveBookStmt = db.compileStatement("UPDATE T_BOOKS SET Deleted = 0 WHERE BookID = (?)");
			// ReadPosition starts at 0 on insert. When the StoryID already exists, insertStory
			// switches to updateStory, which leaves ReadPosition alone.
			insertStoryStmt = db.compileStatement("INSERT INTO T_STORIES(StoryID, UserID, UserName, Title, Version, StoryType, Language, Text, CreatedDate, AgeRating, AverageRating, Subscribers, NumRatings, Synopsis, Category, CoverImage, ReadPosition, Font, WordCount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)");
			updateStoryStmt = db.compileStatement("UPDATE T_STORIES SET UserName = (?), Title = (?), Version = (?), StoryType = (?), Language = (?), Text = (?), AgeRating = (?), AverageRating = (?), Subscribers = (?), NumRatings = (?), Synopsis = (?), Category = (?), CoverImage = (?), Font = (?), WordCount = (?) WHERE StoryID = ?");
			updateStoryStatsStmt = db.compileStatement("UPDATE T_STORIES SET AverageRating = (?), Subscribers = (?), NumRatings = (?), Category = (?), CoverImage = (?), UserName = (?), Language = (?), Synopsis = (?), Title = (?), WordCount = (?) WHERE StoryID = ?");
			updateStoryReadPositionStmt = db.compileStatement("UPDATE T_STORIES SET ReadPosition = (?) WHERE StoryID = ?");
			deleteStoryStmt = db.compileStatement("DELETE FROM T_STORIES WHERE StoryID = ?");
			// Shared by every chapter insert path. The new row always has Current = 1, and
			// updateChapter clears Current on the other versions afterwards.
			insertChapterStmt = db.compileStatement("INSERT INTO T_CHAPTERS(BookID, ChapterID, Version, Current, ChapterName, ChapterNumber, ChangeDate, Script) VALUES (?,?,?,1,?,?,?,?)");
			// Soft delete: the chapter's rows stay in the table for getDeletedChapters and
			// undeleteChapter.
			unmarkCurrentChapterStmt = db.compileStatement("UPDATE T_CHAPTERS SET Current = 0 WHERE ChapterID = (?) AND Current = 1");
			setCurrentChapterStmt = db.compileStatement("UPDATE T_CHAPTERS SET Current = 1 WHERE ChapterID = (?) AND Version = (?)");
			deleteAllChaptersStmt = db.compileStatement("DELETE FROM T_CHAPTERS WHERE BookID = (?)");
			// After a new version is written, this leaves only that version current for the
			// chapter.
			updateOldChaptersStmt = db.compileStatement("UPDATE T_CHAPTERS SET Current = 0 WHERE ChapterID = (?) and Version <> (?)");
			// Closes the gap left by a deleted chapter. For example, deleting number 3 turns 4 and
			// 5 into 3 and 4.
			decrementChapterNumbersStmt = db.compileStatement("UPDATE T_CHAPTERS SET ChapterNumber = ChapterNumber - 1 WHERE BookID = (?) AND ChapterNumber > (?)");
			// Makes room for a restored chapter. The chapter's own rows are excluded so that its
			// number stays put.
			incrementChapterNumbersStmt = db.compileStatement("UPDATE T_CHAPTERS SET ChapterNumber = ChapterNumber + 1 WHERE BookID = (?) AND ChapterNumber >= (?) AND ChapterID <> (?)");
			// Opens a slot at a given number for insertChapterAt. Every row at or above that
			// number moves up by one.
			incrementChapterNumbersFromStmt = db.compileStatement("UPDATE T_CHAPTERS SET ChapterNumber = ChapterNumber + 1 WHERE BookID = (?) AND ChapterNumber >= (?)");
			// setChapterNumber uses this together with shiftChapterNumbersDown to move one
			// chapter. Each touches only the numbers between the old and new positions.
			shiftChapterNumbersUpStmt = db.compileStatement("UPDATE T_CHAPTERS SET ChapterNumber = ChapterNumber + 1 WHERE BookID = (?) AND ChapterNumber >= (?) AND ChapterNumber < (?)");
			shiftChapterNumbersDownStmt = db.compileStatement("UPDATE T_CHAPTERS SET ChapterNumber = ChapterNumber - 1 WHERE BookID = (?) AND ChapterNumber > (?) AND ChapterNumber <= (?)");
			insertNameStmt = db.compileStatement("INSERT INTO T_NAMES(BookID, Type, Part1, Part2, Part3, Part4, Part5) VALUES (?,?,?,?,?,?,?)");
			importNameStmt = db.compileStatement("INSERT INTO T_NAMES(BookID, NameID, Type, Part1, Part2, Part3, Part4, Part5) VALUES (?,?,?,?,?,?,?,?)");
			updateNameStmt = db.compileStatement("UPDATE T_NAMES SET Type = (?), Part1 = (?), Part2 = (?), Part3 = (?), Part4 = (?), Part5 = (?) WHERE NameID = (?)");
			deleteAllNamesStmt = db.compileStatement("DELETE FROM T_NAMES WHERE BookID = (?)");
			deleteNameStmt = db.compileStatement("DELETE FROM T_NAMES WHERE NameID = (?)");
			insertPlotlineStmt = db.compileStatement("INSERT INTO T_PLOTLINES(BookID, Title, Position) VALUES (?, ?, ?)");
			updatePlotlineStmt = db.compileStatement("UPDATE T_PLOTLINES SET Title = (?), Position = (?) WHERE PlotlineID = (?)");
			deletePlotlineStmt = db.compileStatement("DELETE FROM T_PLOTLINES WHERE PlotlineID = (?)");
			importPlotlineStmt = db.compileStatement("INSERT INTO T_PLOTLINES(PlotlineID, BookID, Title, Position) VALUES (?, ?, ?, ?)");
			// Plotline counterpart of the chapter shifts, used by setPlotlinePosition with the
			// same half-open ranges.
			incrementPlotlinePositionsStmt = db.compileStatement("UPDATE T_PLOTLINES SET Position = Position + 1 WHERE BookID = (?) AND Position >= (?) AND Position < (?)");
			decrementPlotlinePositionsStmt = db.compileStatement("UPDATE T_PLOTLINES SET Position = Position - 1 WHERE BookID = (?) AND Position > (?) AND Position <= (?)");
			// Moves whichever item holds a given position to a new position.
			// setPlotlineItemPosition uses it to swap neighbours.
			updatePlotlineItemPositionStmt = db.compileStatement("UPDATE T_PLOTLINEITEMS SET Position = (?) WHERE PlotlineID = (?) AND Position = (?)");
			deletePlotlineItemsStmt = db.compileStatement("DELETE FROM T_PLOTLINEITEMS WHERE PlotlineID = (?)");
			deleteAllPlotlinesStmt = db.compileStatement("DELETE FROM T_PLOTLINES WHERE BookID = (?)");
			insertPlotlineItemStmt = db.compileStatement("INSERT INTO T_PLOTLINEITEMS(PlotlineID, Title, Position) VALUES (?, ?, ?)");
			updatePlotlineItemStmt = db.compileStatement("UPDATE T_PLOTLINEITEMS SET Title = (?), Position = (?) WHERE PlotlineItemID = (?)");
			deletePlotlineItemStmt = db.compileStatement("DELETE FROM T_PLOTLINEITEMS WHERE PlotlineItemID = (?)");
			// Finds the items through the book's plotlines. It must therefore run before those
			// plotlines are deleted, or the subquery finds nothing.
			deleteAllPlotlineItemsStmt = db.compileStatement("DELETE FROM T_PLOTLINEITEMS WHERE PlotlineID in (SELECT PlotlineID from T_PLOTLINES WHERE BookID = (?))");
			insertCollaborationStmt = db.compileStatement("INSERT INTO T_COLLABORATIONS(BookID, CollaborationID, UserID, UserName, Version, CreatedDate, LastEditedDate, LastEditedByUserID, LastEditedByUserName, PublishUnder, OnlyAuthorPublish, OnlyAuthorUnpublish) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			updateCollaborationStmt = db.compileStatement("UPDATE T_COLLABORATIONS SET CollaborationID = (?), UserID = (?), UserName = (?), Version = (?), CreatedDate = (?), LastEditedDate = (?), LastEditedByUserID = (?), LastEditedByUserName = (?), PublishUnder = (?), OnlyAuthorPublish = (?), OnlyAuthorUnpublish = (?) WHERE BookID = (?)");
			updateCollaborationVersionStmt = db.compileStatement("UPDATE T_COLLABORATIONS SET Version = (?), LastEditedDate = (?), LastEditedByUserID = (?), LastEditedByUserName = (?) WHERE BookID = (?)");
			deleteCollaborationStmt = db.compileStatement("DELETE FROM T_COLLABORATIONS WHERE BookID = (?)");
			// Shared by markBookUpdated (value 1) and clearCollaborationUpdated (value 0). It
			// changes nothing for a book that has no collaboration row.
			markCollaborationUpdatedStmt = db.compileStatement("UPDATE T_COLLABORATIONS SET Updated = (?) WHERE BookID = (?)");
			// Also bumps Version, so a permission change counts as a new collaboration version.
			updateCollaborationPermissionsStmt = db.compileStatement("UPDATE T_COLLABORATIONS SET PublishUnder = (?), OnlyAuthorPublish = (?), OnlyAuthorUnpublish = (?), Version = (?) WHERE BookID = (?)");
			insertAuthorStmt = db.compileStatement("INSERT INTO T_AUTHORS(UserID, UserName, Location, Biography, NumStories, Followers) VALUES (?, ?, ?, ?, ?, ?)");
			deleteAuthorStmt = db.compileStatement("DELETE FROM T_AUTHORS WHERE UserID = (?)");
			deleteAllAuthorsStmt = db.compileStatement("DELETE FROM T_AUTHORS");
		}
		catch (SQLiteCantOpenDatabaseException ex)
		{
			// Open and out-of-space failures show the notice when the context allows it. Any other
			// failure is only logged.
			notifyContextError(context);
		}
		catch (SQLiteFullException ex)
		{
			notifyContextError(context);
		}
		catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.init", ex);
		}
	}

	// The error notice can only be posted when the context is an Activity
	private static void notifyContextError(Context context)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new DbErrorToastRunnable(context));
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. A later caller with a
	 * different context gets the existing instance and its first context, unless db was null and
	 * the instance is rebuilt.
	 */
	public static synchronized BookDatabaseHelper getInstance(Context c)
	{
		if (instance == null || instance.db == null)
			instance = new BookDatabaseHelper(c);

		return instance;
	}

	/**
	 * Returns the new book read back with its collaboration columns, or null on failure. bookName
	 * must be non-null, because bindString rejects null.
	 */
	public final Book insertBook(String bookName) {
		try {
			insertBookStmt.bindString(1, bookName);

			BookWriterTools.requestBackup(context);
			
			insertBookStmt.executeInsert();

			// Finds the new row as the one with the largest BookID instead of using the row id
			// that executeInsert returns.
			return getLastCreatedBook();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertBook", ex);
		}

		return null;
	}

	/**
	 * Imports a whole book and renumbers ids that clash with stored rows. The book takes max
	 * BookID plus one on a clash, and clashing names take max NameID plus one. Each chapter always
	 * gets a fresh ChapterID and each plotline always gets max PlotlineID plus one. The Book
	 * object and its children are updated in place with the ids used, and the method returns -1 on
	 * every path.
	 */
	public final long importBook(Book newBook)
	{
		try {
			Book existingBook = getBook(newBook.bookId);

			// A stored book with the same id forces the next free id, so an import never
			// overwrites an existing book.
			if (existingBook != null)
			{
				int maxBookID = getMaxBookID();
				newBook.bookId = maxBookID + 1;
			}

			insertBookRow(newBook);

			int maxNameID = -1;
			int newNameID = -1;
			// Pairs of old and new name ids. Chapters use them to rewrite the name references in
			// their text.
			ArrayList<Integer[]> nameChanges = new ArrayList<Integer[]>();

			// Names are checked and inserted one at a time, so an id given out here is counted in
			// the max seen by the next name.
			for (Name n : newBook.names)
			{
				// Example: stored names reach id 40 and the import holds name 12, which already
				// exists. Name 12 becomes 41 and the pair (12, 41) is recorded.
				if (getName(n.nameId) != null)
				{
					maxNameID = getMaxNameID();
					newNameID = maxNameID + 1;
					Integer[] changeRecord = new Integer[]{ n.nameId, newNameID };
					nameChanges.add(changeRecord);
					n.nameId = newNameID;
				}

				// importName returns false on a clash or on any other error. The name then moves
				// to a new id once more and is inserted again; the result of that second try is
				// not checked.
				if (!importName(newBook.bookId, n.nameId, n.type, n.part1, n.part2, n.part3, n.part4, n.part5))
				{
					// The stored Integer is compared with an int, so it is unboxed and
					// compared by value.
					for (int i = nameChanges.size() - 1; i >= 0; i--)
					if (nameChanges.get(i)[1] == n.nameId)
						nameChanges.remove(i);

					// A pair that pointed at the rejected id is dropped and replaced by a pair
					// from that id to the next free one.
					maxNameID = getMaxNameID();
					newNameID = maxNameID + 1;
					Integer[] changeRecord = new Integer[]{ n.nameId, newNameID };
					nameChanges.add(changeRecord);
					n.nameId = newNameID;

					importName(newBook.bookId, n.nameId, n.type, n.part1, n.part2, n.part3, n.part4, n.part5);
				}
			}

			// Chapters are stored after all names, so renumberNameTags sees the complete list of
			// id changes before each chapter is saved.
			for (Chapter c : newBook.chapters)
			{
				if (nameChanges.size() > 0)
				{
					c.renumberNameTags(context, nameChanges);
				}

				// tryInsertChapter assigns a fresh ChapterID itself and retries on constraint
				// failures. One more call follows if it gives up.
				if (!tryInsertChapter(newBook.bookId, c, false))
				{
					tryInsertChapter(newBook.bookId, c, false);
				}
			}

			// The flags stop an item already moved to a new plotline id from matching a later
			// plotline whose old id equals that new id. Example: plotlines 1 and 2 with a stored
			// max of 1. Plotline 1 becomes 2 and its items move to 2 and are flagged. Plotline 2
			// then becomes 3, and only its unflagged items move.
			boolean[] handledPlotlineItems = new boolean[newBook.plotlineItems.size()];
			for (Plotline p : newBook.plotlines)
			{
				// Reread on each pass because importPlotline inserts before the next pass, so the
				// max grows by one each time.
				int newPlotlineId = getMaxPlotlineID() + 1;

				for (int i = 0; i < newBook.plotlineItems.size(); i++)
				{
					PlotlineItem pi = newBook.plotlineItems.get(i);
					if (pi.plotlineId == p.plotlineId && handledPlotlineItems[i] == false)
					{
						pi.plotlineId = newPlotlineId;
						handledPlotlineItems[i] = true;
					}
				}
				// The plotline's own id is changed only after its items, because the match above
				// compares against its old id.
				p.plotlineId = newPlotlineId;

				importPlotline(p.plotlineId, newBook.bookId, p.title, p.position);
			}

			// Items get their ids from the database, and their plotline ids already point at the
			// new plotlines. insertPlotlineItem also calls markBookUpdated for the book.
			for (PlotlineItem pi : newBook.plotlineItems)
			{
				insertPlotlineItem(newBook.bookId, pi.plotlineId, pi.title, pi.position);
			}
			
			BookWriterTools.requestBackup(context);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.importBook", ex);
		}

		return -1;
	}

	/**
	 * Turns a stored Story into a new local book. The tag names are joined with a pipe, the book
	 * takes max BookID plus one, and each chapter from the story is inserted with a fresh
	 * ChapterID. Example: tags a and b give "a|b", and an empty list leaves Tags NULL. Like
	 * importBook, it returns -1 on every path.
	 */
	public final long importStory(Story newStory, ArrayList<NamedCount> namedCounts)
	{
		try {
			String tags = null;
			for (NamedCount namedCount : namedCounts)
			{
				if (tags == null)
					tags = namedCount.name;
				else
					tags += "|" + namedCount.name;
			}

			// No clash check is needed here, because max plus one is above every stored id.
			int newBookID = getMaxBookID() + 1;

			// The story's narration goes into the constructor slot that queryBooks fills from the
			// Category column. Rating, subscriber and collaboration values start empty or 0.
			Book newBook = new Book(newBookID, newStory.title, false, newStory.ageRating, newStory.storyId, newStory.synopsis, tags, newStory.language, newStory.narration, null, null, null, 0, 0, 0, false, newStory.font, null, null, 0, false, null, null, null, null, null, null, 0, 0, 0);
			insertBookRow(newBook);

			// Every chapter of the story is stored with this same version, 0.
			int version = 0;
			for (Chapter c : newStory.getChapters(context))
			{
				c.version = version;
				if (!tryInsertChapter(newBook.bookId, c, false))
				{
					tryInsertChapter(newBook.bookId, c, false);
				}
			}

			BookWriterTools.requestBackup(context);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.importBook", ex);
		}

		return -1;
	}

	/**
	 * Overwrites a local collaborative book with a downloaded copy. Selected fields are copied
	 * onto existingBook and saved without setting the Updated flag, and the collaboration row is
	 * rewritten. All names and plotlines are deleted and imported again, renumbered as in
	 * importBook. Chapters are merged by chapter number through synchronizeChapters. Returns -1 on
	 * every path.
	 */
	public final long importCollaboration(Book existingBook, Book newBook, Collaboration collaboration)
	{
		try {
			// Only these fields come from the download. Notes, the two rating dates and newCover
			// keep their local values.
			existingBook.averageRating = newBook.averageRating;
			existingBook.category = newBook.category;
			existingBook.collaborationVersion = newBook.collaborationVersion;
			existingBook.coverImage = newBook.coverImage;
			existingBook.language = newBook.language;
			existingBook.name = newBook.name;
			existingBook.numRatings = newBook.numRatings;
			existingBook.storyId = newBook.storyId;
			existingBook.subscribers = newBook.subscribers;
			existingBook.synopsis = newBook.synopsis;
			existingBook.tags = newBook.tags;
			existingBook.ageRating = newBook.ageRating;
			existingBook.font = newBook.font;

			// markForUpdate is false, so the download itself does not set the collaboration's
			// Updated flag.
			updateBook(existingBook, false);
			// updateCollaboration binds both user names with bindString. A null name makes that
			// call log and return -1 without stopping the import.
			updateCollaboration(existingBook.bookId, collaboration.collaborationId, collaboration.userId, collaboration.userName, collaboration.version, collaboration.createdDate, collaboration.lastEditedDate, collaboration.lastEditedByUserId, collaboration.lastEditedByUserName, collaboration.publishUnder, collaboration.onlyAuthorPublish, collaboration.onlyAuthorUnpublish);

			int newNameID = -1;
			int maxNameID = -1;
			ArrayList<Integer[]> nameChanges = new ArrayList<Integer[]>();
			// Names are cleared first, so the downloaded ids can clash only with other books'
			// names and not with this book's old ones.
			deleteAllNames(existingBook.bookId);
			
			for (Name n : newBook.names)
			{
				if (getName(n.nameId) != null)
				{
					maxNameID = getMaxNameID();
					newNameID = maxNameID + 1;
					Integer[] changeRecord = new Integer[]{ n.nameId, newNameID };
					nameChanges.add(changeRecord);
					n.nameId = newNameID;
				}

				if (!importName(existingBook.bookId, n.nameId, n.type, n.part1, n.part2, n.part3, n.part4, n.part5))
				{
					for (int i = nameChanges.size() - 1; i >= 0; i--)
					if (nameChanges.get(i)[1] == n.nameId)
						nameChanges.remove(i);

					maxNameID = getMaxNameID();
					newNameID = maxNameID + 1;
					Integer[] changeRecord = new Integer[]{ n.nameId, newNameID };
					nameChanges.add(changeRecord);
					n.nameId = newNameID;

					importName(existingBook.bookId, n.nameId, n.type, n.part1, n.part2, n.part3, n.part4, n.part5);
				}
			}

			// Only the name references are rewritten here; the chapters are stored later, in
			// synchronizeChapters.
			for (Chapter c : newBook.chapters)
			{
				if (nameChanges.size() > 0)
					c.renumberNameTags(context, nameChanges);
			}

			// The current rows of the local book, compared with the downloaded chapters by number.
			ArrayList<Chapter> currentChapters = getChapters(existingBook.bookId);

			synchronizeChapters(existingBook.bookId, currentChapters, newBook.chapters);

			int newPlotlineId = 0;
			// Removes this book's items, then its plotlines, before the downloaded set is
			// inserted.
			deleteAllPlotlines(existingBook.bookId);
			
			// Same flagging as in importBook, so each item moves at most once.
			boolean[] handledPlotlineItems = new boolean[newBook.plotlineItems.size()];
			for (Plotline p : newBook.plotlines)
			{
				boolean plotlineSuccessfullyImported = false;
				int plotlineImportAttempts = 0;

				// Each attempt takes a new id, moves unflagged items to it and inserts. The loop
				// ends on success or after 10 failed attempts.
				do
				{
					newPlotlineId = getMaxPlotlineID() + 1;

					for (int i = 0; i < newBook.plotlineItems.size(); i++)
					{
						PlotlineItem pi = newBook.plotlineItems.get(i);
						if (pi.plotlineId == p.plotlineId && handledPlotlineItems[i] == false)
						{
							pi.plotlineId = newPlotlineId;
							handledPlotlineItems[i] = true;
						}
					}
					p.plotlineId = newPlotlineId;

					if (importPlotline(p.plotlineId, existingBook.bookId, p.title, p.position))
						plotlineSuccessfullyImported = true;
					else
						plotlineImportAttempts++;
				}
				while (plotlineImportAttempts < 10 && !plotlineSuccessfullyImported);
			}

			for (PlotlineItem pi : newBook.plotlineItems)
			{
				insertPlotlineItem(existingBook.bookId, pi.plotlineId, pi.title, pi.position);
			}

			BookWriterTools.requestBackup(context);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.importCollaboration", ex);
		}

		return -1;
	}

	/**
	 * Binds all 17 parameters of the full insert: null strings and dates become NULL, dates become
	 * dateFormat text, and newCover becomes 1 or 0. Nothing is caught here, so a duplicate BookID
	 * or a null name throws to the calling import, which logs it.
	 */
	private void insertBookRow(Book newBook) {
		insertFullBookStmt.bindLong(1, newBook.bookId);
		insertFullBookStmt.bindString(2, newBook.name);

		if (newBook.storyId == null) 
			insertFullBookStmt.bindNull(3);
		else
			insertFullBookStmt.bindString(3, newBook.storyId);

		if (newBook.synopsis == null)
			insertFullBookStmt.bindNull(4);
		else
			insertFullBookStmt.bindString(4, newBook.synopsis);

		if (newBook.tags == null)
			insertFullBookStmt.bindNull(5);
		else
			insertFullBookStmt.bindString(5, newBook.tags);

		if (newBook.language == null)
			insertFullBookStmt.bindNull(6);
		else
			insertFullBookStmt.bindString(6, newBook.language);

		if (newBook.category == null)
			insertFullBookStmt.bindNull(7);
		else
			insertFullBookStmt.bindString(7, newBook.category);

		if (newBook.coverImage == null)
			insertFullBookStmt.bindNull(8);
		else
			insertFullBookStmt.bindString(8, newBook.coverImage);

		if (newBook.ratingLastCheckedDate == null)
			insertFullBookStmt.bindNull(9);
		else
			insertFullBookStmt.bindString(9, dateFormat.format(newBook.ratingLastCheckedDate));

		if (newBook.ratingLastNewDate == null)
			insertFullBookStmt.bindNull(10);
		else
			insertFullBookStmt.bindString(10, dateFormat.format(newBook.ratingLastNewDate));

		// Numeric fields are always bound, so a missing rating is stored as 0 rather than NULL.
		insertFullBookStmt.bindDouble(11, newBook.averageRating);
		insertFullBookStmt.bindLong(12, newBook.subscribers);
		insertFullBookStmt.bindLong(13, newBook.numRatings);
		insertFullBookStmt.bindLong(14, newBook.newCover ? 1 : 0);
		insertFullBookStmt.bindLong(15, newBook.ageRating);

		if (newBook.font == null)
			insertFullBookStmt.bindNull(16);
		else
			insertFullBookStmt.bindString(16, newBook.font);

		if (newBook.notes == null)
			insertFullBookStmt.bindNull(17);
		else
			insertFullBookStmt.bindString(17, newBook.notes);
		
		insertFullBookStmt.executeInsert();
	}

	/**
	 * Rewrites every book column except Deleted and binds nulls as NULL. Returns the count of rows
	 * changed (0 for an unknown id), or -1 on failure. book.name must be non-null.
	 */
	public final long updateBook(Book book, boolean markForUpdate) {
		try {
			updateBookStmt.bindString(1, book.name);

			if (book.storyId == null) 
				updateBookStmt.bindNull(2);
			else
				updateBookStmt.bindString(2, book.storyId);

			if (book.synopsis == null) 
				updateBookStmt.bindNull(3);
			else
				updateBookStmt.bindString(3, book.synopsis);

			if (book.tags == null) 
				updateBookStmt.bindNull(4);
			else
				updateBookStmt.bindString(4, book.tags);

			if (book.language == null) 
				updateBookStmt.bindNull(5);
			else
				updateBookStmt.bindString(5, book.language);

			if (book.category == null) 
				updateBookStmt.bindNull(6);
			else
				updateBookStmt.bindString(6, book.category);

			if (book.coverImage == null) 
				updateBookStmt.bindNull(7);
			else
				updateBookStmt.bindString(7, book.coverImage);

			if (book.ratingLastCheckedDate == null) 
				updateBookStmt.bindNull(8);
			else
				updateBookStmt.bindString(8, dateFormat.format(book.ratingLastCheckedDate));

			if (book.ratingLastNewDate == null) 
				updateBookStmt.bindNull(9);
			else
				updateBookStmt.bindString(9, dateFormat.format(book.ratingLastNewDate));

			updateBookStmt.bindDouble(10, book.averageRating);
			updateBookStmt.bindLong(11, book.subscribers);
			updateBookStmt.bindLong(12, book.numRatings);
			updateBookStmt.bindLong(13, book.newCover ? 1 : 0);
			updateBookStmt.bindLong(14, book.ageRating);
			
			if (book.font == null) 
				updateBookStmt.bindNull(15);
			else
				updateBookStmt.bindString(15, book.font);
			
			if (book.notes == null) 
				updateBookStmt.bindNull(16);
			else
				updateBookStmt.bindString(16, book.notes);
			
			updateBookStmt.bindLong(17, book.bookId);

			BookWriterTools.requestBackup(context);

			// The Updated flag is set before the book row is written.
			if (markForUpdate)
				markBookUpdated(book.bookId);

			return updateBookStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateBook", ex);
		}

		return -1;
	}

	/**
	 * Archives rather than deletes: it only sets Deleted to 1 and keeps chapters, names and
	 * plotlines. unarchiveBook reverses this, and destroyBook removes the data.
	 */
	public final long deleteBook(int bookId) {
		try {
			markBookDeletedStmt.bindLong(1, bookId);

			BookWriterTools.requestBackup(context);
			
			return markBookDeletedStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteBook", ex);
		}

		return -1;
	}

	/**
	 * Removes the book for good, in this order: names, every chapter version, plotline items and
	 * plotlines, and finally the book row. Returns the count of T_BOOKS rows deleted, or -1 on
	 * failure.
	 */
	public final long destroyBook(int bookId) {
		try {
			deleteAllNames(bookId);

			// Has its own try, so a failed chapter delete is logged and the plotlines and book row
			// are still removed.
			try {
				deleteAllChaptersStmt.bindLong(1, bookId);
				deleteAllChaptersStmt.executeUpdateDelete();
			} catch (SQLiteDiskIOException ex) {
				notifyContextError(context);
			} catch (Exception ex) {
				BookWriterTools.logMessage(context, "BW.DataHelper.deleteAllChapters", BookWriterTools.stackTraceToString(ex.toString(), ex.getStackTrace()));
			}

			deleteAllPlotlines(bookId);

			deleteBookStmt.bindLong(1, bookId);

			BookWriterTools.requestBackup(context);
			
			return deleteBookStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.destroyBook", ex);
		}

		return -1;
	}

	public final long unarchiveBook(int bookId) {
		try {
			unarchiveBookStmt.bindLong(1, bookId);

			BookWriterTools.requestBackup(context);
			
			return unarchiveBookStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.unarchiveBook", ex);
		}

		return -1;
	}

	/**
	 * Returns the book with the largest BookID together with its collaboration columns. Returns
	 * null when there are no books or the query fails.
	 */
	public final Book getLastCreatedBook()
	{
		Book book = null;
		ArrayList<Book> books = null;

		try
		{
			int maxBookID = getMaxBookID();

			String sql = "SELECT b.*, c.CollaborationID, c.Version as CollaborationVersion, c.Updated as CollaborationUpdated, " +
					" UserID as CollaborationOwnerUserID, UserName as CollaborationOwnerUserName, CreatedDate as CollaborationCreatedDate, " +
					" LastEditedDate as CollaborationLastEditedDate, " +
					" LastEditedByUserID as CollaborationLastEditedByUserID, LastEditedByUserName as CollaborationLastEditedByUserName, " +
					" PublishUnder as CollaborationPublishUnder, OnlyAuthorPublish as CollaborationOnlyAuthorPublish, " +
					" OnlyAuthorUnpublish as CollaborationOnlyAuthorUnpublish " +
					" FROM T_BOOKS b LEFT JOIN T_COLLABORATIONS c ON b.BookID = c.BookID WHERE b.BookID = (?)";
			// The id is an int, so splicing it in puts only digits, or a leading minus sign, into
			// the SQL text.
			sql = sql.replace(placeholder, String.valueOf(maxBookID));

			books = queryBooks(sql, BookFilter.All);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getLastCreatedBook", ex);
		}

		if (books != null && books.size() > 0)
			book = books.get(0);

		return book;
	}

	/**
	 * Looks up a book by id whatever its Deleted value. importBook uses it to detect id clashes.
	 */
	public final Book getBook(int bookId)
	{
		Book book = null;
		ArrayList<Book> books = null;

		try
		{
			String sql = "SELECT b.*, c.CollaborationID, c.Version as CollaborationVersion, c.Updated as CollaborationUpdated, " +
					" UserID as CollaborationOwnerUserID, UserName as CollaborationOwnerUserName, CreatedDate as CollaborationCreatedDate, " +
					" LastEditedDate as CollaborationLastEditedDate, " +
					" LastEditedByUserID as CollaborationLastEditedByUserID, LastEditedByUserName as CollaborationLastEditedByUserName, " +
					" PublishUnder as CollaborationPublishUnder, OnlyAuthorPublish as CollaborationOnlyAuthorPublish, " +
					" OnlyAuthorUnpublish as CollaborationOnlyAuthorUnpublish " +
					" FROM T_BOOKS b LEFT JOIN T_COLLABORATIONS c ON b.BookID = c.BookID WHERE b.BookID = (?)";
			sql = sql.replace(placeholder, String.valueOf(bookId));

			books = queryBooks(sql, BookFilter.All);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getBook", ex);
		}

		if (books != null && books.size() > 0)
			book = books.get(0);

		return book;
	}

	/**
	 * Returns the first book whose StoryID matches, archived or not, or null.
	 */
	public final Book getBookForStory(String storyId)
	{
		Book book = null;
		ArrayList<Book> books = null;

		try
		{
			String sql = "SELECT b.*, c.CollaborationID, c.Version as CollaborationVersion, c.Updated as CollaborationUpdated, " +
					" UserID as CollaborationOwnerUserID, UserName as CollaborationOwnerUserName, CreatedDate as CollaborationCreatedDate, " +
					" LastEditedDate as CollaborationLastEditedDate, " +
					" LastEditedByUserID as CollaborationLastEditedByUserID, LastEditedByUserName as CollaborationLastEditedByUserName, " +
					" PublishUnder as CollaborationPublishUnder, OnlyAuthorPublish as CollaborationOnlyAuthorPublish, " +
					" OnlyAuthorUnpublish as CollaborationOnlyAuthorUnpublish " +
					" FROM T_BOOKS b LEFT JOIN T_COLLABORATIONS c ON b.BookID = c.BookID WHERE b.StoryID = '?'";
			// Quotes are doubled so the id stays inside the SQL string literal
			sql = sql.replace(placeholder, storyId.replace("'", "''"));

			books = queryBooks(sql, BookFilter.All);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getBookForStory", ex);
		}

		if (books != null && books.size() > 0)
			book = books.get(0);

		return book;
	}

	/**
	 * Reads every book ordered by name. queryBooks then drops rows by their Deleted flag, so the
	 * filter runs in Java rather than in SQL.
	 */
	public final ArrayList<Book> getBooks(BookFilter filter) {
		ArrayList<Book> books = new ArrayList<Book>();

		try {
			String sql = "SELECT b.*, c.CollaborationID, c.Version as CollaborationVersion, c.Updated as CollaborationUpdated, " +
					" UserID as CollaborationOwnerUserID, UserName as CollaborationOwnerUserName, CreatedDate as CollaborationCreatedDate, " +
					" LastEditedDate as CollaborationLastEditedDate, " +
					" LastEditedByUserID as CollaborationLastEditedByUserID, LastEditedByUserName as CollaborationLastEditedByUserName, " +
					" PublishUnder as CollaborationPublishUnder, OnlyAuthorPublish as CollaborationOnlyAuthorPublish, " +
					" OnlyAuthorUnpublish as CollaborationOnlyAuthorUnpublish " +
					" FROM T_BOOKS b LEFT JOIN T_COLLABORATIONS c ON b.BookID = c.BookID ORDER BY Name";

			books = this.queryBooks(sql, filter);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getBooks", ex);
		}

		return books;
	}

	/**
	 * Maps each row of a books-with-collaboration query into a Book, finding columns by name, so
	 * any query that returns the same aliases works. The collaboration columns come from a LEFT
	 * JOIN and are NULL for books without one; the isNull checks turn these into null, 0 or false.
	 * Returns the kept rows, or an empty list when db is null or the query fails.
	 */
	private ArrayList<Book> queryBooks(String sql, BookFilter filter)
	{
		ArrayList<Book> books = new ArrayList<Book>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					// Indexes are looked up once per query. The collaboration columns are selected
					// under Collaboration aliases, so lookups such as BookID resolve to the
					// T_BOOKS column.
					int bookIDColumn = c.getColumnIndex("BookID");
					int bookNameColumn = c.getColumnIndex("Name");
					int bookDeletedColumn = c.getColumnIndex("Deleted");
					int bookStoryIDColumn = c.getColumnIndex("StoryID");
					int bookSynopsisColumn = c.getColumnIndex("Synopsis");
					int bookTagsColumn = c.getColumnIndex("Tags");
					int bookLanguageColumn = c.getColumnIndex("Language");
					int bookCategoryColumn = c.getColumnIndex("Category");
					int bookCoverImageColumn = c.getColumnIndex("CoverImage");
					int bookRatingLastCheckedDateColumn = c.getColumnIndex("RatingLastCheckedDate");
					int bookRatingLastNewDateColumn = c.getColumnIndex("RatingLastNewDate");
					int bookAverageRatingColumn = c.getColumnIndex("AverageRating");
					int bookSubscribersColumn = c.getColumnIndex("Subscribers");
					int bookNumRatingsColumn = c.getColumnIndex("NumRatings");
					int bookNewCoverColumn = c.getColumnIndex("NewCover");
					int bookCollaborationIdColumn = c.getColumnIndex("CollaborationID");
					int bookCollaborationVersionColumn = c.getColumnIndex("CollaborationVersion");
					int bookCollaborationUpdatedColumn = c.getColumnIndex("CollaborationUpdated");
					int bookCollaborationOwnerUserIDColumn = c.getColumnIndex("CollaborationOwnerUserID");
					int bookCollaborationOwnerUserNameColumn = c.getColumnIndex("CollaborationOwnerUserName");
					int bookCollaborationCreatedDateColumn = c.getColumnIndex("CollaborationCreatedDate");
					int bookCollaborationLastEditedDateColumn = c.getColumnIndex("CollaborationLastEditedDate");
					int bookCollaborationLastEditedByUserIDColumn = c.getColumnIndex("CollaborationLastEditedByUserID");
					int bookCollaborationLastEditedByUserNameColumn = c.getColumnIndex("CollaborationLastEditedByUserName");
					int bookCollaborationPublishUnderColumn = c.getColumnIndex("CollaborationPublishUnder");
					int bookCollaborationOnlyAuthorPublishColumn = c.getColumnIndex("CollaborationOnlyAuthorPublish");
					int bookCollaborationOnlyAuthorUnpublishColumn = c.getColumnIndex("CollaborationOnlyAuthorUnpublish");
					int bookAgeRatingColumn = c.getColumnIndex("AgeRating");
					int bookFontColumn = c.getColumnIndex("Font");
					int bookNotesColumn = c.getColumnIndex("Notes");

					do {							
						// Only the value 1 counts as deleted.
						boolean deleted = c.getInt(bookDeletedColumn) == 1 ? true : false;
						boolean add = true;
						// All four dates are parsed before the filter, including those of rows the
						// filter then skips.
						Calendar ratingLastCheckedDate = BookWriterTools.parseDate(c.getString(bookRatingLastCheckedDateColumn), DateFormatType.DB);
						Calendar ratingLastNewDate = BookWriterTools.parseDate(c.getString(bookRatingLastNewDateColumn), DateFormatType.DB);
						Calendar collaborationCreatedDate = BookWriterTools.parseDate(c.getString(bookCollaborationCreatedDateColumn), DateFormatType.DB);
						Calendar collaborationLastEditedDate = BookWriterTools.parseDate(c.getString(bookCollaborationLastEditedDateColumn), DateFormatType.DB);

						// NotDeleted drops archived rows and Deleted keeps only them. Any other
						// filter, such as All, keeps every row.
						switch (filter)
						{
						case NotDeleted:
							if (deleted)
								add = false;
							break;
						case Deleted:
							if (!deleted)
								add = false;
							break;
						}

						if (add)
							books.add(new Book(
									c.getInt(bookIDColumn),
									c.getString(bookNameColumn),
									deleted,
									c.isNull(bookAgeRatingColumn) ? 0 : c.getInt(bookAgeRatingColumn),
									c.isNull(bookStoryIDColumn) ? null : c.getString(bookStoryIDColumn), 
									c.isNull(bookSynopsisColumn) ? null : c.getString(bookSynopsisColumn), 
									c.isNull(bookTagsColumn) ? null : c.getString(bookTagsColumn), 
									c.isNull(bookLanguageColumn) ? null : c.getString(bookLanguageColumn), 
									c.isNull(bookCategoryColumn) ? null : c.getString(bookCategoryColumn), 
									c.isNull(bookCoverImageColumn) ? null : c.getString(bookCoverImageColumn), 
									c.isNull(bookRatingLastCheckedDateColumn) ? null : ratingLastCheckedDate.getTime(), 
									c.isNull(bookRatingLastNewDateColumn) ? null : ratingLastNewDate.getTime(),
									c.isNull(bookAverageRatingColumn) ? 0 : c.getDouble(bookAverageRatingColumn),
											c.isNull(bookSubscribersColumn) ? 0 : c.getInt(bookSubscribersColumn),
													c.isNull(bookNumRatingsColumn) ? 0 : c.getInt(bookNumRatingsColumn),
															c.isNull(bookNewCoverColumn) ? false : c.getInt(bookNewCoverColumn) == 1 ? true : false,
																	c.isNull(bookFontColumn) ? null : c.getString(bookFontColumn), 
																	c.isNull(bookNotesColumn) ? null : c.getString(bookNotesColumn), 
																	c.isNull(bookCollaborationIdColumn) ? null : c.getString(bookCollaborationIdColumn), 
																	c.isNull(bookCollaborationVersionColumn) ? 0 : c.getInt(bookCollaborationVersionColumn),
																			c.isNull(bookCollaborationUpdatedColumn) ? false : c.getInt(bookCollaborationUpdatedColumn) == 1 ? true : false,
																					c.isNull(bookCollaborationOwnerUserIDColumn) ? null : c.getString(bookCollaborationOwnerUserIDColumn),
																							c.isNull(bookCollaborationOwnerUserNameColumn) ? null : c.getString(bookCollaborationOwnerUserNameColumn),
																							collaborationCreatedDate.getTime(),
																							collaborationLastEditedDate.getTime(), 
																							c.isNull(bookCollaborationLastEditedByUserIDColumn) ? null : c.getString(bookCollaborationLastEditedByUserIDColumn), 
																									c.isNull(bookCollaborationLastEditedByUserNameColumn) ? null : c.getString(bookCollaborationLastEditedByUserNameColumn),
																									c.isNull(bookCollaborationPublishUnderColumn) ? 0 : c.getInt(bookCollaborationPublishUnderColumn),
																											c.isNull(bookCollaborationOnlyAuthorPublishColumn) ? 0 : c.getInt(bookCollaborationOnlyAuthorPublishColumn),
																													c.isNull(bookCollaborationOnlyAuthorUnpublishColumn) ? 0 : c.getInt(bookCollaborationOnlyAuthorUnpublishColumn)
									));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parseBooks", ex);
		}

		return books;
	}

	/**
	 * Returns the largest BookID, or -1 when db is null or the query fails. Callers add one to get
	 * a new id.
	 */
	private int getMaxBookID()
	{
		int maxBookID = -1;

		try
		{
			if (db != null) {
				Cursor c = db.rawQuery("SELECT Max(BookID) FROM T_BOOKS", null);

				if (c.moveToFirst())
				{
					do 
					{
						maxBookID = c.getInt(0);
					}
					while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxBookID", ex);
		}

		return maxBookID;
	}

	/**
	 * A null userName is stored as "" and a null lastEditedByUserName as NULL. collaborationId,
	 * userId and lastEditedByUserId must be non-null. The returned book is read back by bookId.
	 */
	public final Book insertCollaboration(int bookId, String collaborationId, String userId, String userName, int version, Date createdDate, Date lastEditedDate, String lastEditedByUserId, String lastEditedByUserName, int publishUnder, int onlyAuthorPublish, int onlyAuthorUnpublish) {
		try {
			insertCollaborationStmt.bindLong(1, bookId);
			insertCollaborationStmt.bindString(2, collaborationId);
			insertCollaborationStmt.bindString(3, userId);

			if (userName == null)
				insertCollaborationStmt.bindString(4, "");
			else
				insertCollaborationStmt.bindString(4, userName);

			insertCollaborationStmt.bindLong(5, version);

			if (createdDate == null)
				insertCollaborationStmt.bindNull(6);
			else
				insertCollaborationStmt.bindString(6, dateFormat.format(createdDate));

			if (lastEditedDate == null)
				insertCollaborationStmt.bindNull(7);
			else
				insertCollaborationStmt.bindString(7, dateFormat.format(lastEditedDate));

			insertCollaborationStmt.bindString(8, lastEditedByUserId);

			if (lastEditedByUserName == null)
				insertCollaborationStmt.bindNull(9);
			else
				insertCollaborationStmt.bindString(9, lastEditedByUserName);

			insertCollaborationStmt.bindLong(10, publishUnder);
			insertCollaborationStmt.bindLong(11, onlyAuthorPublish);
			insertCollaborationStmt.bindLong(12, onlyAuthorUnpublish);

			BookWriterTools.requestBackup(context);

			insertCollaborationStmt.executeInsert();

			// The row is read back through getBook, so the returned book carries the join's
			// collaboration columns.
			return getBook(bookId);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertCollaboration", ex);
		}

		return null;
	}

	/**
	 * Rewrites the collaboration row of a book. Unlike insertCollaboration, it binds userName and
	 * lastEditedByUserName directly, so both must be non-null, like the three ids, or the call
	 * logs and returns -1. Returns the count of rows changed.
	 */
	private long updateCollaboration(int bookId, String collaborationId, String userId, String userName, int version, Date createdDate, Date lastEditedDate, String lastEditedByUserId, String lastEditedByUserName, int publishUnder, int onlyAuthorPublish, int onlyAuthorUnpublish) {
		try {
			updateCollaborationStmt.bindString(1, collaborationId);
			updateCollaborationStmt.bindString(2, userId);
			updateCollaborationStmt.bindString(3, userName);

			updateCollaborationStmt.bindLong(4, version);

			if (createdDate == null)
				updateCollaborationStmt.bindNull(5);
			else
				updateCollaborationStmt.bindString(5, dateFormat.format(createdDate));

			if (lastEditedDate == null)
				updateCollaborationStmt.bindNull(6);
			else
				updateCollaborationStmt.bindString(6, dateFormat.format(lastEditedDate));

			updateCollaborationStmt.bindString(7, lastEditedByUserId);
			updateCollaborationStmt.bindString(8, lastEditedByUserName);
			updateCollaborationStmt.bindLong(9, publishUnder);
			updateCollaborationStmt.bindLong(10, onlyAuthorPublish);
			updateCollaborationStmt.bindLong(11, onlyAuthorUnpublish);

			updateCollaborationStmt.bindLong(12, bookId);

			BookWriterTools.requestBackup(context);

			return updateCollaborationStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateCollaboration", ex);
		}

		return -1;
	}

	/**
	 * Records a new collaboration version and its editor. A null date is stored as NULL and a null
	 * editor name as an empty string, while lastEditedByUserId must be non-null.
	 */
	public final long updateCollaborationVersion(int bookId, int version, Calendar lastEditedDate, String lastEditedByUserId, String lastEditedByUserName)
	{
		try {
			updateCollaborationVersionStmt.bindLong(1, version);

			if (lastEditedDate == null)
				updateCollaborationVersionStmt.bindNull(2);
			else
				updateCollaborationVersionStmt.bindString(2, dateFormat.format(lastEditedDate.getTime()));

			updateCollaborationVersionStmt.bindString(3, lastEditedByUserId);

			if (lastEditedByUserName == null)
				updateCollaborationVersionStmt.bindString(4, "");
			else
				updateCollaborationVersionStmt.bindString(4, lastEditedByUserName);

			updateCollaborationVersionStmt.bindLong(5, bookId);

			BookWriterTools.requestBackup(context);
			
			return updateCollaborationVersionStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateCollaborationVersion", ex);
		}

		return -1;
	}

	/**
	 * Removes only the collaboration row; the book and its content stay.
	 */
	public final long deleteCollaboration(int bookId)
	{
		try {
			deleteCollaborationStmt.bindLong(1, bookId);

			BookWriterTools.requestBackup(context);
			
			return deleteCollaborationStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteCollaboration", ex);
		}

		return -1;
	}

	/**
	 * Returns the CollaborationID of every collaboration row, in the order the query yields them.
	 */
	public final ArrayList<String> getCollaborations()
	{
		ArrayList<String> collaborationIds = null;

		try
		{
			String sql = "SELECT * FROM T_COLLABORATIONS";

			collaborationIds = parseCollaborationIds(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getCollaborations", ex);
		}

		return collaborationIds;
	}

	/**
	 * Yields an empty list when db is null, the table is empty or the query fails.
	 */
	private ArrayList<String> parseCollaborationIds(String sql)
	{
		ArrayList<String> collaborationIds = new ArrayList<String>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int collaborationIdColumn = c.getColumnIndex("CollaborationID");

					do {
						collaborationIds.add(c.getString(collaborationIdColumn));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parseCollaborations", ex);
		}

		return collaborationIds;
	}

	/**
	 * Stores a downloaded story, with its chapters serialized by getChaptersJson into the Text
	 * column. If the StoryID already exists, the insert fails with a constraint error and the
	 * stored row is updated instead; that path returns -1, the same as a failure. storyId, userId,
	 * userName, title, language and createdDate must be non-null.
	 */
	public final long insertStory(Story story)
	{
		try {
			insertStoryStmt.bindString(1, story.storyId);
			insertStoryStmt.bindString(2, story.userId);
			insertStoryStmt.bindString(3, story.userName);
			insertStoryStmt.bindString(4, story.title);
			insertStoryStmt.bindLong(5, story.version);
			insertStoryStmt.bindLong(6, story.storyType);
			insertStoryStmt.bindString(7, story.language);
			insertStoryStmt.bindString(8, story.getChaptersJson());
			insertStoryStmt.bindString(9, dateFormat.format(story.createdDate.getTime()));
			insertStoryStmt.bindLong(10, story.ageRating);
			insertStoryStmt.bindDouble(11, story.averageRating);
			insertStoryStmt.bindLong(12, story.subscribers);
			insertStoryStmt.bindLong(13, story.numRatings);
			if (story.synopsis == null)
				insertStoryStmt.bindNull(14);
			else
				insertStoryStmt.bindString(14, story.synopsis);
			// narration is stored in the Category column, script in CoverImage and pageCount in
			// WordCount. updateStory and updateStoryStats use the same mapping.
			if (story.narration == null)
				insertStoryStmt.bindNull(15);
			else
				insertStoryStmt.bindString(15, story.narration);
			if (story.script == null)
				insertStoryStmt.bindNull(16);
			else
				insertStoryStmt.bindString(16, story.script);
			if (story.font == null)
				insertStoryStmt.bindNull(17);
			else
				insertStoryStmt.bindString(17, story.font);
			insertStoryStmt.bindLong(18, story.pageCount);
			
			BookWriterTools.requestBackup(context);
			
			return insertStoryStmt.executeInsert();
		}
		catch (SQLiteConstraintException ex) {
			// Copies the stored reading position onto the caller's object. updateStory itself does
			// not write the ReadPosition column.
			Story existingStory = this.getStory(story.storyId);
			if (existingStory != null)
				story.readPosition = existingStory.readPosition;
			
			this.updateStory(story);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logExceptionWithDetails(context, "BW.DataHelper.insertStory", story == null ? "STORY == NULL" : story.toString(), ex);
		}

		return -1;
	}

	/**
	 * Refreshes a stored story's listing fields and leaves its text, version, age rating, font and
	 * read position alone. Returns true even when no row has the id; userName and title must be
	 * non-null.
	 */
	public final boolean updateStoryStats(Story story) {
		try {
			updateStoryStatsStmt.bindDouble(1, story.averageRating);
			updateStoryStatsStmt.bindLong(2, story.subscribers);
			updateStoryStatsStmt.bindLong(3, story.numRatings);
			if (story.narration == null)
				updateStoryStatsStmt.bindNull(4);
			else
				updateStoryStatsStmt.bindString(4, story.narration);
			if (story.script == null)
				updateStoryStatsStmt.bindNull(5);
			else
				updateStoryStatsStmt.bindString(5, story.script);
			updateStoryStatsStmt.bindString(6, story.userName);
			if (story.language == null) 
				updateStoryStatsStmt.bindNull(7);
			else
				updateStoryStatsStmt.bindString(7, story.language);
			if (story.synopsis == null)
				updateStoryStatsStmt.bindNull(8);
			else
				updateStoryStatsStmt.bindString(8, story.synopsis);
			updateStoryStatsStmt.bindString(9, story.title);
			updateStoryStatsStmt.bindLong(10, story.pageCount);
			updateStoryStatsStmt.bindString(11, story.storyId);

			BookWriterTools.requestBackup(context);
			
			updateStoryStatsStmt.executeUpdateDelete();

			return true;
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateStoryStats", ex);
		}

		return false;
	}

	/**
	 * Rewrites every story column except UserID, CreatedDate and ReadPosition. Returns the count
	 * of rows changed, or -1.
	 */
	public final long updateStory(Story story) {
		try {
			updateStoryStmt.bindString(1, story.userName);
			updateStoryStmt.bindString(2, story.title);
			updateStoryStmt.bindLong(3, story.version);
			updateStoryStmt.bindLong(4, story.storyType);
			updateStoryStmt.bindString(5, story.language);
			updateStoryStmt.bindString(6, story.getChaptersJson());
			updateStoryStmt.bindLong(7, story.ageRating);
			updateStoryStmt.bindDouble(8, story.averageRating);
			updateStoryStmt.bindLong(9, story.subscribers);
			updateStoryStmt.bindLong(10, story.numRatings);
			if (story.synopsis == null)
				updateStoryStmt.bindNull(11);
			else
				updateStoryStmt.bindString(11, story.synopsis);
			if (story.narration == null)
				updateStoryStmt.bindNull(12);
			else
				updateStoryStmt.bindString(12, story.narration);
			if (story.script == null)
				updateStoryStmt.bindNull(13);
			else
				updateStoryStmt.bindString(13, story.script);
			if (story.font == null)
				updateStoryStmt.bindNull(14);
			else
				updateStoryStmt.bindString(14, story.font);
			updateStoryStmt.bindLong(15, story.pageCount);
			updateStoryStmt.bindString(16, story.storyId);

			BookWriterTools.requestBackup(context);
			
			return updateStoryStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateStory", ex);
		}

		return -1;
	}

	/**
	 * The position is stored as text. A null value throws inside bindString, and the call returns
	 * -1.
	 */
	public final long updateStoryReadPosition(Story story) {
		try {
			updateStoryReadPositionStmt.bindString(1, story.readPosition);
			updateStoryReadPositionStmt.bindString(2, story.storyId);

			BookWriterTools.requestBackup(context);
			
			return updateStoryReadPositionStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateStoryReadPosition", ex);
		}

		return -1;
	}

	/**
	 * Removes the story row only; a book imported from it keeps its own copy.
	 */
	public final long deleteStory(Story story)
	{
		try {
			deleteStoryStmt.bindString(1, story.storyId);

			BookWriterTools.requestBackup(context);
			
			return deleteStoryStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "DataHelper - deleteStory", ex);
		}

		return -1;
	}

	/**
	 * The id is bound as a query argument instead of being spliced into the SQL. A null id or a
	 * missing db returns null without running a query.
	 */
	public final Story getStory(String storyID) {
		try {
			if (db != null && storyID != null) {
				ArrayList<Story> stories = queryStories("SELECT * FROM T_STORIES WHERE StoryID = ?", storyID);

				if (stories != null && stories.size() > 0)
					return stories.get(0);
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getStory", ex);
		}

		return null;
	}

	/**
	 * Maps story rows into Story objects. param, when present, fills the single ? in the SQL; with
	 * null, the SQL must hold no ?. A NULL ReadPosition becomes an empty string.
	 */
	private ArrayList<Story> queryStories(String sql, String param)
	{
		ArrayList<Story> stories = new ArrayList<Story>();

		try {
			if (db != null) {
				Cursor c = null;

				if (param == null)
					c = db.rawQuery(sql, null);
				else
					c = db.rawQuery(sql, new String[]{ param });

				if (c.moveToFirst()) {
					int storyIDColumn = c.getColumnIndex("StoryID");
					int userIDColumn = c.getColumnIndex("UserID");
					int userNameColumn = c.getColumnIndex("UserName");
					int titleColumn = c.getColumnIndex("Title");
					int versionColumn = c.getColumnIndex("Version");
					int storyTypeColumn = c.getColumnIndex("StoryType");
					int languageColumn = c.getColumnIndex("Language");
					int textColumn = c.getColumnIndex("Text");
					int createdDateColumn = c.getColumnIndex("CreatedDate");
					int ageRatingColumn = c.getColumnIndex("AgeRating");
					int averageRatingColumn = c.getColumnIndex("AverageRating");
					int subscribersColumn = c.getColumnIndex("Subscribers");
					int numRatingsColumn = c.getColumnIndex("NumRatings");
					int synopsisColumn = c.getColumnIndex("Synopsis");
					int categoryColumn = c.getColumnIndex("Category");
					int coverImageColumn = c.getColumnIndex("CoverImage");
					int readPositionColumn = c.getColumnIndex("ReadPosition");
					int fontColumn = c.getColumnIndex("Font");
					int pageCountColumn = c.getColumnIndex("WordCount");

					do {
						Calendar createdDate = BookWriterTools.parseDate(c.getString(createdDateColumn), DateFormatType.DB);
						stories.add(new Story(
								c.getString(storyIDColumn),
								c.getString(userIDColumn), 
								c.getString(userNameColumn),
								c.getString(titleColumn),
								c.getInt(versionColumn),
								c.getInt(storyTypeColumn),
								c.getString(languageColumn),
								c.getString(textColumn),
								createdDate,
								c.getInt(ageRatingColumn),
								c.getDouble(averageRatingColumn),
								c.getInt(subscribersColumn),
								c.getInt(numRatingsColumn),
								true,
								c.isNull(synopsisColumn) ? null : c.getString(synopsisColumn),
										c.isNull(categoryColumn) ? null : c.getString(categoryColumn),
												c.isNull(coverImageColumn) ? null : c.getString(coverImageColumn),
														c.isNull(readPositionColumn) ? "" : c.getString(readPositionColumn),
																c.isNull(fontColumn) ? null : c.getString(fontColumn),
																		c.getInt(pageCountColumn)
								));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parseStories", ex);
		}

		return stories;
	}

	/**
	 * All stored stories, sorted by title.
	 */
	public final ArrayList<Story> getStories()
	{
		ArrayList<Story> stories = new ArrayList<Story>();

		try
		{
			stories = queryStories("SELECT * FROM T_STORIES ORDER BY Title", null);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getStories", ex);
		}

		return stories;
	}

	/**
	 * Adds a name with a NameID assigned by the database and flags the book's collaboration as
	 * updated. All six strings must be non-null. Returns the new row id, or -1.
	 */
	public final long insertName(int bookID, String type, String part1, String part2, String part3, String part4, String part5) {
		try {
			insertNameStmt.bindLong(1, bookID);
			insertNameStmt.bindString(2, type);
			insertNameStmt.bindString(3, part1);
			insertNameStmt.bindString(4, part2);
			insertNameStmt.bindString(5, part3);
			insertNameStmt.bindString(6, part4);
			insertNameStmt.bindString(7, part5);

			BookWriterTools.requestBackup(context);
			
			markBookUpdated(bookID);

			return insertNameStmt.executeInsert();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertName", ex);
		}

		return -1;
	}

	/**
	 * Inserts a name with a NameID chosen by the caller, for imports. Returns false on a clash or
	 * any other failure, so the importer can retry with a new id. It does not flag the book as
	 * updated.
	 */
	private boolean importName(int bookID, int nameID, String type, String part1, String part2, String part3, String part4, String part5)
	{
		try {
			importNameStmt.bindLong(1, bookID);
			importNameStmt.bindLong(2, nameID);
			importNameStmt.bindString(3, type);
			importNameStmt.bindString(4, part1);
			importNameStmt.bindString(5, part2);
			importNameStmt.bindString(6, part3);
			importNameStmt.bindString(7, part4);
			importNameStmt.bindString(8, part5);

			importNameStmt.executeInsert();

			return true;
		} catch (SQLiteConstraintException ex) {
			String message = "bookID : " + String.valueOf(bookID) + "\r\n" + "NameID : " + String.valueOf(nameID);

			BookWriterTools.logExceptionWithDetails(context, "BW.DataHelper.importName", message, ex);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.importName", ex);
		}

		return false;
	}

	/**
	 * Rewrites the type and five parts of one name, found by NameID. Returns the count of rows
	 * changed, or -1.
	 */
	public final long updateName(Name name) {
		try {
			updateNameStmt.bindString(1, name.type);
			updateNameStmt.bindString(2, name.part1);
			updateNameStmt.bindString(3, name.part2);
			updateNameStmt.bindString(4, name.part3);
			updateNameStmt.bindString(5, name.part4);
			updateNameStmt.bindString(6, name.part5);
			updateNameStmt.bindLong(7, name.nameId);

			BookWriterTools.requestBackup(context);
			
			markBookUpdated(name.order);

			return updateNameStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateName", ex);
		}

		return -1;
	}

	/**
	 * Returns each distinct name Type used in the book, sorted, one entry per type.
	 */
	public final ArrayList<String> getGroupNames(int bookID) {
		ArrayList<String> groupNames = new ArrayList<String>();

		try {
			if (db != null) {
				String sql = "SELECT DISTINCT Type FROM T_NAMES WHERE BookID = ? ORDER BY Type";
				sql = sql.replace(placeholder, String.valueOf(bookID));

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						groupNames.add(c.getString(0));
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getGroupNames", ex);
		}

		return groupNames;
	}

	/**
	 * Removes every name of the book. Failures are logged with logMessage and never thrown, so the
	 * delete and import steps that follow still run.
	 */
	private void deleteAllNames(int bookID)
	{
		try {
			deleteAllNamesStmt.bindLong(1, bookID);

			deleteAllNamesStmt.executeUpdateDelete();
		} 
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logMessage(context, "BW.DataHelper.deleteAllNames", BookWriterTools.stackTraceToString(ex.toString(), ex.getStackTrace()));
		}
	}

	/**
	 * Removes one name by NameID. Returns the count of rows deleted, or -1.
	 */
	public final long deleteName(Name name) {
		try {
			deleteNameStmt.bindLong(1, name.nameId);

			markBookUpdated(name.order);

			BookWriterTools.requestBackup(context);
			
			return deleteNameStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteName", ex);
		}

		return -1;
	}

	/**
	 * All names of the book, sorted by Type and then Part1.
	 */
	public final ArrayList<Name> getNames(int bookID) {
		ArrayList<Name> names = new ArrayList<Name>();

		try {
			if (db != null) {
				String sql = "SELECT * FROM T_NAMES WHERE BookID = ? ORDER BY Type, Part1";
				sql = sql.replace(placeholder, String.valueOf(bookID));

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int nameIDColumn = c.getColumnIndex("NameID");
					int bookIDColumn = c.getColumnIndex("BookID");
					int typeColumn = c.getColumnIndex("Type");
					int part1Column = c.getColumnIndex("Part1");
					int part2Column = c.getColumnIndex("Part2");
					int part3Column = c.getColumnIndex("Part3");
					int part4Column = c.getColumnIndex("Part4");
					int part5Column = c.getColumnIndex("Part5");

					do {
						names.add(new Name(
								c.getInt(nameIDColumn),
								c.getInt(bookIDColumn),
								c.getString(typeColumn),
								c.getString(part1Column),
								c.getString(part2Column),
								c.getString(part3Column),
								c.getString(part4Column),
								c.getString(part5Column)));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getNames", ex);
		}

		return names;
	}

	/**
	 * Returns the name with this id, or null if it is absent; if several rows matched, the last
	 * one read is kept. The imports treat a non-null result as a clash.
	 */
	public final Name getName(int nameID) {
		Name name = null;

		try {
			if (db != null) {
				String sql = "SELECT * FROM T_NAMES WHERE NameID = ? ORDER BY Type, Part1";
				sql = sql.replace(placeholder, String.valueOf(nameID));

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int nameIDColumn = c.getColumnIndex("NameID");
					int bookIDColumn = c.getColumnIndex("BookID");
					int typeColumn = c.getColumnIndex("Type");
					int part1Column = c.getColumnIndex("Part1");
					int part2Column = c.getColumnIndex("Part2");
					int part3Column = c.getColumnIndex("Part3");
					int part4Column = c.getColumnIndex("Part4");
					int part5Column = c.getColumnIndex("Part5");

					do {
						name = new Name(
								c.getInt(nameIDColumn),
								c.getInt(bookIDColumn),
								c.getString(typeColumn),
								c.getString(part1Column),
								c.getString(part2Column),
								c.getString(part3Column),
								c.getString(part4Column),
								c.getString(part5Column));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getName", ex);
		}

		return name;
	}

	/**
	 * Taken over every book's names. Returns -1 when db is null or the query fails.
	 */
	private int getMaxNameID()
	{
		int maxNameID = -1;

		try {
			if (db != null) {
				String sql = "SELECT Max(NameID) FROM T_NAMES";

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						maxNameID = c.getInt(0);
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxNameID", ex);
		}

		return maxNameID;
	}

	/**
	 * Saves the chapter's current state as a new version and flags the book's collaboration as
	 * updated.
	 */
	public final boolean saveChapter(Chapter chapter)
	{
		return updateChapter(chapter, true);
	}

	/**
	 * Writes the chapter as a new row with a version one above its highest stored version, then
	 * clears Current on every other version. History is kept, and only the new row stays current.
	 * Example: chapter 7 with versions 1 to 3 gets version 4, and versions 1 to 3 get Current = 0.
	 * A constraint failure recomputes the version and retries, up to 10 attempts. Returns true
	 * only when the insert succeeded.
	 */
	private boolean updateChapter(Chapter chapter, boolean markForUpdate) {
		int tries = 0;

		while (true) {
			try {
				int version = this.getMaxChapterVersion(chapter.chapterId) + 1;

				insertChapterStmt.bindLong(1, chapter.bookId);
				insertChapterStmt.bindLong(2, chapter.chapterId);
				insertChapterStmt.bindLong(3, version);

				if (chapter.name != null)
					insertChapterStmt.bindString(4, chapter.name);
				else
					insertChapterStmt.bindNull(4);

				insertChapterStmt.bindLong(5, chapter.number);
				// ChangeDate is always the time of this save, not the chapter's lastModified.
				insertChapterStmt.bindString(6, dateFormat.format(new Date()));
				insertChapterStmt.bindString(7, chapter.getScript());

				BookWriterTools.requestBackup(context);
				
				if (markForUpdate)
					markBookUpdated(chapter.bookId);

				insertChapterStmt.executeInsert();

				// Runs after the insert, so the previous current version stays current if the
				// insert fails.
				updateAllOldChapters(chapter.chapterId, version);

				return true;
			} catch (SQLiteConstraintException ex) {
				tries++;

				if (tries < 10)
					continue;
			} catch (SQLiteDiskIOException ex) {
				notifyContextError(context);
			} catch (Exception ex) {
				BookWriterTools.logException(context, "BW.DataHelper.updateChapter", ex);
			}

			break;
		}

		return false;
	}

	/**
	 * Moves a chapter to a new number by shifting only the chapters between its old and new
	 * numbers, then saves it as a new version at the new number. Example: moving 5 to 2 turns 2,
	 * 3, 4 into 3, 4, 5; moving 2 to 5 turns 3, 4, 5 into 2, 3, 4. Exceptions from the shift
	 * statements are not caught here. The collaboration is flagged even when the number does not
	 * change.
	 */
	public final void setChapterNumber(Chapter chapter, int position)
	{
		if (chapter.number != position)
		{
			if (position < chapter.number)
			{
				// The shift statements match every row of the book in the range, old versions
				// included.
				shiftChapterNumbersUpStmt.bindLong(1, chapter.bookId);
				shiftChapterNumbersUpStmt.bindLong(2, position);
				shiftChapterNumbersUpStmt.bindLong(3, chapter.number);
				shiftChapterNumbersUpStmt.executeUpdateDelete();
			}
			else
			{
				shiftChapterNumbersDownStmt.bindLong(1, chapter.bookId);
				shiftChapterNumbersDownStmt.bindLong(2, chapter.number);
				shiftChapterNumbersDownStmt.bindLong(3, position);
				shiftChapterNumbersDownStmt.executeUpdateDelete();
			}

			chapter.number = position;
			updateChapter(chapter, true);
			chapter.incrementVersion();
		}

		markBookUpdated(chapter.bookId);

		BookWriterTools.requestBackup(context);
	}

	/**
	 * A drop in the chapter list: movedUp (dragged towards the end) raises the chapter's number by
	 * difference, otherwise lowers it. Example: chapter 3 dragged 2 rows down becomes chapter 5.
	 */
	public final void reorderChapters(Chapter chapter, int difference, boolean movedUp)
	{
		setChapterNumber(chapter, movedUp ? chapter.number + difference : chapter.number - difference);
	}

	/**
	 * Inserts a chapter under a fresh ChapterID, trying twice, and flags the book's collaboration.
	 * The chapter's own version, number and lastModified are kept.
	 */
	public final void insertChapter(int bookID, Chapter chapter)
	{
		if (!tryInsertChapter(bookID, chapter, true))
			tryInsertChapter(bookID, chapter, true);
	}

	/**
	 * Gives the chapter the ChapterID max plus one, replacing any id it had, and inserts it with
	 * its own version and number; the new id stays on the object. A constraint failure recomputes
	 * the id and retries; after 20 failures it gives up and returns false. A null lastModified
	 * stores the current time.
	 */
	private boolean tryInsertChapter(int bookID, Chapter chapter, boolean markForUpdate) {
		int tries = 0;

		try {
			while (true) {
				try {
					chapter.chapterId = getMaxChapterID() + 1;

					insertChapterStmt.bindLong(1, bookID);
					insertChapterStmt.bindLong(2, chapter.chapterId);
					insertChapterStmt.bindLong(3, chapter.version);

					if (chapter.name == null)
						insertChapterStmt.bindNull(4);
					else
						insertChapterStmt.bindString(4, chapter.name);

					insertChapterStmt.bindLong(5, chapter.number);

					if (chapter.lastModified == null)
						insertChapterStmt.bindString(6, dateFormat.format(new Date()));
					else
						insertChapterStmt.bindString(6, dateFormat.format(chapter.lastModified.getTime()));

					insertChapterStmt.bindString(7, chapter.getScript());

					insertChapterStmt.executeInsert();

					BookWriterTools.requestBackup(context);

					if (markForUpdate)
						markBookUpdated(bookID);

					return true;
				}
				catch (SQLiteConstraintException ex) {
					tries++;

					if (tries >= 20)
						break;
				}
			}
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertChapter(int, Chapter, bool)", ex);
		}

		return false;
	}

	/**
	 * Adds an empty chapter at version 1, with an empty name and script. Position -1 appends after
	 * the highest current number; any other position first moves every chapter at or above it up
	 * by one. Example: with chapters 1 to 4, position 2 turns the old 2, 3, 4 into 3, 4, 5 and
	 * makes the new chapter 2, while position -1 gives 5. Returns the new row id, or -1.
	 */
	public final long insertChapterAt(int bookID, int position) {
		try {
			// The id is taken before the insert and, unlike tryInsertChapter, is not retried on a
			// clash.
			int chapterID = getMaxChapterID() + 1;
			int nextNumber = -1;

			if (position == -1)
			{
				nextNumber = getMaxChapterNumber(bookID) + 1;
			}
			else
			{
				incrementChapterNumbersFromStmt.bindLong(1, bookID);
				incrementChapterNumbersFromStmt.bindLong(2, position);
				incrementChapterNumbersFromStmt.executeUpdateDelete();

				nextNumber = position;
			}

			insertChapterStmt.bindLong(1, bookID);
			insertChapterStmt.bindLong(2, chapterID);
			insertChapterStmt.bindLong(3, 1);
			insertChapterStmt.bindString(4, "");
			insertChapterStmt.bindLong(5, nextNumber);
			insertChapterStmt.bindString(6, dateFormat.format(new Date()));
			insertChapterStmt.bindString(7, "");

			BookWriterTools.requestBackup(context);

			markBookUpdated(bookID);
			
			return insertChapterStmt.executeInsert();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertChapter(int, int)", ex);
		}

		return -1;
	}

	/**
	 * Returns the count of older rows that lost their Current flag, or -1 on failure.
	 */
	private int updateAllOldChapters(int chapterID, int version) {
		try {
			updateOldChaptersStmt.bindLong(1, chapterID);
			updateOldChaptersStmt.bindLong(2, version);

			return updateOldChaptersStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updateAllOldChapters", ex);
		}

		return -1;
	}

	/**
	 * Taken over every book's chapters, not just one book's. Returns -1 when db is null or the
	 * query fails.
	 */
	private int getMaxChapterID()
	{
		int maxChapterID = -1;

		try
		{
			if (db != null)
			{
				String sql = "SELECT Max(ChapterID) FROM T_CHAPTERS";

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						maxChapterID = c.getInt(0);
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxChapterID", ex);
		}

		return maxChapterID;
	}

	/**
	 * Only current rows count, so deleted chapters do not hold a number at the end.
	 */
	private int getMaxChapterNumber(int bookID)
	{
		int maxChapterNumber = -1;

		try
		{
			if (db != null)
			{
				String sql = "SELECT Max(ChapterNumber) FROM T_CHAPTERS WHERE BookID = ? and Current = 1";
				sql = sql.replace(placeholder, String.valueOf(bookID));

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						maxChapterNumber = c.getInt(0);
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		}
		catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxChapterNumber", ex);
		}

		return maxChapterNumber;
	}

	/**
	 * Counts every version row of the chapter, current or not, so max plus one is above any stored
	 * version.
	 */
	private int getMaxChapterVersion(int chapterID)
	{
		int maxChapterVersion = -1;

		try
		{
			if (db != null)
			{
				String sql = "SELECT Max(Version) FROM T_CHAPTERS WHERE ChapterID = ?";
				sql = sql.replace(placeholder, String.valueOf(chapterID));

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						maxChapterVersion = c.getInt(0);
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		}
		catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxChapterNumber", ex);
		}

		return maxChapterVersion;
	}

	/**
	 * Soft-deletes a chapter: later chapters move down one number, and the chapter's current row
	 * loses its Current flag. All versions stay for getDeletedChapters and undeleteChapter.
	 * Returns the count of rows unflagged. Example: deleting 3 out of 1 to 5 leaves the others
	 * numbered 1 to 4.
	 */
	public final long deleteChapter(int bookID, int chapterID, int chapterNumber) {
		try {
			decrementChapterNumbersStmt.bindLong(1, bookID);
			decrementChapterNumbersStmt.bindLong(2, chapterNumber);
			decrementChapterNumbersStmt.executeUpdateDelete();

			unmarkCurrentChapterStmt.bindLong(1, chapterID);			

			markBookUpdated(bookID);

			BookWriterTools.requestBackup(context);
			
			return unmarkCurrentChapterStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteChapter", ex);
		}

		return -1;
	}

	/**
	 * Restores a deleted chapter at chapterNumber. Other chapters numbered at or above it move up
	 * one, and then the given version becomes current. Example: restoring a chapter at 3 turns the
	 * current 3 and 4 into 4 and 5.
	 */
	public final long undeleteChapter(int bookID, int chapterID, int chapterNumber, int version) {
		try {
			incrementChapterNumbersStmt.bindLong(1, bookID);
			incrementChapterNumbersStmt.bindLong(2, chapterNumber);
			incrementChapterNumbersStmt.bindLong(3, chapterID);
			incrementChapterNumbersStmt.executeUpdateDelete();

			setCurrentChapterStmt.bindLong(1, chapterID);
			setCurrentChapterStmt.bindLong(2, version);

			markBookUpdated(bookID);

			BookWriterTools.requestBackup(context);
			
			return setCurrentChapterStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.undeleteChapter", ex);
		}

		return -1;
	}

	/**
	 * The current version of each chapter, in number order.
	 */
	public final ArrayList<Chapter> getChapters(int bookID) {
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();

		try {
			String sql = "SELECT * FROM T_CHAPTERS WHERE BookID = ? AND Current = 1 ORDER BY ChapterNumber";
			sql = sql.replace(placeholder, String.valueOf(bookID));

			chapters = parseChapters(sql);
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getChapters", ex);
		}

		return chapters;
	}

	/**
	 * For each chapter of the book that has no current row, returns its highest-version row. The
	 * inner query groups non-current rows by ChapterID and keeps only chapters whose LEFT JOIN
	 * finds no current row. The outer join then fetches the row at that maximum version. Example:
	 * chapter 9 with versions 1 to 4, all non-current, yields version 4.
	 */
	public final ArrayList<Chapter> getDeletedChapters(int bookID)
	{
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();

		try
		{
			String sql = "select cha.*  from T_Chapters cha inner join (" +
					"select tmax.ChapterID, max(tmax.Version) as MaxVersion from T_Chapters tmax left join T_Chapters curr on tmax.ChapterID = curr.ChapterID " +
					"\tand curr.Current = 1 where tmax.Current = 0 " +
					"\tand curr.ChapterID is null " +
					"\tand tmax.BookID = ? group by tmax.ChapterID" +
					") max " +
					"\ton cha.ChapterID = max.ChapterID " +
					"\tand cha.Version = max.MaxVersion";
			sql = sql.replace(placeholder, String.valueOf(bookID));

			chapters = parseChapters(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		}
		catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getDeletedChapters", ex);
		}

		return chapters;
	}

	/**
	 * The current version only, so this returns null for a deleted chapter.
	 */
	public final Chapter getChapter(int chapterID) {
		Chapter chapter = null;
		ArrayList<Chapter> chapters = null;

		try {
			String sql = "SELECT * FROM T_CHAPTERS WHERE ChapterID = ? AND Current = 1";
			sql = sql.replace(placeholder, String.valueOf(chapterID));

			chapters = parseChapters(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getChapter", ex);
		}

		if (chapters != null && chapters.size() > 0)
			chapter = chapters.get(0);

		return chapter;
	}

	/**
	 * Returns any version, current or not. replaceFirst fills the two markers in order, so chapter
	 * 7, version 3 gives "ChapterID = 7 AND Version = 3".
	 */
	public final Chapter getChapterVersion(int chapterID, int version) {
		Chapter chapter = null;
		ArrayList<Chapter> chapters = null;

		try {
			String sql = "SELECT * FROM T_CHAPTERS WHERE ChapterID = ? AND Version = ?";
			sql = sql.replaceFirst(placeholderPattern, String.valueOf(chapterID));
			sql = sql.replaceFirst(placeholderPattern, String.valueOf(version));

			chapters = parseChapters(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {			
			BookWriterTools.logException(context, "BW.DataHelper.getChapterVersion", ex);
		}

		if (chapters != null && chapters.size() > 0)
			chapter = chapters.get(0);

		return chapter;
	}

	/**
	 * Every version of the chapter, newest first; ChangeDate text sorts in time order because of
	 * the dateFormat pattern.
	 */
	public final ArrayList<Chapter> getChapterHistory(int chapterID)
	{
		ArrayList<Chapter> chapters = null;

		try
		{
			String sql = "SELECT * FROM T_CHAPTERS WHERE ChapterID = ? ORDER BY ChangeDate DESC";
			sql = sql.replace(placeholder, String.valueOf(chapterID));

			chapters = parseChapters(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getChapterHistory", ex);
		}

		return chapters;
	}

	/**
	 * Shared row mapper for all chapter queries. Columns are found by name, so any query that
	 * returns the T_CHAPTERS columns works.
	 */
	private ArrayList<Chapter> parseChapters(String sql)
	{
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int chapterIDColumn = c.getColumnIndex("ChapterID");
					int bookIDColumn = c.getColumnIndex("BookID");
					int numberColumn = c.getColumnIndex("ChapterNumber");
					int versionColumn = c.getColumnIndex("Version");
					int lastModifiedColumn = c.getColumnIndex("ChangeDate");
					int scriptColumn = c.getColumnIndex("Script");
					int nameColumn = c.getColumnIndex("ChapterName");

					do {
						Calendar lastModified = BookWriterTools.parseDate(c.getString(lastModifiedColumn), DateFormatType.DB);

						chapters.add(new Chapter(
								c.getInt(chapterIDColumn),
								c.getInt(bookIDColumn),
								c.getString(nameColumn),
								c.getInt(numberColumn),
								c.getInt(versionColumn),
								lastModified,
								c.getString(scriptColumn)));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parseChapters", ex);
		}

		return chapters;	
	}

	/**
	 * The book's plotlines in position order.
	 */
	public final ArrayList<Plotline> getPlotlines(int bookID)
	{
		ArrayList<Plotline> plotlines = new ArrayList<Plotline>();

		try
		{
			String sql = "SELECT * FROM T_PLOTLINES WHERE BookID = ? ORDER BY Position";
			sql = sql.replace(placeholder, String.valueOf(bookID));

			plotlines = parsePlotlines(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getPlotlines", ex);
		}

		return plotlines;
	}

	/**
	 * Returns an empty list when db is null or the query fails.
	 */
	private ArrayList<Plotline> parsePlotlines(String sql)
	{
		ArrayList<Plotline> plotlines = new ArrayList<Plotline>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int plotlineIDColumn = c.getColumnIndex("PlotlineID");
					int bookIDColumn = c.getColumnIndex("BookID");
					int titleColumn = c.getColumnIndex("Title");
					int positionColumn = c.getColumnIndex("Position");

					do {
						plotlines.add(new Plotline(
								c.getInt(plotlineIDColumn),
								c.getInt(bookIDColumn),
								c.getString(titleColumn),
								c.getInt(positionColumn)));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parsePlotlines", ex);
		}

		return plotlines;
	}

	/**
	 * Adds a plotline with a PlotlineID assigned by the database. Returns the new row id, or -1.
	 */
	public final long insertPlotline(int bookID, String title, int position)
	{
		try
		{
			insertPlotlineStmt.bindLong(1, bookID);
			insertPlotlineStmt.bindString(2, title);
			insertPlotlineStmt.bindLong(3, position);

			BookWriterTools.requestBackup(context);

			markBookUpdated(bookID);

			return insertPlotlineStmt.executeInsert();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertPlotline", ex);
		}

		return -1;
	}

	/**
	 * Inserts a plotline with a PlotlineID chosen by the caller. Returns false on a clash or any
	 * other failure, logging it, so importCollaboration can retry with another id.
	 */
	private boolean importPlotline(int plotlineID, int bookID, String title, int position)
	{
		try
		{
			importPlotlineStmt.bindLong(1, plotlineID);
			importPlotlineStmt.bindLong(2, bookID);
			importPlotlineStmt.bindString(3, title);
			importPlotlineStmt.bindLong(4, position);

			BookWriterTools.requestBackup(context);

			importPlotlineStmt.executeInsert();

			return true;
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.importPlotline", ex);
		}

		return false;
	}

	/**
	 * Writes the title and position of one plotline. Returns the count of rows changed, or -1.
	 */
	public final long updatePlotline(Plotline plotline, String title, int position)
	{
		try
		{
			updatePlotlineStmt.bindString(1, title);
			updatePlotlineStmt.bindLong(2, position);
			updatePlotlineStmt.bindLong(3, plotline.plotlineId);

			BookWriterTools.requestBackup(context);

			markBookUpdated(plotline.storyId);

			return updatePlotlineStmt.executeUpdateDelete();		
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updatePlotline", ex);
		}

		return -1;
	}

	/**
	 * Items are deleted first, so none are left pointing at the removed plotline. Returns the
	 * count of plotline rows deleted.
	 */
	public final long deletePlotline(Plotline plotline)
	{
		try
		{
			deletePlotlineItemsStmt.bindLong(1, plotline.plotlineId);
			deletePlotlineItemsStmt.executeUpdateDelete();

			deletePlotlineStmt.bindLong(1, plotline.plotlineId);

			markBookUpdated(plotline.storyId);

			BookWriterTools.requestBackup(context);

			return deletePlotlineStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deletePlotline", ex);
		}

		return -1;
	}

	/**
	 * Failures are logged and not thrown, so callers such as destroyBook carry on.
	 */
	private void deleteAllPlotlines(int bookID)
	{
		try {
			deleteAllPlotlineItemsStmt.bindLong(1, bookID);
			deleteAllPlotlineItemsStmt.executeUpdateDelete();

			deleteAllPlotlinesStmt.bindLong(1, bookID);
			deleteAllPlotlinesStmt.executeUpdateDelete();
		} 
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logMessage(context, "BW.DataHelper.deleteAllPlotlines", BookWriterTools.stackTraceToString(ex.toString(), ex.getStackTrace()));
		}
	}

	/**
	 * Joins through T_PLOTLINES because items carry only a PlotlineID. Results are grouped by
	 * plotline, each group in position order.
	 */
	public final ArrayList<PlotlineItem> getPlotlineItems(int bookID)
	{
		ArrayList<PlotlineItem> plotlineItems = new ArrayList<PlotlineItem>();

		try
		{
			String sql = "SELECT i.* FROM T_PLOTLINES p INNER JOIN T_PLOTLINEITEMS i on p.PlotlineID = i.PlotlineID WHERE p.BookID = ? ORDER BY i.PlotlineID, i.Position";
			sql = sql.replace(placeholder, String.valueOf(bookID));

			plotlineItems = parsePlotlineItems(sql);
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getPlotlineItems", ex);
		}

		return plotlineItems;
	}

	/**
	 * Shared mapper for item rows; the columns are found by name.
	 */
	private ArrayList<PlotlineItem> parsePlotlineItems(String sql)
	{
		ArrayList<PlotlineItem> plotlineItems = new ArrayList<PlotlineItem>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int plotlineItemIDColumn = c.getColumnIndex("PlotlineItemID");
					int plotlineIDColumn = c.getColumnIndex("PlotlineID");
					int titleColumn = c.getColumnIndex("Title");
					int positionColumn = c.getColumnIndex("Position");

					do {
						plotlineItems.add(new PlotlineItem(
								c.getInt(plotlineItemIDColumn),
								c.getInt(plotlineIDColumn),
								c.getString(titleColumn),
								c.getInt(positionColumn)));

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parsePlotlineItems", ex);
		}

		return plotlineItems;
	}

	/**
	 * Taken over every book's plotlines. Returns -1 when db is null or the query fails.
	 */
	private int getMaxPlotlineID()
	{
		int maxPlotlineID = -1;

		try {
			if (db != null) {
				String sql = "SELECT Max(PlotlineID) FROM T_PLOTLINES";

				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					do {
						maxPlotlineID = c.getInt(0);
					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getMaxPlotlineID", ex);
		}

		return maxPlotlineID;
	}

	/**
	 * bookID is used only to flag the collaboration; the row itself stores only plotlineID.
	 */
	public final long insertPlotlineItem(int bookID, int plotlineID, String title, int position)
	{
		try
		{
			insertPlotlineItemStmt.bindLong(1, plotlineID);
			insertPlotlineItemStmt.bindString(2, title);
			insertPlotlineItemStmt.bindLong(3, position);

			BookWriterTools.requestBackup(context);

			markBookUpdated(bookID);

			return insertPlotlineItemStmt.executeInsert();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertPlotlineItem", ex);
		}

		return -1;
	}

	/**
	 * Writes the title and position of one item, found by id, and flags the book.
	 */
	public final long updatePlotlineItem(int bookID, int plotlineItemID, String title, int position) {
		try {
			updatePlotlineItemStmt.bindString(1, title);
			updatePlotlineItemStmt.bindLong(2, position);
			updatePlotlineItemStmt.bindLong(3, plotlineItemID);

			BookWriterTools.requestBackup(context);

			markBookUpdated(bookID);

			return updatePlotlineItemStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.updatePlotlineItem", ex);
		}

		return -1;
	}

	/**
	 * Removes one item by id. Returns the count of rows deleted, or -1.
	 */
	public final long deletePlotlineItem(int bookID, PlotlineItem plotlineItem) {
		try {
			deletePlotlineItemStmt.bindLong(1, plotlineItem.plotlineItemId);

			markBookUpdated(bookID);

			BookWriterTools.requestBackup(context);
			
			return deletePlotlineItemStmt.executeUpdateDelete();
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deletePlotlineItem", ex);
		}

		return -1;
	}

	/**
	 * Moves a plotline using the same scheme as setChapterNumber, with plotline.storyId bound as
	 * the BookID of the shift statements. Example: moving position 4 to 1 turns 1, 2, 3 into 2, 3,
	 * 4. Errors from the shift statements propagate to the caller.
	 */
	public final void setPlotlinePosition(Plotline plotline, int position)
	{
		if (plotline.position != position)
		{			
			if (position < plotline.position)
			{
				incrementPlotlinePositionsStmt.bindLong(1, plotline.storyId);
				incrementPlotlinePositionsStmt.bindLong(2, position);
				incrementPlotlinePositionsStmt.bindLong(3, plotline.position);
				incrementPlotlinePositionsStmt.executeUpdateDelete();
			}
			else
			{
				decrementPlotlinePositionsStmt.bindLong(1, plotline.storyId);
				decrementPlotlinePositionsStmt.bindLong(2, plotline.position);
				decrementPlotlinePositionsStmt.bindLong(3, position);
				decrementPlotlinePositionsStmt.executeUpdateDelete();
			}

			plotline.position = position;
			updatePlotline(plotline, plotline.title, plotline.position);
		}

		markBookUpdated(plotline.storyId);

		BookWriterTools.requestBackup(context);
	}

	/**
	 * Swaps an item with its neighbour; direction is added to its position, for example -1 to move
	 * up. The item at the target position first takes this item's old position, and then this item
	 * is written at the target. Example: for an item at 3 with direction -1, the item at 2 becomes
	 * 3 and this one becomes 2. Updating this item first would leave two items at 2 and move both.
	 */
	public final void setPlotlineItemPosition(int bookID, PlotlineItem plotlineItem, int direction)
	{
		updatePlotlineItemPositionStmt.bindLong(1, plotlineItem.position);
		updatePlotlineItemPositionStmt.bindLong(2, plotlineItem.plotlineId);
		updatePlotlineItemPositionStmt.bindLong(3, plotlineItem.position + direction);
		updatePlotlineItemPositionStmt.executeUpdateDelete();

		updatePlotlineItem(bookID, plotlineItem.plotlineItemId, plotlineItem.title, plotlineItem.position + direction);

		BookWriterTools.requestBackup(context);
	}

	/**
	 * Favourite authors sorted by user name, or an empty list on failure.
	 */
	public final ArrayList<User> getFavouriteAuthors()
	{
		ArrayList<User> authors = new ArrayList<User>();

		try
		{
			authors = parseAuthors("SELECT * FROM T_AUTHORS ORDER BY UserName");
		}
		catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.getFavouriteAuthors", ex);
		}

		return authors;
	}

	/**
	 * Maps author rows into User objects; the columns are found by name.
	 */
	private ArrayList<User> parseAuthors(String sql)
	{
		ArrayList<User> users = new ArrayList<User>();

		try {
			if (db != null) {
				Cursor c = db.rawQuery(sql, null);

				if (c.moveToFirst()) {
					int userIDColumn = c.getColumnIndex("UserID");
					int userNameColumn = c.getColumnIndex("UserName");
					int locationColumn = c.getColumnIndex("Location");
					int biographyColumn = c.getColumnIndex("Biography");
					int numStoriesColumn = c.getColumnIndex("NumStories");
					int followersColumn = c.getColumnIndex("Followers");

					do {
						User user = new User(
								c.getString(userIDColumn),
								c.getString(userNameColumn),
								c.getString(locationColumn),
								c.getString(biographyColumn),
								c.getInt(numStoriesColumn),
								c.getInt(followersColumn)
								);

						users.add(user);

					} while (c.moveToNext());
				}

				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.parseUsers", ex);
		}

		return users;
	}

	/**
	 * Replaces the whole list: it clears the table, then inserts each author and carries on past
	 * failed inserts. Returns false when the clear fails, and true only when every insert
	 * succeeded. An empty list just clears the table and returns true.
	 */
	public final boolean saveFavouriteAuthors(ArrayList<User> authors)
	{
		try
		{
			if (deleteAllAuthors())
			{
				boolean success = true;

				for (User u : authors)
				{
					if (!insertAuthor(u))
						success = false;
				}

				return success;
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.saveFavouriteAuthors", ex);
		}

		return false;
	}

	/**
	 * userId, userName, location and biography must be non-null, because they are bound with
	 * bindString.
	 */
	public final boolean insertAuthor(User u)
	{
		try
		{
			insertAuthorStmt.bindString(1, u.userId);
			insertAuthorStmt.bindString(2, u.userName);
			insertAuthorStmt.bindString(3, u.location);
			insertAuthorStmt.bindString(4, u.biography);
			insertAuthorStmt.bindLong(5, u.numStories);
			insertAuthorStmt.bindLong(6, u.followers);

			BookWriterTools.requestBackup(context);
			
			insertAuthorStmt.executeInsert();

			return true;
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.insertAuthor", ex);
		}

		return false;
	}

	/**
	 * Returns true even when no row matched the id.
	 */
	public final boolean deleteAuthor(User u)
	{
		try
		{
			deleteAuthorStmt.bindString(1, u.userId);

			BookWriterTools.requestBackup(context);
			
			deleteAuthorStmt.executeUpdateDelete();

			return true;
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteAuthor", ex);
		}

		return false;
	}

	/**
	 * Used only by saveFavouriteAuthors before it inserts the new list.
	 */
	private boolean deleteAllAuthors()
	{
		try
		{
			BookWriterTools.requestBackup(context);
			
			deleteAllAuthorsStmt.executeUpdateDelete();

			return true;
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.deleteAllAuthors", ex);
		}

		return false;
	}

	/**
	 * Sets Updated to 1 on the book's collaboration row; a book without one is unaffected. Nothing
	 * is caught here, so a failure propagates into the caller's try block.
	 */
	private void markBookUpdated(int bookID)
	{
		markCollaborationUpdatedStmt.bindLong(1, 1);
		markCollaborationUpdatedStmt.bindLong(2, bookID);

		BookWriterTools.requestBackup(context);
		
		markCollaborationUpdatedStmt.executeUpdateDelete();
	}

	/**
	 * Writes the three permission values and the new version. Exceptions are not caught here.
	 */
	public final void updateCollaborationPermissions(int bookID, int publishUnder, int onlyAuthorPublish, int onlyAuthorUnpublish, int version)
	{
		updateCollaborationPermissionsStmt.bindLong(1, publishUnder);
		updateCollaborationPermissionsStmt.bindLong(2, onlyAuthorPublish);
		updateCollaborationPermissionsStmt.bindLong(3, onlyAuthorUnpublish);
		updateCollaborationPermissionsStmt.bindLong(4, version);
		updateCollaborationPermissionsStmt.bindLong(5, bookID);

		BookWriterTools.requestBackup(context);
		
		updateCollaborationPermissionsStmt.executeUpdateDelete();
	}

	/**
	 * Resets Updated to 0, the counterpart of markBookUpdated.
	 */
	public final void clearCollaborationUpdated(int bookID)
	{
		markCollaborationUpdatedStmt.bindLong(1, 0);
		markCollaborationUpdatedStmt.bindLong(2, bookID);

		BookWriterTools.requestBackup(context);
		
		markCollaborationUpdatedStmt.executeUpdateDelete();
	}

	/**
	 * Merges downloaded chapters into local ones by chapter number. A local chapter whose number
	 * appears in the download takes that chapter's name, script and date as a new version. A local
	 * chapter with no match is soft-deleted, and a downloaded chapter with no local match is
	 * inserted under a fresh ChapterID. Example: local 1 to 3 and downloaded 1, 2 and 4 give new
	 * versions of 1 and 2, delete 3 and insert 4.
	 */
	private void synchronizeChapters(int bookID, ArrayList<Chapter> existingChapters, ArrayList<Chapter> newChapters)
	{	
		try {
			for (Chapter existingChapter : existingChapters)
			{
				boolean found = false;
				for (Chapter newChapter : newChapters)
				{
					if (existingChapter.number == newChapter.number)
					{
						found = true;
						// A failed update is tried once more.
						if (!synchronizeChapter(existingChapter, newChapter))
							synchronizeChapter(existingChapter, newChapter);
					}
				}
				if (!found)
				{
					this.deleteChapter(existingChapter.bookId, existingChapter.chapterId, existingChapter.number);
				}
			}
			// Matching uses the numbers read before the loop above, not any renumbering that
			// deleteChapter did since.
			for (Chapter newChapter : newChapters)
			{
				boolean found = false;
				for (Chapter existingChapter : existingChapters)
				{
					if (existingChapter.number == newChapter.number)
					{
						found = true;
					}
				}
				if (!found)
				{
					this.tryInsertChapter(bookID, newChapter, false);
				}
			}
		}
		catch (Exception ex)
		{
			BookWriterTools.logException(context, "DataHelper.synchronizeChapters", ex);
		}
	}

	/**
	 * Copies the downloaded content onto the local chapter object, which keeps its id and number,
	 * and saves it as a new version without flagging the book. ChangeDate is then set by
	 * updateChapter to the time of saving.
	 */
	private boolean synchronizeChapter(Chapter existingChapter, Chapter newChapter)
	{
		boolean success = false;

		try
		{			
			existingChapter.lastModified = newChapter.lastModified;
			existingChapter.name = newChapter.name;
			existingChapter.setScript(newChapter.getScript());

			success = updateChapter(existingChapter, false);
		}
		catch (Exception ex){
			BookWriterTools.logException(context, "DataHelper.synchronizeChapter", ex);
		}

		return success;
	}

	/**
	 * Builds a text dump of every book joined with all its chapter versions. The first line lists
	 * the column names; each following line holds one row's values joined by a pipe and a space,
	 * with strings in single quotes, NULL for nulls and nothing for blob columns. Each line ends
	 * in CRLF, and books without chapters are left out. Returns an empty string when db is null,
	 * no rows exist or the query fails.
	 */
	public final String dumpBooks()
	{
		String dump = "";

		try
		{
			if (db == null)
				return dump;

			String columnNames = null;

			Cursor c = db.rawQuery("SELECT * FROM T_BOOKS b INNER JOIN T_CHAPTERS c on b.BookID = c.BookID ORDER BY BookID, ChapterNumber, Version DESC", null);

			boolean columns = true;
			if (c.moveToFirst()) {
				do {
					// The header comes from the first row's cursor, since every row has the same
					// columns.
					if (columns) {
						for (int i=0; i<c.getColumnCount();i++){
							if (i == 0)
								columnNames = c.getColumnName(i);
							else
								columnNames += ", " + c.getColumnName(i);
						}
						columnNames += "\r\n";
						dump += columnNames;
						columns = false;
					}

					String rowStr = "";

					for (int i=0; i<c.getColumnCount();i++){
						String valueString = "";
						
						if (c.isNull(i))
							valueString = "NULL";
						else
						{
							switch (c.getType(i))
							{
							case Cursor.FIELD_TYPE_INTEGER:
								valueString = String.valueOf(c.getInt(i));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								// Float columns are read through getFloat, so values are printed
								// at float precision.
								valueString = String.valueOf(c.getFloat(i));
								break;
							case Cursor.FIELD_TYPE_STRING:
								valueString = "'" + c.getString(i) + "'";
								break;
							}
						}

						if (i == 0)
							rowStr += valueString;
						else
							rowStr += "| " + valueString;
					}

					rowStr += "\r\n";
					dump += rowStr;

				} while (c.moveToNext());
			}

			c.close();

			if (c!= null && !c.isClosed()) {
				c.isClosed();
			}
		} catch (SQLiteDiskIOException ex) {
			notifyContextError(context);
		} catch (Exception ex) {
			BookWriterTools.logException(context, "BW.DataHelper.dumpBooks", ex);
		}

		return dump;
	}
}
