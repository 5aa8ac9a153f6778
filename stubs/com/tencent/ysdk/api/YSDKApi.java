// Stand-in for YSDK (sign-in, billing and anti-addiction service), written for this project from
// its callers: the service itself is not rebuilt. It keeps the listeners it is given, answers a
// login with a made-up successful record, answers every payment unpaid (the user cancels) unless a
// test sets the next answer, and logs every other call under the tag "YSDKApi".
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

public class YSDKApi {
    private static final String TAG = "YSDKApi";
    private static UserListener userListener;
    private static AntiAddictListener antiAddictListener;
    private static AntiRegisterWindowCloseListener windowCloseListener;
    private static UserLoginRet loginRecord;
    private static PayRet nextPayRet;
    /** The image of the last recharge, for a test or the start to look at. */
    public static byte[] lastRechargeImage;

    private static void log(String call) {
        Log.i(TAG, call);
    }

    public static void onCreate(Activity activity) {
        log("onCreate " + activity.getClass().getSimpleName());
    }

    public static void init() {
        log("init");
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
        log("setUserListener " + listener.getClass().getSimpleName());
    }

    public static void setBuglyListener(BuglyListener listener) {
        // The Bugly listener is only logged, never kept or called in this stub, unlike YSDK, which
        // calls it when a crash is reported.
        log("setBuglyListener " + listener.getClass().getSimpleName());
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
        log("setAntiAddictListener " + listener.getClass().getSimpleName());
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        windowCloseListener = listener;
        log("setAntiRegisterWindowCloseListener " + listener.getClass().getSimpleName());
    }

    public static void setAntiAddictLogEnable(boolean enable) {
        log("setAntiAddictLogEnable " + enable);
    }

    public static void setSensitivePermissionSwitchStatus(boolean status) {
        log("setSensitivePermissionSwitchStatus " + status);
    }

    /** Answers the user listener at once with a successful record for the platform. */
    public static void login(ePlatform platform) {
        log("login " + platform);
        // Login answers the listener synchronously with random ids and no user step in this stub,
        // unlike YSDK, where login opens WeChat or QQ authorization and the listener is called
        // back later.
        UserLoginRet ret = new UserLoginRet();
        String id = UUID.randomUUID().toString().replace("-", "");
        ret.platform = platform.val();
        ret.open_id = id.substring(0, 16).toUpperCase();
        ret.pf = "desktop_m_" + platform.name().toLowerCase();
        ret.pf_key = "pfkey" + id.substring(16);
        ret.accessToken = "access" + id;
        ret.refreshToken = "refresh" + id;
        ret.payToken = "pay" + id;
        loginRecord = ret;
        if (userListener != null) {
            userListener.OnLoginNotify(ret);
        }
    }

    /** Copies the kept login into ret and gives its platform; a non-zero flag when nobody is in. */
    public static int getLoginRecord(UserLoginRet ret) {
        UserLoginRet kept = loginRecord;
        if (kept == null) {
            ret.flag = 3100;
            return 0;
        }
        ret.flag = 0;
        ret.platform = kept.platform;
        ret.open_id = kept.open_id;
        ret.pf = kept.pf;
        ret.pf_key = kept.pf_key;
        ret.accessToken = kept.accessToken;
        ret.refreshToken = kept.refreshToken;
        ret.payToken = kept.payToken;
        return kept.platform;
    }

    public static void logout() {
        loginRecord = null;
        log("logout");
    }

    public static void handleIntent(Intent intent) {
        log("handleIntent " + intent);
    }

    public static void onResume(Activity activity) {
        log("onResume " + activity.getClass().getSimpleName());
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + requestCode + " " + resultCode);
    }

    public static void setAntiAddictGameStart() {
        log("setAntiAddictGameStart");
    }

    public static void setAntiAddictGameEnd() {
        log("setAntiAddictGameEnd");
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        log("reportAntiAddictExecute type=" + ret.type);
    }

    /** Answers unpaid (the user cancels) unless a test has set the next answer. */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData,
                                String ysdkExtInfo, PayListener listener) {
        // No payment screen is shown here and isCanChange is ignored, unlike YSDK, which shows its
        // own payment screen where the user pays or cancels.
        log("recharge zoneId=" + zoneId + " saveValue=" + saveValue + " ysdkExtInfo=" + ysdkExtInfo
                + " resData=" + resData.length + " bytes");
        lastRechargeImage = resData;
        PayRet ret = nextPayRet;
        nextPayRet = null;
        if (ret == null) {
            ret = new PayRet();
            ret.payState = 1;
        }
        listener.OnPayNotify(ret);
    }

    /** For a test only: the answer of the next recharge. */
    public static void setNextPayRet(PayRet ret) {
        nextPayRet = ret;
    }

    /** Delivers an anti-addiction instruction, as the service does when play time runs out. */
    public static void deliverAntiAddict(AntiAddictRet ret) {
        log("deliverAntiAddict type=" + ret.type);
        antiAddictListener.onTimeLimitNotify(ret);
    }

    /** The player closed the real-name registration window. */
    public static void closeRegisterWindow() {
        log("closeRegisterWindow");
        windowCloseListener.onWindowClose();
    }
}
