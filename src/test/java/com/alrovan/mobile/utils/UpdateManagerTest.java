/*
 * Drives UpdateManager's forced-update flow against a small JDK HttpServer that serves a
 * three-byte file. The first run downloads the file, but no archive info is registered for it, so
 * it ends with the error toast and no install intent. The second run registers archive info whose
 * signature matches the installed package, so it ends with an ACTION_VIEW intent through the file
 * provider. Finally, info with version "1" makes the activity finish.
 */
package com.alrovan.mobile.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;

import com.alrovan.mobile.oa.shengjing.h5.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.TestPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private static void confirm(UpdateManager um) {
        // Waits for the notice dialog. A forced update hides the negative button and cannot be
        // cancelled. Pressing update shows the progress dialog, and the wait lasts until the
        // manager stops running.
        TestPage.until(() -> um.noticeDialog != null && um.noticeDialog.isShowing());
        assertEquals(View.GONE, um.noticeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(um.noticeDialog).isCancelable());
        um.noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("软件更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        TestPage.until(() -> !um.isRunning());
    }

    @Test
    public void updateDownloadsChecksSignatureAndOpens() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/isj.apk", ex -> {
            // The declared length 3 matches the three bytes written.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("apk".getBytes());
            ex.close();
        });
        server.start();
        MainActivity a = TestPage.start();
        UpdateManager um = new UpdateManager(a);
        JSONObject info = new JSONObject().put("ver", "3").put("note", "新版本").put("forceUpdate", true)
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/isj.apk");
        um.checkUpdateInfo(info, true);
        confirm(um);
        File apk = new File(Environment.getExternalStorageDirectory(), "properisj/apk/isj.apk");
        // A length of 3 shows the whole body was saved to the external storage path.
        assertEquals(3, apk.length());
        assertEquals("下载新版本出错啦", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // 与本应用签名相同的安装包
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo archive = new PackageInfo();
        // The chained assignment gives the installed package and the archive the same
        // one-signature array, so the comparison matches.
        archive.signatures = pm.getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        um.checkUpdateInfo(info, true);
        confirm(um);
        // The server can stop here because the second download has already finished inside
        // confirm.
        server.stop(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The install URI goes through the app's provider authority with the external path.
        assertEquals("content://com.alrovan.mobile.oa.shengjing.h5.provider/external/properisj/apk/isj.apk", open.getDataString());
        // 当前已是最新版本
        new UpdateManager(a).checkUpdateInfo(new JSONObject().put("ver", "1"), true);
        TestPage.until(a::isFinishing);
        assertTrue(a.isFinishing());
    }
}
