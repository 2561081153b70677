// Stand-in for the UI kit's EaseImageUtils (the kit is not served here): thumbnail path and scaled decoding.
package com.hyphenate.easeui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class EaseImageUtils {
    // 缩略图与原图同目录，文件名前加 "th"
    public static String getThumbnailImagePath(String imagePath) {
        File f = new File(imagePath);
        return new File(f.getParentFile(), "th" + f.getName()).getPath();
    }

    public static Bitmap decodeScaleImage(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
