/*
 * Reports free space on the primary external storage through a lazily created singleton, using the
 * long-valued StatFs calls where the platform has them and the older int-valued calls otherwise.
 */
package com.cyrotro.picplaypost.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class ExternalStorage {
    /**
     * Holder idiom: the instance is created when getInstance first touches Wrapper, and the JVM's
     * class initialisation makes that happen once.
     */
    private static class Wrapper {
        private static final ExternalStorage instance = new ExternalStorage();
    }

    public static ExternalStorage getInstance(){
        return Wrapper.instance;
    }

    private ExternalStorage() { }

    public File getExternalDirectory(){
        return Environment.getExternalStorageDirectory();
    }

    private StatFs getStatFs(){
        File path = this.getExternalDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat;
    }

    public long getAvailableBytes(){
        StatFs stat = this.getStatFs();
        long bytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            @SuppressWarnings("deprecation")
            long blockSize = stat.getBlockSize();
            @SuppressWarnings("deprecation")
            long availableBlocks = stat.getAvailableBlocks();
            // blockSize is already long, so the product does not overflow int. For example, 4096 *
            // 1,000,000 = 4,096,000,000.
            bytes = blockSize * availableBlocks;
        }

        return bytes;
    }

    public long getAvailableGigabytes(){
        // Integer division by 2^30 truncates, so 1.9 GiB free reports 1.
        return this.getAvailableBytes() / 1073741824;
    }
}
