/*
 * Shrinks images and saves them as JPEG files. By default the output goes in an image cache
 * directory under FileHelper's cache root.
 */
package com.meanssoft.taskmsg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片辅助类
 */
public class BitmapHelper {
    /**
     * @param sub 子目录，可为空
     * @return 图片缓存目录，以"/"结尾
     */
    public static String getImageCacheDir(Context context, String sub) {
        // A null sub gives ".../cache/image/", and "avatar" gives ".../cache/image/avatar/";
        // FileHelper.getCacheDir creates the directory.
        return FileHelper.getCacheDir("image/" + (sub == null ? "" : sub + "/"));
    }

    /**
     * 把图片缩小到 maxWidth x maxHeight 以内，存成JPEG
     *
     * @param dir          存放目录，为空时用图片缓存目录
     * @param ext          新文件的扩展名
     * @param deleteSource 是否删除原图
     * @return 新图片的路径
     */
    public static String compressBitmap(Context context, String dir, String src, String ext, int maxWidth, int maxHeight, boolean deleteSource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        int sample = 1;
        // The sample doubles while halving once more would still leave the image at or above the
        // limit. For example, 4000x3000 with a 1000x1000 limit moves from 1 to 2 to 4 and stops at
        // 4 because 4000/8 = 500, so the image decodes at about 1000x750.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        // Exact fit after the coarse power-of-two decode; the cap of 1 means the image is never
        // enlarged. In the 1000x750 example the scale is 1, so no resize happens.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        // The file name is the current time in milliseconds plus ext; dir must end with "/"
        // because it is concatenated directly.
        String path = (dir == null ? getImageCacheDir(context, null) : dir) + System.currentTimeMillis() + "." + ext;
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deleteSource) {
            new File(src).delete();
        }
        return path;
    }
}
