/*
 * Called once a change that MessageManager posted to the main thread has finished.
 */
package com.alvolor.helpchatter;

public interface CompletionCallback {
    void onComplete();
}
