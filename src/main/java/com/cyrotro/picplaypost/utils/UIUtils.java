/*
 * Static helpers shared by the app's screens. They map a font template number and bold/italic
 * flags to an asset path, then to a Typeface or a display name. They also animate a view's layout
 * height or width, match the device model against a resource list or fixed model substrings, and
 * open store, profile or feedback screens. For diagnostics, dumpLogcatToFile writes the current
 * log buffer to a file on external storage, and zipLogFile gzips that file into a sibling whose
 * path can be handed to sendFeedbackEmail as the attachment. The public static fields are
 * process-wide mutable state with no synchronization around them.
 */
package com.cyrotro.picplaypost.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

/*
 * collection of useful method
 * in order not to create a lot lookalike Functions Util classes, made it only one
 * all function are static
 */

public class UIUtils {

    private static final String logTag = null;
    /**
     * Color.rgb always sets alpha to 255, so this is an opaque grey.
     */
    public static int defaultTextColor = Color.rgb(89,87,87);

    public static int selectedIndex = 0;
    public static boolean enabled = true;

    public static int displayCount = 0;

    /**
     * Public and non-final, so any caller can switch the ad type at runtime and every later reader
     * sees the new value.
     */
    public static AdType adType = AdType.Google;

    // font name derived from the font file path of the template
    public static String getFontName(Context context, int template, boolean bold, boolean italic){

        // Uri.parse treats the relative asset path as a path, and its last segment is the file
        // name with ".ttf" removed. For example, template 0 with bold gives
        // "fonts/Roboto/Roboto-Bold.ttf" and so "Roboto-Bold". Templates backed by .otf files keep
        // their extension, so template 6 gives "Beon-Regular.otf".
        String fontPath = getFontPath(context, template, bold, italic);
        Uri uri = Uri.parse(fontPath);
        return uri.getLastPathSegment().replace(".ttf","");

    }

    // load typeface from assets acc template type, bold and italic setting
    public static Typeface loadTypeface(Context context, int template, boolean bold, boolean italic) {

        // The asset is read again on every call and nothing is cached, so callers that draw often
        // should keep the returned Typeface.
        String fontPath = getFontPath(context, template, bold, italic);
        Typeface typeface = null;

        // Template numbers outside 0–27 give a null path, which yields a null Typeface instead of
        // an exception.
        if (fontPath != null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        }
        return typeface;

    }

