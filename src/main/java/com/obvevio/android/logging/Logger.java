/*
 * Wraps android.util.Log behind one static enabled switch and can redirect logcat into a
 * timestamped file on external storage. While enabled is true, each log method forwards to the
 * matching Log call and returns that call's result. Otherwise it logs nothing and returns 0.
 * startFileLogging also returns at once unless logging is enabled, and once a redirect has started
 * it does nothing on later calls.
 */
package com.obvevio.android.logging;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static boolean enabled = false;
    private static boolean fileLoggingStarted;
    private static String logDirectory;
    private static SimpleDateFormat fileNameFormat;

    public static int debug(String tag, String message) {
        return enabled ? android.util.Log.d(tag, message) : 0;
    }

    public static int error(String tag, String message) {
        return enabled ? android.util.Log.e(tag, message) : 0;
    }

    public static int errorWithThrowable(String tag, String message, Throwable throwable) {
        return enabled ? android.util.Log.e(tag, message, throwable) : 0;
    }

    public static int info(String tag, String message) {
        return enabled ? android.util.Log.i(tag, message) : 0;
    }

    public static int verbose(String tag, String message) {
        return enabled ? android.util.Log.v(tag, message) : 0;
    }

    public static int warn(String tag, String message) {
        return enabled ? android.util.Log.w(tag, message) : 0;
    }

    public static int warnWithThrowable(String tag, String message, Throwable throwable) {
        return enabled ? android.util.Log.w(tag, message, throwable) : 0;
    }

    public static void startFileLogging() {
        if (!enabled) {
            return;
        }
        if (fileLoggingStarted) {
            return;
        }
        logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EK_Logs";
        // The pattern uses only digits and hyphens, with no slashes or colons, so the formatted
        // timestamp can serve directly as a file name.
        fileNameFormat = new SimpleDateFormat("dd-MM-yy-HH-mm-ss");
        File directory = new File(logDirectory);
        // mkdir creates only the last directory level. If the directory is missing and cannot be
        // made, file logging stays off and a later call tries again.
        if (!directory.exists() && !directory.mkdir()) {
            error("LOGGER", "FAILED TO CREATE LOGGING DIRECTORY");
            return;
        }
        String timeStampString = fileNameFormat.format(new Date());
        File outFile = new File(directory, timeStampString + ".log");
        try {
            // Clear the logcat buffer, then redirect logcat into the new file
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec("logcat -f " + outFile);
            Logger.debug("LOGGER", "Successfully set log file to " + outFile.toString());
            // Set only after both commands were launched without an IOException, so a failed
            // attempt leaves the next call free to retry.
            fileLoggingStarted = true;
        } catch (IOException e) {
            Logger.errorWithThrowable("LOGGER", "Failed to redirect logcat", e);
        }
    }
}
