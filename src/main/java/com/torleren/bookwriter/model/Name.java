/*
 * Holds a name split into five string parts and turns it into display text, JSON and a set of name
 * variants. toString picks one short display form. getNameVariants, getMatchType and
 * getTextForType share one tag scheme: each variant string maps to a tag such as "PART42", and
 * getTextForType rebuilds that string from the tag. The JSON constructor and toJson use the same
 * keys, NameID, Type and Part1 to Part5, and both log failures through BookWriterTools instead of
 * throwing.
 */
package com.torleren.bookwriter.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import com.torleren.bookwriter.tools.BookWriterTools;

public final class Name implements Serializable {
    public int nameId;
    public String type;
    public String part1;
    public String part2;
    public String part3;
    public String part4;
    /**
     * Starts as the empty string so later equals checks on part5 work when no fifth part is given;
     * both constructors keep this default for a null or missing value.
     */
    public String part5 = "";
    /**
     * Set only by the first constructor; the JSON constructor leaves it at 0 and toJson does not
     * write it.
     */
    public int order;

    public Name(int nameId, int order, String type, String part1, String part2, String part3, String part4, String part5) {
        this.nameId = nameId;
        this.order = order;
        this.type = type;
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.part4 = part4;

        if (part5 != null) {
            this.part5 = part5;
        }
    }

    /**
     * Fields are read in the order shown; a missing Type or Part1 to Part4 key makes getString
     * throw, which is logged, and every field after the failing one keeps its default.
     */
    protected Name(Context context, JSONObject object) {
        try {
            nameId = object.getInt("NameID");

            type = object.getString("Type");

            part1 = object.getString("Part1");

            part2 = object.getString("Part2");

            part3 = object.getString("Part3");

            part4 = object.getString("Part4");

            // Part5 is optional: an absent key or a JSON null leaves part5 as the empty string.
            if (object.has("Part5") && object.isNull("Part5") == false) {
                part5 = object.getString("Part5");             }

        }
        catch (Exception ex)
        {
            BookWriterTools.logException(context, "Name.init", ex);
        }
    }

    /**
     * Returns "No Name Set" unless part1 or part2 is non-empty. With part1 = "A" and part2 = "B"
     * it gives "A B", and part1 alone gives "A". When part1 is empty, part2 must be non-empty, and
     * part3, or failing that part4, goes in front of it: part1 = "", part2 = "B", part3 = "X"
     * gives "X B".
     */
    public String toString() {
        String result = "No Name Set";

        if ((part1 != null && !part1.equals("")) || (part2 != null && !part2.equals(""))) {

            if (part1 != null && !part1.equals("")) {
                if (part2 != null && !part2.equals("")) {
                    result = part1 + " " + part2;
                }
                else {
                    result = part1;
                }
            } else if (part3 != null && !part3.equals("")) {
                result = part3 + " " + part2;
            }
            else if(part4 != null && !part4.equals("")) {
                result = part4 + " " + part2;
            }
            else {
                result = part2;
            }
        }

        return result;
    }

    /**
     * Writes nameId, type and the five parts under the keys the JSON constructor reads; a failing
     * put is logged and the partly filled object is still returned.
     */
    public JSONObject toJson(Context context)
    {
        JSONObject nameObj = new JSONObject();

        try {
            nameObj.put("NameID", nameId);

            nameObj.put("Type", type);

            nameObj.put("Part1", part1);

            nameObj.put("Part2", part2);

            nameObj.put("Part3", part3);

            nameObj.put("Part4", part4);

            nameObj.put("Part5", part5);

        }catch(Exception ex) {
            BookWriterTools.logException(context,"BW.Name.getJSON", ex);
        }

        return nameObj;
    }

    /**
     * Adds every listed combination whose parts are all non-empty, joined by single spaces; part3
     * is never used. Each entry has a matching branch in getMatchType, so
     * getTextForType(getMatchType(v)) returns v for every variant v. Equal parts give duplicates:
     * part1 = part2 = "A" adds "A A", "A" and "A". part1, part2, part4 and part5 must be non-null,
     * since equals is called on them directly.
     */
    public ArrayList getNameVariants() {
        ArrayList<String> variants = new ArrayList<String>();

        if (!part1.equals("") && !part2.equals("")) {
            variants.add(part1 + " " + part2);
        }

        if (!part1.equals("")) {
            variants.add(part1);
        }

        if (!part2.equals("")) {
            variants.add(part2);
        }

        if (!part5.equals("")) {
            variants.add(part5);
        }

        if (!part1.equals("") && !part5.equals("") && !part2.equals("")) {
            variants.add(part1 + " " + part5 + " " + part2);
        }

        if (!part4.equals("") && !part1.equals("")) {
            variants.add(part4 + " " + part1);
        }

        if (!part4.equals("") && !part2.equals("")) {
            variants.add(part4 + " " + part2);
        }

        if (!part4.equals("") && !part1.equals("") && !part2.equals("")) {
            variants.add(part4 + " " + part1 + " " + part2);
        }

        if (!part4.equals("") && !part5.equals("")) {
            variants.add(part4 + " " + part5);
        }

        if (!part4.equals("") && !part5.equals("") && !part2.equals("")) {
            variants.add(part4 + " " + part5 + " " + part2);
        }

        if (!part4.equals("") && !part1.equals("") && !part5.equals("")) {
            variants.add(part4 + " " + part1 + " " + part5);
        }

        if (!part4.equals("") && !part1.equals("") && !part5.equals("") && !part2.equals("")) {
            variants.add(part4 + " " + part1 + " " + part5 + " " + part2);
        }


        if (!part5.equals("") && !part2.equals("")) {
            variants.add(part5 + " " + part2);
        }

        return variants;
    }

