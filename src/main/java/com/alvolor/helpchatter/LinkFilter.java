/*
 * Sorts message URLs into two kinds using Helpchatter's state. A deep link is one that resolves to
 * an activity of this package; an internal link starts with the configured server URL.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Tells links in messages apart: a deep link opens this app, an internal link the support server.
 */
public class LinkFilter {

    private static class SingletonHolder {
        private static final LinkFilter instance = new LinkFilter();
    }

    public static LinkFilter getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isDeepLink(String url) {
        Context context = Helpchatter.getContext();
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // False when there is no context, or when no activity or only another app's activity would
        // handle the URL.
        return info != null && info.activityInfo != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    public boolean isInternalLink(String url) {
        String serverUrl = Helpchatter.getInstance().getServerUrl();
        // A plain prefix test; before init the server URL is null, so no link counts as internal.
        return serverUrl != null && url.startsWith(serverUrl);
    }
}
