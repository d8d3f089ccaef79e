/*
 * A read-only FAQ entry that FaqRepository builds from the server's JSON. It has no equals, so
 * lookups such as indexOf match the same object only.
 */
package com.alvolor.helpchatter;

public class FaqItem {
    private final int id;
    private final String title;
    private final String url;

    public FaqItem(int id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
