package com.cyrotro.picplaypost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part under Robolectric. It starts the manifest's MAIN/LAUNCHER
 * activity (or -Dapp.activity=fully.qualified.Name with -Dapp.extras=key=value,...), follows the
 * activities that it starts, prints the resumed screen's views and writes a PNG of it to
 * target/launch/. The replacements of the servers the app talks to (stubs/) start beside it. Tests
 * start the app through {@link #start(Intent)} and {@link #follow(Activity)}.
 *
 *   mvn -B test-compile exec:exec@launch [-Dapp.activity=...] [-Dapp.extras=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "LaunchApp: OK" : "LaunchApp: FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launcher intent, or the activity and extras that the properties name. */
    public static Intent launchIntent() {
        String wanted = System.getProperty("app.activity");
        if (wanted == null || wanted.isEmpty()) {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
            return intent;
        }
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), wanted);
        String extras = System.getProperty("app.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    /** Starts the activity that the intent names and follows the activities it starts. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        replacements.ReplacementServer.startAll();
        return follow(Robolectric.buildActivity(activityClass(intent), intent).setup().get());
    }

    /** Follows the activities started from this one, as the system would; returns the last. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = awaitStarted(activity);
        while (next != null && next.getComponent() != null) {
            shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            next = awaitStarted(activity);
        }
        return activity;
    }

    /**
     * Runs the main looper and returns the activity that this one started, without taking it. The
     * launcher waits for billing to report from other threads, so it is given up to 5 s.
     */
    public static Intent awaitStarted(Activity activity) {
        boolean launcher = activity.getIntent() != null && activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < (launcher ? 100 : 1); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) return next;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as work on other threads ends; at most timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void launch() throws Exception {
        Activity activity = start(launchIntent());
        System.out.println("Resumed " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        dump(root, "");

        File dir = new File("target/launch");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + png.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            line.append(" id=").append(v.getId());
            try {
                line.append(" (").append(v.getResources().getResourceName(v.getId())).append(')');
            } catch (RuntimeException ignored) {
                // ids made at run time have no name
            }
        }
        if (v instanceof TextView) line.append(" text=\"").append(((TextView) v).getText()).append('"');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
