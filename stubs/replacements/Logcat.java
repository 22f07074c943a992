// Stand-in for the device's log buffer that logcat reads, which a host doesn't have: the host's
// log (Robolectric's ShadowLog) is copied to /tmp/logcat-<pid>.txt, which the logcat stand-in
// stubs/bin/logcat prints. The system property logcat.command points UIUtils.dumpLogcatToFile at
// that script; the device's own "logcat" stays the default.
package replacements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

public class Logcat {

    /** Called in each Robolectric sandbox: each has its own log, and all of them go to one file. */
    public static void install() {
        File log = new File("/tmp", "logcat-" + ProcessHandle.current().pid() + ".txt");
        try {
            Field stream = Class.forName("org.robolectric.shadows.ShadowLog").getField("stream");
            // a stream chosen by robolectric.logging is left alone; the script then prints nothing
            if (stream.get(null) == null) {
                if (System.getProperty("logcat.command") == null) {
                    log.delete();
                    log.deleteOnExit();
                }
                stream.set(null, new PrintStream(new FileOutputStream(log, true), true));
            }
        } catch (Exception e) {
            throw new IllegalStateException("the host's log can't be copied for logcat", e);
        }
        System.setProperty("logcat.command", "sh " + new File("stubs/bin/logcat").getAbsolutePath());
    }
}
