package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that centre-crops to the output aspect ratio and then rounds the corners.
 */
public class GlideRoundCornerTransform extends BitmapTransformation {
    /**
     * Corner radius in px, per instance.
     */
    private float radius = 0f;

    public GlideRoundCornerTransform(Context context) {
        this(context, 5);
    }

    public GlideRoundCornerTransform(Context context, int dp) {
        super(context);
        // Converts dp to px. At density 3.0, the default 5 dp gives 15 px.
        this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCrop(pool, toTransform, outWidth, outHeight);
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        if (source == null) return null;
        int originalWidth = source.getWidth();
        int originalHeight = source.getHeight();
        // The larger ratio makes the crop cover the whole output. Example: a 200x100 source into
        // 50x50 gives ratios 0.25 and 0.5. The result is 0.5, so the crop is 100x100 taken from
        // x=50, y=0.
        float result = Math.max((float) outWidth / originalWidth, (float) outHeight / originalHeight);
        int desiredwidth_origin = (int) (outWidth / result);// 截剪原图的宽度
        int desiredheight_origin = (int) (outHeight / result);// 截剪原图的高度

        // 获得原图中心的矩形截图
        // The null matrix means no resizing here. The returned bitmap is the crop size, 100x100 in
        // the example, not outWidth by outHeight.
        Bitmap resizebitmap = Bitmap.createBitmap(source, // 原图
                Math.abs((originalWidth - desiredwidth_origin) / 2),
                Math.abs((originalHeight - desiredheight_origin) / 2),
                desiredwidth_origin, // 宽度
                desiredheight_origin, // 高度
                null, true);

        Bitmap result1 = Bitmap.createBitmap(desiredwidth_origin, desiredheight_origin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result1);

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(resizebitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // Example: a radius of 15 with result 0.5 gives 30 px on the 100 px crop, which is 15 px
        // once shown at 50 px.
        RectF rectF = new RectF(0f, 0f, desiredwidth_origin, desiredheight_origin);
        // 按缩放比例换算圆角半径，不改动 radius
        float scaledRadius = radius / result;
        // 相应的控制圆角的弧度
        canvas.drawRoundRect(rectF, scaledRadius, scaledRadius, paint);
        // The shader's pixels are already drawn onto result1, so the intermediate crop can be
        // freed. When the crop covers the whole source, createBitmap returns the source itself,
        // which Glide owns.
        if (resizebitmap != source) {
            resizebitmap.recycle();
        }
        return result1;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
