/*
 * Static helpers for an Android app that share no state: one checks whether a package is
 * installed, one encodes a bitmap as PNG bytes, two report total and free space of external
 * storage and of the data partition as text, two report available and total memory in MB, and one
 * reads a whole file into a byte array.
 */
package com.cyviren.cube.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class Util {

    /**
     * 检查是否安装了该包名的应用
     */
    public static boolean checkPackage(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when no app has that package name, so
            // reaching the next line means the app is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Bitmap 转成 PNG 字节，用作分享缩略图
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; recycling waits until
        // compress has written every byte into the stream.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    // SD卡总空间和剩余空间
    public static String readSDCard() {
        return readSpace("SD", Environment.getExternalStorageDirectory());
    }

    // 系统(data分区)总空间和剩余空间
    public static String readSystem() {
        return readSpace("System", Environment.getDataDirectory());
    }

    private static String readSpace(String name, File root) {
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        // blockSize is a long, so the product is computed in long before two divisions by 1024
        // turn bytes into whole MB, truncating; 262144 blocks of 4096 bytes give 1073741824 bytes,
        // which is 1024 MB.
        long total = sf.getBlockCount() * blockSize / 1024 / 1024;
        long free = sf.getAvailableBlocks() * blockSize / 1024 / 1024;
        // Gives text such as "SD total:1024MB free:512MB  ", ending in two spaces.
        return name + " total:" + total + "MB free:" + free + "MB  ";
    }

    // 可用内存，单位MB
    public static long getmem_UNUSED(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem / 1024 / 1024;
    }

    // 总内存，单位MB，取自 /proc/meminfo 的 MemTotal 行(kB)
    public static long getmem_TOLAL() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line = reader.readLine();
            reader.close();
            // Only the first line is read, and every non-digit is stripped, so "MemTotal: 2048000
            // kB" gives 2048000 kB, which is 2000 MB; a missing file, a null line or a line with
            // no digits lands in the catch and gives 0.
            return Long.parseLong(line.replaceAll("\\D+", "")) / 1024;
        } catch (Exception e) {
            return 0;
        }
    }

    // 读取录音文件，读不到时返回 null
    public static byte[] getPCMData(String path) {
        File file = new File(path);
        // The array is sized from the file length before the file is opened; a missing file then
        // fails in the FileInputStream constructor and the method returns null.
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            int offset = 0;
            while (offset < data.length) {
                // read may return fewer bytes than asked, so the loop repeats until the array is
                // full; if the stream ends early, the unread tail stays zero.
                int len = in.read(data, offset, data.length - offset);
                if (len < 0) {
                    break;
                }
                offset += len;
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return data;
    }
}
