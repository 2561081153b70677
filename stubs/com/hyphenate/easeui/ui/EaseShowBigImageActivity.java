// Stand-in for the UI kit's EaseShowBigImageActivity (the kit is not served here): shows one image full screen.
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class EaseShowBigImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("ease_activity_show_big_image", "layout", getPackageName()));
        ImageView image = findViewById(getResources().getIdentifier("image", "id", getPackageName()));
        Uri uri = getIntent().getParcelableExtra("uri");
        String localUrl = getIntent().getStringExtra("localUrl");
        // 顺序：uri，本地文件，网络地址
        if (uri != null) image.setImageURI(uri);
        else Glide.with(this).load(localUrl != null ? new File(localUrl) : getIntent().getStringExtra("httpUrl")).into(image);
    }
}
