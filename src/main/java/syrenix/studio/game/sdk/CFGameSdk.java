/*
 * Connects a Unity game to YSDK for QQ or WeChat login, logout, payment and anti-addiction
 * prompts, reporting each outcome through SdkCallback codes. Login stores the account's tokens in
 * static fields, and the payment methods read them to build form maps posted to URLs taken from
 * application meta-data. doPay posts the order, opens YSDK recharge, and from the result listener
 * starts a background thread that posts a notify request. executeInstruction shows anti-addiction
 * dialogs or web pop-ups, and a static flag keeps a second prompt from opening while one is on
 * screen.
 */
package syrenix.studio.game.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.unity3d.player.UnityPlayer;

import syrenix.studio.game.sdk.base.CFBaseGameSdk;
import syrenix.studio.game.sdk.base.SdkCallback;
import syrenix.studio.game.sdk.utils.AmountUtils;
import syrenix.studio.game.sdk.ysdk.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFGameSdk extends CFBaseGameSdk {

    /**
     * Account tokens are static so the payment threads and the static anti-addiction code share
     * them; they are written only by refreshYsdkTokenOp and stay null until a login record has
     * been read.
     */
    public static String openid;
    public static String access_token;
    public static String pf;
    public static String pfkey;
    public static String refresh_token;
    public static String paytoken;
    /**
     * Set to "QQ" or "WX" by the login methods and read by the notify posts to pick which token to
     * send.
     */
    public static String loginType = "WX";
    /**
     * True while an anti-addiction dialog or pop-up is showing; executeInstruction drops new
     * instructions until it is cleared.
     */
    public static boolean mAntiAddictExecuteState = false;
    /**
     * Sent as the zone both to YSDK recharge and in every posted payment map.
     */
    String zoneid = "1";
    String accout_type;
    String session_id;
    String session_type;
    String payType;
    /**
     * Payment timestamp in seconds, set by doPay and sent later by the notify threads, so they
     * report the time of the last pay call.
     */
    long ts;
    public static int platform;
    int mLoginType;
    /**
     * Holds the last action posted ("pay" or "query"), which the notify threads forward as-is.
     */
    String action = "";
    String serverId;

    /**
     * Makes at most two attempts and stops at the first that finds a valid login record; if both
     * fail, the static tokens keep their earlier values.
     */
    void refreshYsdkToken() {
        for (int i = 0; i < 2; i++) {
            boolean ret = refreshYsdkTokenOp();
            if (ret) {
                break;
            }
        }
    }

    /**
     * Reads YSDK's stored login record; a nonzero flag means no usable login, so it returns false
     * and changes nothing. On success it copies platform, open id, tokens and pf values into the
     * shared static fields.
     */
    boolean refreshYsdkTokenOp() {
        // 检查登录态或刷新票据
        UserLoginRet ret = new UserLoginRet();
        int iplatform = YSDKApi.getLoginRecord(ret);

        if (ret.flag != 0) {
            return false;
        }
        platform = iplatform;
        openid = ret.open_id;
        access_token = ret.getAccessToken();
        pf = ret.pf;
        pfkey = ret.pf_key;
        refresh_token = ret.getRefreshToken();
        paytoken = ret.getPayToken();
        Log.i("CFBaseGameSdk", "refresh token " + ret.toString());
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YSDKApi.onCreate(UnityPlayer.currentActivity);
        YSDKApi.init();
        YSDKCallback callback = new YSDKCallback(this);
        YSDKApi.setUserListener(callback);
        YSDKApi.setBuglyListener(callback);
        YSDKApi.setAntiAddictListener(callback);
        YSDKApi.setAntiRegisterWindowCloseListener(callback);
        YSDKApi.setAntiAddictLogEnable(false);
    }

    @Override
    public void OnUserAgreement() {
        super.OnUserAgreement();
        YSDKApi.setSensitivePermissionSwitchStatus(true);
    }

    @Override
    protected void doInitSdk() {
        super.doInitSdk();
    }

    @Override
    public void payQuery(String value) {
        super.payQuery(value);
        action = "query";
        postPayParms(action);
    }

    @Override
    protected void doLogin() {
        super.doLogin();
        try {
            YSDKApi.setSensitivePermissionSwitchStatus(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLoginType = SdkRoot.getI32Data("loginType");
        if (mLoginType == 5) {
            loginByQQ();
        } else if (mLoginType == 6) {
            loginByWX();
        } else if (mLoginType == 9) {
            refreshYsdkToken();
        } else {
            SdkCallback.doLoginCallback(12, "登录类型错误 " + mLoginType);
        }
    }

    /**
     * Repeats the last interactive login; for type 9 or an unknown type it does nothing.
     */
    public void Relogin() {
        if (mLoginType == 5) {
            loginByQQ();
        } else if (mLoginType == 6) {
            loginByWX();
        }
    }

    @Override
    protected void doLogout() {
        super.doLogout();
        try {
            YSDKApi.logout();
            SdkCallback.doLogoutCallback(10, "登出成功");
        } catch (Exception e) {
            SdkCallback.doLogoutCallback(12, "登出失败" + e.getMessage());
        }
    }

    @Override
    protected void doPay() {
        super.doPay();
        try {
            String orderId = SdkRoot.getStringData("tradeNo");
            // A literal "0" is appended to the amount string, so an amount of "6" becomes "60"
            // before recharge.
            String amount = AmountUtils.GetStringAmount() + "0";
            SdkRoot.getStringData("userId");
            SdkRoot.getStringData("roleName");
            SdkRoot.getStringData("playerLevel");
            SdkRoot.getStringData("serverId");
            SdkRoot.getStringData("serverName");
            SdkRoot.getStringData("roleCTime");
            SdkRoot.getStringData("money");
            SdkRoot.getStringData("gold");
            SdkRoot.getStringData("vipLevel");
            SdkRoot.getStringData("partyName");
            // The image is decoded from a bundled drawable and re-encoded as PNG bytes because
            // recharge takes raw image data, not a resource id.
            Bitmap bitmap = BitmapFactory.decodeResource(UnityPlayer.currentActivity.getResources(),
                    R.drawable.sample_yuanbao);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageData = baos.toByteArray();
            // Stored in seconds (milliseconds divided by 1000) so the later notify posts carry the
            // same time.
            ts = System.currentTimeMillis() / 1000;
            action = "pay";
            // The order is posted before recharge opens, using the tokens already loaded (or
            // refreshed here if openid is empty).
            postPayParms(action);
            YSDKApi.recharge(zoneid, amount, false, imageData, orderId, new PayListener() {
                @Override
                public void OnPayNotify(PayRet payRet) {
                    // A ret of 0 means YSDK returned a pay state; any other ret is sorted by its
                    // flag instead.
                    if (payRet.ret == 0) {
                        // State 0 reports success (10) and starts the notify post, 1 reports
                        // cancel (11), 2 reports failure (12), and -1 reports an unknown result
                        // (14) and starts the re-query post. No callback is sent for any other
                        // state.
                        switch (payRet.payState) {
                            case 0:
                                Log.i("CFBaseGameSdk", "用户支付成功" + "=openid=" + openid + "&ts=" + ts + "&pf=" + pf + "&zoneid=" + zoneid + "&amt=" + AmountUtils.GetI32Amount() + "&accout_type=" + loginType + "&tradeNo=" + orderId);
                                SdkCallback.doPayCallback(10, "支付成功");
                                Paycallback();
                                break;
                            case 2:
                                SdkCallback.doPayCallback(12, "支付失败");
                                break;
                            case 1:
                                SdkCallback.doPayCallback(11, "取消支付");
                                break;
                            case -1:
                                SdkCallback.doPayCallback(14, "订单已经提交,支付结果未知");
                                PayResultRequry();
                                break;
                        }
                    } else {
                        // Flag 3100 shows a toast and sends login callback 15 so the game asks for
                        // login again; 4001 counts as a cancel; every other flag is a failure.
                        switch (payRet.flag) {
                            case 3100:
                                SdkRoot.ShowToast("支付失败，请重新登录");
                                SdkCallback.doLoginCallback(15, "账号过期需要重新登录");
                                break;
                            case 4001:
                                SdkCallback.doPayCallback(11, "取消支付");
                                break;
                            default:
                                SdkCallback.doPayCallback(12, "支付失败");
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            SdkCallback.doPayCallback(12, "支付失败" + e.getMessage());
        }
    }

    @Override
    protected void doEnterUI(int type) {
        super.doEnterUI(type);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Passes resume to YSDK using the current Unity activity.
        YSDKApi.onResume(UnityPlayer.currentActivity);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        // Tells the anti-addiction module that play has ended.
        YSDKApi.setAntiAddictGameEnd();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to YSDK so it receives results from activities it started.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    private void loginByQQ() {
        // The login call runs on the UI thread, and loginType is set before it so later notify
        // posts take the QQ branch.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                loginType = "QQ";
                Log.i("GameSdk", "QQ登录loginType=" + loginType);
                YSDKApi.login(ePlatform.QQ);
            }
        });
    }

    private void loginByWX() {
        // Same as loginByQQ but sets "WX", which sends the notify posts down the access_token
        // branch.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                loginType = "WX";
                Log.i("GameSdk", "微信登录loginType=" + loginType);
                YSDKApi.login(ePlatform.WX);
            }
        });
    }

    /**
     * Gathers every installed package name into a list, logging each, then checks membership; a
     * null package list yields false.
     */
    private boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                Log.d("TAG", "pn==" + pn);
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Builds the order request without action, amount or trade number. If openid is empty it first
     * reloads the login record.
     */
    public void postPayParms() {
        try {
            if (openid == null || openid.length() == 0) {
                refreshYsdkToken();
            }

            // Defaults suit QQ; accout_type is a field, so for a platform other than 1 or 2 it
            // keeps its earlier value.
            payType = "18";
            session_id = "openid";
            session_type = "kp_actoken";
            // platform: 1 = QQ, 2 = WX
            if (platform == 1)
                accout_type = "QQ";
            else if (platform == 2)
                accout_type = "wx";

            // A WeChat account swaps in the WeChat session id and type; a QQ or unset account
            // keeps the defaults.
            if (accout_type != null && accout_type.equalsIgnoreCase("wx")) {
                session_id = "hy_gameid";
                session_type = "wc_actoken";
            }

            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("openid", openid);
            postMap.put("pay_token", paytoken);
            postMap.put("access_token", access_token);
            postMap.put("pf", pf);
            postMap.put("pfkey", pfkey);
            postMap.put("zoneid", zoneid);
            postMap.put("session_id", session_id);
            postMap.put("session_type", session_type);
            // openkey repeats access_token, so both keys carry the same token.
            postMap.put("openkey", access_token);
            postMap.put("payType", payType);
            Log.i("POST_PAYINFO", postMap.keySet().toString());
            // The target URL comes from the application meta-data key ysdk_payOrderURL.
            SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_payOrderURL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because it posts over the network from the YSDK pay listener. It sends
     * openid, ts, amount, trade number and refresh token to the ysdk_notifyURL endpoint.
     */
    void Paycallback() {
        BaseProtocol bpl = new BaseProtocol();
        new Thread() {
            public void run() {
                try {
                    if (openid == null || openid.length() == 0) {
                        refreshYsdkToken();
                    }

                    // amt and tradeNo are read again from SdkRoot at post time, not taken from the
                    // values doPay used.
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put("openid", openid);
                    postMap.put("ts", ts + "");
                    postMap.put("pf", pf);
                    postMap.put("pfkey", pfkey);
                    postMap.put("zoneid", zoneid);
                    postMap.put("amt", SdkRoot.getStringData("amount"));
                    postMap.put("accout_type", loginType);
                    postMap.put("tradeNo", SdkRoot.getStringData("tradeNo"));
                    postMap.put("refresh_token", refresh_token);
                    postMap.put("action", action);
                    if (loginType == null)
                        loginType = "WX";
                    // QQ accounts send paytoken; every other value, including the defaulted "WX",
                    // sends access_token.
                    if (loginType.equals("QQ")) {
                        postMap.put("paytoken", paytoken);
                        SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_notifyURL"));
                        // The BaseProtocol instance is only logged and plays no part in the
                        // request.
                        Log.i("GameSdk", "bpl = " + bpl.toString());
                    } else {
                        postMap.put("access_token", access_token);
                        SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_notifyURL"));
                        Log.i("GameSdk", "bpl = " + bpl.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Called when recharge reports pay state -1. It posts the same map to the same notify URL as
     * Paycallback, on its own thread.
     */
    void PayResultRequry() {
        BaseProtocol bpl = new BaseProtocol();
        new Thread() {
            public void run() {
                try {
                    if (openid == null || openid.length() == 0) {
                        refreshYsdkToken();
                    }
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put("openid", openid);
                    postMap.put("ts", ts + "");
                    postMap.put("pf", pf);
                    postMap.put("pfkey", pfkey);
                    postMap.put("zoneid", zoneid);
                    postMap.put("amt", SdkRoot.getStringData("amount"));
                    postMap.put("accout_type", loginType);
                    postMap.put("tradeNo", SdkRoot.getStringData("tradeNo"));
                    postMap.put("refresh_token", refresh_token);
                    postMap.put("action", action);
                    if (loginType == null)
                        loginType = "WX";
                    if (loginType.equals("QQ")) {
                        postMap.put("paytoken", paytoken);
                        SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_notifyURL"));
                        Log.i("GameSdk", "bpl = " + bpl.toString());
                    } else {
                        postMap.put("access_token", access_token);
                        SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_notifyURL"));
                        Log.i("GameSdk", "bpl = " + bpl.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shared by payQuery ("query") and doPay ("pay"). It adds accout_type, amount and action to
     * the base order fields, and adds tradeNo only when the action is exactly "pay".
     */
    public void postPayParms(String action) {
        try {
            if (openid == null || openid.length() == 0) {
                refreshYsdkToken();
            }

            payType = "18";
            session_id = "openid";
            session_type = "kp_actoken";
            // platform: 1 = QQ, 2 = WX
            if (platform == 1)
                accout_type = "QQ";
            else if (platform == 2)
                accout_type = "wx";

            if (accout_type != null && accout_type.equalsIgnoreCase("wx")) {
                session_id = "hy_gameid";
                session_type = "wc_actoken";
            }

            Map<String, String> postMap = new HashMap<String, String>();
            postMap.put("openid", openid);
            postMap.put("pay_token", paytoken);
            postMap.put("access_token", access_token);
            postMap.put("pf", pf);
            postMap.put("pfkey", pfkey);
            postMap.put("zoneid", zoneid);
            postMap.put("session_id", session_id);
            postMap.put("session_type", session_type);
            postMap.put("openkey", access_token);
            postMap.put("payType", payType);

            postMap.put("accout_type", accout_type);
            postMap.put("amt", SdkRoot.getStringData("amount"));
            // Uses equals on the argument, so a null action throws here and is caught below, and
            // nothing is posted.
            if (action.equals("pay"))
                postMap.put("tradeNo", SdkRoot.getStringData("tradeNo"));
            postMap.put("action", action);
            Log.i("POST_PAYINFO", postMap.keySet().toString());
            SdkRoot.postMapInfo(postMap, SdkRoot.GetApplicationMetaData("ysdk_payOrderURL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an anti-addiction instruction by type: 1 and 2 show a blocking alert, 3 shows a web
     * page in a pop-up, and other types are ignored. Each prompt actually shown is reported back
     * to YSDK with the current time in milliseconds.
     */
    static public void executeInstruction(final AntiAddictRet ret) {
        Log.i("CFBaseGameSdk", "executeInstruction=" + ret.modal + "/" + ret.type + "/" + mAntiAddictExecuteState);
        // Copied to a final local so the click listeners can check it after this method has
        // returned.
        final int modal = ret.modal;
        switch (ret.type) {
            case 1:
            case 2:
                // The flag is set before the dialog opens, so any instruction arriving while it is
                // visible is dropped rather than queued.
                if (!mAntiAddictExecuteState) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    mAntiAddictExecuteState = true;
                    dialog.setTitle(ret.title);
                    dialog.setMessage(ret.content);
                    dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the flag first; a modal value of 1 also logs the user out and
                            // reports logout code 15.
                            changeExecuteState(false);
                            if (modal == 1) {
                                YSDKApi.logout();
                                mAntiAddictExecuteState = false;
                                SdkCallback.doLogoutCallback(15, "登出成功");
                            }
                        }
                    });
                    // Not cancelable, so the button is the only way to close it and to clear the
                    // flag.
                    dialog.setCancelable(false);
                    dialog.show();
                    YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                }
                break;
            case 3:
                if (!mAntiAddictExecuteState) {
                    mAntiAddictExecuteState = true;
                    // Inflates the web layout and loads the instruction's URL with JavaScript on,
                    // opening links inside this WebView.
                    final View view = View.inflate(UnityPlayer.currentActivity, R.layout.pop_window_web_layout, null);
                    WebView webview = view.findViewById(R.id.pop_window_webview);
                    Button close_btn = view.findViewById(R.id.pop_window_close);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.setWebViewClient(new WebViewClient());
                    webview.loadUrl(ret.url);

                    // A fixed 1000 by 1000 pixel window, centered; outside touches do not close
                    // it.
                    final PopupWindow popupWindow = new PopupWindow(view, 1000, 1000);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    close_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // With modal 1 the close button also logs out through SdkRoot before
                            // dismissing the pop-up and clearing the flag.
                            if (modal == 1)
                                SdkRoot.logout();
                            popupWindow.dismiss();
                            changeExecuteState(false);
                        }
                    });
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                    YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets the anonymous listeners reset the shared flag through one method.
     */
    private static void changeExecuteState(boolean state) {
        mAntiAddictExecuteState = state;
    }
}
