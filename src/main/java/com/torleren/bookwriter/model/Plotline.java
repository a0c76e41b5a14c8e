/*
 * Holds one plotline's id, owning story id, title and position, and converts it to and from JSON
 * with the keys PlotlineID, Title and Position; JSON errors are logged through BookWriterTools,
 * not thrown.
 */
package com.torleren.bookwriter.model;

import android.content.Context;

import org.json.JSONObject;

import com.torleren.bookwriter.tools.BookWriterTools;

public final class Plotline {
    public int plotlineId;
    public int storyId;
    public String title;
    public int position;

    public Plotline(int plotlineId, int storyId, String title, int position) {
        this.plotlineId = plotlineId;
        this.storyId = storyId;
        this.title = title;
        this.position = position;
    }

    /**
     * Title is optional and stays null when absent; storyId is not read from the object and stays
     * 0.
     */
    protected Plotline(Context context, JSONObject object) {
        try {
            plotlineId = object.getInt("PlotlineID");

            if (object.has("Title")) {
                title = object.getString("Title");
            }

            position = object.getInt("Position");

        } catch (Exception ex) {
            BookWriterTools.logException(context, "Plotline.init", ex);
        }
    }

    /**
     * Writes the three keys the JSON constructor reads; a failing put is logged and the partly
     * filled object is returned.
     */
    public JSONObject toJson(Context context) {
        JSONObject plotlineObj = new JSONObject();

        try {
            plotlineObj.put("PlotlineID", plotlineId);
            plotlineObj.put("Title", title);
            plotlineObj.put("Position", position);

        }
        catch(Exception ex) {
            BookWriterTools.logException(context,"BW.Plotline.getJSON",ex);
        }

        return plotlineObj;
    }
}
