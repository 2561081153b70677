/*
 * Downloads one URL into one file on a worker thread while a non-cancelable horizontal progress
 * dialog shows the percentage. Every setting and both result callbacks come from the
 * OaDownloadMethodParamAndCallback passed in. The worker posts progress and the final outcome to
 * the UI thread; there the dialog is dismissed, the busy flag is cleared, and exactly one of the
 * success or exception callbacks runs. The downloading flag makes a second startDownload a no-op
 * until then.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台线程下载文件，显示进度对话框
 */
class OaDownloadMethod {
    private final OaDownloadMethodParamAndCallback param;
    /**
     * volatile so that isDownloading, called from any thread, sees the clear made on the UI
     * thread.
     */
    private volatile boolean downloading;

    OaDownloadMethod(OaDownloadMethodParamAndCallback param) {
        this.param = param;
    }

    boolean isDownloading() {
        return downloading;
    }

    void startDownload() {
        if (downloading) return;
        downloading = true;
        final Activity activity = param.getDownloadActivity();
        final ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setTitle(param.getDlgProgressTitle());
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setCancelable(false);
        dlg.show();
        new Thread(() -> {
            File file = param.getDownloadFile();
            Exception error = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(param.getUrlbase()).openConnection();
                // Any status other than 200 becomes an IOException carrying the code, so it
                // reaches the exception callback the same way a network failure does.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conn.getResponseCode());
                // getContentLength is -1 when the server sends no length; the percentage then
                // stays 0 for the whole download.
                long total = conn.getContentLength(), done = 0, shown = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // 更新进度（百分比）
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Integer percent: 8192 of 20000 bytes gives 819200 / 20000 = 40. A UI
                        // post is made only when the value changes, so there are at most about 101
                        // posts whatever the file size.
                        if (percent != shown) activity.runOnUiThread(() -> dlg.setProgress(percent));
                        shown = percent;
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            // Copied into a local that is never reassigned, so the UI lambda can capture it.
            Exception e = error;
            activity.runOnUiThread(() -> {
                dlg.dismiss();
                // Cleared before the callback runs, so a callback may start another download at
                // once.
                downloading = false;
                if (e == null) param.callback_onSuccessDownload(file);
                else param.callback_onDownloadException(e);
            });
        }).start();
    }
}
