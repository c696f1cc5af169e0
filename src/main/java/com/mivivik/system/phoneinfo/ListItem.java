/*
 * Immutable pair of a row title and its value, both set once in the constructor and only read
 * after that.
 */
package com.mivivik.system.phoneinfo;

/**
 * One info row: a title and its value, shown by ListAdapter and written by ExportFragment.
 */
public class ListItem {
    private String title;
    private String item;

    public ListItem(String title, String item) {
        this.title = title;
        this.item = item;
    }

    public String getTitle() {
        return title;
    }

    public String getItem() {
        return item;
    }
}
