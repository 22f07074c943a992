package com.cyrotro.picplaypost.CpuArchtchicture;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Names the ffmpeg binary that fits the device's CPU. The binaries are assets, one per CPU
 * family: armeabi-v7a (with a NEON build where the CPU has NEON) and x86. FFMpegManager copies the
 * one named here to the files dir as "ffmpeg".
 *
 * The system property "ffmpeg.path" names a binary on the machine instead: runs and tests on a
 * host point it at the host's own ffmpeg (Debian's /usr/bin/ffmpeg), since the app's binaries are
 * not part of the source.
 */
public class CpuArmInfo {

    public static final String FFMPEG_PATH_PROPERTY = "ffmpeg.path";

    public static String getFfmpegPath() {
        String path = System.getProperty(FFMPEG_PATH_PROPERTY);
        if (path != null && !path.isEmpty()) {
            return path;
        }
        String abi = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI
                : Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        if (abi.startsWith("x86")) {
            return "x86/ffmpeg";
        }
        return hasNeon() ? "armeabi-v7a-neon/ffmpeg" : "armeabi-v7a/ffmpeg";
    }

    /** True when /proc/cpuinfo lists the NEON (or asimd, on 64-bit ARM) feature. */
    private static boolean hasNeon() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no cpuinfo: take the plain build
        }
        return false;
    }
}
