/*
 * Holds a book's metadata, publishing statistics and collaboration settings, and moves them to and
 * from JSON. Values come either from the long constructor or from a JSON object. In the JSON case,
 * the keys that are present fill matching fields, and the arrays build in-memory names, chapters,
 * plotlines and plotline items. Word count, full text, last-updated time, common names and the
 * JSON export instead read the book's rows from BookDatabaseHelper by bookId, and the first and
 * third of these are cached per instance. Failures are logged through BookWriterTools rather than
 * thrown, so callers get partial results.
 */
package com.torleren.bookwriter.model;

import android.content.Context;

import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.DateFormatType;
import com.torleren.bookwriter.tools.MyApplication;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comparable is used without a type argument, so compareTo receives Object and casts it to Book.
 */
public final class Book implements Comparable {

    /**
     * Cached word total, where -1 means not yet counted. A book with zero words still caches 0 and
     * skips later queries.
     */
    private int wordCountCache = -1;
    /**
     * Cached newest chapter modification time, where null means not yet computed.
     */
    private Calendar lastUpdatedCache = null;
    public int bookId;

    public String storyId = null;
    public String name;
    public String synopsis;
    public String tags;
    public String language;
    public int ageRating;
    public String category;
    public String coverImage;
    public Date ratingLastCheckedDate;
    public Date ratingLastNewDate;
    public double averageRating;
    public int subscribers;
    public int numRatings;
    public boolean newCover;
    public String font;
    public boolean flagged;

    public String notes;

    public String collaborationId;
    public int collaborationVersion;
    public String collaborationOwnerUserId;
    public String collaborationOwnerUserName;
    public Date collaborationCreatedDate;
    public Date collaborationLastEditedDate;
    public String collaborationLastEditedByUserId;
    public String collaborationLastEditedByUserName;
    public int collaborationPublishUnder;
    public int collaborationOnlyAuthorPublish;
    public int collaborationOnlyAuthorUnpublish;
    public boolean collaborationUpdated;

    /**
     * These lists are filled only by the JSON constructor. Methods below that need chapters or
     * names query the database into local lists of the same name, which shadow these fields.
     */
    public ArrayList<Name> names = new ArrayList<Name>();
    public ArrayList<Chapter> chapters = new ArrayList<Chapter>();
    public ArrayList<Plotline> plotlines = new ArrayList<Plotline>();
    public ArrayList<PlotlineItem> plotlineItems = new ArrayList<PlotlineItem>();

    /**
     * Copies each argument into its field without checks. The four lists start empty and both
     * caches start unset.
     */
    public Book(int bookId
            , String name
            , boolean flagged
            , int ageRating
            , String storyId
            , String synopsis
            , String tags
            , String language
            , String category
            , String coverImage
            , Date ratingLastCheckedDate
            , Date ratingLastNewDate
            , double averageRating
            , int subscribers
            , int numRatings
            , boolean newCover
            , String font
            , String notes
            , String collaborationId
            , int collaborationVersion
            , boolean collaborationUpdated
            , String collaborationOwnerUserId
            , String collaborationOwnerUserName
            , Date collaborationCreatedDate
            , Date collaborationLastEditedDate
            , String collaborationLastEditedByUserId
            , String collaborationLastEditedByUserName
            , int collaborationPublishUnder
            , int collaborationOnlyAuthorPublish
            , int collaborationOnlyAuthorUnpublish) {
        this.bookId = bookId;
        this.name = name;
        this.flagged = flagged;
        this.storyId = storyId;
        this.synopsis = synopsis;
        this.tags = tags;
        this.ageRating = ageRating;
        this.language = language;
        this.category = category;
        this.coverImage = coverImage;
        this.ratingLastCheckedDate = ratingLastCheckedDate;
        this.ratingLastNewDate = ratingLastNewDate;
        this.averageRating = averageRating;
        this.subscribers = subscribers;
        this.numRatings = numRatings;
        this.newCover = newCover;
        this.font = font;
        this.notes = notes;
        this.collaborationId = collaborationId;
        this.collaborationVersion = collaborationVersion;
        this.collaborationUpdated = collaborationUpdated;
        this.collaborationOwnerUserId = collaborationOwnerUserId;
        this.collaborationOwnerUserName = collaborationOwnerUserName;
        this.collaborationCreatedDate = collaborationCreatedDate;
        this.collaborationLastEditedDate = collaborationLastEditedDate;
        this.collaborationLastEditedByUserId = collaborationLastEditedByUserId;
        this.collaborationLastEditedByUserName = collaborationLastEditedByUserName;
        this.collaborationPublishUnder = collaborationPublishUnder;
        this.collaborationOnlyAuthorPublish = collaborationOnlyAuthorPublish;
        this.collaborationOnlyAuthorUnpublish = collaborationOnlyAuthorUnpublish;
    }

