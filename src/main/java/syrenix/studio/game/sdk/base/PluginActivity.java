/*
 * Unity activity base that ties a concrete game sdk to the Android lifecycle. onCreate decides
 * whether the instance is valid. An instance that IsInValidActivity reports as invalid restores
 * Unity's current activity and finishes, leaving mValid false so every later callback skips the
 * sdk. A valid instance installs its sdk through setGameSdk, tells it onCreate, and may request
 * dangerous permissions. Each callback then calls super and the sdk method of the same name,
 * reading the sdk from SdkRoot every time.
 */
package syrenix.studio.game.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import syrenix.studio.game.sdk.SdkRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * The game activity. A valid instance makes its sdk the held one and hands every activity callback
 * on to it; an invalid one finishes at once and hands on nothing.
 */
public abstract class PluginActivity extends UnityPlayerActivity {
    /**
     * Set only on the valid path of onCreate. It guards every forward, so an invalid instance
     * never touches the sdk.
     */
    private boolean mValid;

    /**
     * Must put an sdk into SdkRoot, because onCreate dereferences SdkRoot.getGameSdk right after
     * this call.
     */
    public abstract void setGameSdk();

    public abstract boolean NeedHandlePermission();

    /**
     * Defaults to false, so every instance is valid unless a subclass says otherwise.
     */
    public boolean IsInValidActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the value restored below is the activity that was current
        // before this one.
        Activity game = UnityPlayer.currentActivity;
        super.onCreate(savedInstanceState);
        if (IsInValidActivity()) {
            // Unity keeps the game activity that still lives.
            UnityPlayer.currentActivity = game;
            finish();
            return;
        }
        mValid = true;
        setGameSdk();
        SdkRoot.getGameSdk().onCreate();
        if (NeedHandlePermission()) {
            requestDeclaredPermissions();
        }
    }

    /** Asks for each dangerous permission that the manifest declares and that is not yet granted. */
    private void requestDeclaredPermissions() {
        List<String> wanted = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            String[] declared = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String name : declared == null ? new String[0] : declared) {
                // Throws NameNotFoundException for an unknown name, which ends the scan; names
                // collected before that point are still requested.
                PermissionInfo info = pm.getPermissionInfo(name, 0);
                // PROTECTION_MASK_BASE strips the flag bits, so only the base protection level is
                // compared.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                        && checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    wanted.add(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("PluginActivity", "permission lookup failed", e);
        }
        if (!wanted.isEmpty()) {
            // Uses request code 1. Nothing is requested when every dangerous permission is already
            // granted.
            requestPermissions(wanted.toArray(new String[0]), 1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mValid) SdkRoot.getGameSdk().onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mValid) SdkRoot.getGameSdk().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mValid) SdkRoot.getGameSdk().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mValid) SdkRoot.getGameSdk().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mValid) SdkRoot.getGameSdk().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mValid) SdkRoot.getGameSdk().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mValid) SdkRoot.getGameSdk().onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mValid) SdkRoot.getGameSdk().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mValid) SdkRoot.getGameSdk().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The sdk hears of the destroy while the activity is still intact, before super tears it
        // down.
        if (mValid) SdkRoot.getGameSdk().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mValid) SdkRoot.getGameSdk().onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mValid) SdkRoot.getGameSdk().onActivityResult(requestCode, resultCode, data);
    }
}
