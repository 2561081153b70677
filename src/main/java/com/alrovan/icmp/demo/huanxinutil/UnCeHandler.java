/*
 * Installs itself as the default uncaught-exception handler, writes each crash's stack trace to
 * the log file, then hands the crash to the handler it replaced.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常：写入日志文件后交给原来的处理器
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    public void init(Context context) {
        // Caches the application Context so LogToFile can write during a crash.
        SharePreferenceUtil.sp(context);
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogToFile.e("crash", Log.getStackTraceString(e));
        // Delegating keeps the platform's usual crash handling; with no previous handler, this one
        // only logs.
        if (previous != null) previous.uncaughtException(t, e);
    }
}
