// Stand-in for Firebase Cloud Messaging's topic subscriptions, which can't be had here: it keeps
// the set of topics this app is subscribed to and logs it under the tag "FirebaseMessaging" after
// each change.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseMessaging
{
    private static final String TAG = "FirebaseMessaging";
    /** The names the service accepts. */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Set<String> topics = new TreeSet<String>();

    private static class SingletonHolder
    {
        private static final FirebaseMessaging s_Instance = new FirebaseMessaging();
    }

    public static FirebaseMessaging getInstance()
    {
        return SingletonHolder.s_Instance;
    }

    public Task<Void> subscribeToTopic(String topic)
    {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic)
    {
        return changeTopic(topic, false);
    }

    private synchronized Task<Void> changeTopic(String topic, boolean subscribe)
    {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        Log.i(TAG, "topics " + topics);
        return Tasks.forResult(null);
    }
}
