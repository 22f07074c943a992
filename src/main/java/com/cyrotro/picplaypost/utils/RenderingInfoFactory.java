/*
 * Assembles rendering inputs for the GL pipeline and answers two questions about placeholders:
 * their play order and the frame's total length. createFrameInputInfo builds an input with one
 * hidden placeholder from an imported video's trim and scale data, an output sized to a 2-by-2
 * bitmap, and an output path taken from createCacheVideoPath. sortPlaceholdersByOrder puts the
 * video placeholders first, in ascending media order, followed by all the others. getFrameDuration
 * sums or takes the maximum of the video timestamps, depending on the application's sequential
 * mode. Every path produced here lies in the app's cache directory and is stamped to the second.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLOutputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLSongInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenderingInfoFactory {


    public static GLFrameInputInfo createFrameInputInfo(Context context, ImportVideoInfo importVideoInfo) {
        GLFrameInputInfo glFrameInputInfo = new GLFrameInputInfo();
        GLOutputInfo output = new GLOutputInfo();
        // The input frame takes the trimmed size, while the placeholder below keeps the untrimmed
        // width and height together with the video's scale.
        glFrameInputInfo.width = importVideoInfo.getTrimWidth();
        glFrameInputInfo.height = importVideoInfo.getTrimHeight();
        glFrameInputInfo.setFrameRate(-1);
        // Each call names a new timestamped file in the app cache; two calls in the same second
        // share one path.
        output.setOutputPath(createCacheVideoPath(context));
        glFrameInputInfo.setUri(importVideoInfo.getVideoUri());
        glFrameInputInfo.setRotation(15000);
        glFrameInputInfo.setReversed(true);
        // 2x2 placeholder bitmap for the output
        Bitmap dummy = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        RectF clip = new RectF(0, 0, 2, 2);
        output.setWatermarkPosition(new PointF(clip.left, clip.top));
        output.setWatermarkBitmap(dummy);
        // The output size comes from the dummy bitmap, so the output is 2 by 2, and the watermark
        // sits at its top-left corner.
        output.setWidth(dummy.getWidth());
        output.setHeight(dummy.getHeight());
        glFrameInputInfo.setOutput(output);
        glFrameInputInfo.setLooping(false);
        ArrayList<GLPlaceholderInfo> placeholderInfos = new ArrayList<GLPlaceholderInfo>();
        // Built with index 0, no media, the video's own rotation and a throwaway 2-by-2 bitmap;
        // setRotation below then sets the placeholder's rotation to 0.
        GLPlaceholderInfo glPlaceholderInfo = new GLPlaceholderInfo
                (0
                        , null
                        , importVideoInfo.getRotation()
                        , Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
                );
        glPlaceholderInfo.setLayer(100);
        glPlaceholderInfo.setVisible(false);
        glPlaceholderInfo.setAnimated(false);
        glPlaceholderInfo.setWidth(importVideoInfo.getWidth());
        glPlaceholderInfo.setHeight(importVideoInfo.getHeight());
        glPlaceholderInfo.setRotation(0.0f);
        glPlaceholderInfo.setScale(importVideoInfo.getScale());
        // Bounds span the whole trimmed frame, and the position is its centre: a 640-by-360 trim
        // gives bounds (0,0,640,360) and position (320,180).
        glPlaceholderInfo.setBounds(new RectF(0, 0, importVideoInfo.getTrimWidth(), importVideoInfo.getTrimHeight()));
        glPlaceholderInfo.setPosition(new PointF(importVideoInfo.getTrimWidth() / 2, importVideoInfo.getTrimHeight() / 2));
        glPlaceholderInfo.setTimestamp(15000L);
        // Label and caption both carry the value of getTestCodec.
        glPlaceholderInfo.setLabel(importVideoInfo.getTestCodec());
        glPlaceholderInfo.setCaption(importVideoInfo.getTestCodec());
        placeholderInfos.add(glPlaceholderInfo);
        glFrameInputInfo.setPlaceholders(placeholderInfos);
        glFrameInputInfo.setSong(new GLSongInfo());
        return glFrameInputInfo;
    }

    public static ArrayList<PPPPlaceholderInstance> sortPlaceholdersByOrder(List<PPPPlaceholderInstance> placeholders) {
        ArrayList<PPPPlaceholderInstance> normalList = new ArrayList<PPPPlaceholderInstance>();
        ArrayList<PPPPlaceholderInstance> animatedList = new ArrayList<PPPPlaceholderInstance>();
        for (PPPPlaceholderInstance placeholder : placeholders) {
            // isMediaLoaded is checked first so an empty placeholder is never asked for its clip.
            if (placeholder.isMediaLoaded() && placeholder.getMedia().isVideo()) {
                // Only placeholders with loaded video media are ordered; the photo placeholders
                // and empty ones keep their input order in normalList.
                animatedList.add(placeholder);
            } else {
                normalList.add(placeholder);
            }
        }
        // bubble sort by ascending order
        if (animatedList.size() > 1) {
            boolean sorted = false;
            while (!sorted) {
                sorted = true;
                // Only out-of-order neighbours are swapped, so placeholders with equal order
                // values keep their input order. Orders 3,1,2 become 1,2,3 after two passes, and a
                // third pass confirms the result.
                for (int i = 0; i < animatedList.size() - 1; i++) {
                    if (animatedList.get(i).getMedia().getOrder() > animatedList.get(i + 1).getMedia().getOrder()) {
                        PPPPlaceholderInstance tmp = animatedList.get(i);
                        animatedList.set(i, animatedList.get(i + 1));
                        animatedList.set(i + 1, tmp);
                        sorted = false;
                    }
                }
            }
        }
        // Videos come first, then all the other placeholders, so the returned list has the same
        // size as the input.
        animatedList.addAll(normalList);
        return animatedList;
    }

    public static long getFrameDuration(Context context, PPPFrameInstance frameInstance) {
        // Assumes the application object is an ApplicationState; any other application class makes
        // this cast throw.
        ApplicationState state = (ApplicationState) context.getApplicationContext();
        long duration = 0;
        for (PPPPlaceholderInstance ph : frameInstance.getPlaceholders()) {
            if (ph.isMediaLoaded() && ph.getMedia().isVideo()) {
                // Sequential mode plays clips one after another and non-sequential mode plays them
                // together, so timestamps of 4000 and 6000 give 10000 in sequential mode and 6000
                // otherwise. Frames with no video give 0.
                if (state.isSequentialMode()) {
                    duration = duration + ph.getMedia().getTimestamp();
                } else {
                    duration = Math.max(duration, ph.getMedia().getTimestamp());
                }
            }
        }
        return duration;
    }

    public static String createCacheVideoPath(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        Date currTime = new Date(System.currentTimeMillis());
        String datestamp = sdf.format(currTime);
        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, "PicPlayPost_" + datestamp + ".mp4");
        return cacheFile.getAbsolutePath();
    }

}
