/*
 * Default game sdk whose public calls only log or forward; a subclass supplies the real behaviour.
 * initSdk, login, logout, pay and enterUI go through protected do* hooks. payQuery,
 * OnUserAgreement and the lifecycle methods have no hook and are overridden directly.
 * PluginActivity calls the lifecycle methods on the held sdk from the matching activity callbacks.
 */
package syrenix.studio.game.sdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

/**
 * The base of a game sdk. The public calls hand on to the protected do* methods, which a concrete
 * sdk overrides; the bodies here only log.
 */
public class CFBaseGameSdk {
    protected static final String TAG = "CFBaseGameSdk";

    public void initSdk() {
        doInitSdk();
    }

    public void login() {
        doLogin();
    }

    public void logout() {
        doLogout();
    }

    public void pay() {
        doPay();
    }

    public void enterUI(int type) {
        doEnterUI(type);
    }

    /**
     * There is no do* hook here, so a subclass must override payQuery itself to handle a query.
     */
    public void payQuery(String value) {
        Log.i(TAG, "payQuery " + value);
    }

    public void OnUserAgreement() {
        Log.i(TAG, "OnUserAgreement");
    }

    /**
     * Called from PluginActivity.onCreate right after the sdk is set.
     */
    public void onCreate() {
        Log.i(TAG, "onCreate");
    }

    protected void doInitSdk() {
        Log.i(TAG, "initSdk");
    }

    protected void doLogin() {
        Log.i(TAG, "login");
    }

    protected void doLogout() {
        Log.i(TAG, "logout");
    }

    protected void doPay() {
        Log.i(TAG, "pay");
    }

    protected void doEnterUI(int type) {
        Log.i(TAG, "enterUI " + type);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState");
    }

    /**
     * PluginActivity calls this before its own super.onDestroy, and calls onBackPressed before
     * super in the same way.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
