/*
 * Static logging facade over android.util.Log that stays silent until setDebug or setProject turns
 * it on. Every message uses the project name (default "adkit sdk") as the Log tag and is prefixed
 * with the caller's label in brackets.
 */
package com.fenrimex.ad.Utils;

import android.util.Log;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    private static boolean enabled = false;

    private static String projectName = "adkit sdk";

    /**
     * String.format runs only when arguments are given, so a message with a literal % and no
     * arguments passes through unchanged; for example, label "Net", message "got %d" and argument
     * 3 give "[Net] got 3".
     */
    private static String formatMessage(String in, String message, Object... args) {

        if (args != null && args.length > 0) {
            message = String.format(message, args);
        }

        return "[" + in + "] " + message;
    }

    public static void d(String in, String message, Object... args) {
        if (enabled) {
            Log.d(projectName, formatMessage(in, message, args));
        }
    }

    public static void e(String in, String message, Object... args) {
        if (enabled) {
            Log.e(projectName, formatMessage(in, message, args));
        }
    }

    public static String getProjectName() {
        return projectName;
    }

    public static void i(String in, String message, Object... args) {
        if (enabled) {
            Log.i(projectName, formatMessage(in, message, args));
        }
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static void setDebug(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Sets the tag and the on/off state together; later setDebug calls change only the state.
     */
    public static void setProject(String projectName, boolean enabled) {
        Logger.projectName = projectName;
        Logger.enabled = enabled;
    }

    public static void v(String in, String message, Object... args) {
        if (enabled) {
            Log.v(projectName, formatMessage(in, message, args));
        }
    }

    public static void w(String in, String message, Object... args) {
        if (enabled) {
            Log.w(projectName, formatMessage(in, message, args));
        }
    }
}
