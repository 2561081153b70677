// Stand-in for the IM SDK's EMLog (the SDK is not served here): android.util.Log when debugMode.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static boolean debugMode;

    public static void d(String tag, String msg) {
        if (debugMode) Log.d(tag, msg);
    }
}
