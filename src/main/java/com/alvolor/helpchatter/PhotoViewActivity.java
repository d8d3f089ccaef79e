package com.alvolor.helpchatter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the photo of the message the chat opened (currentMessage) on the whole screen; a tap
 * closes it.
 */
public class PhotoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentMessage == null) {
            finish();
            return;
        }
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        ImageLoader.getInstance().load(this, currentMessage, imageView, 1);
    }
}
