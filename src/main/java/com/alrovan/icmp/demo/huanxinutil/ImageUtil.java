/*
 * Loads pictures into ImageViews with Glide: a circle-cropped avatar that falls back to a picture
 * generated from a name, and a plain image drawn with a rounded-corner transform.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class ImageUtil {
    //圆形头像，没有地址时用名字生成的文字头像
    public static void loadCircleImage(Context context, String url, ImageView imageView, String name) {
        // A null or empty URL switches the Glide model to the avatar that HuanxinUtil generates
        // from the name.
        Object model = TextUtils.isEmpty(url) ? HuanxinUtil.get().generateAvatar(context, name) : url;
        Glide.with(context).load(model).apply(RequestOptions.circleCropTransform()).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).apply(new RequestOptions().transform(new GlideRoundCornerTransform(context))).into(imageView);
    }
}
