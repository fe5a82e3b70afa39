/*
 * Provides path helpers for the app's cache under external storage, parses names and extensions
 * from "/"-separated paths, and copies files byte for byte. getCacheDir(String) builds on the root
 * from getCacheDir() and creates the directory.
 */
package com.meanssoft.taskmsg.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件辅助类：缓存目录在外部存储的 TaskMsg/cache/ 下
 */
public class FileHelper {
    /**
     * @return 缓存根目录，以"/"结尾
     */
    public static String getCacheDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/TaskMsg/cache/";
    }

    /**
     * @param sub 子目录，不存在时创建
     */
    public static String getCacheDir(String sub) {
        String dir = getCacheDir() + sub;
        // Creating a directory that already exists is harmless, so every call can do it; the
        // mkdirs result is not checked.
        new File(dir).mkdirs();
        return dir;
    }

    public static String getFileName(String path) {
        // When there is no "/", lastIndexOf returns -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return 扩展名，小写，不带"."；没有扩展名时为空串
     */
    public static String getExtensionName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // The dot is searched only in the file name, so dots in folder names do not count. For
        // example, "/a/b.tar.GZ" gives "gz", "/a.d/file" gives "", and "file." gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * 把文件复制到目录 dir 中，newName 为空时沿用原文件名
     */
    public static boolean copyGeneralFile(String src, String dir, String newName) {
        File source = new File(src);
        // A missing source or a directory returns false before the target folder is created.
        if (!source.isFile()) {
            return false;
        }
        File folder = new File(dir);
        folder.mkdirs();
        // FileOutputStream replaces any existing file with the same name in dir.
        File target = new File(folder, newName == null ? source.getName() : newName);
        // The nested finally blocks close both streams on every path; any exception is printed and
        // turns into false.
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
