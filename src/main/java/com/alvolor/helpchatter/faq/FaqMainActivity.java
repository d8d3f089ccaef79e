/*
 * Lists FAQs fetched from the server, lets the user filter them by search text, and opens one on
 * tap. onCreate builds the RecyclerView over the shared FaqRepository list, finds the header views
 * and wires listeners. It then calls loadFaqList, which clears that list and refills it from the
 * JSON array returned by getFaqInfo. Search mode swaps the title row for a text field. Each edit
 * stores the lowercased text in FaqRepository.searchQuery, and refreshFaqList points the adapter
 * at either the full or the filtered list. A tapped item's index is passed to
 * Helpchatter.openFaqContent; FaqContentActivity looks up an intent index in that same shared
 * list.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.Utilities;
import com.alvolor.helpchatter.CustomActionBarInfo;
import com.alvolor.helpchatter.FaqListAdapter;
import com.alvolor.helpchatter.FaqRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqMainActivity extends Activity {

    public RecyclerView faqList;
    public FaqListAdapter faqAdapter;

    public TextView titleText;
    public FrameLayout searchLayout;
    public FrameLayout conversationLayout;
    public EditText searchEdit;
    public FrameLayout clearSearchLayout;

    public ProgressBar loadingBar;
    public TextView noInternetText;

    public final void loadFaqList() {
        // Clearing first keeps a reload from appending a second copy of each entry through addFaq.
        FaqRepository.getInstance().faqs.clear();

        ServerApiHelper.getInstance().getFaqInfo((isSuccess, data) -> {
            // add all faq item
            Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess
                    + ",data=" + data);
            if(isSuccess && data != null) {
                // The shared list backs the adapter, so it is filled on the UI thread too.
                runOnUiThread(() -> {
                    try {
                        // The data is parsed as an array of FAQ objects. If an entry fails to
                        // parse, the error is logged and the loop stops, but entries added before
                        // it stay. The adapter is still notified and the loading bar hidden.
                        JSONArray array = new JSONArray(data);

                        for(int i = 0; i < array.length(); i++) {
                            JSONObject faqObj = array.getJSONObject(i);

                            FaqRepository.getInstance().addFaq(faqObj);
                        }
                    } catch (JSONException e) {
                        Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + e);
                    }

                    // The adapter was handed this same list object in onCreate, so a notify is
                    // enough to show the new entries.
                    faqAdapter.notifyDataSetChanged();

                    // hide loading bar
                    if(loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                        noInternetText.setVisibility(View.GONE);
                    }
                });
            } else {
                // A failure while the device is connected returns without changing the UI, so the
                // loading bar stays up. Only a failure with no connection shows the no-internet
                // text.
                if(ServerApiHelper.getInstance().isConnected()) {
                    return;
                }

                runOnUiThread(() -> {
                    // hide loading bar
                    loadingBar.setVisibility(View.GONE);
                    noInternetText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    public final void setSearchMode(boolean isSearchMode) {
        // Search mode hides the title, the search entry and the conversation entry, and shows the
        // text field in their place.
        titleText.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
        searchLayout.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);
        conversationLayout.setVisibility(isSearchMode ? View.GONE : View.VISIBLE);

        searchEdit.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);

        if(isSearchMode) {
            searchEdit.requestFocus();

            Utilities.getInstance().toggleKeyboard(this);
        } else {
            // Clearing the text fires the search watcher, which resets the query and points the
            // adapter back at the full list before the query is reset again here.
            searchEdit.setText("");
            FaqRepository.getInstance().searchQuery = "";

            searchEdit.clearFocus();

            Utilities.getInstance().hideKeyboard(this);

            runOnUiThread(faqAdapter::notifyDataSetChanged);
        }
    }

    public final void refreshFaqList() {
        String search = FaqRepository.getInstance().searchQuery;

        // An empty query shows the whole shared list. A query such as "refund" shows the list
        // returned by getFilteredFaqs.
        faqAdapter.setFaqs(search.isEmpty() ? FaqRepository.getInstance().faqs : FaqRepository.getInstance().getFilteredFaqs());

        runOnUiThread(faqAdapter::notifyDataSetChanged);

        // The clear control is shown only while there is search text.
        clearSearchLayout.setVisibility(!search.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void setupBackButtons() {
        // click back button to quit
        ImageButton backButton = findViewById(R.id.button_faq_back);
        backButton.setOnClickListener(v -> {
            // While searching, back first leaves search mode; only a press outside search mode
            // closes the screen.
            if(searchEdit.getVisibility() == View.VISIBLE) {
                setSearchMode(false);
                return;
            }

            onBackPressed();
        });

        FrameLayout backLayout = findViewById(R.id.layout_faq_back);
        backLayout.setOnClickListener(v -> {
            if(searchEdit.getVisibility() == View.VISIBLE) {
                setSearchMode(false);
                return;
            }

            onBackPressed();
        });
    }

    public final void setupClearSearch() {

        // Clear search area
        View buttonClearSearch = findViewById(R.id.button_clear_search);
        buttonClearSearch.setOnClickListener(v -> {
            // Setting empty text triggers afterTextChanged, which refreshes the list.
            searchEdit.setText("");
        });

        clearSearchLayout.setOnClickListener(v -> {
            searchEdit.setText("");
        });
    }

    public final void setupConversationButton() {

        // Conversation button
        conversationLayout.setOnClickListener(v -> {
            Helpchatter.openConversation();
        });
    }

    public final void setupSearchWatcher() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The text is copied into a new Editable before it is read.
                    Editable searchText = Editable.Factory.getInstance().newEditable(s);

                    String searchString = searchText.toString();

                    // The query is stored lowercased using the default locale; for example,
                    // "Refund" becomes "refund".
                    FaqRepository.getInstance().searchQuery = searchString.toLowerCase();

                    refreshFaqList();
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + e);
                }
            }
        });
    }

    public final void applyCustomActionBarColor() {
        CustomActionBarInfo info = Helpchatter.getInstance().getCustomActionBarInfo();

        if(info == null) {
            return;
        }

        LinearLayout layoutActionBar = findViewById(R.id.layout_action_bar);
        layoutActionBar.setBackgroundColor(info.backgroundColor);
    }

    public final void setupAdapterListeners() {
        faqAdapter.setOnFaqClickListener(faqIndex -> {
            Utilities.getInstance().hideKeyboard(this);

            // The index comes from the adapter as given and is passed on unchanged.
            Helpchatter.openFaqContent(faqIndex);
        });

        // Tapping the list hides the keyboard, so it does not cover the results.
        Utilities.getInstance().setOnTapListener(faqList, () -> { Utilities.getInstance().hideKeyboard(this); });
    }

    public final void setupSearchLayout() {
        // setup search layout
        FrameLayout searchLayout = findViewById(R.id.layout_search_faq);
        searchLayout.setOnClickListener(v -> {
            setSearchMode(true);
        });

        ImageButton imageButton = findViewById(R.id.button_search_faq);

        // The icon is tinted while pressed and cleared on release. Returning false lets the click
        // listener above still fire.
        searchLayout.setOnTouchListener((View view, MotionEvent motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Touch up
                imageButton.clearColorFilter();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch down
                imageButton.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
            }

            return false;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq_main);

        if(getActionBar() != null) {
            getActionBar().hide();
        }

        // Set up the faq list view

        // Init view
        faqList = findViewById(R.id.recycler_faq_list);

        // Add adapter to view
        faqAdapter = new FaqListAdapter(this);
        // The adapter starts on the shared repository list that loadFaqList later fills.
        faqAdapter.setFaqs(FaqRepository.getInstance().faqs);
        faqList.setAdapter(faqAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        faqList.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(faqList.getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider);
        if(dividerDrawable != null) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }
        faqList.addItemDecoration(dividerItemDecoration);

        // Find components
        titleText = findViewById(R.id.text_title);
        searchLayout = findViewById(R.id.layout_search_faq);
        conversationLayout = findViewById(R.id.layout_conversation);
        searchEdit = findViewById(R.id.edittext_search);
        clearSearchLayout = findViewById(R.id.layout_clear_search);

        loadingBar = findViewById(R.id.progressBar_loading);
        // The bar stays visible until the load callback hides it.
        loadingBar.setVisibility(View.VISIBLE);

        noInternetText = findViewById(R.id.textView_no_internet);

        applyCustomActionBarColor();
        setupBackButtons();
        setupSearchLayout();
        setupConversationButton();
        setupClearSearch();

        setupAdapterListeners();
        setupSearchWatcher();

        // Load FAQ list
        loadFaqList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both views come from onCreate, so a non-null loadingBar implies noInternetText was also
        // looked up.
        if(loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide keyboard
        Utilities.getInstance().hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refocus

        if(searchEdit != null) {
            // The keyboard is reopened only if search mode was active. onPause hides it on the way
            // out.
            if (searchEdit.getVisibility() == View.VISIBLE) {
                searchEdit.requestFocus();

                Utilities.getInstance().toggleKeyboard(this);
            }
        }
    }
}
