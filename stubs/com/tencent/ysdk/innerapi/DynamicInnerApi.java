// Stand-in for YSDK's plugin framework (its event reporting), written for this project from its
// callers: events are logged instead of sent.
package com.tencent.ysdk.innerapi;

import android.util.Log;

import java.util.Map;

public class DynamicInnerApi {
    public static void reportApiEventWithDeviceInfo(String event, int code, String msg, Map<String, String> params) {
        Log.i("DynamicInnerApi", event + " code=" + code + " msg=" + msg + " params=" + params);
    }
}
