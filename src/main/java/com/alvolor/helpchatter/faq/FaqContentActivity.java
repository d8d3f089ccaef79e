/*
 * Shows one FAQ entry in a WebView and collects a yes/no "helpful" vote for it. onCreate reads an
 * index from the launching intent, takes the FAQ's id and URL from the shared FaqRepository list,
 * then wires the header, the vote row and the WebView. The vote row must be set up after
 * loadFaqFromIntent, because the stored vote is keyed by faqId. A vote is held in helpfulState,
 * saved to PreferenceStore, shown in the row and sent to the server. The nested chrome client
 * drives the page progress bar and lays fullscreen web video over the window's decor view.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.PreferenceStore;
import com.alvolor.helpchatter.CustomActionBarInfo;
import com.alvolor.helpchatter.FaqItem;
import com.alvolor.helpchatter.FaqRepository;

public class FaqContentActivity extends Activity
{
    public int faqId;
    public String faqUrl;

    public WebView webView;
    public TextView helpfulText;
    public Space helpfulSpace1;
    public Space helpfulSpace2;
    public Space helpfulSpace3;
    public Button helpfulYesButton;
    public Button helpfulNoButton;

    /**
     * The yes listener treats 0 as unanswered; onHelpfulAnswered stores 1 for yes and -1 for no.
     */
    public int helpfulState;

    /**
     * Runs on the activity's window, so it can only be used while this activity is alive.
     */
    public class ProgressWebChromeClient extends WebChromeClient {
        public ProgressBar progressBar;

        public View customView;
        /**
         * These saved values let onHideCustomView put back the system bars and orientation that
         * were in effect before the fullscreen view.
         */
        public int savedUiVisibility;
        public int savedOrientation;
        public CustomViewCallback customViewCallback;

        public ProgressWebChromeClient(ProgressBar pb){
            super();
            this.progressBar = pb;
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            this.progressBar.setProgress(progress);

            // Progress runs 0–100, so the bar stays visible until the page reports completion.
            if(progress < 100){
                this.progressBar.setVisibility(View.VISIBLE);
            }else {
                this.progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns no poster unless a fullscreen view is showing; while one is, it decodes the
            // close icon from resources.
            if(customView == null){
                return null;
            }
            return BitmapFactory.decodeResource(Helpchatter.getContext().getResources(), R.drawable.ic_close_24dp);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request does not replace the current view: it closes the one already
            // shown and ignores the new one.
            if(customView != null){
                onHideCustomView();
                return;
            }
            customView = view;
            // This is captured before the flags below change it, so hiding can restore it.
            savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // These immersive flags hide the status and navigation bars while the content fills
            // the decor view.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        @Override
        public void onHideCustomView() {
            // This expects an earlier onShowCustomView, since it uses the callback and saved
            // values stored there.
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            setRequestedOrientation(savedOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    public final void loadFaqFromIntent() {
        // A missing extra defaults to 0, which opens the first FAQ; -1 returns early and leaves
        // faqId and faqUrl at their defaults.
        int faqIndex = getIntent().getIntExtra("faqIndex", 0);
        if(faqIndex == -1) {
            return;
        }

        // The index refers to the shared repository list. An index outside that list makes
        // List.get throw IndexOutOfBoundsException.
        FaqItem faq = FaqRepository.getInstance().faqs.get(faqIndex);

        faqId = faq.getId();
        faqUrl = faq.getUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq_content);

        if(getActionBar() != null) {
            getActionBar().hide();
        }

        // This must run before setupHelpfulButtons and setupWebView, which read faqId and faqUrl.
        loadFaqFromIntent();

        applyCustomActionBarColor();

        setupBackButton();
        setupConversationButton();
        setupHelpfulButtons();
        setupWebView(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(webView != null) {
            // The WebView's saved state brings back its page and history, because setupWebView
            // skips loadUrl when a state bundle exists.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    public final void onHelpfulAnswered(int value) {
        helpfulState = value;

        // The key is per FAQ; for example, faqId 42 gives "hcFaqState42".
        PreferenceStore.putInt("hcFaqState" + faqId, value);

        updateHelpfulUi(value);

        PreferenceStore.save();

        // Sends true for a yes vote (1) and false for a no vote (-1).
        ServerApiHelper.getInstance().addHelpfulVote(faqId, helpfulState == 1, null);
    }

    public final void setupWebView(Bundle savedInstanceState){
        webView = findViewById(R.id.faq_content_web_view);

        WebSettings webSettings = webView.getSettings();

        // Page content gets JavaScript and DOM storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Progress bar
        ProgressBar progressBar = findViewById(R.id.progressBar_progress);

        ProgressWebChromeClient chromeClient = new ProgressWebChromeClient(progressBar);
        webView.setWebChromeClient(chromeClient);

        // Web view
        webView.setWebViewClient(new WebViewClient());

        // Load the page only on first creation; a restored state brings its own
        if(savedInstanceState == null) {
            webView.loadUrl(faqUrl);
        }
    }

    public final void setupBackButton() {
        FrameLayout layoutTabsBack = this.findViewById(R.id.layout_faq_tabs_back);

        layoutTabsBack.setOnClickListener(v -> {
            onBackPressed();
        });
    }

    public final void updateHelpfulUi(int helpfulState) {
        // Yes: the thank-you text takes the full row, and both buttons and all three spacers are
        // hidden.
        if(helpfulState == 1) {

            helpfulText.setText(R.string.hc_faq_tabs_helpful_yes_text);

            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) helpfulText.getLayoutParams();
            // setMargins takes pixels, not dp.
            textLayoutParams.setMargins(10, 0, 10, 0);
            textLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            helpfulYesButton.setVisibility(View.GONE);
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulSpace3.setVisibility(View.GONE);
        } else if(helpfulState == -1) {

            // No: the text shrinks to 14sp, and the no button and two spacers are hidden.
            helpfulText.setText(R.string.hc_faq_tabs_helpful_no_text);
            helpfulText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);

            // The yes button is relabelled and kept. Because helpfulState is now -1, its click
            // opens a conversation instead of voting.
            helpfulYesButton.setText(R.string.hc_button_contact_us);
        }
    }

    public final void setupConversationButton() {
        FrameLayout layoutConversation = this.findViewById(R.id.layout_conversation);

        layoutConversation.setOnClickListener(v -> {
            Helpchatter.openConversation();
        });
    }

    public final void applyCustomActionBarColor() {
        CustomActionBarInfo info = Helpchatter.getInstance().getCustomActionBarInfo();
        // Without custom info, the layout's own background stays.
        if(info == null) {
            return;
        }

        LinearLayout layoutActionBar = findViewById(R.id.layout_action_bar);
        layoutActionBar.setBackgroundColor(info.backgroundColor);
    }

    public final void setupHelpfulButtons() {

        helpfulText = findViewById(R.id.textView_helpful);
        helpfulYesButton = findViewById(R.id.button_helpful_yes);
        helpfulNoButton = findViewById(R.id.button_helpful_no);

        helpfulSpace1 = findViewById(R.id.helpful_space1);
        helpfulSpace2 = findViewById(R.id.helpful_space2);
        helpfulSpace3 = findViewById(R.id.helpful_space3);

        // Reading the stored vote means a FAQ answered earlier opens in its answered state.
        helpfulState = PreferenceStore.getInt("hcFaqState" + faqId);

        updateHelpfulUi(helpfulState);

        helpfulYesButton.setOnClickListener(v -> {
            // Only an unanswered FAQ votes here. After a no vote, this button acts as contact-us;
            // after a yes vote, it is hidden.
            if(helpfulState == 0) {
                onHelpfulAnswered(1);
            } else {
                Helpchatter.openConversation();
            }
        });

        helpfulNoButton.setOnClickListener(v -> {
            onHelpfulAnswered(-1);
        });
    }
}
