/*
 * Static bridge that the game calls into. One held CFBaseGameSdk receives the login, logout, pay,
 * query and UI calls, while a string map lets the game pass arguments beforehand, such as an
 * amount before pay. setGameSdk must run first, because every forwarding method dereferences the
 * held sdk. Helpers also read manifest meta-data, show toasts on the UI thread and POST forms.
 */
package syrenix.studio.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import syrenix.studio.game.sdk.base.CFBaseGameSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The static door between the game's scripts and the SDK. The game fills the data store, then
 * calls one of the static methods, which hand on to the held sdk.
 */
public class SdkRoot {
    private static final String TAG = "SdkRoot";
    /**
     * Null until setGameSdk runs, so before then the forwarding calls throw NullPointerException.
     */
    private static CFBaseGameSdk gameSdk;
    /**
     * Guarded by the class lock through the two synchronized accessors. A later set for the same
     * key replaces the earlier value.
     */
    private static final Map<String, String> data = new HashMap<String, String>();

    public static void setGameSdk(CFBaseGameSdk sdk) {
        gameSdk = sdk;
    }

    public static CFBaseGameSdk getGameSdk() {
        return gameSdk;
    }

    public static synchronized void setStringData(String key, String value) {
        data.put(key, value);
    }

    /** An unset key gives "". */
    public static synchronized String getStringData(String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    /** The same store read as an int; an unset or non-numeric value gives 0. */
    public static int getI32Data(String key) {
        try {
            // Parses after trimming, so " 42 " gives 42. However, "6.00" is not an int and gives
            // 0.
            return Integer.parseInt(getStringData(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void initSdk() {
        gameSdk.initSdk();
    }

    public static void login() {
        gameSdk.login();
    }

    public static void logout() {
        gameSdk.logout();
    }

    public static void pay() {
        gameSdk.pay();
    }

    public static void payQuery(String value) {
        gameSdk.payQuery(value);
    }

    public static void enterUI(int type) {
        gameSdk.enterUI(type);
    }

    public static void OnUserAgreement() {
        gameSdk.OnUserAgreement();
    }

    public static void ShowToast(final String msg) {
        final Activity activity = UnityPlayer.currentActivity;
        // Toasts need the UI thread, so this can be called from any thread. It does need
        // UnityPlayer.currentActivity to be set.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** POSTs the map as a form to url on the caller's thread. */
    public static void postMapInfo(Map<String, String> map, String url) throws Exception {
        BaseProtocol protocol = new BaseProtocol();
        // Every map entry becomes one name-value pair before pack sends them all to url.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            protocol.addNameValuePair(entry.getKey(), entry.getValue());
        }
        protocol.pack(url);
    }

    public static String GetApplicationMetaData(String key) {
        return GetApplicationMetaDataBefore(UnityPlayer.currentActivity, key);
    }

    /** The manifest's meta-data for key, for callers that run before the game; null when absent. */
    public static String GetApplicationMetaDataBefore(Context context, String key) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? null : metaData.getString(key);
    }

    /** An integer meta-data as a String. */
    public static String GetApplicationMetaDataIntBefore(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt gives 0 for a missing key, so an absent entry reads as "0". The result is
        // null only when the whole meta-data bundle is missing.
        return metaData == null ? null : String.valueOf(metaData.getInt(key));
    }

    /**
     * Shared by the meta-data readers. An unknown package name is logged and gives null, and an
     * app with no meta-data also gives null.
     */
    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no meta-data", e);
            return null;
        }
    }
}
