/*
 * A callback with no arguments and no result.
 */
package com.alvolor.hcframework.utils;

public interface CallbackListener
{
    void onCallback();
}
