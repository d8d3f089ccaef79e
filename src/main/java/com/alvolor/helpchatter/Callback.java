/*
 * A callback with no arguments and no result.
 */
package com.alvolor.helpchatter;

public interface Callback {
    void run();
}
