package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.BackgroundPattern;

import java.util.Arrays;
import java.util.List;

/**
 * Frame sizes for the aspect ratios, and the background patterns that ship with the app.
 */
public class FrameUtils {
    /** The longer side of a frame in the editor, and of an exported collage. */
    private static final int FRAME_SIZE = 720;
    private static final int EXPORT_SIZE = 1080;

    /** A whole page of the style tool's pattern pager, which shows pages of 8. */
    private static final List<BackgroundPattern> patterns = Arrays.asList(
            new BackgroundPattern(1, "patterns/pattern_1.png", R.drawable.pattern_1),
            new BackgroundPattern(2, "patterns/pattern_2.png", R.drawable.pattern_2),
            new BackgroundPattern(3, "patterns/pattern_3.png", R.drawable.pattern_3),
            new BackgroundPattern(4, "patterns/pattern_4.png", R.drawable.pattern_4),
            new BackgroundPattern(5, "patterns/pattern_5.png", R.drawable.pattern_5),
            new BackgroundPattern(6, "patterns/pattern_6.png", R.drawable.pattern_6),
            new BackgroundPattern(7, "patterns/pattern_7.png", R.drawable.pattern_7),
            new BackgroundPattern(8, "patterns/pattern_8.png", R.drawable.pattern_8));

    /** Reads a label such as "16:9"; an unknown label gives 1:1. */
    public static AspectRatio aspectRatioFromLabel(Context context, String label) {
        String[] parts = label.trim().split(":");
        float ratio = 1f;
        if (parts.length == 2) {
            try {
                ratio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
            } catch (NumberFormatException e) {
                label = "1:1";
            }
        } else {
            label = "1:1";
        }
        return new AspectRatio(label.trim(), getWidthForRatio(context, ratio), getHeightForRatio(context, ratio),
                sideForRatio(EXPORT_SIZE, ratio, true), sideForRatio(EXPORT_SIZE, ratio, false));
    }

    /** Width of a frame in the editor for width / height = ratio. */
    public static int getWidthForRatio(Context context, float ratio) {
        return sideForRatio(FRAME_SIZE, ratio, true);
    }

    public static int getHeightForRatio(Context context, float ratio) {
        return sideForRatio(FRAME_SIZE, ratio, false);
    }

    /** The short side is rounded to an even number, since video encoders refuse odd sizes. */
    private static int sideForRatio(int size, float ratio, boolean width) {
        if (ratio >= 1f) {
            return width ? size : Math.round(size / ratio / 2) * 2;
        }
        return width ? Math.round(size * ratio / 2) * 2 : size;
    }

    public static List<BackgroundPattern> getBackgroundPatterns() {
        return patterns;
    }
}
