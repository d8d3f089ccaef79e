/*
 * Runs a support chat screen: a message list backed by MessageManager's own list, an input box,
 * send, photo and video buttons, and a typing indicator driven by socket events. Startup goes
 * onCreate, then handleIntent, view setup, then connectChat, which on success registers socket
 * listeners; a socket connect then fetches app info, downloads new messages one at a time, resends
 * failed messages, sends any cached shake screenshot and finally reveals hidden messages if the
 * list does not fill the screen. The flags pickerOpen and mediaSending keep to one picker and one
 * outgoing file at a time, and a non-null typingTimer marks a running typing indicator. Delayed
 * work is tracked in pendingHandlers so onDestroy can cancel it, and callbacks from the socket,
 * server helper and timer post their view changes through runOnUiThread.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpchatterActivity extends Activity {
    /**
     * Minimum gap in milliseconds between two "only one file" toasts; see showOneFileWarning.
     */
    private static final int DURATION_RANGE = 1200;
    /**
     * Wall-clock time in milliseconds of the last warning shown; starting at 0 lets the first
     * warning always pass the gap check.
     */
    public long lastOneFileWarningTime;

    //Typing indicator
    private static final int TYPING_STATE_DOT1 = 0;
    /**
     * The three dot frames; the typing timer cycles typingFrame through 0, 1, 2 and back to 0.
     */
    private static final int TYPING_STATE_DOT2 = 1;
    private static final int TYPING_STATE_DOT3 = 2;
    private static final int TYPING_INTERVAL = 200;
    /**
     * 10 * 1000 / 200 = 50 timer ticks, so the indicator hides after about 10 seconds without a
     * fresh typing event resetting typingTickCount.
     */
    private static final int TYPING_LIMIT_COUNT = 10 * 1000 / TYPING_INTERVAL;

    //Request code
    private static final int PICK_PHOTO_REQ_CODE = 11;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_VIDEO_REQ_CODE = 21;

    public ProgressBar progressBar;
    public TextView noInternetText;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public MessageListAdapter adapter;
    public EditText chatInput;
    public ImageButton sendButton;
    public TextView typingText;
    /**
     * Non-null only while the typing indicator runs; showTypingText and hideTypingIndicator use
     * that as their on/off test.
     */
    public Timer typingTimer;
    /**
     * Ticks since the last typing event; it is written by the timer thread and reset on the UI
     * thread.
     */
    public int typingTickCount;
    public int typingFrame;

    /**
     * Last visibility applied to the chatbox, compared in updateChatboxState to act only on
     * changes.
     */
    public boolean chatboxHidden;
    /**
     * Set on socket connect; once true, a failed connectChat no longer schedules another retry.
     */
    public boolean socketConnected;
    /**
     * True while a photo or video chooser is open, so a second tap cannot open another; cleared by
     * the result handlers or when the launch throws.
     */
    public boolean pickerOpen;
    /**
     * True from the moment a picked or screenshot file is copied until its send completes; while
     * set, the media buttons show a warning instead of a picker.
     */
    public boolean mediaSending;
    public static Activity currentActivity;
    public Toast toast;
    /**
     * Latest message created with an attachment and not yet acknowledged; onPause removes it from
     * the list.
     */
    public ChatMessage pendingMediaMessage;
    /**
     * Handlers that still have a delayed runnable queued; each runnable removes its own handler
     * when it runs, and onDestroy cancels the rest.
     */
    public List<Handler> pendingHandlers = new ArrayList<>();

    /**
     * Returns the live instance, or null before onCreate and after onDestroy.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Binds views and starts the connection sequence, but only after handleIntent accepts the
     * launch intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        Intent intent = getIntent();
        // When handleIntent returns false it has already called finish(); returning here leaves
        // every view field null, which is why onDestroy checks progressBar before touching views.
        if (!handleIntent(intent)) {
            return;
        }
        setContentView(R.layout.activity_message_list);

        if (getActionBar() != null) {
            getActionBar().hide();
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar_loading);
        progressBar.setVisibility(View.VISIBLE);
        noInternetText = (TextView) findViewById(R.id.textView_no_internet);
        ResourceManager.getInstance().init();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_message_list);
        // The adapter is handed MessageManager's messages list itself, so changes the manager
        // makes show up on the next notifyDataSetChanged.
        adapter = new MessageListAdapter(this, this, MessageManager.getInstance().messages);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation against the bottom of the list, next to
        // the input box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        chatInput = (EditText) findViewById(R.id.edittext_chatbox);
        sendButton = (ImageButton) findViewById(R.id.button_chatbox_send);
        typingText = (TextView) findViewById(R.id.textView_typing);
        applyCustomActionBar();
        setupRecyclerView();
        setupChatInput();
        setupSendButton();
        setupPhotoButton();
        setupVideoButton();
        setupBackButton();
        setupSettingButton();
        // prepare runs before setupRefresh, which reads the hidden-message count to decide whether
        // pull-to-refresh starts enabled.
        MessageManager.getInstance().prepare();
        setupRefresh();
        // Started last, after every view and listener that its callbacks touch has been set up.
        connectChat();
    }

    /**
     * Logs metadata with the true flag; on success the socket listeners are registered, and the
     * connect listener carries on from there. On failure, and only while no socket connect has
     * happened, a fresh Handler schedules a retry 5 seconds later. The retry does anything only if
     * the activity is still current and ServerApiHelper reports no connection; it then swaps the
     * spinner for the no-internet text and calls connectChat again, repeating the cycle.
     */
    public final void connectChat() {
        ServerApiHelper.getInstance().logMetaData(true, (isSuccess, data) -> {

            if (isSuccess) {
                registerSocketListeners();
            } else {
                // retry every 5 seconds until the connection succeeds
                if (!socketConnected) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> this.runOnUiThread(() -> {
                        // Removes itself first so pendingHandlers holds only handlers that still
                        // have work queued.
                        this.pendingHandlers.remove(handler);
                        if (currentActivity != null && !ServerApiHelper.getInstance().isConnected()) {
                            // A null progressBar means the views were never bound, and in that
                            // case no retry follows.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                                noInternetText.setVisibility(View.VISIBLE);
                                connectChat();
                            }
                        }
                    }), 5000);
                    this.pendingHandlers.add(handler);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateChatboxState();
        SocketManager.getInstance().setPaused(false);
    }

    /**
     * Resends failed messages one at a time: it takes one failed message from MessageManager,
     * emits it, and once the acknowledgement yields a timestamp through resendMessage it calls
     * itself for the next. If an acknowledgement has no timestamp, the chain stops there, and
     * neither the remaining failed messages nor the screenshot are sent in this pass.
     */
    public final void resendFailedMessages() {
        ChatMessage msg = MessageManager.getInstance().getFailedMessage();
        if (msg != null) {
            Helpchatter.getInstance().debugLog("resendFailedMessage");
            SocketManager.getInstance().emitMessage(msg, new SendListener() {
                @Override
                public void onSendResult(String uploadedUrl, boolean animated) {
                    // Stores the uploaded URL on the message before redrawing its row, so the row
                    // shows the uploaded media.
                    msg.setUploadedUrl(uploadedUrl);
                    adapter.refreshMessage(msg, animated);
                }

                @Override
                public boolean isMediaSending() {
                    return mediaSending;
                }
            }, args -> {
                if (resendMessage(msg, (JSONObject)args[0])) {
                    resendFailedMessages();
                }
            });
        } else {
            // Reached when getFailedMessage returns null, which also covers the case where nothing
            // failed at all.
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
                scrollToBottom();
            });

            // no failed message left: send a pending shake screenshot, if any
            sendShakeScreenshotMessage();
        }
    }

    /**
     * The last index is the message count minus one; with 12 messages it scrolls to position 11.
     */
    public final void scrollToBottom() {
        recyclerView.scrollToPosition(MessageManager.getInstance().getMessageCount() - 1);
    }

    public final void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (pendingMediaMessage != null) {
            removeMessage(pendingMediaMessage);
        }
        SocketManager.getInstance().setPaused(true);
        MessageManager.getInstance().onLeaveChat();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Stops the socket and releases resources set up in onCreate, cancels the typing timer and
        // every queued delayed runnable, and clears currentActivity so getCurrentActivity returns
        // null.
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        SocketManager.getInstance().shutdown();
        ResourceManager.getInstance().release();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
        for (Handler handler : pendingHandlers) {
            if (handler != null) {
                // Passing null removes every pending callback and message on that handler, so no
                // queued retry or scroll runs against the destroyed views.
                handler.removeCallbacksAndMessages(null);
            }
        }
        pendingHandlers.clear();
        currentActivity = null;
        pickerOpen = false;
        mediaSending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_PHOTO_REQ_CODE:
                handlePhotoResult(resultCode, data);
                break;
            case PICK_VIDEO_REQ_CODE:
                handleVideoResult(resultCode, data);
                break;
        }
    }

    public final void setupBackButton() {
        FrameLayout btn = (FrameLayout) findViewById(R.id.layout_chat_back);
        // onLeaveChat runs here before onBackPressed, and runs again from onPause when the
        // activity then pauses.
        btn.setOnClickListener(v -> {
            MessageManager.getInstance().onLeaveChat();
            onBackPressed();
        });

    }

    public final void setupRecyclerView() {
        // A tap on the list hides the keyboard and drops focus from the input box.
        Utilities.getInstance().setOnTapListener(recyclerView, () -> {
            Utilities.getInstance().hideKeyboard(HelpchatterActivity.this);
                    chatInput.clearFocus();
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires when scrolling settles with the list unable to move further up, i.e. the
                // user is at the top, and reveals the next batch of hidden messages.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        !recyclerView.canScrollVertically(-1)) {
                    showMoreMessages();
                }
            }
        });
    }

    public final void setupChatInput() {
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including the trimming done below, sends a typing notice.
                SocketManager.getInstance().notifyTyping();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Limits the input by the length of its SQL-escaped form, which adds two enclosing
                // quotes and doubles each single quote. The trimming runs on a copy, dropping one
                // character from the end per loop until that length is 365 or less, and then cuts
                // the real text once. Example: 364 plain letters escape to 366 characters, so one
                // letter goes and 363 letters escape to exactly 365; each apostrophe in the text
                // costs one more place.
                try {
                    Editable tmp = Editable.Factory.getInstance().newEditable(s);
                    int len = DatabaseUtils.sqlEscapeString(tmp.toString()).length();
                    int selectEnd = tmp.length();
                    final int maxLength = 365;
                    while (len > maxLength) {
                        tmp.delete(selectEnd - 1, selectEnd);
                        selectEnd = tmp.length();
                        len = DatabaseUtils.sqlEscapeString(tmp.toString()).length();
                    }
                    s.delete(selectEnd, s.length());

                    // The send button is highlighted only when the text has at least one
                    // non-whitespace character.
                    if (s.length() > 0 && !s.toString().trim().isEmpty()) {
                        Utilities.getInstance().tintButton(sendButton, R.color.colorSendButtonHighlight);
                    } else {
                        Utilities.getInstance().tintButton(sendButton, R.color.colorSendButton);
                    }

                } catch (Exception e) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.afterTextChanged: error=" + e);
                }
            }
        });

        chatInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollToBottom();
            }
        });

        // Restores text saved in Helpchatter once, then clears the stored value so the same text
        // is not restored again.
        String inputText = Helpchatter.getInstance().getChatInputText();
        if (!inputText.isEmpty()) {
            chatInput.setText(inputText);
            Helpchatter.setChatInputText("");
        }
    }

    public final void setupSendButton() {
        FrameLayout btn = (FrameLayout) findViewById(R.id.layout_chatbox_send);
        // The input is cleared on every tap, but a message is sent only when the text is not
        // blank; whitespace-only text is simply discarded.
        btn.setOnClickListener(v -> {
            String content = chatInput.getText().toString();
            chatInput.getText().clear();
            if (!content.isEmpty() && !content.trim().isEmpty()) {
                sendMessage(content, null, null);
            }
        });
        // Swaps the send icon between pressed and released only when there is sendable text;
        // returning false lets the click listener still fire.
        btn.setOnTouchListener((v, event) -> {
            String text = chatInput.getText().toString();
            if (!text.isEmpty() && !text.trim().isEmpty()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendButton.setImageResource(R.drawable.icon_send_n);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendButton.setImageResource(R.drawable.icon_send);
                }
            }
            return false;
        });
    }

    public final void setupSettingButton() {
        FrameLayout btn = (FrameLayout) findViewById(R.id.layout_chat_setting);
        // With shake reporting disabled the settings button is hidden and gets no listeners.
        if (!ShakeReportManager.getInstance().getShakeReportEnabled()) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setOnClickListener(v -> {
                ChatSettings.launch(HelpchatterActivity.this);
            });

            ImageButton btnSetting = (ImageButton) findViewById(R.id.button_chat_setting);
            // Tints the settings icon gray while pressed and clears the tint on release; returning
            // false lets the click through.
            btn.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnSetting.clearColorFilter();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSetting.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
                }
                return false;
            });
        }
    }

    /**
     * Applies optional overrides from Helpchatter: a null info keeps the default bar, an empty
     * title keeps the default title, and -1 for the background colour or the header icon means no
     * override; for the icon that hides its container. The title itself must be non-null, since
     * isEmpty is called on it.
     */
    public final void applyCustomActionBar() {
        CustomActionBarInfo actionBarInfo = Helpchatter.getInstance().getCustomActionBarInfo();
        if (actionBarInfo == null) {
            return;
        }
        String title = actionBarInfo.title;
        if (!title.isEmpty()) {
            TextView textTitle = (TextView) findViewById(R.id.textView_conversion_title);
            textTitle.setText(title);
        }
        int color = actionBarInfo.backgroundColor;
        if (color != -1) {
            LinearLayout layoutBar = (LinearLayout) findViewById(R.id.layout_action_bar);
            layoutBar.setBackgroundColor(color);
        }

        RelativeLayout headerIcon = (RelativeLayout) findViewById(R.id.layout_header_icon);
        int headerIconResId = actionBarInfo.getHeaderIconResId();
        int visibility = View.GONE;
        if (headerIconResId != -1) {
            ImageView headerIV = (ImageView) findViewById(R.id.header_icon);
            headerIV.setBackgroundResource(headerIconResId);
            visibility = View.VISIBLE;
        }
        headerIcon.setVisibility(visibility);
    }

    public final void setupPhotoButton() {
        FrameLayout btn = (FrameLayout) findViewById(R.id.layout_chatbox_photo);
        // Buttons for media types the configuration does not allow are hidden and get no
        // listeners.
        int visible = Helpchatter.getInstance().canSendingImage() ? View.VISIBLE : View.GONE;
        btn.setVisibility(visible);
        if (visible == View.GONE) {
            return;
        }

        ImageButton btnPhoto = (ImageButton) findViewById(R.id.button_chatbox_photo);
        btnPhoto.setOnClickListener(v -> pickPhoto());
        // Swaps to the pressed icon on touch down and back on release; every branch returns false
        // so the click listener still runs.
        btnPhoto.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                btnPhoto.setImageResource(R.drawable.icon_image);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnPhoto.setImageResource(R.drawable.icon_image_n);
            } else {
                return false;
            }
            return false;
        });
    }

    public final void setupVideoButton() {
        FrameLayout btn = (FrameLayout) findViewById(R.id.layout_chatbox_video);
        int visible = Helpchatter.getInstance().canSendingVideo() ? View.VISIBLE : View.GONE;
        btn.setVisibility(visible);
        if (visible == View.GONE) {
            return;
        }

        ImageButton btnVideo = (ImageButton) findViewById(R.id.button_chatbox_video);
        // Unlike the photo button, the video click goes straight to the combined warning-or-picker
        // method.
        btnVideo.setOnClickListener(v -> showOneFileWarningOrPickVideo());
        btnVideo.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                btnVideo.setImageResource(R.drawable.icon_video);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnVideo.setImageResource(R.drawable.icon_video_n);
            } else {
                return false;
            }
            return false;
        });
    }

    public final void setupRefresh() {
        // Pull-to-refresh fetches older messages from the server; it starts enabled only when no
        // locally hidden messages remain, and showMoreMessages enables it once the last hidden
        // batch is revealed.
        swipeRefreshLayout.setOnRefreshListener(this::downloadOldMessages);
        boolean noHiddenMessage = MessageManager.getInstance().getHiddenMessageCount() == 0;
        swipeRefreshLayout.setEnabled(noHiddenMessage);
    }

    /**
     * Called only after logMetaData succeeds in connectChat; the connect listener is added apart
     * from the message, typing, disconnect and reconnect listeners.
     */
    public void registerSocketListeners() {
        SocketManager.getInstance().addConnectListener(onConnectListener);
        SocketManager.getInstance().addEventListeners(onMessageListener, onTypingListener, onDisconnectListener, onReconnectListener);
    }

    public final void fetchAppInfo() {
        // Only a successful, non-empty reply stores the app info and starts downloadNewMessages;
        // in any other case the load chain stops here and the spinner stays visible.
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);
            if (isSuccess && null != data && !data.isEmpty()) {
                Helpchatter.getInstance().setAppInfo(data);
                downloadNewMessages();
            }
        });
    }

    /**
     * Marks the connection in both the activity and SocketManager. socketConnected ends the
     * connectChat retries, and each connect starts a fresh download of messages newer than the
     * last stored timestamp.
     */
    public final Emitter.Listener onConnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket connect success");
        socketConnected = true;
        SocketManager.getInstance().connected = true;
        SocketManager.getInstance().onConnected();

        fetchAppInfo();
    };

    /**
     * An incoming message also ends the typing indicator, since the agent has finished typing it.
     */
    public final Emitter.Listener onMessageListener = args -> {
        Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);
        JSONObject msg = (JSONObject)args[0];
        receiveSocketMessage(msg);
        hideTypingIndicator();
    };

    public final Emitter.Listener onTypingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A typing event counts only if it names an account and its bundleId and deviceId
            // match this app and this device; any other event is ignored, and JSON errors are
            // logged.
            try {
                JSONObject data = (JSONObject)args[0];
                boolean isValid = true;
                isValid = isValid && data.has("accountName");
                String bundleId = Helpchatter.getInstance().getBundleId();
                isValid = isValid && data.has("bundleId") && (data.getString("bundleId").equals(bundleId));
                String deviceId = Helpchatter.getUDID();
                isValid = isValid && data.has("deviceId") && (data.getString("deviceId").equals(deviceId));

                if (isValid) {
                    // The first valid event starts the timer. Later events while it runs only
                    // reset the tick count, which extends the roughly 10-second timeout.
                    if (typingTimer == null) {
                        String format = getResources().getString(R.string.hc_message_list_typing_text);
                        // The account name and company name are wrapped in bold HTML tags and
                        // placed in the localized format string, which showTypingText renders with
                        // Html.fromHtml.
                        final String text = String.format(format, "<b>" + data.getString("accountName") + " | " + Helpchatter.getInstance().getCompanyName() + "</b>");
                        // typingTimer is still null at this point, so this call returns without
                        // showing anything; the text first appears on the first timer tick 200 ms
                        // later.
                        showTypingText(text);
                        typingTimer = new Timer();
                        typingFrame = TYPING_STATE_DOT1;
                        typingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                String frameText = text;
                                // Frames 0 and 1 pad with non-breaking spaces so the text keeps
                                // the same width as the dots grow: frame 0 adds ". " plus two
                                // spaces, frame 1 adds ".." plus one space, and frame 2 leaves
                                // text unchanged and then adds "..." below.
                                if (typingFrame == TYPING_STATE_DOT1) {
                                    frameText = text + ".&nbsp;&nbsp;";
                                } else if (typingFrame == TYPING_STATE_DOT2) {
                                    frameText = text + "..&nbsp;";
                                }
                                if (typingFrame == TYPING_STATE_DOT3) {
                                    frameText = frameText + "...";
                                }
                                showTypingText(frameText);

                                typingTickCount++;
                                typingFrame = (typingFrame + 1) % 3;
                                // After 50 ticks without a reset the indicator hides;
                                // hideTypingIndicator only posts its work, so one more tick can
                                // run before the cancel takes effect.
                                if (typingTickCount >= TYPING_LIMIT_COUNT) {
                                    hideTypingIndicator();
                                }
                            }
                        }, TYPING_INTERVAL, TYPING_INTERVAL);
                    } else {
                        typingTickCount = 0;
                    }
                }
            } catch (JSONException ex) {
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + ex);
            }
        }
    };

    /**
     * Marks SocketManager as disconnected and shows the spinner. The no-internet check runs only
     * when either Utilities.checkPackage call returns true.
     */
    public final Emitter.Listener onDisconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
        SocketManager.getInstance().connected = false;

        runOnUiThread(() -> {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        if (Utilities.getInstance().checkPackage(currentActivity, Helpchatter.getInstance().getBundleId()) ||
                Utilities.getInstance().checkPackage(currentActivity, "packageName")) {
            showNoInternet();
        }
    };

    /**
     * Logs metadata with the false flag; only when that fails and ServerApiHelper also reports no
     * connection is the spinner replaced by the no-internet text.
     */
    public final void showNoInternet() {
        ServerApiHelper.getInstance().logMetaData(false, (isSuccess, data) -> {

            if (!isSuccess && !ServerApiHelper.getInstance().isConnected()) {
                runOnUiThread(() -> {
                    this.progressBar.setVisibility(View.GONE);
                    this.noInternetText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Only restores the connected flag; unlike a connect, a reconnect does not fetch app info or
     * download messages.
     */
    public final Emitter.Listener onReconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onReconnect: " + args[0]);
        SocketManager.getInstance().connected = true;
    };

    /**
     * The reveal normally comes from the scroll listener when the user reaches the top, but a list
     * that cannot scroll never produces that scroll event, so this check reveals hidden messages
     * directly.
     */
    public final void loadMoreIfNotScrollable() {
        boolean canScrollDown = recyclerView.canScrollVertically(1);
        boolean canScrollUp = recyclerView.canScrollVertically(-1);
        if (!canScrollUp && !canScrollDown) {

            // the list fits on screen, so reveal more hidden messages

            showMoreMessages();
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed; any earlier toast is cancelled so
     * toasts replace each other instead of queueing.
     */
    public final void showToast(int resId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * While a file is still sending, a throttled warning is shown instead. If a picker is already
     * open the tap does nothing. If launching the chooser throws, pickerOpen is reset so the
     * button works again, and a toast says no gallery app was found.
     */
    public final void pickPhoto() {
        if (mediaSending) {
            showOneFileWarning();
        } else if (!pickerOpen) {
            pickerOpen = true;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            final String chooserTitle = getResources().getString(R.string.hc_photo_size_alert_title);
            try  {
                startActivityForResult(Intent.createChooser(intent, chooserTitle), PICK_PHOTO_REQ_CODE);
            } catch (Exception e) {
                pickerOpen = false;
                Toast.makeText(currentActivity, R.string.hc_message_list_no_gallery_app_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Throttles the warning: shown at 5000 ms, a tap at 5800 ms is skipped (800 < 1200), and a tap
     * at 6300 ms shows it again (1300 ms later).
     */
    public final void showOneFileWarning() {
        long current = System.currentTimeMillis();
        if (current - lastOneFileWarningTime < DURATION_RANGE) {
            return;
        }
        lastOneFileWarningTime = current;
        showToast(R.string.hc_message_list_only_can_send_one_file);
    }

    public final void showOneFileWarningOrPickVideo() {
        if (mediaSending) {
            showOneFileWarning();
        } else if (!pickerOpen) {
            pickerOpen = true;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            final String chooserTitle = getResources().getString(R.string.hc_video_size_alert_title);
            try {
                startActivityForResult(Intent.createChooser(intent, chooserTitle), PICK_VIDEO_REQ_CODE);
            } catch (Exception e) {
                pickerOpen = false;
                Toast.makeText(currentActivity, R.string.hc_message_list_no_gallery_app_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * pickerOpen is cleared for every result. An accepted image goes through readInfo, the size
     * limit, an available-memory check for requiredBytes and a copy; only then is mediaSending set
     * and the message sent, with the completion callback clearing the flag. If any step fails,
     * nothing is sent and mediaSending keeps its value; a cancelled or empty result clears it.
     */
    public final void handlePhotoResult(final int resultCode, final Intent data) {
        pickerOpen = false;
        if (resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            if (uri != null) {
                final Attachment attachment = Attachment.createImageAttachment();
                ContentResolver resolver = this.getContentResolver();
                if (attachment.readInfo(uri, resolver) &&
                        attachment.isSizeAllowed(this)) {
                    Utilities.getInstance().checkAvailableMemory(this, attachment.requiredBytes, () -> {
                        if (attachment.copyImage(uri, resolver)) {
                            mediaSending = true;
                            sendMessage("(photo)", attachment, () -> mediaSending = false);
                        }
                    }, null);
                }
            }
        } else {
            mediaSending = false;
        }
    }

    /**
     * Same pipeline as handlePhotoResult, with a video attachment, copyVideo and the "(video)"
     * message text.
     */
    public final void handleVideoResult(final int resultCode, final Intent data) {
        pickerOpen = false;
        if (resultCode == RESULT_OK && data != null) {
            final Uri uri = data.getData();
            if (uri != null) {
                final Attachment attachment = Attachment.createVideoAttachment();
                ContentResolver resolver = this.getContentResolver();
                if (attachment.readInfo(uri, resolver) &&
                        attachment.isSizeAllowed(this)) {
                    Utilities.getInstance().checkAvailableMemory(this, attachment.requiredBytes, () -> {
                        if (attachment.copyVideo(uri, resolver)) {
                            mediaSending = true;
                            sendMessage("(video)", attachment, () -> mediaSending = false);
                        }
                    }, null);
                }
            }
        } else {
            mediaSending = false;
        }
    }

    /**
     * typingTimer is checked before posting and again on the UI thread, because a hide can clear
     * it in between; a stale frame from the timer thread is then dropped.
     */
    public final void showTypingText(String text) {
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(() -> {
            if (typingTimer != null) {
                typingText.setVisibility(View.VISIBLE);
                typingText.setText(Html.fromHtml(text));
            }
        });
    }

    /**
     * Returns early when no indicator is running; otherwise hides the text and resets the tick
     * count, frame and timer on the UI thread.
     */
    public final void hideTypingIndicator() {
        if (typingTimer == null) {
            return;
        }

        runOnUiThread(() -> {
            typingText.setVisibility(View.GONE);
            typingTickCount = 0;
            typingFrame = TYPING_STATE_DOT1;
            // An earlier hide posted before this one may have cleared the timer already.
            if (typingTimer != null) {
                typingTimer.cancel();
                typingTimer = null;
            }
        });
    }

    /**
     * The acknowledgement must carry a timestamp; the video URL is optional and passed as an empty
     * string when absent. If the timestamp is missing, the error is logged, the row is not
     * refreshed and pendingMediaMessage is kept.
     */
    public final void finishSendMessage(ChatMessage msg, JSONObject data) {
        MessageManager messageManager = MessageManager.getInstance();
        try {
            messageManager.updateSentMessage(msg, data.getLong("timestamp"),
                        data.has("video") ? data.getString("video") : "");
            adapter.refreshMessage(msg, true);
            // Clearing this once the server confirms keeps onPause from removing an already
            // delivered message.
            if (msg == pendingMediaMessage) {
                pendingMediaMessage = null;
            }
        } catch (JSONException ex) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + ex);
        }
    }

    /**
     * Creates the message stamped with the current time, and an attachment message becomes
     * pendingMediaMessage. On the server acknowledgement it finishes the message, runs the
     * callback and releases the attachment. The callback runs even when finishSendMessage only
     * logs an error, so mediaSending is cleared either way.
     */
    public final void sendMessage(String content, Attachment attachment, CompletionCallback callback) {
        MessageManager messageManager = MessageManager.getInstance();
        final ChatMessage msg = messageManager.createMessage(System.currentTimeMillis(), content, attachment);
        if (attachment != null) {
            pendingMediaMessage = msg;
        }
        SocketManager.getInstance().emitMessage(msg, new SendListener() {
            @Override
            public void onSendResult(String uploadedUrl, boolean animated) {
                msg.setUploadedUrl(uploadedUrl);
                adapter.refreshMessage(msg, animated);
            }

            @Override
            public boolean isMediaSending() {
                return mediaSending;
            }
        }, args -> {
            finishSendMessage(msg, (JSONObject)args[0]);
            if (callback != null) {
                callback.onComplete();
            }
            if (attachment != null) {
                attachment.release();
            }
        });
        // The scroll is posted to the UI thread so the new message is brought into view without
        // waiting for the acknowledgement.
        runOnUiThread(this::scrollToBottom);
    }

    public final void receiveSocketMessage(JSONObject msg) {
        // The UI refresh runs only after MessageManager reports that the message has been added;
        // the chatbox state is re-checked because a new message can change whether it should be
        // hidden.
        MessageManager.getInstance().addSocketMessage(msg, () -> runOnUiThread(() -> {
            updateChatboxState();
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }));
    }

    /**
     * Without an hcClick extra, the launch goes on only when Helpchatter is already initialised.
     * With the extra, its bundle must be present and accepted by handleHcClick, which then also
     * reports the push as opened. Every other case finishes the activity and returns false.
     */
    public final boolean handleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("hcClick")) {
            if (!Helpchatter.getInstance().isInit()) {
                finish();
                return false;
            }
        } else {
            Bundle data = intent.getBundleExtra("hcClick");
            if (data != null && Helpchatter.getInstance().handleHcClick(this, data)) {
                ServerApiHelper.getInstance().openPush();
            } else {
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Reveals at most 10 hidden messages per call: 23 hidden are revealed as 10, 10 and then 3,
     * and after the last batch pull-to-refresh is enabled. It then puts the item at index count +
     * 1 at the top, 11 after revealing 10, but only if something was visible before and the list
     * holds more items than that.
     */
    public final void showMoreMessages() {
        MessageManager manager = MessageManager.getInstance();
        int hiddenMessageCount = manager.getHiddenMessageCount();
        if (hiddenMessageCount == 0) {
            return;
        }
        final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int count = Math.min(hiddenMessageCount, 10);

        manager.revealHiddenMessages(count, () -> runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            if (manager.getHiddenMessageCount() == 0) {
                swipeRefreshLayout.setEnabled(true);
            }

            if (firstVisibleItemPosition != RecyclerView.NO_POSITION &&
                    count + 1 < layoutManager.getItemCount()) {
                layoutManager.scrollToPositionWithOffset(count + 1, 0);
            }
        }));
    }

    /**
     * Scrolls 100 ms later instead of at once; the handler is tracked so onDestroy can cancel the
     * scroll.
     */
    public final void scrollToBottomDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            pendingHandlers.remove(handler);
            scrollToBottom();
        }, 100);
        pendingHandlers.add(handler);
    }

    /**
     * Acts on changes only: going from shown to hidden stops a running typing indicator, and going
     * from hidden to shown refreshes the list and scrolls to the bottom.
     */
    public final void updateChatboxState() {
        boolean lastChatboxHidden = chatboxHidden;
        chatboxHidden = MessageManager.getInstance().shouldHideChatbox();
        LinearLayout layoutChatbox = (LinearLayout) findViewById(R.id.layout_chatbox);
        layoutChatbox.setVisibility(chatboxHidden ? View.GONE : View.VISIBLE);
        if (!lastChatboxHidden && chatboxHidden && typingTimer != null) {
            hideTypingIndicator();
        }

        if (lastChatboxHidden && !chatboxHidden) {
            runOnUiThread(() -> {
                adapter.notifyDataSetChanged();
                scrollToBottom();
            });
        }
    }

    /**
     * Adds messages strictly one after another: the next index is handled only in MessageManager's
     * callback for the previous one. For 3 messages indexes 0, 1 and 2 are added and index 3
     * completes; an empty array completes at once. A JSON error skips the rest but still
     * completes, so onComplete runs once in every case.
     */
    public final void downloadMessagesSequentially(JSONArray messages, int index, CompletionCallback onComplete) {
        try {
            if (index < messages.length()) {
                JSONObject msg = messages.getJSONObject(index);
                MessageManager.getInstance().addNewMessage(msg, () -> downloadMessagesSequentially(messages, index + 1, onComplete));
            } else {
                onComplete.onComplete();
            }
        } catch (JSONException ex) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + ex);
            onComplete.onComplete();
        }
    }

    /**
     * Asks for messages newer than the last stored timestamp by passing lastTimestamp + 1. When
     * the request fails or returns null, onDownloaded is not called, so the spinner stays and no
     * resend starts.
     */
    public final void downloadNewMessages() {
        MessageManager messageManager = MessageManager.getInstance();
        long lastTimestamp = messageManager.getLastTimestamp();
        ServerApiHelper.getInstance().getNewMessages(lastTimestamp + 1, (isSuccess, data) -> {
            CompletionCallback onDownloaded = () -> {
                // With nothing shown and nothing hidden after the download, MessageManager is
                // initialised with this activity.
                if (messageManager.getMessageCount() == 0 && messageManager.getHiddenMessageCount() == 0) {
                    messageManager.initialize(HelpchatterActivity.this);
                }

                runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        noInternetText.setVisibility(View.GONE);
                    }
                    // Starts the resend chain, which goes on to the shake screenshot and the
                    // fit-on-screen check.
                    resendFailedMessages();
                });
            };
            try {
                Helpchatter.getInstance().debugLog("downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);
                if (isSuccess && data != null) {
                    JSONArray messages = new JSONArray(data);
                    downloadMessagesSequentially(messages, 0, onDownloaded);
                }
            } catch (JSONException ex) {
                Helpchatter.getInstance().logError("HelpchatterActivity.downloadNewMessages: error=" + ex);
                // An empty or unreadable reply brings no messages, but loading still ends.
                onDownloaded.onComplete();
            }
        });
    }

    /**
     * Returns true only when the acknowledgement carries a timestamp that MessageManager could
     * apply; resendFailedMessages moves on to the next message only on true.
     */
    public final boolean resendMessage(ChatMessage message, JSONObject data) {
        MessageManager messageManager = MessageManager.getInstance();

        boolean success = false;
        try {
            messageManager.updateResentMessage(message, data.getLong("timestamp"));
            success = true;
        } catch (JSONException ex) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + ex);
        }
        return success;
    }

    /**
     * Redraws the list and re-checks the chatbox on the UI thread; it scrolls, with a delay, only
     * when the changed message is the newest one.
     */
    public void updateMessage(ChatMessage message) {
        runOnUiThread(() -> {
            updateChatboxState();
            adapter.notifyDataSetChanged();
            if (MessageManager.getInstance().isNewestMessage(message)) {
                scrollToBottomDelayed();
            }
        });
    }

    /**
     * The adapter is told about the removal before MessageManager drops the message. mediaSending
     * is cleared whichever message is removed.
     */
    public void removeMessage(ChatMessage message) {
        runOnUiThread(() -> {
            adapter.onMessageRemoved(message);
            MessageManager.getInstance().removeMessage(message);
            if (message == pendingMediaMessage) {
                pendingMediaMessage = null;
            }
            mediaSending = false;
        });
    }

    /**
     * Walks from the given index down to 0, inserting each old message only after MessageManager
     * finishes the previous one: for 3 messages it goes 2, 1, 0, and -1 completes. A JSON error
     * completes early, so onComplete always runs once.
     */
    public final void insertMessagesBackward(JSONArray messages, int index, CompletionCallback onComplete) {
        try {
            if (index >= 0) {
                JSONObject msg = messages.getJSONObject(index);
                MessageManager.getInstance().insertOldMessage(msg, () -> insertMessagesBackward(messages, index - 1, onComplete));
            } else {
                onComplete.onComplete();
            }
        } catch (JSONException ex) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + ex);
            onComplete.onComplete();
        }
    }

    /**
     * Pull-to-refresh fetches history only when messages exist and none remain hidden; otherwise
     * the spinner stops at once and hidden messages are left to the scroll reveal. Older messages
     * are requested before the timestamp of the first message in the list, and every path,
     * including errors and empty replies, stops the refresh spinner.
     */
    public final void downloadOldMessages() {
        MessageManager messageManager = MessageManager.getInstance();
        if (messageManager.getMessageCount() == 0 ||
                messageManager.getHiddenMessageCount() > 0) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            long firstTimestamp = messageManager.messages.get(0).getTimestamp();
            ServerApiHelper.getInstance().getOldMessages(firstTimestamp, (isSuccess, data) -> {
                try {
                    Helpchatter.getInstance().debugLog("downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);
                    if (isSuccess && data != null && !data.isEmpty()) {
                        JSONArray messages = new JSONArray(data);
                        insertMessagesBackward(messages, messages.length() - 1, () -> {
                            runOnUiThread(() -> {
                                adapter.notifyDataSetChanged();
                                scrollToTop();
                                swipeRefreshLayout.setRefreshing(false);
                            });
                        });
                    } else {
                        runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                    }
                } catch (JSONException ex) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.downloadOldMessages: error=" + ex);
                    runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                }
            });
        }
    }

    /**
     * Sends a cached shake screenshot as a photo message. The attachment is built before the cache
     * is recycled, so the screenshot is sent only once, and mediaSending blocks other media until
     * the acknowledgement. The fit-on-screen reveal check runs after that acknowledgement, or at
     * once when there is no screenshot.
     */
    public final void sendShakeScreenshotMessage() {
        if (ShakeReportManager.cachedScreenshot != null) {
            Helpchatter.getInstance().debugLog("sendShakeScreenshotMessage");
            Attachment attachment = Attachment.fromScreenshot(ShakeReportManager.cachedScreenshot);
            ShakeReportManager.recycleCachedScreenshot();
            mediaSending = true;
            sendMessage("(photo)", attachment, () -> {
                mediaSending = false;
                loadMoreIfNotScrollable();
            });
        } else {
            loadMoreIfNotScrollable();
        }

    }
 }
