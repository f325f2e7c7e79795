/*
 * Thin static wrappers that forward PMP2 log messages to DQLog, tagging each call with the PMP2
 * category so those messages can be grouped together.
 */
package com.dralelix.dquidpmp2.utils;

import com.dralelix.sdk.utils.DQLog;

public class DQPMP2Log {

    /**
     * Category number passed as the first argument to every DQLog call here except wtf.
     */
    public static final int DQLOG_CATEGORY_PMP2 = 4;

    public static void info(String sender, String message, Object... args) {
        DQLog.i(DQLOG_CATEGORY_PMP2, sender, message, args);
    }

    public static void error(String sender, String message, Object... args) {
        DQLog.e(DQLOG_CATEGORY_PMP2, sender, message, args);
    }

    public static void debug(String sender, String message, Object... args) {
        DQLog.d(DQLOG_CATEGORY_PMP2, sender, message, args);
    }

    public static void verbose(String sender, String message, Object... args) {
        DQLog.v(DQLOG_CATEGORY_PMP2, sender, message, args);
    }

    public static void warn(String sender, String message, Object... args) {
        DQLog.w(DQLOG_CATEGORY_PMP2, sender, message, args);
    }

    /**
     * Unlike the other levels, this forwards no category to DQLog.
     */
    public static void wtf(String sender, String message, Object... args) {
        DQLog.wtf(sender, message, args);
    }
}
