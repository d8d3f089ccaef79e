/*
 * Backs a RecyclerView chat list: it maps each ChatMessage to one of nine numeric view types,
 * inflates the matching layout and binds it through one inner holder class per type.
 * getItemViewType, the layoutsByViewType table and the branches of onCreateViewHolder and
 * onBindViewHolder share the same codes: 1 to 3 for date titles, rating prompts and surveys, 10 to
 * 12 for messages the client sent, and 20 to 22 for the rest. A new type has to be added in all
 * four places. Sent photo and video holders are recorded in holdersByMessage when bound, so
 * refreshMessage can patch upload progress on a visible row without rebinding it. Text and video
 * rows collect the URLs in their message to offer copy-link context menu items, and several rows
 * start viewer activities, save messages or call the server from click listeners.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.hcframework.ui.VideoViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every holder class is inner, so it reads the adapter's context, activity and notify methods
 * directly, except TextReceivedHolder, which needs none of them.
 */
public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * Used by holders to read resources and to start the viewer and browser activities.
     */
    public Context context;
    /**
     * Stored by reference, not copied, so positions, counts and indexOf lookups read whatever this
     * list holds at that moment, and the adapter must be notified after the list changes.
     */
    public List<ChatMessage> messages;
    /**
     * Receives removeMessage calls from the cancel buttons of pending sent messages.
     */
    public HelpchatterActivity activity;

    /**
     * Maps each view-type code from getItemViewType to its layout resource; onCreateViewHolder
     * returns null for any code missing here.
     */
    public Map<Integer, Integer> layoutsByViewType;
    /**
     * Elapsed-realtime milliseconds of the last refresh that refreshMessage let through; 0 means
     * none yet and skips the cool-down check.
     */
    public long lastRefreshTime;
    /**
     * Holds only sent photo (type 11) and sent video (type 12) holders, registered by
     * onBindViewHolder; refreshMessage reads it to reach an uploading message's row, and entries
     * are dropped once an upload settles with a timestamp or the message is removed.
     */
    public Map<ChatMessage, RecyclerView.ViewHolder> holdersByMessage;

    /**
     * Row for a text message the client sent; while pending it gets the offline background and a
     * cancel button, and a long press lists one copy item per URL in the text.
     */
    public class TextSentHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView bodyText;
        public TextView timeText;
        public ImageButton cancelButton;
        public List<String> links = new ArrayList<>();

        public TextSentHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);

            // Makes the whole row the context-menu anchor, so onCreateContextMenu runs on a long
            // press anywhere on it.
            itemView.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            String messageText = message.getText();

            // The text is turned into HTML links, which LinkMovementMethod makes tappable; they
            // are white to stand out on the sent bubble.
            bodyText.setText(Utilities.getInstance().linkifyToHtml(messageText));
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            bodyText.setLinkTextColor(Color.WHITE);

            if (message.isPending()) {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                cancelButton.setVisibility(View.VISIBLE);
                // The listener is set again on each pending bind, so it always removes the message
                // the row currently shows.
                cancelButton.setOnClickListener(v -> activity.removeMessage(message));
            }
            else {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                cancelButton.setVisibility(View.GONE);
            }

            // extract URLs
            links = Utilities.getInstance().extractUrls(messageText);

            timeText.setText(message.getTimeText());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Builds one item per URL: a single URL gets the plain copy title, several get the
            // numbered title with i + 1, so three links give items 1, 2 and 3; with no links
            // nothing is added.
            for (int i = 0; i < links.size(); i++) {

                String menuTitle;

                if (links.size() == 1) {
                    menuTitle = Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link);
                } else {
                    menuTitle = String.format(Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link_n), i + 1);
                }

                int finalI = i;
                menu.add(0, v.getId(), 0, menuTitle).setOnMenuItemClickListener(item -> {

                    // The index comes from finalI because the loop variable isn't effectively
                    // final; links is read at click time, after the latest bind replaced it.
                    Utilities.getInstance().copyToClipboard(links.get(finalI));

                    return true;
                });
            }
        }
    }

    /**
     * Row for a photo the client sent; ImageLoader fills the button, and upload progress is
     * patched later through updateUploadState without a rebind.
     */
    public class PhotoSentHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public ImageButton photoButton;
        public ImageButton cancelButton;

        public PhotoSentHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_message_time);
            photoButton = itemView.findViewById(R.id.image_message_photo);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);
        }

        public void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());

            // load image
            ImageLoader.getInstance().load(context, message, photoButton, 1);

            // click button listener
            photoButton.setOnClickListener(v -> {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                // The viewer takes its message from this static field rather than from the intent,
                // so the field is set before startActivity.
                PhotoViewActivity.currentMessage = message;
                context.startActivity(intent);
            });

            if (message.isPending()) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(v -> activity.removeMessage(message));
            }
            else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        /**
         * Called by refreshMessage, not by binding: the processing text shows only when the upload
         * has finished sending but the message is still pending, so (true, pending) shows
         * processing while (false, pending) and (true, sent) show the message time.
         */
        public void updateUploadState(ChatMessage message, boolean finishUploading) {

            // set time text
            if (finishUploading && message.isPending()) {
                timeText.setText(R.string.hc_processing_text);
            }
            else {
                timeText.setText(message.getTimeText());
            }

            // set cancel button
            if (message.isPending()) {
                // The cancel button follows isPending alone, whatever finishUploading says.
                cancelButton.setVisibility(View.VISIBLE);
            }
            else {
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row for a video the client sent, used for local and remote videos alike; while pending it
     * shows an upload icon with no click action, afterwards a thumbnail that opens the video
     * viewer.
     */
    public class VideoUploadHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView bodyText;
        public TextView timeText;
        public ImageButton videoButton;
        public ImageButton cancelButton;
        public List<String> links = new ArrayList<>();
        /**
         * The thumbnail load started for this row, kept so the next bind can cancel it before
         * anything else is loaded onto the same button.
         */
        public VideoThumbnailTask thumbnailTask;

        public VideoUploadHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            videoButton = itemView.findViewById(R.id.image_message_video);
            cancelButton = itemView.findViewById(R.id.image_cancel_upload_message_photo);

            itemView.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            boolean isUploading = message.isPending();

            if (isUploading) {
                // A pending video shows the literal placeholder and an empty link list, so its
                // context menu offers no copy items.
                bodyText.setText("(video)");
                links = new ArrayList<>();
            }
            else {
                String messageText = message.getText();

                // When the text is only the placeholder, the video URL takes its place both in the
                // shown text and in the copyable links.
                if (messageText.equals("(video)")) {
                    bodyText.setText(Utilities.getInstance().linkifyToHtml(message.getVideoUrl()));
                    links = Utilities.getInstance().extractUrls(message.getVideoUrl());
                }
                else {
                    bodyText.setText(Utilities.getInstance().linkifyToHtml(messageText));
                    links = Utilities.getInstance().extractUrls(messageText);
                }

                bodyText.setMovementMethod(LinkMovementMethod.getInstance());
                bodyText.setLinkTextColor(Color.WHITE);
            }

            timeText.setText(message.getTimeText());

            // cancel other running task of thumbnailTask
            if (thumbnailTask != null) {
                // Cancelled on every bind, even when no new task follows because the upload is
                // pending, so a task started for the message this recycled row showed before is
                // stopped.
                thumbnailTask.cancel(true);
            }

            // show upload status
            if (isUploading) {
                // show upload placeholder
                videoButton.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                videoButton.setImageResource(android.R.drawable.stat_sys_upload);
                // Clearing the listener keeps a recycled row from opening an earlier message's
                // video while the upload runs.
                videoButton.setOnClickListener(null);
            }
            else {
                // load video thumbnail
                thumbnailTask = new VideoThumbnailTask(context, videoButton);
                // Runs on AsyncTask's shared thread pool instead of the default serial executor,
                // so thumbnails of several rows can load at the same time.
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

                // click button listener
                videoButton.setOnClickListener(v -> {
                    Intent intent = new Intent(context, VideoViewActivity.class);
                    VideoViewActivity.currentMessage = message;
                    context.startActivity(intent);
                });
            }

            if (isUploading) {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(v -> activity.removeMessage(message));
            }
            else {
                bodyText.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                cancelButton.setVisibility(View.GONE);
            }
        }

        /**
         * Unlike the photo row, finishUploading alone selects the processing text here, whatever
         * isPending returns; the cancel button still follows isPending.
         */
        public void updateUploadState(ChatMessage message, boolean finishUploading) {
            // set time text
            if (finishUploading) {
                timeText.setText(R.string.hc_processing_text);
            }
            else {
                timeText.setText(message.getTimeText());
            }

            // set cancel button
            if (message.isPending()) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // Same copy-link menu as the sent text row, built over the links chosen in bind, which
            // are empty while the upload is pending.
            for (int i = 0; i < links.size(); i++) {

                String menuTitle;

                if (links.size() == 1) {
                    menuTitle = Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link);
                } else {
                    menuTitle = String.format(Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link_n), i + 1);
                }

                int finalI = i;
                menu.add(0, v.getId(), 0, menuTitle).setOnMenuItemClickListener(item -> {

                    Utilities.getInstance().copyToClipboard(links.get(finalI));

                    return true;
                });
            }
        }
    }

    /**
     * Row for a video from the other side: linked text or video URL, sender and company name, and
     * a thumbnail that opens the video viewer.
     */
    public class VideoReceivedHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView bodyText;
        public TextView timeText;
        public TextView nameText;
        public ImageButton videoButton;
        /**
         * Copyable URLs of the message currently bound, replaced on every bind.
         */
        public List<String> videoLinks = new ArrayList<>();
        public VideoThumbnailTask thumbnailTask;

        public VideoReceivedHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            videoButton = itemView.findViewById(R.id.image_message_video);

            itemView.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            // set body text
            String messageText = message.getText();

            if (messageText.equals("(video)")) {
                // A placeholder-only text is swapped for the video URL before linkifying, so the
                // URL is both shown and offered in the context menu.
                messageText = message.getVideoUrl();
            }

            bodyText.setText(Utilities.getInstance().linkifyToHtml(messageText));
            videoLinks = Utilities.getInstance().extractUrls(messageText);

            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            // Received bubbles use blue links where sent bubbles use white.
            bodyText.setLinkTextColor(Color.BLUE);

            // set time text
            timeText.setText(message.getTimeText());

            // set name text
            String companyName = Helpchatter.getInstance().getCompanyName();
            // Shown as the sender's name, a vertical bar, then the company name from the shared
            // Helpchatter instance.
            nameText.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // cancel other running task of thumbnailTask
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
            }

            // load video thumbnail
            thumbnailTask = new VideoThumbnailTask(context, videoButton);
            // Unlike the sent video row, a received video always starts a thumbnail load, since it
            // has no upload state.
            thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

            // click button listener
            videoButton.setOnClickListener(v -> {
                Intent intent = new Intent(context, VideoViewActivity.class);
                VideoViewActivity.currentMessage = message;
                context.startActivity(intent);
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            for (int i = 0; i < videoLinks.size(); i++) {

                String menuTitle;

                if (videoLinks.size() == 1) {
                    menuTitle = Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link);
                } else {
                    menuTitle = String.format(Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link_n), i + 1);
                }

                int finalI = i;
                menu.add(0, v.getId(), 0, menuTitle).setOnMenuItemClickListener(item -> {

                    Utilities.getInstance().copyToClipboard(videoLinks.get(finalI));

                    return true;
                });
            }
        }
    }

    /**
     * Row for received text with the sender name and the copy-link menu; it is static because it
     * reads nothing from the adapter.
     */
    public static class TextReceivedHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView bodyText;
        public TextView timeText;
        public TextView nameText;
        public List<String> links = new ArrayList<>();

        public TextReceivedHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);

            itemView.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            String messageText = message.getText();

            bodyText.setText(Utilities.getInstance().linkifyToHtml(messageText));

            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            bodyText.setLinkTextColor(Color.BLUE);

            // extract URLs
            links = Utilities.getInstance().extractUrls(messageText);

            timeText.setText(message.getTimeText());

            // set message displaying name
            String companyName = Helpchatter.getInstance().getCompanyName();
            // Same name format as the other received rows.
            nameText.setText(String.format("%s | %s", message.getSender().getName(), companyName));
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            for (int i = 0; i < links.size(); i++) {

                String menuTitle;

                if (links.size() == 1) {
                    menuTitle = Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link);
                } else {
                    menuTitle = String.format(Utilities.getInstance().getLocalizedString(R.string.hc_message_list_copy_link_n), i + 1);
                }

                int finalI = i;
                menu.add(0, v.getId(), 0, menuTitle).setOnMenuItemClickListener(item -> {

                    Utilities.getInstance().copyToClipboard(links.get(finalI));

                    return true;
                });
            }
        }
    }

    /**
     * Row for a received photo; same image loading and viewer launch as the sent photo row,
     * without upload state or cancel button.
     */
    public class PhotoReceivedHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public ImageButton photoButton;

        public PhotoReceivedHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            photoButton = itemView.findViewById(R.id.image_message_photo);
        }

        public void bind(ChatMessage message) {
            timeText.setText(message.getTimeText());

            // set message displaying name
            String companyName = Helpchatter.getInstance().getCompanyName();
            nameText.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // load image
            ImageLoader.getInstance().load(context, message, photoButton, 1);

            // click button listener
            photoButton.setOnClickListener(v -> {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                PhotoViewActivity.currentMessage = message;
                context.startActivity(intent);
            });
        }
    }

    /**
     * Header row between days; its text is the message's timestamp passed through
     * formatRelativeDate.
     */
    public class DateTitleHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public DateTitleHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_date_title);
        }

        public void bind(ChatMessage message) {
            titleText.setText(Utilities.getInstance().formatRelativeDate(message.getTimestamp()));
        }
    }

    /**
     * Row asking the user to rate the app; the button's look and the click's side effects depend
     * on the message's ask state.
     */
    public class AskRatingHolder extends RecyclerView.ViewHolder {

        public TextView bodyText;
        public Button reviewButton;

        public AskRatingHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            reviewButton = itemView.findViewById(R.id.button_review);
        }

        public void bind(ChatMessage message) {

            // set app name
            String appName = Helpchatter.getInstance().getAppName();
            // Reads the text currently in the view, as inflated from the layout, and puts the app
            // name in place of its {app_name} placeholder.
            String text = bodyText.getText().toString();
            text = text.replace("{app_name}", appName);

            // set asking state
            bodyText.setText(text);
            // Ask state 1 gives the white-on-blue button; any other value, such as the 2 that a
            // click stores, gives the gray one.
            if (message.getAskState() == 1) {
                reviewButton.setTextColor(Color.WHITE);
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            }
            else {
                int color = context.getResources().getColor(R.color.colorCameraIcon);
                reviewButton.setTextColor(color);
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }

            // set a listener
            reviewButton.setOnClickListener(v -> {

                // get app store link
                String appStoreLink = Helpchatter.getInstance().getAppStoreLink();

                // if appStoreLink is empty
                if (appStoreLink.isEmpty()) {
                    // An empty link ends the click before any state is changed or any event is
                    // tagged.
                    Helpchatter.getInstance().logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                    return;
                }

                // The rating event is tagged only while the state is still 1, so later clicks,
                // after it becomes 2, open the store without tagging again.
                if (message.getAskState() == 1) {
                    ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
                }

                // update the ask state and save the message
                message.setAskState(2);
                // Saved before the list is redrawn so the stored and shown states agree;
                // notifyDataSetChanged rebinds every row, which turns this button gray.
                ChatMessageStore.getInstance().save(message);

                // reload list
                notifyDataSetChanged();

                // open app store link
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
                context.startActivity(browserIntent);
            });
        }
    }

    /**
     * Row for the end-of-chat survey: five star buttons, a result text, and feedback, rate-us and
     * new-conversation buttons whose visibility and colors follow the rating and whether the
     * survey is finished.
     */
    public class ChatSurveyHolder extends RecyclerView.ViewHolder {

        public TextView bodyText;
        public TextView starResultText;
        public Button rateUsButton;
        public Button feedbackButton;
        public Button newConversationButton;
        public ConstraintLayout rateUsLayout;
        public Space spacer;
        public List<ImageButton> starButtons = new ArrayList<>();

        /**
         * This holder's own activity reference, set by onCreateViewHolder right after
         * construction; star and new-conversation clicks call updateMessage on it, so it must be
         * set before any click.
         */
        public HelpchatterActivity activity;

        public ChatSurveyHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);

            // Stars are added in order, so index i is star i + 1 in the click listeners and in
            // updateSurveyState.
            starButtons.add(itemView.findViewById(R.id.button_star1));
            starButtons.add(itemView.findViewById(R.id.button_star2));
            starButtons.add(itemView.findViewById(R.id.button_star3));
            starButtons.add(itemView.findViewById(R.id.button_star4));
            starButtons.add(itemView.findViewById(R.id.button_star5));

            starResultText = itemView.findViewById(R.id.text_star_result);
            feedbackButton = itemView.findViewById(R.id.button_feedback);
            spacer = itemView.findViewById(R.id.space_conversation);
            rateUsLayout = itemView.findViewById(R.id.layout_rate_us);
            rateUsButton = itemView.findViewById(R.id.button_rate_us);
            newConversationButton = itemView.findViewById(R.id.button_new_conversation);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        public void bind(ChatMessage message) {

            // set app name
            String appName = Helpchatter.getInstance().getAppName();
            // Same {app_name} substitution as the rating prompt row.
            String text = bodyText.getText().toString();
            text = text.replace("{app_name}", appName);
            bodyText.setText(text);

            // update survey state with message content
            updateSurveyState(message);

            // a star click listener
            for (int i = 0; i < 5; i++) {

                // Each listener captures its own star number, so tapping the third star stores
                // rating 3.
                final int starNumber = i + 1;
                ImageButton starButton = starButtons.get(i);

                starButton.setOnClickListener(v -> {

                    // Once the survey is finished, star taps change nothing.
                    if (message.isSurveyFinished()) {
                        return;
                    }

                    // update message
                    message.setRating(starNumber);
                    // The activity is told about the new rating before the server call, so the row
                    // shows it without waiting for the reply; a failed call is only logged.
                    activity.updateMessage(message);

                    // notify server
                    ServerApiHelper.getInstance().ratingConversation(message.getId(), message.getTimestamp(), (success, data) -> {
                        if (!success) {
                            Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + message.getId() + ",data=" + data);
                        }
                    });
                });
            }

            // a rate us button click listener
            rateUsButton.setOnClickListener(v -> {

                // get app store link
                String appStoreLink = Helpchatter.getInstance().getAppStoreLink();

                // if appStoreLink is empty
                if (appStoreLink.isEmpty()) {
                    Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                    return;
                }

                // The rating event is tagged only while the survey is open; the store opens either
                // way and the message is left unchanged.
                if (!message.isSurveyFinished()) {
                    ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
                }

                // open app store link
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
                context.startActivity(browserIntent);
            });

            // a new conversation button click listener
            View.OnClickListener newConversationButtonListener = v -> {

                // finish survey
                if (!message.isSurveyFinished()) {
                    // The survey is finished locally first, so a second tap does nothing; the
                    // activity is asked to update the message only after the server reports
                    // success.
                    message.finishSurvey();

                    // notify server
                    ServerApiHelper.getInstance().ratingConversation(message.getId(), message.getTimestamp(), (success, data) -> {
                        if (!success) {
                            Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + message.getId() + ",data=" + data);
                        }
                        else {
                            activity.updateMessage(message);
                        }
                    });
                }
            };
            // The feedback and new-conversation buttons share this one listener.
            feedbackButton.setOnClickListener(newConversationButtonListener);
            newConversationButton.setOnClickListener(newConversationButtonListener);
        }

        /**
         * Derives the survey row's look from the rating alone; a rating outside RATING_CLOSED and
         * 1 to 5, such as 0, leaves the result text, feedback button, spacer and rate-us layout as
         * the last bind set them.
         */
        public void updateSurveyState(ChatMessage message) {

            int rating = message.getRating();

            // rating == 8: hide the survey result
            if (rating == ChatMessage.RATING_CLOSED) {
                starResultText.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
            }
            // rating == 1 or 2
            else if (rating == 1 || rating == 2) {
                starResultText.setVisibility(View.VISIBLE);
                starResultText.setText(Utilities.getInstance().getLocalizedString(R.string.hc_chat_survey_star1_2));
                feedbackButton.setVisibility(View.VISIBLE);
                spacer.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);
            }
            // rating == 3 or 4 or 5
            else if (rating == 3 || rating == 4 || rating == 5) {
                starResultText.setVisibility(View.VISIBLE);
                starResultText.setText(Utilities.getInstance().getLocalizedString(R.string.hc_chat_survey_star3_4_5));
                feedbackButton.setVisibility(View.GONE);
                // A top rating of 5 shows both the spacer and the rate-us layout; 3 and 4 hide
                // both.
                if (rating == 3 || rating == 4) {
                    spacer.setVisibility(View.GONE);
                }
                else {
                    spacer.setVisibility(View.VISIBLE);
                }
                if (rating == 5) {
                    rateUsLayout.setVisibility(View.VISIBLE);
                }
                else {
                    rateUsLayout.setVisibility(View.GONE);
                }
            }

            // rating 8 shows no filled stars
            int numberOfClicked = rating;
            if (rating == ChatMessage.RATING_CLOSED) {
                numberOfClicked = 0;
            }

            // star buttons
            for (int i = 0; i < 5; i++) {
                ImageButton starButton = starButtons.get(i);

                // Fills the stars below the count: rating 3 fills indexes 0 to 2 and leaves 3 and
                // 4 empty.
                if (i < numberOfClicked) {
                    starButton.setImageResource(R.drawable.star_rate_filled);
                }
                else {
                    starButton.setImageResource(R.drawable.star_rate_empty);
                }
            }

            // button color
            boolean disableRate = message.isSurveyFinished();
            // A finished survey greys the buttons; an open one uses the star color with the blue
            // background.
            int colorReference = disableRate ? R.color.colorCameraIcon : R.color.colorStar;
            int buttonColor = context.getResources().getColor(colorReference);

            // Feedback styling is updated only for ratings 1 and 2, the only ratings that show
            // that button.
            if (rating == 1 || rating == 2) {
                feedbackButton.setTextColor(buttonColor);
                int buttonBackground = disableRate ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
                feedbackButton.setBackgroundResource(buttonBackground);
            }

            newConversationButton.setTextColor(buttonColor);
            int buttonBackground = disableRate ? R.drawable.rounded_rectangle_gray_button : R.drawable.rounded_rectangle_blue_button;
            newConversationButton.setBackgroundResource(buttonBackground);
        }
    }

    /**
     * Builds the code-to-layout table read by onCreateViewHolder; its keys must match the codes
     * returned by getItemViewType.
     */
    public MessageListAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messages) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;
        lastRefreshTime = 0;
        holdersByMessage = new HashMap<>();

        // message types
        layoutsByViewType = new HashMap<>();
        layoutsByViewType.put(1, R.layout.item_date_title);
        layoutsByViewType.put(2, R.layout.item_ask_rating);
        layoutsByViewType.put(3, R.layout.item_chat_survey);
        layoutsByViewType.put(10, R.layout.item_message_sent);
        layoutsByViewType.put(11, R.layout.item_image_sent);
        layoutsByViewType.put(12, R.layout.item_video_sent);
        layoutsByViewType.put(20, R.layout.item_message_received);
        layoutsByViewType.put(21, R.layout.item_image_received);
        layoutsByViewType.put(22, R.layout.item_video_received);
    }

    public void onMessageRemoved(ChatMessage message) {
        // Runs the work on the current activity's UI thread, where adapter notifications must
        // happen; runOnUiThread runs it at once when already there and posts it otherwise.
        HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> {
            // remove a message holder
            holdersByMessage.remove(message);

            // notify list changed
            int index = messages.indexOf(message);
            // The index is looked up when the task runs, so the removal is notified only if the
            // message is still in messages at that point; otherwise no notification is sent.
            if (index != -1) {
                notifyItemRemoved(index);
            }
        });
    }

    /**
     * Updates a message's row after an upload step: sent photo and video rows are patched through
     * their registered holder, which is unregistered once sending finishes with a nonzero
     * timestamp; other messages are rebound with notifyItemChanged.
     */
    public void refreshMessage(ChatMessage message, boolean finishSending) {

        // refresh cool down
        if (lastRefreshTime != 0 && !finishSending && SystemClock.elapsedRealtime() - lastRefreshTime < 1000) {
            return;
        }
        // Stamped before the UI task runs, so the next cool-down counts from when this call was
        // accepted.
        lastRefreshTime = SystemClock.elapsedRealtime();

        // need to run on UI thread
        HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> {
            // Photos are checked before videos, as in getItemViewType, so the cast below matches
            // the holder that onBindViewHolder registered for type 11.
            if (message.isPhoto()) {

                // get the holder
                PhotoSentHolder holder = (PhotoSentHolder) holdersByMessage.get(message);
                // No holder means the row isn't bound, was already unregistered, or the photo
                // wasn't sent by the client, so there is nothing to patch.
                if (holder == null) {
                    return;
                }

                // update uploading state
                holder.updateUploadState(message, finishSending);

                // no need to update message if not finish sending
                if (!finishSending) {
                    return;
                }

                // keep the holder while the message has no timestamp
                if (message.getTimestamp() == 0)  {
                    return;
                }
            }
            else if (message.isLocalVideo() || message.isVideo()) {

                // get the holder
                VideoUploadHolder holder = (VideoUploadHolder) holdersByMessage.get(message);
                if (holder == null) {
                    return;
                }

                // update finish sending or not
                holder.updateUploadState(message, finishSending);

                // no need to update message if not finish sending
                if (!finishSending) {
                    return;
                }

                // keep the holder while the message has no timestamp
                if (message.getTimestamp() == 0)  {
                    return;
                }
            }
            else {
                // notify list changed
                int index = messages.indexOf(message);
                // Other messages have no registered holder, so the whole item is rebound if it is
                // still in the list.
                if (index != -1) {
                    notifyItemChanged(index);
                }
                return;
            }

            // remove a message holder
            holdersByMessage.remove(message);
        });
    }

    @Override
    public int getItemViewType(int position) {

        // get message by position
        ChatMessage message = messages.get(position);

        // Date titles, rating prompts and surveys are checked first, so they get codes 1 to 3
        // whatever their sender.
        if (message.isDateTitle()) {
            return 1;
        } else if (message.isAskRating()) {
            return 2;
        } else if (message.isChatSurvey()) {
            return 3;
        } else if (message.getSenderType() == ChatMessage.SenderType.Client) {
            if (message.isPhoto()) {
                return 11;
            } else if (message.isLocalVideo() || message.isVideo()) {
                return 12;
            } else {
                return 10;
            }
        } else {
            // Every other sender takes 20 to 22; only isVideo is tested here, so a received
            // message that is a local video but not isVideo gets the text code 20.
            if (message.isPhoto()) {
                return 21;
            } else if (message.isVideo()) {
                return 22;
            } else {
                return 20;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // check the view type is existed in layouts map or not
        if (!layoutsByViewType.containsKey(viewType)) {
            return null;
        }

        View chatView;
        int layoutId = layoutsByViewType.get(viewType);

        // inflate view from layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent for its layout params but not attached, as RecyclerView
        // attaches rows itself.
        chatView = inflater.inflate(layoutId, parent, false);

        // create the message holder
        if (viewType == 1) {
            return new DateTitleHolder(chatView);
        } else if (viewType == 2) {
            return new AskRatingHolder(chatView);
        } else if (viewType == 3) {
            ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(chatView);
            // Only the survey holder gets the activity passed in, since it keeps its own
            // reference.
            chatSurveyHolder.setActivity(activity);
            return chatSurveyHolder;
        } else if (viewType == 10) {
            return new TextSentHolder(chatView);
        } else if (viewType == 11) {
            return new PhotoSentHolder(chatView);
        } else if (viewType == 12) {
            return new VideoUploadHolder(chatView);
        } else if (viewType == 20) {
            return new TextReceivedHolder(chatView);
        } else if (viewType == 21) {
            return new PhotoReceivedHolder(chatView);
        } else if (viewType == 22) {
            return new VideoReceivedHolder(chatView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);

        // Switches on the holder's own type code, which RecyclerView set from getItemViewType when
        // the holder was created for this kind of row.
        switch (holder.getItemViewType())
        {
            case 1:
                ((DateTitleHolder) holder).bind(message);
                break;
            case 2:
                ((AskRatingHolder) holder).bind(message);
                break;
            case 3:
                ((ChatSurveyHolder) holder).bind(message);
                break;
            case 10:
                ((TextSentHolder) holder).bind(message);
                break;
            case 11:
                // Registered before binding so refreshMessage can find this holder for the
                // message; a recycled holder first drops the message it showed before.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((PhotoSentHolder) holder).bind(message);
                break;
            case 12:
                // Same registration as sent photos, so refreshMessage can reach uploading video
                // rows.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((VideoUploadHolder) holder).bind(message);
                break;
            case 20:
                ((TextReceivedHolder) holder).bind(message);
                break;
            case 21:
                ((PhotoReceivedHolder) holder).bind(message);
                break;
            case 22:
                ((VideoReceivedHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, date titles and prompts included, since each is its own row.
        return messages.size();
    }
}
