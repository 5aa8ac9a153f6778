// Stand-in for YSDK's plugin framework (its logger), written for this project: it writes to
// android.util.Log.
package com.tencent.ysdk.libware.file;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
