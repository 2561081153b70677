// Stand-in for the UI kit's EaseShowNormalFileActivity (the kit is not served here): opens a received file if it is local.
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.FileUtils;

import java.io.File;

public class EaseShowNormalFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("ease_activity_show_file", "layout", getPackageName()));
        EMMessage msg = getIntent().getParcelableExtra("msg");
        EMFileMessageBody body = (EMFileMessageBody) msg.getBody();
        ((TextView) findViewById(id("tv_file_name"))).setText(body.getFileName());
        File file = new File(body.getLocalUrl());
        // A missing file only gets a status line; the UI kit's activity downloads the attachment,
        // then opens it.
        if (file.exists()) {
            FileUtils.openFile(file, this);
            finish();
        } else {
            ((TextView) findViewById(id("tv_status"))).setText("文件尚未下载");
        }
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
