/*
 * Holds one item of a plotline, tied to it by plotlineId, with its own id, title and position, and
 * maps it to and from JSON with the keys PlotlineItemID, PlotlineID, Title and Position; JSON
 * errors are logged, not thrown.
 */
package com.torleren.bookwriter.model;

import android.content.Context;

import org.json.JSONObject;

import com.torleren.bookwriter.tools.BookWriterTools;

public final class PlotlineItem {
    public int plotlineId;
    public int plotlineItemId;
    public String title;
    public int position;

    public PlotlineItem(int plotlineItemId, int plotlineId, String title, int position)
    {
        this.plotlineItemId = plotlineItemId;
        this.plotlineId = plotlineId;
        this.title = title;
        this.position = position;
    }

    /**
     * PlotlineID, PlotlineItemID and Position are required, and a missing one is logged, leaving
     * the fields after it at their defaults; Title is optional and stays null when absent.
     */
    protected PlotlineItem(Context context, JSONObject object)
    {
        try {
            plotlineId = object.getInt("PlotlineID");
            plotlineItemId = object.getInt("PlotlineItemID");

            if (object.has("Title")) {
                title = object.getString("Title");
            }

            position = object.getInt("Position");

        }catch(Exception ex) {
            BookWriterTools.logException(context,"Plotline.init", ex);
        }
    }

    /**
     * Writes the same four keys the JSON constructor reads, so the output can be read back into an
     * item with the same fields.
     */
    public JSONObject toJson(Context context)
    {
        JSONObject itemObj = new JSONObject();

        try {
            itemObj.put("PlotlineItemID", plotlineItemId);
            itemObj.put("PlotlineID", plotlineId);
            itemObj.put("Title", title);
            itemObj.put("Position", position);

        }
        catch(Exception ex) {
            BookWriterTools.logException(context,"BW.PlotlineItem.getJSON",ex);
        }

        return itemObj;
    }
}
