package com.alvolor.applicationexitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationExitInfoPlugin {

    public static String getApplicationExitInfo(int maxNum) {
        // Check if API level 30 is supported
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return createErrorResponse("ApplicationExitInfo API requires Android API 30+");
        }

        try {
            // Get the current context and activity manager
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Look up getHistoricalProcessExitReasons via reflection
            Method getHistoricalProcessExitReasons = am.getClass().getMethod(
                    "getHistoricalProcessExitReasons", String.class, int.class, int.class);

            String packageName = context.getPackageName();
            @SuppressWarnings("unchecked")
            List<Object> exitInfoList = (List<Object>) getHistoricalProcessExitReasons.invoke(am, packageName, 0, maxNum);

            return convertExitInfoToJson(exitInfoList);

        } catch (Exception e) {
            return createErrorResponse("Error retrieving exit info: " + e.getMessage());
        }
    }

    private static String convertExitInfoToJson(List<Object> exitInfoList) {
        try {
            JSONObject result = new JSONObject();
            JSONArray infoArray = new JSONArray();

            for (Object exitInfo : exitInfoList) {
                Class<?> exitInfoClass = exitInfo.getClass();

                JSONObject infoJson = new JSONObject();

                // Use reflection to call methods on the ApplicationExitInfo object
                Method getReason = exitInfoClass.getMethod("getReason");
                Method getTimestamp = exitInfoClass.getMethod("getTimestamp");
                Method getPid = exitInfoClass.getMethod("getPid");
                Method getProcessName = exitInfoClass.getMethod("getProcessName");
                Method getDescription = exitInfoClass.getMethod("getDescription");
                Method getImportance = exitInfoClass.getMethod("getImportance");
                Method getPss = exitInfoClass.getMethod("getPss");
                Method getRss = exitInfoClass.getMethod("getRss");


                int reason = (Integer) getReason.invoke(exitInfo);
                long timestamp = (Long) getTimestamp.invoke(exitInfo);
                int pid = (Integer) getPid.invoke(exitInfo);
                String processName = (String) getProcessName.invoke(exitInfo);
                String description = (String) getDescription.invoke(exitInfo);
                int importance = (Integer) getImportance.invoke(exitInfo);
                long pss = (Long) getPss.invoke(exitInfo);
                long rss = (Long) getRss.invoke(exitInfo);

                infoJson.put("reason", reason);
                infoJson.put("reasonString", getReasonString(reason));
                infoJson.put("timestamp", timestamp);
                infoJson.put("pid", pid);
                infoJson.put("processName", processName);
                infoJson.put("description", description != null ? description : "");
                infoJson.put("importance", importance);
                infoJson.put("pss", pss);
                infoJson.put("rss", rss);

                // Add default ANR fields for all reasons
                infoJson.put("anrName", "");
                infoJson.put("anrStackTrace", "");

                // If reason is ANR, extract the stack trace with full context
                if (reason == ApplicationExitInfo.REASON_ANR) {
                    try {
                        Method getTraceInputStream = exitInfoClass.getMethod("getTraceInputStream");
                        InputStream is = (InputStream) getTraceInputStream.invoke(exitInfo);
                        
                        // Parse stream: keeps up to 3 leading frames and up to 15 application frames
                        StackTraceProcessor.ANRData anrData = StackTraceProcessor.parseAndSanitizeStream(is);
                        
                        infoJson.put("anrName", anrData.name);
                        infoJson.put("anrStackTrace", anrData.stackTrace);
                    } catch (Exception e) {
                        infoJson.put("anrName", "Unknown ANR");
                        infoJson.put("anrStackTrace", "");
                    }
                }

                infoArray.put(infoJson);
            }

            result.put("success", true);
            result.put("exitInfoList", infoArray);

            return result.toString();

        } catch (Exception e) {
            return createErrorResponse("JSON parsing error: " + e.getMessage());
        }
    }

    private static String getReasonString(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_UNKNOWN: return "UNKNOWN";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            default: return "UNDEFINED";
        }
    }

    private static String createErrorResponse(String errorMessage) {
        try {
            JSONObject errorResult = new JSONObject();
            errorResult.put("success", false);
            errorResult.put("error", errorMessage);
            return errorResult.toString();
        } catch (JSONException e) {
            return "{\"success\":false,\"error\":\"JSON error\"}";
        }
    }
}
