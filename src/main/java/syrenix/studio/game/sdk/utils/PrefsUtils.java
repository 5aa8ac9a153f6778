/*
 * String get and set on a named, private SharedPreferences file.
 */
package syrenix.studio.game.sdk.utils;

import android.content.Context;

public class PrefsUtils {
    /** The stored value, or "" when unset. */
    public static String GetWithContext(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SetWithContext(Context context, String file, String key, String value) {
        // apply writes to disk in the background, but a following Get in the same process already
        // sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
