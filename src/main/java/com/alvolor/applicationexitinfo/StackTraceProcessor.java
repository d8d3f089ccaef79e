package com.alvolor.applicationexitinfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StackTraceProcessor {

    public static class ANRData {
        public final String name;
        public final String stackTrace;

        public ANRData(String name, String stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
        }
    }

    private static final int MAX_TOTAL_LINES_TO_SCAN = 100;
    private static final int MAX_FOLLOW_UP_LINES = 15;
    private static final int SYSTEM_SYMPTOM_COUNT = 3;

    /**
     * Single-pass stream parser. 
     * Grabs the first 3 frames of the main thread for context, then collects up to 15 lines
     * starting after the first application frame.
     */
    public static ANRData parseAndSanitizeStream(InputStream is) {
        if (is == null) return new ANRData("Unknown ANR", "");

        List<String> symptoms = new ArrayList<>(SYSTEM_SYMPTOM_COUNT);
        List<String> followUps = new ArrayList<>(MAX_FOLLOW_UP_LINES);
        String anrName = "Unknown ANR";
        int totalStackLines = 0;
        int followUpsCount = 0;
        boolean inFollowUpMode = false;
        boolean skippedSystemLines = false;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            boolean startTraceFound = false;

            while ((line = reader.readLine()) != null) {
                if (!startTraceFound) {
                    if (line.isEmpty()) continue;
                    char firstChar = line.charAt(0);
                    if ((firstChar == '\"' || firstChar == '\u201C') && (line.startsWith("\"main\" prio=") || line.startsWith("\u201Cmain\u201D prio="))) {
                        startTraceFound = true;
                    }
                    continue;
                }

                // Stop if we hit the end of this thread
                if (!line.isEmpty()) {
                    char c = line.charAt(0);
                    if (c == '\"' || c == '\u201C') break;
                }

                totalStackLines++;
                if (totalStackLines > MAX_TOTAL_LINES_TO_SCAN && !inFollowUpMode) break;

                // Fast-path trim
                int start = 0;
                int len = line.length();
                while (start < len && line.charAt(start) <= ' ') start++;
                
                if (line.startsWith("at ", start) || line.startsWith("native:", start)) {
                    String sigPart = line.substring(start);
                    boolean isApp = isApplicationPackage(sigPart);

                    if (symptoms.size() < SYSTEM_SYMPTOM_COUNT && !inFollowUpMode) {
                        symptoms.add(line);
                        if (isApp) {
                            anrName = cleanSignatureName(sigPart);
                            inFollowUpMode = true;
                        }
                    } else if (inFollowUpMode) {
                        followUps.add(line);
                        followUpsCount++;
                        if (followUpsCount >= MAX_FOLLOW_UP_LINES) break;
                    } else {
                        if (isApp) {
                            anrName = cleanSignatureName(sigPart);
                            inFollowUpMode = true;
                            followUps.add(line);
                            followUpsCount++;
                        } else {
                            skippedSystemLines = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return new ANRData("Error parsing ANR", "Error: " + e.getMessage());
        }

        if (!inFollowUpMode && !symptoms.isEmpty()) {
            String first = symptoms.get(0);
            int cleanStart = 0;
            int fLen = first.length();
            while (cleanStart < fLen && first.charAt(cleanStart) <= ' ') cleanStart++;
            anrName = cleanSignatureName(first.substring(cleanStart));
        }

        StringBuilder sb = new StringBuilder(1200);
        for (int i = 0; i < symptoms.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(symptoms.get(i));
        }

        if (!followUps.isEmpty()) {
            if (skippedSystemLines) sb.append("\n... [system loops skipped] ...");
            for (String line : followUps) sb.append("\n").append(line);
        }

        return new ANRData(anrName, sb.toString());
    }

    private static boolean isApplicationPackage(String line) {
        String trimmed = line;
        if (trimmed.startsWith("at ")) {
            trimmed = trimmed.substring(3);
        } else if (trimmed.startsWith("native:")) {
            trimmed = trimmed.substring(7);
        }
        trimmed = trimmed.trim();
        
        // Common system package and path prefixes to ignore
        return !trimmed.startsWith("java.") && 
               !trimmed.startsWith("javax.") && 
               !trimmed.startsWith("android.") && 
               !trimmed.startsWith("com.android.") && 
               !trimmed.startsWith("dalvik.") && 
               !trimmed.startsWith("sun.") && 
               !trimmed.startsWith("com.sun.") && 
               !trimmed.contains("/apex/") && 
               !trimmed.contains("/system/") && 
               !trimmed.contains("/vendor/") && 
               !trimmed.contains("libart.so") && 
               !trimmed.contains("libc.so");
    }

    private static String cleanSignatureName(String line) {
        // Line is already partially trimmed at start
        if (line.startsWith("at ")) return line.substring(3);
        else if (line.startsWith("native:")) return line.substring(7);
        return line;
    }

    public static String sanitizeForJson(String stackTrace) {
        if (stackTrace == null || stackTrace.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(stackTrace.length() + 16);
        for (int i = 0; i < stackTrace.length(); i++) {
            char c = stackTrace.charAt(i);
            switch (c) {
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\"':
                    builder.append("\\\"");
                    break;
                default:
                    if (c < 0x20) {
                        builder.append(' ');
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }
}
