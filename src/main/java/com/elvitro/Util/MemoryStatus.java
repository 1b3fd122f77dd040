/*
 * Reports Java heap figures from Runtime as whole-mebibyte strings, and free and total byte counts
 * for the internal data partition and for mounted external storage through StatFs. It also has a
 * formatter that turns a byte count into a grouped KiB or MiB string. Every method is static and
 * keeps no state.
 */
package com.elvitro.Util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Silences the warnings for the deprecated StatFs getters getBlockSize, getAvailableBlocks and
 * getBlockCount used below.
 */
@SuppressWarnings("deprecation")
public class MemoryStatus {

    /**
     * Both external-storage size methods return this when storage is not mounted; passed to
     * formatSize it prints as "-1".
     */
    static final int ERROR = -1;

    /**
     * 获得最大内存
     *
     * @return 最大内存
     */
    public static String getMaxMemory() {
        // Integer division truncates: a 268,435,456-byte limit gives "256M", and anything under
        // 1,048,576 bytes gives "0M".
        return (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "M";
    }

    /**
     * 获得已分配内存
     *
     * @return 已分配内存
     */
    public static String getTotalMemory() {
        return (Runtime.getRuntime().totalMemory() / 1024 / 1024) + "M";
    }

    /**
     * 获得剩余内存
     *
     * @return 剩余内存
     */
    public static String getFreeMemory() {
        return (Runtime.getRuntime().freeMemory() / 1024 / 1024) + "M";
    }

    /**
     * 获得已用内存
     *
     * @return 已用内存
     */
    public static String getUsedMemory() {
        // Used heap is the allocated total minus its free part, truncated to whole MiB like the
        // getters above.
        return ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024) + "M";
    }

    /**
     * 判断是否存在外部存储(SDCard)
     *
     * @return 存在与否
     */
    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获得机身内部剩余空间
     *
     * @return 剩余空间 (单位：byte)
     */
    public static long getAvailableInternalMemorySize() {
        StatFs statFs;
        long availableBlocks, blockSize;
        // Block count and block size are held in long variables, so their product is computed in
        // long and does not overflow int on partitions above 2 GiB.
        statFs = new StatFs(Environment.getDataDirectory().getPath());
        blockSize = statFs.getBlockSize();
        availableBlocks = statFs.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * 获得机身内部总空间
     *
     * @return 总空间大小 (单位：byte)
     */
    public static long getTotalInternalMemorySize() {
        StatFs statFs;
        long totalBlocks, blockSize;
        statFs = new StatFs(Environment.getDataDirectory().getPath());
        blockSize = statFs.getBlockSize();
        totalBlocks = statFs.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 获得Sdcard剩余空间
     *
     * @return 剩余空间大小 (单位：byte)，失败返回-1
     */
    public static long getAvailableExternalMemorySize() {
        long availableBlocks, blockSize, available = ERROR;
        StatFs statFs;
        // StatFs is only queried when the state is MEDIA_MOUNTED; otherwise available keeps ERROR.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            statFs = new StatFs(path.getPath());
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
            available = availableBlocks * blockSize;
        }
        return available;
    }

    /**
     * 获得Sdcard总空间
     *
     * @return 总空间大小 (单位：byte)，失败返回-1
     */
    public static long getTotalExternalMemorySize() {
        long totalBlocks, blockSize, available = ERROR;
        StatFs statFs;
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            statFs = new StatFs(path.getPath());
            blockSize = statFs.getBlockSize();
            totalBlocks = statFs.getBlockCount();

            // Although the variable is named available, here it holds total capacity in bytes.
            available = totalBlocks * blockSize;
        }
        return available;
    }

    /**
     * 格式化存储空间容量
     * @param size 容量
     * @return 格式化后的容量字符串
     */
    public static String formatSize(long size) {
        String suffix = null;

        // Divides at most twice, so results stop at MiB: 1536 gives "1KiB" (truncated), and
        // 5,368,709,120 becomes 5,242,880 KiB and then 5120 MiB.
        if (size >= 1024) {
            suffix = "KiB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MiB";
                size /= 1024;
            }
        }

        StringBuilder resultBuilder = new StringBuilder(Long.toString(size));

        // 分组格式化展示
        int commaOffset = resultBuilder.length() - 3;
        while (commaOffset > 0) {
            resultBuilder.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        // Values under 1024 keep a null suffix and print as a bare number, such as "512".
        if (suffix != null) resultBuilder.append(suffix);
        return resultBuilder.toString();
    }
}
