package com.obtebex.naviginesdk;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Logging helper with per-tag log levels and optional log file.
 */
public class Logger
{
    /**
     * Default level 1: only level-1 messages print for tags without their own level.
     */
    private static int mLogLevel = 1;
    private static String mLogFile = null;
    /**
     * Per-tag levels override mLogLevel. The setters lock on ObtebexSDK.class.
     */
    private static Map<String, Integer> mTagMap = new TreeMap<String, Integer>();

    /**
     * Debug print.
     *
     * Parameter for this function is the following:
     * - tag: string or tag name
     * - level: log level
     * - msg: message string
     *
     * Debug message is printed if level > 0 and level <= current_level.
     */
    public static void d(String tag, int level, String msg)
    {
        // Example: default 1 and tag "NAV" set to 3 print levels 1–3 for NAV but only level 1
        // elsewhere.
        // Read under the setters' lock
        int logLevel = 0;
        String logFile = null;
        synchronized (ObtebexSDK.class)
        {
            logLevel = mLogLevel;
            if (mTagMap.containsKey(tag))
                logLevel = mTagMap.get(tag).intValue();
            logFile = mLogFile;
        }
        
        // Level 0 or below never prints, so setting a tag to 0 silences it completely.
        if (level <= 0 || level > logLevel) return;
        Log.d(tag, msg);
        // When a log file is set, each printed message is also appended there with its time and
        // tag.
        if (logFile != null)
        {
            long timeNow = System.currentTimeMillis();
            String formatMsg = String.format(Locale.ENGLISH, "[%s - %s]: %s\n", ObtebexSDK.timeToString(timeNow), tag, msg);
            ObtebexSDK.logMessage(logFile, formatMsg, true);
        }
    }
    
    /**
     * Get current default log level.
     *
     * @return Default log level.
     */
    public static int getLogLevel() { synchronized(ObtebexSDK.class) { return mLogLevel; } }

    /**
     * Set current default log level.
     *
     * @param level - debug level (negative values are clamped to 0)
     */
    public static void setLogLevel(int level) { synchronized(ObtebexSDK.class) { mLogLevel = Math.max(level, 0); } }

    /**
     * Set current log level for specified tag.
     *
     * @param tag - string or tag name
     * @param level - log level (negative values are clamped to 0)
     */
    public static void setLogLevel(String tag, int level) { synchronized(ObtebexSDK.class) { mTagMap.put(tag, Math.max(level, 0)); } }

    /**
     * Set current log file.
     *
     * @param filePath - log file path (null means do not dump messages)
     */
    public static void setLogFile(String filePath) { synchronized(ObtebexSDK.class) { mLogFile = (filePath == null ? null : new String(filePath)); } }
}
