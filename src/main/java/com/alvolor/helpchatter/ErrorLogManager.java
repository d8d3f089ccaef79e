package com.alvolor.helpchatter;

/**
 * Sends the SDK's error logs and tracked events to the support server.
 */
public class ErrorLogManager {

    private static class SingletonHolder {
        private static final ErrorLogManager instance = new ErrorLogManager();
    }

    public static ErrorLogManager getInstance() {
        return SingletonHolder.instance;
    }

    public void logError(String category, String label) {
        ServerApiHelper.getInstance().logError(category, label);
    }
}
