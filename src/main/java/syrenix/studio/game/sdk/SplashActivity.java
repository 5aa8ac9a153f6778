/*
 * Fills the window with an ImageView and steps through the splash drawables on the main looper,
 * one second per image, so the three images take about three seconds. After the last one it looks
 * up the game activity in the manifest, starts it, and finishes itself whether or not an activity
 * was found.
 */
package syrenix.studio.game.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.tencent.tmgp.sgcs.resources.R;

import syrenix.studio.game.sdk.base.PluginActivity;

/**
 * Shows the splash images in turn, a moment each, then starts the game activity: the first
 * activity of the manifest that is a PluginActivity under the Syrenix_Package_name package.
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    static final long SPLASH_MILLIS = 1000;
    private static final int[] SPLASHES = {R.drawable.cf_splash_black, R.drawable.cf_splash_health_notice,
            R.drawable.cf_splash_next};
    /**
     * Bound to the main looper, so each step runs on the UI thread and can touch imageView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(imageView);
        show(0);
    }

    /**
     * Each call shows one image and posts the next step. Reaching index 3, one past the last
     * image, starts the game instead.
     */
    private void show(final int index) {
        if (index == SPLASHES.length) {
            startGame();
            return;
        }
        imageView.setImageResource(SPLASHES[index]);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(index + 1);
            }
        }, SPLASH_MILLIS);
    }

    private void startGame() {
        String packageName = SdkRoot.GetApplicationMetaDataBefore(this, "Syrenix_Package_name");
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // The trailing dot keeps a package such as com.a from matching activities in
                // com.ab. Manifest order decides which match wins.
                if (!info.name.startsWith(packageName + ".")) {
                    continue;
                }
                Class<?> cls = Class.forName(info.name);
                // Classes in the package that are not PluginActivity subclasses are passed over.
                if (PluginActivity.class.isAssignableFrom(cls)) {
                    startActivity(new Intent(this, cls));
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            Log.e(TAG, "no game activity", e);
        }
        // Runs even when no activity matched or the lookup failed, so the splash never stays on
        // screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending show steps, so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
