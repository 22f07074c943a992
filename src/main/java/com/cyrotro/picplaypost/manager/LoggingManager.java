/*
 * Routes Timber logging to Crashlytics. plantTree installs a tree that writes each info message to
 * the Crashlytics log, marks errors with an ERROR: prefix and also reports any error throwable as
 * a logged exception.
 */
package com.cyrotro.picplaypost.manager;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class LoggingManager {

    public static void plantTree(){
        Timber.plant(new CrashReportingTree());

    }

    /** A tree which logs important information for crash reporting. */
    private static class CrashReportingTree extends Timber.HollowTree {

        @Override public void i(String message, Object... args) {
            try {
                // The message is formatted only when arguments are given, so a bare message
                // containing % is logged as is. A format failure is reported as an exception
                // instead of the message.
                if (args.length > 0) {
                    Crashlytics.log(String.format(message, args));
                } else {
                    Crashlytics.log(message);
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        @Override public void i(Throwable t, String message, Object... args) {
            i(message, args); // Just add to the log.
        }

        @Override public void e(String message, Object... args) {
            i("ERROR: " + message, args); // Just add to the log.
        }

        @Override public void e(Throwable t, String message, Object... args) {
            e(message, args);
            Crashlytics.logException(t);
        }
    }
}
