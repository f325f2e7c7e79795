package com.dralelix.sdk.utils;

import android.util.Log;

import org.slf4j.helpers.MessageFormatter;

/**
 * Customized log that can be turned on/off for given categories, example:
 *
 * <code>
 * DQLog.setLogLevel(DQLog.DQLOG_DEBUG);
 * DQLog.enableCategory(DQLog.DQLOG_CATEGORY_ALL);
 * DQLog.disableCategory(DQLog.DQLOG_CATEGORY_GENERIC);
 * DQLog.d("My tag", "My message: {}, {}, {}", true, new Integer(3), "ciao");
 * </code>
 * <p>
 * Can use it similarly to the {@link Log} class
 */
public final class DQLog {

    /**
     * Level values match the Android Log priority constants.
     */
    public static final int DQLOG_VERBOSE = 0x2;
    public static final int DQLOG_DEBUG = 0x3;
    public static final int DQLOG_INFO = 0x4;
    public static final int DQLOG_WARN = 0x5;
    public static final int DQLOG_ERROR = 0x6;
    public static final int DQLOG_ASSERT = 0x7;
    /**
     * No message level exceeds this, so the default level lets nothing through except wtf.
     */
    public static final int DQLOG_OFF = Integer.MAX_VALUE;

    // general purpose category
    public static final int DQLOG_CATEGORY_GENERIC = (1 << 0);
    public static final int DQLOG_CATEGORY_PROTOCOL = (1 << 1);
    /**
     * Union of every category bit; a new category must be added here to be covered.
     */
    public static final int DQLOG_CATEGORY_ALL = (1 << 1) + (1 << 0);

    // settings
    private static int logLevel = DQLOG_OFF;
    /**
     * Only the generic category is on by default.
     */
    private static int logCategory = DQLOG_CATEGORY_GENERIC;

    /**
     * Set the log level for all the categories
     *
     * @param level the log level you want to use/see
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Enable (on) a given category
     *
     * @param category category to enable
     */
    public static void enableCategory(int category) {
        // Bits are OR-ed in, so enabling several categories accumulates.
        logCategory |= category;
    }

    /**
     * Disable (off) a given category
     *
     * @param category category to disable
     */
    public static void disableCategory(int category) {
        // Clears the given bits; disabling ALL turns off every category.
        logCategory &= ~category;
    }

    // Informational logging
    public static void i(String tag, String arg, Object... objects) {
        // Overloads without a category log as generic, so disabling generic silences them.
        DQLog.i(DQLOG_CATEGORY_GENERIC, tag, arg, objects);
    }

    public static void i(int category, String tag, String arg, Object... objects) {
        // A message passes only when the configured level is strictly lower than its own level and
        // its category bit is enabled. Example: level DEBUG (3) lets i through (3 < 4) but not d
        // (3 < 3 is false).
        if (logLevel < DQLOG_INFO && (category & logCategory) != 0) {
            Log.i(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
        }
    }

    // Error logging
    public static void e(String tag, String arg, Object... objects) {
        DQLog.e(DQLOG_CATEGORY_GENERIC, tag, arg, objects);
    }

    public static void e(int category, String tag, String arg, Object... objects) {
        if (logLevel < DQLOG_ERROR && (category & logCategory) != 0) {
            Log.e(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
        }
    }

    // Debug logging
    public static void d(String tag, String arg, Object... objects) {
        DQLog.d(DQLOG_CATEGORY_GENERIC, tag, arg, objects);
    }

    public static void d(int category, String tag, String arg, Object... objects) {
        if (logLevel < DQLOG_DEBUG && (category & logCategory) != 0) {
            Log.d(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
        }
    }

    // Verbose logging
    public static void v(String tag, String arg, Object... objects) {
        DQLog.v(DQLOG_CATEGORY_GENERIC, tag, arg, objects);
    }

    public static void v(int category, String tag, String arg, Object... objects) {
        if (logLevel < DQLOG_VERBOSE && (category & logCategory) != 0) {
            Log.v(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
        }
    }

    // Warning logging
    public static void w(String tag, String arg, Object... objects) {
        DQLog.w(DQLOG_CATEGORY_GENERIC, tag, arg, objects);
    }

    public static void w(int category, String tag, String arg, Object... objects) {
        if (logLevel < DQLOG_WARN && (category & logCategory) != 0) {
            Log.w(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
        }
    }

    /**
     * What a terrible failure.
     * <p>
     * Report a condition that should never happen. It is always logged, regardless of the log level and categories.
     *
     * @param tag  Used to identify the source of a log message.  It usually represents the class
     *            or activity where the log call occurs.
     * @param arg      The message you would like logged.
     * @param objects  Parameters to be added to the string
     */
    public static void wtf(String tag, String arg, Object... objects) {
        Log.wtf(tag, MessageFormatter.arrayFormat(arg, objects).getMessage());
    }

}
