// Stand-in for the consent SDK's (Google User Messaging Platform) form error, which can't be had
// here.
package com.google.android.ump;

public class FormError
{
    /** The SDK's code for a call it cannot carry out, e.g. a form on an activity that is gone. */
    static final int INVALID_OPERATION = 3;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return errorCode + ": " + message;
    }
}
