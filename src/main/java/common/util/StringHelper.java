/*
 * Static helpers that join two values with string concatenation, where a null operand becomes the
 * text null rather than throwing.
 */
package common.util;

import org.slf4j.Logger;

/**
 * String joins that the app's code calls in several places (the widget's time line, the API URL,
 * the channel manager's log lines).
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concatInt(String text, int value) {
        return text + value;
    }

    public static String concatString(String prefix, String text) {
        return prefix + text;
    }

    /**
     * The message is concatenated before info is called, so it is built even when info logging is
     * disabled.
     */
    public static void logWithSuffix(Object subject, String suffix, Logger logger) {
        logger.info(subject + suffix);
    }
}
