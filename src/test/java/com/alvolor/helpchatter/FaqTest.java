/*
 * Robolectric tests of the FAQ list and FAQ page screens against the support server. openList and
 * openPage ask Helpchatter to start a screen, then build it from the intent it started. The tests
 * cover loading, search filtering, opening a page or the chat, how failures are shown, and helpful
 * votes, which the server records per device. Pages read entries from FaqRepository, so a test
 * waits for the list to fill before opening a page. SupportServer.closeAll runs after each test.
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.SupportServer.agent;
import static com.alvolor.helpchatter.SupportServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @After
    public void close() {
        SupportServer.closeAll();
    }

    /**
     * Helpchatter starts the list, and SupportServer builds the started activity so the test can
     * drive it.
     */
    private static FaqMainActivity openList() {
        Helpchatter.openFaqList();
        return SupportServer.open(FaqMainActivity.class).get();
    }

    /**
     * The index is zero-based: index 1 loads the page with id 2.
     */
    private static FaqContentActivity openPage(int faqIndex) {
        Helpchatter.openFaqContent(faqIndex);
        return SupportServer.open(FaqContentActivity.class).get();
    }

    private static Intent nextStarted() {
        // Reads the next activity started on the application; it is null if none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void listLoadsSearchesAndOpensAPageOrTheChat() {
        SupportServer.init();
        FaqMainActivity faq = openList();
        // The server serves three FAQs, and loading is complete once the loading bar is gone.
        waitFor(() -> faq.loadingBar.getVisibility() == View.GONE && faq.faqList.getChildCount() == 3);

        faq.findViewById(R.id.layout_search_faq).performClick();
        assertEquals(View.VISIBLE, faq.searchEdit.getVisibility());
        // The search narrows the list to a single match and shows the clear-search control.
        faq.searchEdit.setText("RESET");
        waitFor(() -> faq.faqList.getChildCount() == 1);
        assertEquals(View.VISIBLE, faq.clearSearchLayout.getVisibility());

        faq.faqList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = nextStarted();
        assertEquals(FaqContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(0, page.getIntExtra("faqIndex", -1));

        // Going back clears the search and restores all three entries.
        faq.findViewById(R.id.button_faq_back).performClick();
        waitFor(() -> faq.faqList.getChildCount() == 3);
        faq.conversationLayout.performClick();
        assertEquals(HelpchatterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedListShowsNoInternetOnlyWhenTheServerIsOutOfReach() {
        // The server refuses an unknown app key, unlike an unreachable server.
        SupportServer.init("not-the-app-key", SupportServer.URL);
        FaqMainActivity refused = openList();
        // Calls run one after another: once this one answers, the list's has too.
        AtomicBoolean answered = new AtomicBoolean();
        // A call of its own that fails the same way serves as a marker for when the list's call
        // has been answered.
        ServerApiHelper.getInstance().getFaqInfo((isSuccess, data) -> answered.set(!isSuccess));
        waitFor(answered::get);
        assertEquals(View.VISIBLE, refused.loadingBar.getVisibility());
        // A refused request leaves the loading bar up and does not show the no-internet text.
        assertEquals(View.GONE, refused.noInternetText.getVisibility());

        SupportServer.init(SupportServer.APP_KEY, SupportServer.deadUrl());
        FaqMainActivity offline = openList();
        // Only an unreachable server shows no-internet, and the loading bar is then hidden.
        waitFor(() -> offline.noInternetText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.loadingBar.getVisibility());
    }

    @Test
    public void pageLoadsItsUrlAndAYesIsKeptAndSent() throws Exception {
        SupportServer.init();
        FaqMainActivity faq = openList();
        // The page reads its entry from the repository by index, so the list must have loaded
        // before the page opens.
        waitFor(() -> FaqRepository.getInstance().faqs.size() == 3);
        FaqContentActivity page = openPage(1);
        assertEquals(SupportServer.URL + "/faq/2", shadowOf(page.webView).getLastLoadedUrl());

        // A yes vote hides both buttons and sends a vote with the page's id and helpful true.
        page.helpfulYesButton.performClick();
        assertEquals(View.GONE, page.helpfulNoButton.getVisibility());
        assertEquals(View.GONE, page.helpfulYesButton.getVisibility());
        waitFor(() -> agent("device").optJSONArray("votes").length() == 1);
        assertEquals("{\"faqId\":2,\"helpful\":true}", agent("device").getJSONArray("votes").get(0).toString());

        // A page reopened after a vote still has its buttons hidden, so the vote was kept on the
        // device.
        FaqContentActivity again = openPage(1);
        assertEquals(View.GONE, again.helpfulYesButton.getVisibility());
    }

    @Test
    public void aNoTurnsYesIntoContactUs() throws Exception {
        SupportServer.init();
        openList();
        waitFor(() -> FaqRepository.getInstance().faqs.size() == 3);
        FaqContentActivity page = openPage(0);
        // A no vote hides the no button and turns the yes button into contact-us, while the vote
        // itself is still sent.
        page.helpfulNoButton.performClick();
        assertEquals(View.GONE, page.helpfulNoButton.getVisibility());
        assertEquals(page.getString(R.string.hc_button_contact_us), page.helpfulYesButton.getText().toString());
        waitFor(() -> agent("device").optJSONArray("votes").length() == 1);

        // Contact-us opens the chat. The stored state for this page reads -1, and the server holds
        // a vote with helpful false.
        page.helpfulYesButton.performClick();
        assertEquals(HelpchatterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(-1, PreferenceStore.getInt("hcFaqState1"));
        assertTrue(agent("device").getJSONArray("votes").toString().contains("\"helpful\":false"));
    }
}