    /**
     * Reads only keys that are present, so an absent key leaves its field at the Java default
     * (null, 0 or false). An exception part-way, such as a bad date or a value of the wrong type,
     * is logged and ends parsing: fields set so far are kept and the rest stay at defaults.
     */
    public Book(Context context, JSONObject object) {
        try {
            // Name is read only together with BookID, so an object without BookID gives a book
            // with id 0 and a null name.
            if (object.has("BookID")) {
                bookId = object.getInt("BookID");
                name = object.getString("Name");
            }

            if (object.has("StoryID")) {
                storyId = object.getString("StoryID");
            }
            if (object.has("Synopsis")) {
                synopsis = object.getString("Synopsis");
            }
            if (object.has("Tags")) {
                tags = object.getString("Tags");
            }
            if (object.has("AgeRating")) {
                ageRating = object.getInt("AgeRating");
            }
            if (object.has("Language")) {
                language = object.getString("Language");
            }
            if (object.has("Category")) {
                category = object.getString("Category");
            }
            if (object.has("CoverImage")) {
                coverImage = object.getString("CoverImage");
            }
            if (object.has("NewCover")) {
                newCover = object.getBoolean("NewCover");
            }
            if (object.has("RatingLastCheckedDate")) {
                // Date strings are parsed with the DB format type, and getTime converts the parsed
                // value to the Date stored here.
                ratingLastCheckedDate = BookWriterTools.parseDate(object.getString("RatingLastCheckedDate"), DateFormatType.DB).getTime();
            }
            if (object.has("RatingLastNewDate")) {
                ratingLastNewDate = BookWriterTools.parseDate(object.getString("RatingLastNewDate"), DateFormatType.DB).getTime();
            }
            if (object.has("AverageRating")) {
                averageRating = object.getDouble("AverageRating");
            }
            if (object.has("Subscribers")) {
                subscribers = object.getInt("Subscribers");
            }
            if (object.has("NumRatings")) {
                numRatings = object.getInt("NumRatings");
            }
            if (object.has("Font")) {
                font = object.getString("Font");
            }
            if (object.has("Notes")) {
                notes = object.getString("Notes");
            }

            if (object.has("CollaborationID")) {
                collaborationId = object.getString("CollaborationID");
            }
            if (object.has("CollaborationVersion")) {
                collaborationVersion = object.getInt("CollaborationVersion");
            }
            if (object.has("CollaborationOnlyAuthorPublish")) {
                collaborationOnlyAuthorPublish = object.getInt("CollaborationOnlyAuthorPublish");
            }
            if (object.has("CollaborationOnlyAuthorUnpublish")) {
                collaborationOnlyAuthorUnpublish = object.getInt("CollaborationOnlyAuthorUnpublish");
            }
            if (object.has("CollaborationPublishUnder")) {
                collaborationPublishUnder = object.getInt("CollaborationPublishUnder");
            }
            if (object.has("CollaborationCreatedDate")) {
                collaborationCreatedDate = BookWriterTools.parseDate(object.getString("CollaborationCreatedDate"), DateFormatType.DB).getTime();
            }
            if (object.has("CollaborationLastEditedDate")) {
                collaborationLastEditedDate = BookWriterTools.parseDate(object.getString("CollaborationLastEditedDate"), DateFormatType.DB).getTime();
            }
            if (object.has("CollaborationLastEditedByUserID")) {
                collaborationLastEditedByUserId = object.getString("CollaborationLastEditedByUserID");
            }
            if (object.has("CollaborationLastEditedByUserName")) {
                collaborationLastEditedByUserName = object.getString("CollaborationLastEditedByUserName");
            }
            if (object.has("CollaborationOwnerUserID")) {
                collaborationOwnerUserId = object.getString("CollaborationOwnerUserID");
            }
            if (object.has("CollaborationOwnerUserName")) {
                collaborationOwnerUserName = object.getString("CollaborationOwnerUserName");
            }
            // This key has a lowercase prefix unlike the others, and toJson writes the same
            // spelling, so the two must change together.
            if (object.has("isCollaborationUpdated")) {
                collaborationUpdated = object.getBoolean("isCollaborationUpdated");
            }

            // Each child is built from its element with the same context. One bad element also
            // skips every later array, since all share the outer try.
            if (object.has("mNames")) {
                JSONArray array = object.getJSONArray("mNames");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);
                    Name name = new Name(context, jsObj);
                    names.add(name);
                }
            }
            if (object.has("mChapters")) {
                JSONArray array = object.getJSONArray("mChapters");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);
                    Chapter chapter = new Chapter(context, jsObj);
                    chapters.add(chapter);
                }
            }

            if (object.has("mPlotlines")) {
                JSONArray array = object.getJSONArray("mPlotlines");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);
                    Plotline plotline = new Plotline(context, jsObj);
                    plotlines.add(plotline);
                }
            }

            if (object.has("mPlotlineItems")) {
                JSONArray array = object.getJSONArray("mPlotlineItems");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsObj = array.getJSONObject(i);
                    PlotlineItem plotlineItem = new PlotlineItem(context, jsObj);
                    plotlineItems.add(plotlineItem);
                }
            }

        } catch (Exception e) {
            BookWriterTools.logException(context, "Book.init", e);
        }
    }

    /**
     * A null or empty collaborationId means the book is not shared. canPublish, canUnpublish and
     * toJson branch on this.
     */
    public boolean isCollaborative() {
        return (collaborationId != null && !collaborationId.equals(""));
    }

    public String toString() {
        return name;
    }

    /**
     * Sums Chapter.countWords over each stored chapter's text. The total is cached for the life of
     * this object, so later edits do not change the result. If the query or counting throws before
     * the sum is stored, the error is logged and -1 is returned.
     */
    public int getWordCount(Context context) {
        try {
            if (wordCountCache == -1) {
                ArrayList chapters = BookDatabaseHelper.getInstance(context).getChapters(bookId);
                int count = 0;
                for (Iterator iter = chapters.iterator(); iter.hasNext(); ) {
                    Chapter chapter = (Chapter) iter.next();
                    count += Chapter.countWords(context, chapter.getText(context));
                }
                wordCountCache = count;
            }
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getWordCount", e);
        }
        return wordCountCache;
    }

    /**
     * Joins every stored chapter's full text in the order getChapters returns, with two CRLF pairs
     * between chapters but none before the first or after the last. Chapters "A" and "B" give
     * "A\r\n\r\nB". On an error, the text gathered so far is returned.
     */
    public String getText(Context context) {
        StringBuilder text = new StringBuilder();
        try {
            ArrayList chapters = BookDatabaseHelper.getInstance(context).getChapters(bookId);
            boolean first = true;
            for (Iterator iter = chapters.iterator(); iter.hasNext(); ) {
                Chapter chapter = (Chapter) iter.next();
                if (first) {
                    text.append(chapter.getFullText(context));
                    first = false;
                } else {
                    text.append("\r\n\r\n" + chapter.getFullText(context));
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getText", e);
        }
        return text.toString();
    }

    /**
     * Scans the stored chapters for the newest lastModified and caches it. With no chapters the
     * result is null, and because null also marks an empty cache, each later call queries again.
     */
    public Calendar getLastUpdated(Context context) {
        try {
            if (lastUpdatedCache == null) {
                ArrayList chapters = BookDatabaseHelper.getInstance(context).getChapters(bookId);
                Calendar latest = null;
                for (Iterator iter = chapters.iterator(); iter.hasNext(); ) {
                    Chapter chapter = (Chapter) iter.next();
                    // The first chapter seeds latest. Ties keep the earlier chapter's value
                    // because after is strict.
                    if ((latest == null) || (chapter.lastModified.after(latest))) {
                        latest = chapter.lastModified;
                    }
                }
                lastUpdatedCache = latest;
            }
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getLastUpdated", e);
        }
        return lastUpdatedCache;
    }

    /**
     * Merges the common-name lists of every stored chapter and the passed-in chapter into one
     * unsorted list of NameCount entries. The stored row with the same chapterId is skipped and
     * thisChapter is merged last, so the caller's copy of that chapter is counted once in place of
     * the database one.
     */
    public ArrayList getMostCommonNames(Context context, Chapter thisChapter) {
        ArrayList names = new ArrayList<NameCount>();
        try {
            ArrayList chapters = BookDatabaseHelper.getInstance(context).getChapters(bookId);
            for (Iterator iter = chapters.iterator(); iter.hasNext(); ) {
                Chapter chapter = (Chapter) iter.next();
                if (chapter.chapterId != thisChapter.chapterId) {
                    addNameCount(context, chapter, names);
                }
            }
            addNameCount(context, thisChapter, names);
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getMostCommonNames", e);
        }
        return names;
    }

    /**
     * For each name in the chapter's list, adds one to an existing entry with an equal name, or
     * else appends the chapter's own NameCount object. The first chapter to list a name therefore
     * contributes its full count and each later chapter adds only one: counts 3 then 5 give 4. The
     * appended object is the chapter's own instance, so later increments change that object.
     */
    private static void addNameCount(Context context, Chapter chapter, ArrayList names) {
        try {
            ArrayList chapterNames = chapter.getMostCommonNames(context);
            for (Iterator iter2 = chapterNames.iterator(); iter2.hasNext(); ) {
                NameCount nameCount = (NameCount) iter2.next();
                boolean exists = false;
                for (Iterator iter3 = names.iterator(); iter3.hasNext(); ) {
                    NameCount existingName = (NameCount) iter3.next();
                    if (nameCount.name.equals(existingName.name)) {
                        existingName.count++;
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    names.add(nameCount);
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.addNameCount", e);
        }
    }

    // Most recently updated books come first; books without a last-updated date go last.
    public int compareTo(Object obj) {
        Book other = (Book) obj;
        // This is called with a null Context. Once getLastUpdated(context) has filled the cache,
        // the cached date is returned without a database call. A missing other book, or an undated
        // one when this one is dated, makes this one sort first; two undated books are equal.
        if ((other == null) || ((other.getLastUpdated(null) == null) && (getLastUpdated(null) != null))) {
            return -1;
        } else {
            // When both are dated, other is compared with this, reversing the natural order. A
            // newer other gives a positive result, so this sorts after it.
            return (getLastUpdated(null) == null) ? ((other.getLastUpdated(null) == null) ? 0 : 1) : other.getLastUpdated(null).compareTo(getLastUpdated(null));
        }
    }

    /**
     * Scalar fields come from this object, while names, chapters, plotlines and plotline items
     * come from the database by bookId through each item's toJson. Putting a null value stores no
     * key, so a null Name, StoryID, Synopsis, Tags or Language is simply absent. On an error, the
     * keys written so far are returned.
     */
    public JSONObject toJson(Context context) {
        JSONObject obj = new JSONObject();
        try {
            // The English locale keeps the digits and pattern fixed regardless of the device's
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);

            obj.put("BookID", bookId);
            obj.put("Name", name);
            obj.put("StoryID", storyId);
            obj.put("Synopsis", synopsis);
            obj.put("Tags", tags);
            obj.put("Language", language);
            obj.put("AgeRating", ageRating);

            if (category != null) {
                obj.put("Category", category);
            }
            if (coverImage != null) {
                obj.put("CoverImage", coverImage);
            }
            obj.put("NewCover", newCover);
            obj.put("AverageRating", averageRating);
            obj.put("Subscribers", subscribers);
            obj.put("NumRatings", numRatings);

            if (font != null) {
                obj.put("Font", font);
            }
            if (notes != null) {
                obj.put("Notes", notes);
            }

            if (ratingLastCheckedDate != null) {
                obj.put("RatingLastCheckedDate", dateFormat.format(ratingLastCheckedDate));
            }

            if (ratingLastNewDate != null) {
                obj.put("RatingLastNewDate", dateFormat.format(ratingLastNewDate));
            }

            // Collaboration keys are written only for shared books. The constructor leaves those
            // fields at their defaults when the keys are absent.
            if (isCollaborative()) {
                obj.put("CollaborationID", collaborationId);
                obj.put("CollaborationVersion", collaborationVersion);
                obj.put("CollaborationOnlyAuthorPublish", collaborationOnlyAuthorPublish);
                obj.put("CollaborationOnlyAuthorUnpublish", collaborationOnlyAuthorUnpublish);
                obj.put("CollaborationPublishUnder", collaborationPublishUnder);

                obj.put("CollaborationCreatedDate", dateFormat.format(collaborationCreatedDate));
                obj.put("CollaborationLastEditedDate", dateFormat.format(collaborationLastEditedDate));
                obj.put("CollaborationLastEditedByUserID", collaborationLastEditedByUserId);
                obj.put("CollaborationLastEditedByUserName", collaborationLastEditedByUserName);
                obj.put("CollaborationOwnerUserID", collaborationOwnerUserId);
                obj.put("CollaborationOwnerUserName", collaborationOwnerUserName);
                obj.put("isCollaborationUpdated", collaborationUpdated);
            }

            obj.put("mNames", getNamesJson(context));
            obj.put("mChapters", getChaptersJson(context));
            obj.put("mPlotlines", getPlotlinesJson(context));
            obj.put("mPlotlineItems", getPlotlineItemsJson(context));
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getJSON", e);
        }
        return obj;
    }

    /**
     * Exports only the stored chapters, each through toPublishJson, under the same mChapters key
     * the full export uses.
     */
    public JSONObject getPublishJson(Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mChapters", getPublishChaptersJson(context));
        } catch (Exception e) {
            BookWriterTools.logException(context, "BW.Book.getPublishJSON", e);
        }
        return obj;
    }

    private JSONArray getNamesJson(Context context) {
        JSONArray array = new JSONArray();
        ArrayList list = BookDatabaseHelper.getInstance(context).getNames(bookId);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Name name = (Name) iter.next();
            array.put(name.toJson(context));
        }
        return array;
    }

    private JSONArray getChaptersJson(Context context) {
        JSONArray array = new JSONArray();
        ArrayList list = BookDatabaseHelper.getInstance(context).getChapters(bookId);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Chapter chapter = (Chapter) iter.next();
            array.put(chapter.toJson(context));
        }
        return array;
    }

    private JSONArray getPlotlinesJson(Context context) {
        JSONArray array = new JSONArray();
        ArrayList list = BookDatabaseHelper.getInstance(context).getPlotlines(bookId);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Plotline plotline = (Plotline) iter.next();
            array.put(plotline.toJson(context));
        }
        return array;
    }

    private JSONArray getPlotlineItemsJson(Context context) {
        JSONArray array = new JSONArray();
        ArrayList list = BookDatabaseHelper.getInstance(context).getPlotlineItems(bookId);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            PlotlineItem plotlineItem = (PlotlineItem) iter.next();
            array.put(plotlineItem.toJson(context));
        }
        return array;
    }

    private JSONArray getPublishChaptersJson(Context context) {
        JSONArray array = new JSONArray();
        ArrayList list = BookDatabaseHelper.getInstance(context).getChapters(bookId);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Chapter chapter = (Chapter) iter.next();
            array.put(chapter.toPublishJson(context));
        }
        return array;
    }

    public boolean hasStoryId() {
        return (storyId != null && !storyId.equals(""));
    }

    /**
     * Tags are kept as one pipe-separated string, and the pipe is escaped because split takes a
     * regular expression. "a|b" gives two tags, and an empty string gives one empty tag.
     */
    public String[] getTags() {
        if (tags == null) {
            return new String[0];
        } else {
            return tags.split("\\|");
        }
    }

    /**
     * Appends without checking for duplicates or for a pipe inside the tag, which getTags would
     * later split into two tags.
     */
    public void addTag(String tag) {
        if (tags == null) {
            tags = tag;
        } else {
            tags = tags + "|" + tag;
        }
    }

    /**
     * Rebuilds the string from every tag not equal to the argument, so each copy is removed:
     * "a|b|a" without "a" becomes "b". When nothing remains, tags becomes null rather than empty.
     */
    public void removeTag(String tag) {
        String tagsList = null;
        for (String s : getTags()) {
            if (!s.equals(tag)) {
                tagsList = (tagsList == null) ? s : (tagsList + "|" + s);
            }
        }
        tags = tagsList;
    }

    public boolean hasCoverImage() {
        return (coverImage != null && !coverImage.equals(""));
    }

    /**
     * True when a new-rating date is set and either no check date exists or the new date is
     * strictly later than it.
     */
    public boolean hasNewRatings() {
        return (ratingLastNewDate != null)
                && ((ratingLastCheckedDate == null) || (ratingLastNewDate.after(ratingLastCheckedDate)));
    }

    /**
     * A book that is not shared can always be published. For a shared book, a user other than the
     * owner is refused only when collaborationOnlyAuthorPublish is nonzero.
     */
    public boolean canPublish(Context context) {
        if (isCollaborative()) {
            String userId = MyApplication.getUserId(context);
            if (!collaborationOwnerUserId.equals(userId) && (collaborationOnlyAuthorPublish != 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as canPublish, driven by collaborationOnlyAuthorUnpublish.
     */
    public boolean canUnpublish(Context context) {
        if (isCollaborative()) {
            String userId = MyApplication.getUserId(context);
            if (!collaborationOwnerUserId.equals(userId) && (collaborationOnlyAuthorUnpublish != 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the full export text to compressToBase64 and returns the resulting bytes decoded as
     * UTF-8. This method throws IOException, whereas toJson logs its own errors.
     */
    public String toJsonString(Context context) throws IOException {
        JSONObject json = toJson(context);
        byte[] bytes = BookWriterTools.compressToBase64(json.toString());

        String result = new String(bytes, "UTF-8");
        return result;
    }
}
