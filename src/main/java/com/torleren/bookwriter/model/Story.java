/*
 * Holds a story's metadata, along with its chapters as a raw JSON string and its script and
 * narration text. The chapters string is kept as given and parsed into Chapter objects on each
 * getChapters call, and getTextForSpeech builds on that list by joining each chapter's full text.
 * The synced flag starts false and markSynced sets it to true; nothing in this class clears it.
 */
package com.torleren.bookwriter.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torleren.bookwriter.tools.BookWriterTools;

public final class Story implements Serializable {
    public String storyId;
    public String userId;
    public String userName;
    public boolean isPrivate;
    public String title;
    public int version;
    public int storyType;
    public String language;
    public Calendar createdDate;
    public int ageRating;
    public double averageRating;
    public int numRatings;
    public int subscribers;
    public String synopsis;
    public int pageCount;
    public String readPosition;
    public String font;
    public boolean synced = false;

    /**
     * Raw JSON text whose root object holds an "mChapters" array; returned unchanged by
     * getChaptersJson and parsed by getChapters.
     */
    private String chaptersJson;
    public String script;
    public String narration;

    public Story(String storyId, String userId, String userName, String title, int version, int storyType, String language, String chapters, Calendar createdDate, int ageRating, double averageRating, int subscribers, int numRatings, boolean isPrivate, String synopsis, String narration, String script, String readPosition, String font, int pageCount)
    {
        this.storyId = storyId;
        this.userId = userId;
        this.userName = userName;
        this.title = title;
        this.version = version;
        this.storyType = storyType;
        this.language = language;
        this.chaptersJson = chapters;
        this.createdDate = createdDate;
        this.ageRating = ageRating;
        this.averageRating = averageRating;
        this.subscribers = subscribers;
        this.numRatings = numRatings;
        this.isPrivate = isPrivate;         this.synopsis = synopsis;
        this.narration = narration;
        this.script = script;

        this.readPosition = readPosition;
        this.font = font;
        this.pageCount = pageCount;
    }

    /**
     * Parses chaptersJson anew on every call and returns an empty list when it is null. Each array
     * element needs a ChapterNumber, while ChapterName and Script are optional and default to "".
     * A JSONException stops the loop and is logged, and the chapters already added are still
     * returned, so a bad third element out of five yields the first two.
     */
    public ArrayList<Chapter> getChapters(Context context)
    {
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        JSONObject jsonRoot;
        JSONArray chaptersArray;

        try {
            if (chaptersJson != null) {

                jsonRoot = new JSONObject(chaptersJson);

                chaptersArray = jsonRoot.getJSONArray("mChapters");

                for (int c = 0; c < chaptersArray.length(); c++) {
                    JSONObject chapObj = chaptersArray.getJSONObject(c);

                    String title = "";
                    if (chapObj.has("ChapterName")) {
                        title = chapObj.getString("ChapterName");
                    }

                    int position = chapObj.getInt("ChapterNumber");

                    String script = "";
                    if (chapObj.has("Script")) {
                        script = chapObj.getString("Script");
                    }

                    chapters.add(new Chapter(-1, -1, title, position, -1, null, script));
                }
            }
        }
        catch(JSONException ex)
        {
            BookWriterTools.logException(context,"BW.Story.getChapters", ex);
        }

        return chapters;
    }

    public void markSynced(){
        synced = true;
    }

    /**
     * Lists the fields one per line as "Key : value" ending in CRLF, with NULL for missing strings
     * and the date shown through Calendar.getTime().
     */
    public String toString()
    {
        String string = "";

        string += "StoryID : " + (storyId == null ? "NULL" : storyId) + "\r\n";
        string += "UserID : " + (userId == null ? "NULL" : userId) + "\r\n";
        string += "UserName : " + (userName == null ? "NULL" : userName) + "\r\n";
        string += "Title : " + (title == null ? "NULL" : title) + "\r\n";
        string += "Version : " + String.valueOf(version) + "\r\n";
        string += "StoryType : " + String.valueOf(storyType) + "\r\n";
        string += "Language : " + (language == null ? "NULL" : language) + "\r\n";
        string += "CreatedDate : " + (createdDate == null ? "NULL" : createdDate.getTime().toString()) + "\r\n";
        string += "AgeRating : " + String.valueOf(ageRating) + "\r\n";
        string += "AverageRating : " + String.valueOf(averageRating) + "\r\n";
        string += "Subscribers : " + String.valueOf(subscribers) + "\r\n";
        string += "NumRatings : " + String.valueOf(numRatings) + "\r\n";
        string += "Synopsis : " + (synopsis == null ? "NULL" : synopsis) + "\r\n";
        string += "ReadPosition : " + readPosition + "\r\n";
        string += "Font : " + (font == null ? "NULL" : font) + "\r\n";

        return string;
    }

    public String getChaptersJson(){
        return chaptersJson;
    }

    /**
     * Appends each chapter's getFullText output followed by CRLF; any exception, including one
     * from getFullText, is logged and the whole result becomes the empty string.
     */
    public String getTextForSpeech(Context context) {

        try {
            ArrayList<Chapter> chapters = getChapters(context);
            StringBuilder builder = new StringBuilder();
            for (Chapter chapter : chapters) {
                builder.append(chapter.getFullText(context) + "\r\n");
            }

            return builder.toString();
        }
        catch(Exception ex) {
            BookWriterTools.logException(context, "BW.Story.getTextForSpeech", ex);
        }

        return "";
    }

    /**
     * True only for a non-null, non-empty script; hasNarration applies the same test to narration.
     */
    public boolean hasScript() {
        return (script != null && !script.equals(""));
    }

    public boolean hasNarration(){
        return (narration != null && !narration.equals(""));
    }
}
