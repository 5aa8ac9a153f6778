// Stand-in for YSDK's shell (its start-up plugin check), written for this project: it asks the
// plugin download manager for one plugin version.
package com.tencent.ysdk.shell.framework.plugin;

import android.content.Context;

import com.tencent.ysdk.shell.framework.ShellFramework;

public class ShellPluginCheck {
    /** Largest random wait before the download starts, in milliseconds. */
    public static final int MAX_RANDOM_DELAY = 1000;

    /**
     * Preloads a valid local plugin of at least this version, or else schedules a download of url
     * (kept only if its MD5 is md5) on a background daemon thread.
     */
    public static void check(Context context, int version, String url, String md5) {
        ShellFramework.getInstance().init(context.getApplicationContext());
        int host = ShellFramework.getInstance().getVersion();
        PluginDownloadInfo info = new PluginDownloadInfo(version, url, md5, host, host, MAX_RANDOM_DELAY, true);
        PluginDownloadManager.getInstance().checkPluginDownload(context, info);
    }
}