    /**
     * Returns the tag of the first pattern below whose parts are all non-empty and whose text
     * equals name. When two patterns give the same text, the earlier tag wins, and with no match
     * the result stays "FULL". Example: part1 = "A", part2 = "B", part4 = "X", part5 = "", name =
     * "X B" fails FULL, PART1, PART2 and PART5 and returns "PART42".
     */
    public String getMatchType(String name) {
        String matchType = "FULL";

        if(!part1.equals("") && !part2.equals("") && name.equals(part1 + " " + part2))
        {
            matchType = "FULL";
        }
        else if (!part1.equals("") && name.equals(part1))
        {
            matchType = "PART1";
        }
        else if (!part2.equals("") && name.equals(part2))
        {
            matchType = "PART2";
        }
        else if (!part5.equals("") && name.equals(part5))
        {
            matchType = "PART5";
        }
        else if (!part4.equals("") && !part2.equals("") && name.equals(part4 + " " + part2))
        {
            matchType = "PART42";
        }
        else if (!part4.equals("") && !part1.equals("") && !part2.equals("") && name.equals(part4 + " " + part1 + " " + part2))
        {
            matchType = "PART412";
        }
        else if (!part1.equals("") && !part5.equals("") && !part2.equals("") && name.equals(part1 + " " + part5 + " " + part2))
        {
            matchType = "PART152";
        }
        else if (!part5.equals("") && !part2.equals("") && name.equals(part5 + " " + part2))
        {
            matchType = "PART52";
        }
        else if (!part4.equals("") && !part1.equals("") && name.equals(part4 + " " + part1))
        {
            matchType = "PART41";
        }
        else if (!part4.equals("") && !part5.equals("") && name.equals(part4 + " " + part5))
        {
            matchType = "PART45";
        }
        else if (!part4.equals("") && !part5.equals("") && !part2.equals("") && name.equals(part4 + " " + part5 + " " + part2))
        {
            matchType = "PART452";
        }
        else if (!part4.equals("") && !part1.equals("") && !part5.equals("") && name.equals(part4 + " " + part1 + " " + part5))
        {
            matchType = "PART415";
        }
        else if (!part4.equals("") && !part1.equals("") && !part5.equals("") && !part2.equals("") && name.equals(part4 + " " + part1 + " " + part5 + " " + part2))
        {
            matchType = "PART4152";
        }

        return matchType;
    }

    /**
     * Inverse of getMatchType: joins the parts named by the tag with spaces and does not check for
     * empty parts, so "PART42" with part4 = "" yields " B". An unknown tag falls back to the FULL
     * form.
     */
    public String getTextForType(String type) {

        String text = "";

        if (type.equals("FULL")) {
            text = part1 + " " + part2;
        }
        else if (type.equals("PART1")) {
            text = part1;
        }
        else if (type.equals("PART2")) {
            text = part2;
        }
        else if (type.equals("PART5")) {
            text = part5;
        }
        else if (type.equals("PART42")) {
            text = part4 + " " + part2;
        }
        else if (type.equals("PART412")) {
            text = part4 + " " + part1 + " " + part2;
        }
        else if (type.equals("PART152")) {
            text = part1 + " " + part5 + " " + part2;
        }
        else if (type.equals("PART52")) {
            text = part5 + " " + part2;
        }
        else if (type.equals("PART41")) {
            text = part4 + " " + part1;
        }
        else if (type.equals("PART45")) {
            text = part4 + " " + part5;
        }
        else if (type.equals("PART452")) {
            text = part4 + " " + part5 + " " + part2;
        }
        else if (type.equals("PART415")) {
            text = part4 + " " + part1 + " " + part5;
        }
        else if (type.equals("PART4152")) {
            text = part4 + " " + part1 + " " + part5 + " " + part2;
        }
        else
        {
            text = part1 + " " + part2;
        }

        return text;
    }
}
