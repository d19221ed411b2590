/*
 * Immutable pair of a timestamp and a file path, set once in the constructor and exposed through
 * getters only.
 */
package com.sl.fdq.utils;

/**
 * A recording file: its last-modified time (epoch ms) and its path.
 */
public class DateInfo {
    private long date;
    private String path;

    public DateInfo(long date, String path) {
        this.date = date;
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }
}
