/*
 * A callback that receives one string value.
 */
package com.alvolor.hcframework.utils;

public interface StringCallbackListener
{
    void onCallback(String value);
}
