/*
 * End-to-end Robolectric tests of the chat screen against the support server that SupportServer
 * drives. Each test calls SupportServer.init, opens the chat, acts as the agent through agent, and
 * polls with waitFor while the main looper runs. They cover sending, replies, typing, paging,
 * resending, uploads, the shake report, video playback and offline display. shown and last read
 * the live list held by the MessageManager singleton, so state passes between screens within a
 * test. The @After step closes every activity a test opened, so no socket or activity leaks into
 * the next test.
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.SupportServer.agent;
import static com.alvolor.helpchatter.SupportServer.openChat;
import static com.alvolor.helpchatter.SupportServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alvolor.hcframework.ui.VideoViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void close() {
        // Closes every controller opened through SupportServer, ending the chat's connection
        // before the next test runs.
        SupportServer.closeAll();
    }

    /**
     * Fills the input and clicks send, the same path a user takes.
     */
    private static void send(HelpchatterActivity chat, String text) {
        chat.chatInput.setText(text);
        chat.findViewById(R.id.layout_chatbox_send).performClick();
    }

    private static List<ChatMessage> shown() {
        // Returns the manager's own list, so later additions show up through this reference.
        return MessageManager.getInstance().messages;
    }

    private static ChatMessage last() {
        // Throws if nothing is shown yet, so callers check for emptiness first where that can
        // happen.
        return shown().get(shown().size() - 1);
    }

    @Test
    public void sendsTextAndReceivesTheAgentsReplyAndTyping() throws Exception {
        SupportServer.init();
        HelpchatterActivity chat = openChat().get();
        // Whitespace-only input is cleared and never becomes a message.
        send(chat, "   ");
        assertEquals("", chat.chatInput.getText().toString());
        assertEquals(0, shown().size());

        send(chat, "My save is gone");
        ChatMessage sent = last();
        // A sent message stays pending until the server accepts it; the server then holds it with
        // the same timestamp.
        assertTrue(sent.isPending());
        waitFor(() -> !sent.isPending());
        // agent("device") returns the server's record for this device, including the messages it
        // stored.
        JSONObject stored = agent("device").getJSONArray("messages").getJSONObject(0);
        assertEquals("My save is gone", stored.getString("text"));
        assertEquals(sent.getTimestamp(), stored.getLong("timestamp"));

        agent("typing", "name", "Anna");
        waitFor(() -> chat.typingText.getVisibility() == View.VISIBLE);
        assertTrue(chat.typingText.getText().toString().startsWith("Anna | Rentato is typing"));

        agent("message", "name", "Anna", "text", "Let me look: https://help.example/a$1 ok");
        // The reply hides the typing indicator. The list then has three rows, with the reply at
        // position 2.
        waitFor(() -> chat.typingText.getVisibility() == View.GONE && chat.recyclerView.getChildCount() == 3);
        MessageListAdapter.TextReceivedHolder row = (MessageListAdapter.TextReceivedHolder)
                chat.recyclerView.findViewHolderForAdapterPosition(2);
        assertEquals("Anna | Rentato", row.nameText.getText().toString());
        // The body shows the text exactly as sent, link and dollar sign included.
        assertEquals("Let me look: https://help.example/a$1 ok", row.bodyText.getText().toString());

        // Two hides from other threads: the second finds the timer already gone.
        chat.typingTimer = new Timer();
        // Both hides run off the main thread. The first clears the timer and the second finds it
        // null, which must not fail.
        Thread hides = new Thread(() -> {
            chat.hideTypingIndicator();
            chat.hideTypingIndicator();
        });
        hides.start();
        hides.join();
        // Runs any work the hides posted to the main thread before the timer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(chat.typingTimer);
    }

    @Test
    public void aRecycledVideoRowFollowsItsNewMessageOnly() throws Exception {
        SupportServer.init();
        HelpchatterActivity chat = openChat().get();
        // A received video message is built from JSON, and one being uploaded is built on the
        // client with a video attachment.
        ChatMessage sent = ChatMessage.fromJson(new JSONObject().put("type", "video").put("timestamp", 1)
                .put("video", SupportServer.URL + "/files/a.mp4"));
        ChatMessage uploading = ChatMessage.createClientMessage(2, "(video)", Attachment.createVideoAttachment());
        MessageListAdapter adapter = new MessageListAdapter(chat, chat, Arrays.asList(sent, uploading));
        MessageListAdapter.VideoUploadHolder row = (MessageListAdapter.VideoUploadHolder)
                adapter.createViewHolder(chat.recyclerView, 12);
        adapter.bindViewHolder(row, 0);
        assertTrue(row.videoButton.hasOnClickListeners());

        // Rebinding to the uploading message drops the old message's mapping, links and click
        // listener, so the row no longer acts for the first video.
        adapter.bindViewHolder(row, 1);
        assertNull(adapter.holdersByMessage.get(sent));
        assertTrue(row.links.isEmpty());
        assertFalse(row.videoButton.hasOnClickListeners());
    }

    /** A chat the agent wrote "note 1" to "note count" in, then closed. */
    private static void closedChatWithNotes(int count) {
        SupportServer.init();
        ActivityController<HelpchatterActivity> first = openChat();
        for (int i = 1; i <= count; i++) {
            agent("message", "name", "Anna", "text", "note " + i);
        }
        // The list holds one more entry than the notes, with the first note at index 1.
        waitFor(() -> shown().size() == count + 1);
        first.close();
    }

    @Test
    public void reopeningShowsTheStoredMessagesTenAndHidesTheRest() {
        // Twelve notes give thirteen entries. Eleven are shown, the first entry plus notes 3 to
        // 12, and notes 1 and 2 stay hidden.
        closedChatWithNotes(12);
        Helpchatter.openConversation();
        HelpchatterActivity chat = SupportServer.open(HelpchatterActivity.class).get();
        assertEquals(11, shown().size());
        assertEquals("note 3", shown().get(1).getText());
        assertEquals(2, MessageManager.getInstance().getHiddenMessageCount());
        // Pull-to-refresh stays off while stored messages are still hidden.
        assertTrue(!chat.swipeRefreshLayout.isEnabled());

        // Revealing the last two hidden messages brings note 1 to index 1 and turns
        // pull-to-refresh back on.
        chat.showMoreMessages();
        waitFor(() -> MessageManager.getInstance().getHiddenMessageCount() == 0);
        assertEquals("note 1", shown().get(1).getText());
        assertTrue(chat.swipeRefreshLayout.isEnabled());
    }

    @Test
    public void everyMessageWrittenWhileTheChatIsClosedArrives() {
        SupportServer.init();
        ActivityController<HelpchatterActivity> first = openChat();
        send(first.get(), "Any news?");
        waitFor(() -> !last().isPending());
        first.close();
        // These notes arrive while no chat is open, so reopening must fetch all of them.
        for (int i = 1; i <= 23; i++) {
            agent("message", "name", "Anna", "text", "note " + i);
        }

        HelpchatterActivity chat = openChat().get();
        waitFor(() -> last().getText().equals("note 23"));
        // Each showMoreMessages call reveals one batch; the loop waits for the hidden count to
        // drop before asking again.
        while (MessageManager.getInstance().getHiddenMessageCount() > 0) {
            int hidden = MessageManager.getInstance().getHiddenMessageCount();
            chat.showMoreMessages();
            waitFor(() -> MessageManager.getInstance().getHiddenMessageCount() < hidden);
        }
        assertEquals("Any news?", shown().get(1).getText());
        assertEquals("note 1", shown().get(2).getText());
        // The first entry, "Any news?" and 23 notes make 25 entries.
        assertEquals(25, shown().size());
    }

    @Test
    public void pullToRefreshLoadsOlderMessagesFromTheServer() {
        closedChatWithNotes(25);
        // With the local store empty, reopening must load from the server. It shows 21 entries,
        // the first entry plus notes 6 to 25.
        ChatMessageStore.getInstance().clear();

        HelpchatterActivity chat = openChat().get();
        waitFor(() -> shown().size() == 21);
        assertEquals("note 6", shown().get(1).getText());
        // Fetching older messages adds the remaining five notes, making 26 entries with note 1 at
        // index 1.
        chat.downloadOldMessages();
        waitFor(() -> shown().size() == 26);
        assertEquals("note 1", shown().get(1).getText());
    }

    @Test
    public void aFailedMessageIsSentAgainWhenTheChatConnects() throws Exception {
        // Nothing listens at the dead URL, so this message cannot be sent. Opening the chat again
        // against the live server resends it.
        SupportServer.init(SupportServer.APP_KEY, SupportServer.deadUrl());
        Helpchatter.openConversation();
        ActivityController<HelpchatterActivity> offline = SupportServer.open(HelpchatterActivity.class);
        send(offline.get(), "Are you there?");
        offline.close();

        SupportServer.init();
        openChat();
        waitFor(() -> !shown().isEmpty() && !last().isPending());
        JSONArray stored = agent("device").getJSONArray("messages");
        assertEquals("Are you there?", stored.getJSONObject(0).getString("text"));
    }

    @Test
    public void aPhotoFromTheChooserIsUploadedAndShown() throws Exception {
        SupportServer.init();
        HelpchatterActivity chat = openChat().get();
        chat.findViewById(R.id.button_chatbox_photo).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        // Four bytes are enough; only the upload path is under test, not the image data.
        Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ChatMessage sent = last();
        assertTrue(sent.isPhoto());
        // The message is finished only when it is no longer pending and the activity has stopped
        // sending media.
        waitFor(() -> !sent.isPending() && !chat.mediaSending);
        JSONObject stored = agent("device").getJSONArray("messages").getJSONObject(0);
        assertEquals("photo", stored.getString("type"));
        assertEquals(sent.getImageUrl(), stored.getString("image"));
        assertTrue(sent.getImageUrl().startsWith(SupportServer.URL + "/files/"));
    }

    @Test
    public void aShakeOpensTheChatWhichSendsTheScreenshot() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before init, so that shake detection can register a
        // listener on it.
        shadowOf(sensors).addSensor(accelerometer);
        SupportServer.init();
        Helpchatter.init(SupportServer.APP_KEY, SupportServer.URL, true);
        // A reading of 40 on one axis counts as a shake and caches a screenshot.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {40, 0, 0}).build());
        assertTrue(ShakeReportManager.cachedScreenshot != null);

        HelpchatterActivity chat = SupportServer.open(HelpchatterActivity.class).get();
        // Opening the chat sends the cached screenshot as a photo message, whose image URL the
        // server then holds.
        waitFor(() -> !shown().isEmpty() && last().isPhoto() && !last().isPending());
        assertEquals(last().getImageUrl(), SupportServer.lastOnServer().optString("image"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chat_setting).getVisibility());
    }

    @Test
    public void aVideoRowPlaysItsVideo() {
        SupportServer.init();
        HelpchatterActivity chat = openChat().get();
        String video = SupportServer.URL + "/files/clip.mp4";
        // The agent sends a video message, which appears as the row at position 1.
        agent("message", "name", "Anna", "type", "video", "video", video);
        waitFor(() -> chat.recyclerView.findViewHolderForAdapterPosition(1) != null);
        ((MessageListAdapter.VideoReceivedHolder) chat.recyclerView.findViewHolderForAdapterPosition(1)).videoButton.performClick();

        Intent intent = shadowOf(chat).getNextStartedActivity();
        // Building the player from the intent the row started shows that it plays the same video
        // URL.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video, shadowOf(view).getVideoURIString());
    }

    @Test
    public void showsNoInternetWhileTheServerIsDown() {
        SupportServer.init(SupportServer.APP_KEY, SupportServer.deadUrl());
        Helpchatter.openConversation();
        HelpchatterActivity chat = SupportServer.open(HelpchatterActivity.class).get();
        // The progress bar shows at first, then gives way to the no-internet text once the
        // connection fails.
        assertEquals(View.VISIBLE, chat.progressBar.getVisibility());
        waitFor(() -> chat.noInternetText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chat.progressBar.getVisibility());
    }
}