    /**
     * On API 14 and later the height is eased from the view's current pixel height to the target.
     * On older releases it jumps at once and the listener is never attached, so callers waiting
     * for onAnimationEnd get no callback there.
     */
    public static void animateViewHeight(View view, int height, Animator.AnimatorListener listener){
        if (isIcsOrLater()){
            animateLayoutHeight(view, height, listener);
        } else{
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void animateLayoutHeight(final View view, int height, Animator.AnimatorListener listener) {

        // LayoutParams.height is a plain field with no setter, so this Property lets
        // ObjectAnimator write it. Each write calls requestLayout so the new height is measured on
        // the next frame.
        Property<View,Integer> property = new Property<View, Integer>(Integer.class, "viewLayoutHeight"){
            @Override
            public Integer get(View view) {
                return view.getLayoutParams().height;
            }
            @Override
            public void set(View view, Integer value) {
                view.getLayoutParams().height = value.intValue();
                view.requestLayout();
            }
        };

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // The start value is the measured getHeight() rather than layoutParams.height, which may
        // hold the negative MATCH_PARENT or WRAP_CONTENT constants. For example, a 300 px view
        // with target 0 animates 300 → 0 over the animator's default duration.
        ObjectAnimator valueAnimator = ObjectAnimator.ofInt(view, property, view.getHeight(), height);
        valueAnimator.setInterpolator(interpolator);

        // The listener is optional; when it is null the animation runs with no callbacks.
        if(listener != null) valueAnimator.addListener(listener);

        valueAnimator.start();

    }
    
    /**
     * Same mechanism as animateLayoutHeight, applied to LayoutParams.width. This method is public
     * and has no pre-ICS branch, so callers must check isIcsOrLater themselves before calling it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void animateLayoutWidth(final View view, int width, Animator.AnimatorListener listener){

        Property<View,Integer> property = new Property<View, Integer>(Integer.class,"viewLayoutWidth"){

            @Override
            public Integer get(View object) {
                return object.getLayoutParams().width;
            }

            @Override
            public void set(View object, Integer value) {
                object.getLayoutParams().width = value.intValue();
                object.requestLayout();
            }

        };

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // Starts from the measured width in pixels for the same reason as the height animation:
        // layoutParams.width may be a negative sizing constant.
        ObjectAnimator valueAnimator = ObjectAnimator.ofInt(view, property, view.getWidth(), width);
        valueAnimator.setInterpolator(interpolator);

        if(listener != null) valueAnimator.addListener(listener);

        valueAnimator.start();

    }

    public static boolean isIcsOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    /**
     * Loaded lazily from the blacklisted_devices string array on the first isBlacklistedDevice
     * call, then reused for the rest of the process.
     */
    public static String[] blacklistedModels;

    /**
     * Matches only Build.MODEL against the list, whole string but ignoring case. Manufacturer
     * plays no part, and a list entry that is only part of a model string does not match.
     */
    public static boolean isBlacklistedDevice(Context context){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if(blacklistedModels == null) blacklistedModels = context.getResources().getStringArray(R.array.blacklisted_devices);
        for(String checkModel : blacklistedModels){
            if(model.equalsIgnoreCase(checkModel)){
                return true;
            }
        }
        return false;
    }

    /**
     * Substring checks on the upper-cased model, so a model string carrying a carrier prefix or
     * suffix around one of these codes still matches.
     */
    public static boolean isSamsungGalaxyDevice(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.toUpperCase().contains("GT-I9500") || model.toUpperCase().contains("GT-I9505") || model.toUpperCase().contains("GT-I9505") ||
                model.toUpperCase().contains("GT-I9506") || model.toUpperCase().contains("SGH-M919") || model.toUpperCase().contains("SCH-I545") ||
                model.toUpperCase().contains("GT-I9100") || model.toUpperCase().contains("LG-E450");
    }

    public static boolean isLgE450() {
        String model = Build.MODEL;
        return (model.toUpperCase().contains("LG-E450"));
    }

    public static boolean isHtc6435Lvw(){
        String model = Build.MODEL;
        return (model.toUpperCase().contains("HTC6435LVW"));
    }

    public static boolean isGalaxyS3(){
        String model = Build.MODEL;
        return (model.toUpperCase().contains("GT-I9300"));
    }

    /**
     * Like the other model checks, this is a case-insensitive substring test on Build.MODEL. It
     * shares two codes with isGalaxyNote2Variant, but each list also holds codes the other lacks.
     */
    public static boolean isGalaxyNote2Family() {
        String model = Build.MODEL;
        return (model.toUpperCase().contains("GT-N7100") ||
                model.toUpperCase().contains("GT-N7105") ||
                model.toUpperCase().contains("SCH-I605") ||
                model.toUpperCase().contains("SCH-R950") ||
                model.toUpperCase().contains("SGH-I317") ||
                model.toUpperCase().contains("SGH-T889") ||
                model.toUpperCase().contains("SPH-L900"));
    }

    public static boolean isGalaxyNote2Variant(){
        String model = Build.MODEL;
        return (model.toUpperCase().contains("GT-N7100") ||
                model.toUpperCase().contains("I777")     ||
                model.toUpperCase().contains("I-777")    ||
                model.toUpperCase().contains("SPH-L900"));
    }

    /**
     * Builds an ACTION_SEND intent addressed to the feedback_email resource, with app version, API
     * level and model in the subject. It then shows a chooser so the user picks the mail app. When
     * gzFilename is null, the mail goes out with no attachment.
     */
    public static void sendFeedbackEmail(Context context, String gzFilename) {
        int api = Build.VERSION.SDK_INT;
        String apiLevel = Integer.toString(api);
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String version = "";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, version stays empty and the subject is still built.
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // The prefix check is case-sensitive. For example, manufacturer "acme" with model "X1"
        // becomes "acme X1", while model "acme X1" is left unchanged.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // The send_feedback_subject format receives its arguments in this order: version name, API
        // level, model.
        String subject = String.format(context.getString(R.string.send_feedback_subject),
                version,
                apiLevel,
                model);
        String message = context.getString(R.string.send_feedback_message);

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.feedback_email)});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (gzFilename != null) {
            File file = new File(gzFilename);
            // The package name is used as the FileProvider authority. The provider must be
            // declared with that authority and must cover the file's directory; otherwise
            // getUriForFile throws IllegalArgumentException.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName(), file));
            // Without the read grant, the receiving mail app could not open the content URI of the
            // attachment.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent startIntent = Intent.createChooser(sendIntent, "Select Application");
        // No FLAG_ACTIVITY_NEW_TASK is added, so the given context must be one that can start
        // activities directly, such as an Activity.
        context.startActivity(startIntent);
    }

