package com.alvolor.helpchatter;

/**
 * The host's look for the chat and FAQ headers: a title ("" keeps the default), a background
 * colour (-1 = none) and a header icon's drawable name ("" = none).
 */
public class CustomActionBarInfo {
    public String title;
    public int backgroundColor;
    public String headerIcon;

    public CustomActionBarInfo(String title, int backgroundColor, String headerIcon) {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.headerIcon = headerIcon;
    }

    /** -1 when there is no icon or no drawable of that name. */
    public int getHeaderIconResId() {
        int resId = headerIcon.isEmpty() ? 0 : Utilities.getInstance().getImageResourceId(headerIcon);
        return resId == 0 ? -1 : resId;
    }
}
