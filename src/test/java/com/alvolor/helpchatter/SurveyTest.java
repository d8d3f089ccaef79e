/*
 * Robolectric tests for the chat's survey and rating-request rows. Each test opens a chat with
 * SupportServer set up by init and closed by closeAll after the test. The agent then posts a row
 * whose holder sits at adapter position 1. Clicks on the holder are checked against what reaches
 * the server (lastOnServer, the device's events), the activity the chat starts and the chat box's
 * visibility. A click can make the row bind again, so the tests fetch the holder anew through
 * holder() after each change rather than keep the old reference.
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.SupportServer.agent;
import static com.alvolor.helpchatter.SupportServer.lastOnServer;
import static com.alvolor.helpchatter.SupportServer.openChat;
import static com.alvolor.helpchatter.SupportServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @After
    public void close() {
        SupportServer.closeAll();
    }
    private HelpchatterActivity chat;

    @Before
    public void openChatWithARow() {
        SupportServer.init();
        // get() on what openChat returns gives the chat activity, which every helper below reads
        // its views from.
        chat = openChat().get();
    }

    /** The agent posts a row of this type; returns its holder once shown. */
    private <T> T row(String type) {
        agent("message", "name", "Anna", "type", type);
        // The posted row is expected as the second child, so the wait ends once two child views
        // are laid out.
        waitFor(() -> chat.recyclerView.getChildCount() == 2);
        return holder();
    }

    /** The row's holder once laid out again after a change. */
    @SuppressWarnings("unchecked")
    private <T> T holder() {
        // After a change the RecyclerView gives null for a position that still waits for layout,
        // so the helper polls until the holder is back before returning it.
        waitFor(() -> chat.recyclerView.findViewHolderForAdapterPosition(1) != null);
        // The cast is unchecked: the caller's variable type picks T, and a holder of another type
        // fails with ClassCastException at the caller's assignment.
        return (T) chat.recyclerView.findViewHolderForAdapterPosition(1);
    }

    private View chatbox() {
        return chat.findViewById(R.id.layout_chatbox);
    }

    private static String eventsOnServer() {
        // The device record must hold an "events" array, since optJSONArray gives null when the
        // key is missing and toString would then throw.
        return agent("device").optJSONArray("events").toString();
    }

    @Test
    public void fiveStarsRateUsAndNewConversationReachTheServer() throws Exception {
        MessageListAdapter.ChatSurveyHolder survey = row("chatSurvey");
        // While the survey row is shown, the chat box is hidden; it comes back only once the
        // survey is finished.
        assertEquals(View.GONE, chatbox().getVisibility());
        assertTrue(survey.bodyText.getText().toString().contains("Helix"));

        // Index 4 is the fifth star, so the server should see rating 5.
        survey.starButtons.get(4).performClick();
        waitFor(() -> lastOnServer().optInt("rating") == 5);
        // The wait reads holder() on each poll, because the click binds the row again.
        waitFor(() -> ((MessageListAdapter.ChatSurveyHolder) holder()).rateUsLayout.getVisibility() == View.VISIBLE);

        ((MessageListAdapter.ChatSurveyHolder) holder()).rateUsButton.performClick();
        Intent store = shadowOf(chat).getNextStartedActivity();
        assertEquals(Helpchatter.getInstance().getAppStoreLink(), store.getDataString());
        // The rate-us button both starts the store link and reports a "_default_rating" event.
        waitFor(() -> eventsOnServer().contains("_default_rating"));

        ((MessageListAdapter.ChatSurveyHolder) holder()).newConversationButton.performClick();
        waitFor(() -> lastOnServer().optBoolean("surveyFinished"));
        waitFor(() -> chatbox().getVisibility() == View.VISIBLE);
        assertEquals(5, lastOnServer().getInt("rating"));
    }

    @Test
    public void lowStarsOfferFeedbackAndAFinishedSurveyIgnoresStars() throws Exception {
        MessageListAdapter.ChatSurveyHolder survey = row("chatSurvey");
        // Index 1 is the second star, so the rating is 2; a low rating shows the feedback button
        // and keeps rate-us hidden.
        survey.starButtons.get(1).performClick();
        waitFor(() -> lastOnServer().optInt("rating") == 2);
        MessageListAdapter.ChatSurveyHolder rated = holder();
        assertEquals(View.VISIBLE, rated.feedbackButton.getVisibility());
        assertEquals(View.GONE, rated.rateUsLayout.getVisibility());

        rated.feedbackButton.performClick();
        waitFor(() -> lastOnServer().optBoolean("surveyFinished"));
        ((MessageListAdapter.ChatSurveyHolder) holder()).starButtons.get(4).performClick();
        // Message 1 is the survey row; once the survey is finished, a click on the fifth star
        // leaves its rating at 2.
        assertEquals(2, MessageManager.getInstance().messages.get(1).getRating());
    }

    @Test
    public void closingASurveyWithoutStarsSendsRatingEight() throws Exception {
        MessageListAdapter.ChatSurveyHolder survey = row("chatSurvey");
        survey.newConversationButton.performClick();
        waitFor(() -> lastOnServer().optBoolean("surveyFinished"));
        // Closing the survey with no star chosen sends rating 8, and the star result text stays
        // hidden.
        assertEquals(8, lastOnServer().getInt("rating"));
        assertEquals(View.GONE, ((MessageListAdapter.ChatSurveyHolder) holder()).starResultText.getVisibility());
    }

    @Test
    public void reviewTagsTheRatingOnceAndOpensTheStore() throws Exception {
        MessageListAdapter.AskRatingHolder ask = row("askRating");
        ask.reviewButton.performClick();
        assertEquals(Helpchatter.getInstance().getAppStoreLink(), shadowOf(chat).getNextStartedActivity().getDataString());
        waitFor(() -> eventsOnServer().contains("_default_rating"));
        // After a review click the first stored message has ask state 2.
        assertEquals(2, ChatMessageStore.getInstance().load().get(0).getAskState());

        ((MessageListAdapter.AskRatingHolder) holder()).reviewButton.performClick();
        // The second click opens the store again and this call takes that started activity, but
        // the device keeps a single event; the null below shows no third activity was started.
        shadowOf(chat).getNextStartedActivity();
        JSONObject device = agent("device");
        assertEquals(1, device.getJSONArray("events").length());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