    /**
     * Returns the gzipped copy of a fresh log dump, or null on any failure. A toast is shown for
     * gzip failures but not when the dump itself fails.
     */
    public static File zipLogFile(Context context) {
        File logFile = dumpLogcatToFile();
        if (logFile == null) return null;
        
        // creating gzip file
        File gzFile;
        FileOutputStream fosGzip;
        try {
            // The output sits beside the log, for example ".../PicPlayPost/picplaypost.log.gz".
            // Any previous archive is deleted first so the new one starts empty.
            gzFile = new File(logFile + ".gz");

            // removing output file
            if (gzFile.exists()) gzFile.delete();

            // creating empty file
            gzFile.createNewFile();

            fosGzip = new FileOutputStream(gzFile);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.email_crash_report_toast_failed), Toast.LENGTH_LONG).show();
            Log.e(logTag, "Exception - could not create .gz file");
            return null;
        }

        FileInputStream fosLog;
        try {
            fosLog = new FileInputStream(logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.email_crash_report_toast_failed), Toast.LENGTH_LONG).show();
            Log.e(logTag, "Exception - could not open current log file");
            return null;
        }

        // create zip archive
        int c;
        // The log is copied in 8 KB chunks; read returns the byte count, or -1 at end of stream.
        byte[] bbuf = new byte[8192];

        GZIPOutputStream outputFileStream = null;
        try {
            // The GZIPOutputStream constructor writes the gzip header at once, which is why it can
            // throw IOException.
            outputFileStream = new GZIPOutputStream(fosGzip);
        } catch (java.io.IOException e1) {
            e1.printStackTrace();
            Toast.makeText(context, context.getString(R.string.email_crash_report_toast_failed), Toast.LENGTH_LONG).show();
            Log.e(logTag, "Exception - could not open gzip stream" );
            return null;
        }

        try {
            while (true) {
                c = fosLog.read(bbuf, 0, bbuf.length);
                if (c == -1) break;
                // Only the c bytes actually read are written, so a short last chunk does not add
                // stale buffer bytes.
                outputFileStream.write(bbuf, 0, c);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.email_crash_report_toast_failed), Toast.LENGTH_LONG).show();
            Log.e(logTag, "Exception in gzip streaming" );
            try {
                // On a streaming error both streams are closed before returning null. The partial
                // .gz file is left on disk.
                fosLog.close();
                outputFileStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        try {
            fosLog.close();
            // Closing the GZIPOutputStream finishes compression and writes the gzip trailer, and
            // it also closes the file stream beneath it. Without this call the archive would be
            // truncated.
            outputFileStream.close();
        } catch (IOException e) {
            // some error closing file
            e.printStackTrace();
        }

        return  gzFile;
    }

    /**
     * Runs logcat once and copies its output line by line into PicPlayPost/picplaypost.log under
     * the external storage directory. Returns that file, or null if the file cannot be created or
     * an IOException occurs.
     */
    public static File dumpLogcatToFile() {
        File sdcard = Environment.getExternalStorageDirectory();
        String path = sdcard.toString();

        File dir = new File(path + "/PicPlayPost");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File outFile = new File(dir.getAbsolutePath() + "/picplaypost" + ".log");

        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        Process logcatProc = null;
        PrintWriter writer = null;
        BufferedReader reader = null;

        try {
            // PrintWriter(File) truncates the file, so each dump replaces the previous log rather
            // than appending to it.
            writer = new PrintWriter(outFile);

            // The -d flag dumps the current log buffer and exits, so readLine reaches end of
            // stream. Without it logcat keeps streaming and this loop never ends. threadtime adds
            // date, time, pid and tid to each line. The system property logcat.command names the
            // program on a host that has no logcat (stubs/bin/logcat).
            logcatProc = Runtime.getRuntime().exec(System.getProperty("logcat.command", "logcat") + " -d -v threadtime");

            // Only the process's standard output is read; anything logcat prints to its error
            // stream is not copied.
            reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

            String line = null;

            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }

            // The finally block still runs after this return, so reader, writer and process are
            // all closed before the caller gets the file.
            return outFile;

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(logTag, "Could not write logfiles");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // error closing file
                }
            }
            if (writer != null) {
                writer.close();
            }
            if (logcatProc != null) {
                // Destroying the process ends logcat if the loop stopped early because of an
                // exception.
                logcatProc.destroy();
            }
        }
        // Reached only after an IOException has been caught and logged.
        return null;
    }

    public static void openAppStoreListing(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        // If no installed app handles the store URL, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(StoreUtils.buildMarketUrl(packageName))));
    }

    public static void openTwitterProfile(Context context) {
        try {
            // The package lookup is used only as an installed check. NameNotFoundException sends
            // control to the browser fallback below.
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            // Open app if it exists
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
            // The profile activity receives the user id as a long extra under the "user_id" key.
            intent.putExtra("user_id", 480212555L);
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // Open browser if no twitter app is present
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/" + "PicPlayPost")));
        }
    }

    /**
     * Takes milliseconds and returns "mm:ss". Minutes are padded to two digits but never cut, so
     * 125000 ms gives "02:05" and 6000000 ms gives "100:00". Compare VideoUtils.formatDuration,
     * which takes seconds.
     */
    public static String formatDuration(long duration) {
        //seconds
        long t = duration / 1000;
        int min =  (int) Math.floor(t/60.0);
        int seg = (int) (t % 60f);
        return ((("" + min).length()>1)?(min+""):("0"+min))+":"+((("" + seg).length()>1)?(seg+""):("0"+seg));
    }

    public static void logMemoryUsage(String tag) {
        DecimalFormat df = new DecimalFormat("#.##");
        // Each value is converted from bytes to MB with at most two decimals. Max is the heap
        // limit, total is the heap currently reserved, and free is the unused part of total.
        String log = "Heap Memory Max/Total/Free : "+df.format(Runtime.getRuntime().maxMemory()/(1024*1024.0))+"MB/"+df.format(Runtime.getRuntime().totalMemory()/(1024*1024.0))+"MB/"+df.format(Runtime.getRuntime().freeMemory()/(1024*1024.0))+"MB";
        Log.d(tag,log);
    }

    /**
     * Returns a path relative to the assets root. Templates 0 and 5 honour both flags; templates
     * 1–4 honour only italic; templates 6–27 ignore both flags. Any other number returns null.
     */
    public static String getFontPath(Context context, int template, boolean bold, boolean italic){

        String fontPath = null;

        switch (template) {
            case 0: // Roboto
                fontPath = "fonts/Roboto/Roboto-Regular.ttf";
                // Bold-and-italic is tested first because the bold-only branch would otherwise
                // take it. For example, template 0 with both flags gives Roboto-BoldItalic.
                if(bold && italic) fontPath = "fonts/Roboto/Roboto-BoldItalic.ttf";
                else{
                    if(bold) fontPath = "fonts/Roboto/Roboto-Bold.ttf";
                    else if(italic) fontPath = "fonts/Roboto/Roboto-Italic.ttf";
                }
                break;
            case 1: // Roboto Thin
                fontPath = "fonts/Roboto/Roboto-Thin.ttf";
                // Bold has no effect on this weight; only italic changes the file.
                if(italic) fontPath = "fonts/Roboto/Roboto-ThinItalic.ttf";
                break;
            case 2: // Roboto Light
                fontPath = "fonts/Roboto/Roboto-Light.ttf";
                if(italic) fontPath = "fonts/Roboto/Roboto-LightItalic.ttf";
                break;
            case 3: // Roboto Medium
                fontPath = "fonts/Roboto/Roboto-Medium.ttf";
                if(italic) fontPath = "fonts/Roboto/Roboto-MediumItalic.ttf";
                break;
            case 4: // Roboto Black
                fontPath = "fonts/Roboto/Roboto-Black.ttf";
                if(italic) fontPath = "fonts/Roboto/Roboto-BlackItalic.ttf";
                break;
            case 5: // Roboto Condensed
                fontPath = "fonts/RobotoCondensed/RobotoCondensed-Regular.ttf";
                // Same order as template 0: both flags first, then bold alone, then italic alone.
                if(bold && italic) fontPath = "fonts/RobotoCondensed/RobotoCondensed-BoldItalic.ttf";
                else{
                    if(bold) fontPath = "fonts/RobotoCondensed/RobotoCondensed-Bold.ttf";
                    else if(italic) fontPath = "fonts/RobotoCondensed/RobotoCondensed-Italic.ttf";
                }
                break;


            case 6: // Beon
                // From here on each template maps to one file regardless of the bold and italic
                // flags. Several of these are .otf files, which getFontName returns with their
                // extension.
                fontPath = "fonts/Beon/Beon-Regular.otf";
                break;
            case 7: // Brivido
                fontPath = "fonts/Brivido/Brivido.ttf";
                break;
            case 8: // Brivido Regular
                fontPath = "fonts/Brivido/Brivido_regular.ttf";
                break;
            case 9: // D Puntillas
                fontPath = "fonts/d-puntillas-B-to-tiptoe/d-puntillas-B-to-tiptoe.ttf";
                break;
            case 10: // Dashley
                fontPath = "fonts/Dashley/Dashley.ttf";
                break;
            case 11: // Dotrice Bold
                fontPath = "fonts/Dotrice/Dotrice-Bold.otf";
                break;
            case 12: // Dotrice Bold Condensed
                fontPath = "fonts/Dotrice/Dotrice-Bold-Condensed.otf";
                break;
            case 13: // Dotrice Bold Expanded
                fontPath = "fonts/Dotrice/Dotrice-Bold-Expanded.otf";
                break;
            case 14: // Dotrice Condensed
                fontPath = "fonts/Dotrice/Dotrice-Condensed.otf";
                break;
            case 15: // Dotrice Expanded
                fontPath = "fonts/Dotrice/Dotrice-Expanded.otf";
                break;
            case 16: // Dotrice Regular
                fontPath = "fonts/Dotrice/Dotrice-Regular.otf";
                break;
            case 17: // Hobby of night
                fontPath = "fonts/Hobby-of-night/Hobby-of-night.ttf";
                break;
            case 18: // J M Nexus Grotesque
                fontPath = "fonts/j-m-nexus-grotesque/J.M.Nexus-Grotesque.ttf";
                break;
            case 19: // Megrim
                fontPath = "fonts/Megrim/Megrim.ttf";
                break;
            case 20: // Modulo
                fontPath = "fonts/Modulo/Modulo.otf";
                break;
            case 21: // Otfpoc
                fontPath = "fonts/Otfpoc/otfpoc.otf";
                break;
            case 22: // Pecita
                fontPath = "fonts/Pecita/Pecita.otf";
                break;
            case 23: // Press start 2p
                fontPath = "fonts/press-start/PressStart2P.ttf";
                break;
            case 24: // Sans Guilt Wafer
                fontPath = "fonts/SansGuiltWafer/SansGuiltWafer.ttf";
                break;
            case 25: // Serreria Extravagante
                fontPath = "fonts/SerreriaExtravagante/SerreriaExtravagante.otf";
                break;
            case 26: // Serreria Sobria
                fontPath = "fonts/SerreriaSobria/SerreriaSobria.otf";
                break;
            case 27: // Stopmotion December 11
                fontPath = "fonts/StopmotionDecember11/StopmotionDecember11.ttf";
                break;

        }

        return fontPath;

    }

    /**
     * The ad network choice stored in adType, which starts as Google.
     */
    public static enum AdType {
        Google,
        MoPub
    }
}
