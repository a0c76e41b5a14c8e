/*
 * Supplies the fixed set of book categories, each a display name paired with a short code, and
 * maps a stored code back to its name. getAll builds a fresh list on every call, starting with
 * "None" whose code is empty, and getNameForCode searches that list in order.
 */
package com.torleren.bookwriter.model;

import java.util.ArrayList;
import java.util.Iterator;

public final class BookCategory {

    private String name;
    public String code;

    /**
     * The constructor is private, so the only instances are the ones getAll creates.
     */
    private BookCategory(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns a new list on each call, so a caller's changes never affect other callers. The
     * empty-coded "None" entry stands for no category.
     */
    public static ArrayList getAll() {
        ArrayList list = new ArrayList<BookCategory>();
        list.add(new BookCategory("None", ""));
        list.add(new BookCategory("Adventure", "AD"));
        list.add(new BookCategory("Action", "AT"));
        list.add(new BookCategory("Autobiography", "AU"));
        list.add(new BookCategory("Children", "CH"));
        list.add(new BookCategory("Crime/detective", "CD"));
        list.add(new BookCategory("Dystopian", "DY"));
        list.add(new BookCategory("Erotic Fiction", "ER"));
        list.add(new BookCategory("Fable", "FA"));
        list.add(new BookCategory("Fairy Tale", "FT"));
        list.add(new BookCategory("Fanfiction", "FF"));
        list.add(new BookCategory("Fantasy", "FN"));
        list.add(new BookCategory("Guide", "GU"));
        list.add(new BookCategory("Historical", "HI"));
        list.add(new BookCategory("Horror", "HO"));
        list.add(new BookCategory("Humor", "HU"));
        list.add(new BookCategory("Legend", "LE"));
        list.add(new BookCategory("Magical", "MA"));
        list.add(new BookCategory("Mystery", "MY"));
        list.add(new BookCategory("Mythology", "MG"));
        list.add(new BookCategory("Parody", "PA"));
        list.add(new BookCategory("Poetry", "PO"));
        list.add(new BookCategory("Realistic Fiction", "RF"));
        list.add(new BookCategory("Religious Fiction", "RE"));
        list.add(new BookCategory("Romance", "RO"));
        list.add(new BookCategory("Science Fiction", "SF"));
        list.add(new BookCategory("Short Story", "SS"));
        list.add(new BookCategory("Suspense/Thriller", "ST"));
        list.add(new BookCategory("Tragedy", "TR"));
        list.add(new BookCategory("Tall Tale", "TT"));
        list.add(new BookCategory("Western", "WE"));
        list.add(new BookCategory("Non-Fiction", "NF"));
        list.add(new BookCategory("Biography", "BI"));
        list.add(new BookCategory("Essay", "ES"));
        list.add(new BookCategory("Speech", "SP"));
        return list;
    }

    /**
     * Compares each code with equals in list order, so "SF" returns "Science Fiction". An empty
     * code matches "None" directly, and an unknown or null code finds no match and also falls back
     * to "None".
     */
    public static String getNameForCode(String code) {
        for (Iterator iter = getAll().iterator(); iter.hasNext(); ) {
            BookCategory category = (BookCategory) iter.next();
            if (category.code.equals(code)) {
                return category.name;
            }
        }
        return "None";
    }
}
