/*
 * Appends timestamped lines to log.txt in the app's files directory, using the Context that
 * SharePreferenceUtil last cached.
 */
package com.alrovan.icmp.demo.huanxinutil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {
    //追加到 files/log.txt
    public static synchronized void e(String tag, String msg) {
        // Nothing is written until SharePreferenceUtil.sp has run once with a non-null Context.
        if (SharePreferenceUtil.app == null) return;
        // true opens the file in append mode, so earlier entries are kept.
        try (FileWriter w = new FileWriter(new File(SharePreferenceUtil.app.getFilesDir(), "log.txt"), true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " " + tag + " " + msg + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
