/*
 * Checks a server version description against the installed app's version code, asks the user
 * whether to update, then downloads the new APK, checks that it has the same signing certificates
 * as the installed app, and hands it to the system installer. checkUpdateInfo runs the comparison
 * on a background thread and posts the dialog to the UI thread. The dialog's confirm button calls
 * doDownload, whose success callback runs the signature check and then openFile. The dialog and
 * the download helper are each built once and kept in fields, and isRunning reads both to report
 * whether an update is in progress.
 */
package com.alrovan.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import io.github.pwlin.cordova.plugins.fileopener2.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateManager {
    /**
     * Last version JSON passed to checkUpdateInfo; read again for the note and url once a newer
     * version is found.
     */
    JSONObject mJsonServerVersionInfo;
    Activity activity;
    /**
     * Built on the first showNoticeDialog call and reused after that; null until then.
     */
    AlertDialog noticeDialog = null;
    /**
     * Created on the first doDownload call and reused, so later calls restart the download
     * configured the first time.
     */
    OaDownloadMethod mDownloadMethod;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * 检测软件更新
     */

    public void checkUpdateInfo(final JSONObject versionInfo,
                                final boolean isClose) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean forceUpdate = false;
                try {
                    // A missing forceUpdate key leaves the dialog dismissible.
                    if (versionInfo.has("forceUpdate"))
                        forceUpdate = versionInfo.getBoolean("forceUpdate");
                    int currentVersionNo = getCurAppVersionNo(getActivity());
                    mJsonServerVersionInfo = versionInfo;
                    // ver must be a decimal integer string; a non-numeric value throws, and the
                    // catch below ends the check without any dialog.
                    int serverVersionNo = Integer.parseInt(versionInfo
                            .getString("ver"));
                    // A negative server version stops the check silently, even when isClose is
                    // set.
                    if (serverVersionNo < 0)
                        return;

                    Log.d("shentag", "update:currentVersionNo:"
                            + currentVersionNo + "  ,serverVersionNo:"
                            + serverVersionNo);

                    // -1 means the installed version could not be read, and then nothing happens
                    // at all.
                    if (currentVersionNo != -1) {
                        if (serverVersionNo > currentVersionNo) {
                            Log.d("shentag", "update:need update");

                            String updateMsg = mJsonServerVersionInfo
                                    .getString("note");

                            if (TextUtils.isEmpty(updateMsg))
                                updateMsg = "有新版本啦";
                            showNoticeDialog(updateMsg,
                                    mJsonServerVersionInfo.getString("url"),
                                    isClose, forceUpdate);
                        } else if (isClose) {
                            // When no update is needed, isClose closes the activity at once; when
                            // an update exists, closing waits for the cancel button.
                            getActivity().finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * True while the update dialog is on screen or a download is running; false before either has
     * been created.
     */
    public boolean isRunning() {

        if (noticeDialog != null) {
            if (noticeDialog.isShowing())
                return true;
        }

        if (mDownloadMethod != null) {
            if (mDownloadMethod.isDownloading())
                return true;
            return false;
        }
        return false;
    }

    /**
     * 显示升级提示
     */
    private void showNoticeDialog(final String updateMsg, final String fileId, final boolean isClose, final boolean forceUpdate) {
        // Dialog work must run on the UI thread because this is called from the checking thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 构造对话框
                if (noticeDialog == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("软件更新");
                    builder.setMessage(updateMsg);
                    // 更新
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 显示下载对话框
                            doDownload(fileId);

                        }
                    });

                    // 强制更新时不能用返回键或点外面关掉
                    builder.setCancelable(!forceUpdate);
                    // With no negative button and cancelling disabled, a forced update can only be
                    // left by confirming.
                    if (!forceUpdate) {
                        // 稍后更新
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (isClose) {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                    noticeDialog = builder.create();
                }
                // 显示提示对话框
                noticeDialog.show();
            }
        });
    }


    /**
     * 获取当前客户端版本信息
     */

    public static int getCurAppVersionNo(Context ctx) {
        // Stays -1 if the package lookup fails; -1 passes unchanged through removeVersionTwo
        // because it does not end in 2.
        int currentVersionNo = -1;

        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);

            currentVersionNo = packageInfo.versionCode;


        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        currentVersionNo = removeVersionTwo(currentVersionNo);

        return currentVersionNo;
    }

    // 版本号末位为 2 时去掉该位

    private static int removeVersionTwo(int number) {
        // Drops one trailing digit 2 from the decimal form: 1022 becomes 102, and 1021 stays 1021.
        // A lone 2 leaves an empty string, parseInt throws, and the catch returns 2 unchanged.
        int result = 0;
        try {
            String num = number + "";
            if (num.endsWith("2"))
                num = num.substring(0, num.length() - 1);
            result = Integer.parseInt(num);
        } catch (Exception e) {
            result = number;
        }
        return result;
    }


    public void doDownload(String url) {
        // The helper and its callback are configured only once, so a second call with another URL
        // still downloads from the first URL.
        if (mDownloadMethod == null) {
            OaDownloadMethodParamAndCallback callback = new OaDownloadMethodParamAndCallback() {
                @Override
                public void callback_onDownloadException(Exception e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "下载新版本出错啦",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void callback_onSuccessDownload(File file) {
                    // Only an APK signed with the same certificate set as the installed app is
                    // opened; otherwise the error path shows the same toast as a failed download.
                    if (isSignedAsCurrentApp(file)) {
                        openFile(file, activity);
                    } else {
                        callback_onDownloadException(new IllegalStateException("APK signature does not match the installed application"));
                    }
                }
            };
            // Downloads go to properisj/apk under external storage with the fixed name isj.apk;
            // mkdirs also creates missing parent folders.
            final File file = new File(Environment.getExternalStorageDirectory() + "/properisj/apk");
            if (!file.exists())
                file.mkdirs(); // 外部文件下载目录
            callback.setActivity(getActivity());

            callback.setDownloadDir(file.getAbsoluteFile());
            callback.setDownloadFileName("isj.apk");

            callback.setUrlbase(url);
            callback.setDlg_progress_title("软件更新");
            mDownloadMethod = new OaDownloadMethod(callback);
        }
        // Starts the download whether the helper is new or reused.
        mDownloadMethod.startDownload();
    }


    private boolean isSignedAsCurrentApp(File file) {
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            // An archive that cannot be parsed or has no signatures fails the check.
            if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
                    || archive.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so order does not matter but every certificate must appear on both
            // sides; an extra or a missing one fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            Log.e("UpdateManager", "Exception", e);
            return false;
        }
    }

    /**
     * 安装应用
     */
    private void installApk(File file) {

        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            getActivity().startActivity(intent);
        }
    }

    //android 7.0安装apk方式
    public void openFile(File file, Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
        } else {
            // Older versions use the file URI with a type looked up from the extension.
            intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
        }
        try {
            // If no activity handles the intent, a toast reports it instead of letting the
            // exception escape.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据文件后缀名获得对应的MIME类型。
     *
     * @param file
     */
    public static String getMIMEType(File file) {

        // With no dot, lastIndexOf returns -1, so the whole lower-cased name is looked up;
        // "isj.apk" gives "apk".
        String fName = file.getName();
        /* 获取文件的后缀名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        //在MIME和文件类型的匹配表中找到对应的MIME类型。

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }

    /**
     * Same lookup as the File overload, applied to the whole path string; "dir.x/file" has no dot
     * in its last part and gives "x/file".
     */
    public static String getMIMEType(String path) {

        String fName = path;
        /* 获取文件的后缀名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        //在MIME和文件类型的匹配表中找到对应的MIME类型。

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }

    public void onDestroy() {
    }

}
