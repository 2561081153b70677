/*
 * Holds one download's activity, target directory, file name, URL and dialog title, all set
 * through the public setters. It also declares the success and exception callbacks, which
 * OaDownloadMethod runs on the UI thread. OaDownloadMethod reads the values through the
 * package-private getters when startDownload runs, so set them before calling it.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;

import java.io.File;

/**
 * 下载参数与回调（回调在主线程执行）
 */
abstract class OaDownloadMethodParamAndCallback {
    private Activity activity;
    private File downloadDir;
    private String downloadFileName;
    private String urlbase;
    private String dlg_progress_title;

    public abstract void callback_onSuccessDownload(File file);

    public abstract void callback_onDownloadException(Exception e);

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public void setUrlbase(String urlbase) {
        this.urlbase = urlbase;
    }

    public void setDlg_progress_title(String dlg_progress_title) {
        this.dlg_progress_title = dlg_progress_title;
    }

    Activity getDownloadActivity() {
        return activity;
    }

    File getDownloadFile() {
        // Builds a new File from the directory and the name on every call.
        return new File(downloadDir, downloadFileName);
    }

    String getUrlbase() {
        return urlbase;
    }

    String getDlgProgressTitle() {
        return dlg_progress_title;
    }
}
