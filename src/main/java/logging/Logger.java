package logging;

import android.os.Build;
import android.util.Log;

/** Internal helper for consistent logging. */
public final class Logger {
    private static String buildTag(String prefix, String name) {
        String sum = prefix + name;
        return sum.length() > 23 ? sum.substring(0, 23) : sum;
    }

    /**
     * Before Android O, a tag over 23 characters makes isLoggable throw, so the tag is cut there.
     * "TRuntime." uses 9 characters, leaving 14 for the name.
     */
    private static String tagFor(String name) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                buildTag("TRuntime.", name) :
                "TRuntime." + name;
    }

    public static void debug(String name, String format, Object arg) {
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            // The single argument is formatted only when DEBUG is enabled for this tag.
            Log.d(tag, String.format(format, arg));
        }
    }

    public static void info(String name, String format, Object arg) {
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format(format, arg));
        }
    }

    public static void warn(String name, String format, Object arg) {
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(format, arg));
        }
    }

    public static void debugArgs(String name, String format, Object... args) {
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, args));
        }
    }

    /**
     * Logs a message and an exception at ERROR level.
     *
     * @param name      The name the log tag is built from.
     * @param message   The message to log.
     * @param exception An exception to be logged.
     */
    public static void error(String name, String message, Throwable exception) {
        // Unlike the other methods, message is logged as given and is never passed to
        // String.format.
        String tag = tagFor(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, exception);
        }
    }
}
