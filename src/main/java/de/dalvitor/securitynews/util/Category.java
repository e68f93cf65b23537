/*
 * Fixed table of news categories, each with display name and colour, looked up by numeric id. Ids
 * 0 and 4 have no table entry, so getCategory returns null for them.
 */
package de.dalvitor.securitynews.util;

import android.graphics.Color;

public class Category {

    public static final int CATEGORY_ID_NEWS = 0;
    public static final int CATEGORY_ID_WINDOWS = 1;
    public static final int CATEGORY_ID_LINUX = 2;
    public static final int CATEGORY_ID_APPLE = 3;
    public static final int CATEGORY_ID_MOBILE = 5;

    public static final int CATEGORY_BARO_CAT_EINS = 0;
    public static final int CATEGORY_BARO_CAT_ZWEI = 1;
    public static final int CATEGORY_BARO_CAT_DREI = 2;

    public int id;
    public String name;
    public int color;

    /**
     * Built once when the class loads; Color.parseColor throws on a malformed colour string, which
     * would fail class initialization.
     */
    private static final Category[] cats = {
            new Category(CATEGORY_ID_WINDOWS,"Windows",Color.parseColor("#056F00")),
            new Category(CATEGORY_ID_LINUX,"Linux",Color.parseColor("#F95000")),
            new Category(CATEGORY_ID_APPLE,"Apple",Color.parseColor("#8F8F8F")),
            new Category(CATEGORY_ID_MOBILE,"Mobile",Color.parseColor("#8F8F8F"))
    };

    public Category(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /**
     * Finds the entry by its id; null for an id without an entry, such as CATEGORY_ID_NEWS.
     */
    public static Category getCategory(int id) {
        // Linear scan; the first entry with a matching id wins.
        for (Category cat : cats) {
            if (cat.id == id) {
                return cat;
            }
        }
        return null;
    }

    public static Category[] getAllCategory() {
        // Returns the internal array itself, so writing into it changes what getCategory finds.
        return cats;
    }
}
