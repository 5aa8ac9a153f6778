/*
 * Decides, for a plugin advertised by a PluginDownloadInfo, whether the download recorded in
 * "sp_download_plugin" preferences can be used or a new file must be fetched. checkPluginDownload
 * reads that record and prunes other version directories. It then either preloads the stored
 * plugin once or schedules a PluginDownloadTask after a random delay. The task targets a
 * per-version base.apk path. Package-level static bridges let that task save the new record and
 * prune again through the shared singleton.
 */
package com.tencent.ysdk.shell.framework.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ysdk.framework.dynamic.manager.LoadedPluginInfo;
import com.tencent.ysdk.framework.dynamic.manager.PluginFileInfo;
import com.tencent.ysdk.framework.dynamic.manager.PluginFileInfoBuilder;
import com.tencent.ysdk.framework.dynamic.manager.PluginManager;
import com.tencent.ysdk.innerapi.DynamicInnerApi;
import com.tencent.ysdk.libware.file.Logger;
import com.tencent.ysdk.shell.framework.ShellFramework;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import sdkbase.common.thread.TaskScheduler;
import sdkbase.common.util.RandomUtils;

class PluginDownloadManager {
    private static PluginDownloadManager instance;

    private PluginDownloadManager() {
    }

    /**
     * Combines the advertised host-version range, MD5, version and URL with the local filePath and
     * writes the record to the same store getLocalDownloadInfo reads, so the next check finds this
     * file.
     */
    private PluginFileInfo saveDownloadInfo(Context context, PluginDownloadInfo pluginDownloadInfo, String filePath) {
        PluginFileInfo info =
                (new PluginFileInfoBuilder()).setMaxHostVersion(pluginDownloadInfo.getMaxHostVersion()).setMinHostVersion(pluginDownloadInfo.getMinHostVersion()).setPluginMd5(pluginDownloadInfo.getPluginMd5()).setFilePath(filePath).setPluginVersion(pluginDownloadInfo.getPluginVersion()).setDownloadUrl(pluginDownloadInfo.getDownloadUrl()).build();
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_download_plugin", Context.MODE_PRIVATE);
        info.writeToSp(sharedPreferences);
        return info;
    }

    // Static bridge used by PluginDownloadTask to reach the private method above.
    static PluginFileInfo accessSaveDownloadInfo(PluginDownloadManager manager, Context context, PluginDownloadInfo pluginDownloadInfo, String filePath) {
        return manager.saveDownloadInfo(context, pluginDownloadInfo, filePath);
    }

    public static PluginDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PluginDownloadManager.class) {
                instance = new PluginDownloadManager();
            }
        }

        return instance;
    }

    /**
     * For example, version 12 gives makePluginDir(12, "apk") followed by the separator and
     * base.apk.
     */
    private String getPluginApkPath(int pluginVersion) {
        return PluginManager.makePluginDir(pluginVersion, "apk") + File.separator + "base.apk";
    }

    /**
     * Deletes each entry in the plugin base directory whose name matches neither version number as
     * a decimal string. With 3 and 5, entries "3" and "5" survive while "4" or any non-numeric
     * name is removed. A missing directory or null listing deletes nothing.
     */
    private void clearPlugins(int version, int newVersion) {
        Logger.d("YSDK_PLUGIN", "clearPlugins start");
        String path = PluginManager.getPluginBaseDir(ShellFramework.getInstance().getContext());
        Logger.d("YSDK_PLUGIN", "clearPlugins: path=" + path);
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String dirName = f.getName();
                    Logger.d("YSDK_PLUGIN", "clearPlugins: dirName=" + dirName);
                    if (!dirName.equals(String.valueOf(version)) && !dirName.equals(String.valueOf(newVersion))) {
                        Logger.d("YSDK_PLUGIN", "delete plugins: " + dirName);
                        this.deleteFile(f);
                    }
                }

            }
        }
    }

    /**
     * loadTime is the milliseconds that the preload took.
     */
    private void reportPreloadSuccess(long loadTime) {
        // Every value is sent as a string: loadResult and errorCode "0" and isPreload "true", next
        // to the measured time.
        Map<String, String> params = new HashMap<>();
        params.put("loadResult", String.valueOf(0));
        params.put("loadTime", String.valueOf(loadTime));
        params.put("isPreload", String.valueOf(true));
        params.put("errorCode", String.valueOf(0));
        DynamicInnerApi.reportApiEventWithDeviceInfo("YSDK_PLUGIN_LOAD", 0, "loadSuccess", params);
    }

    // Keeps only the loaded and the downloaded plugin versions on disk.
    private void clearOldPlugins(Context context) {
        PluginFileInfo pluginFileInfo = getLocalDownloadInfo(context);
        LoadedPluginInfo loadedPluginInfo = PluginManager.getInstance().getLoadedPluginInfo();
        // 0 fills either slot when no plugin is loaded or no download is recorded, so only a
        // directory named "0" is then spared for that slot.
        int pluginVersionOld = loadedPluginInfo != null ? loadedPluginInfo.getPluginFileInfo().getVersionCode() : 0;
        int pluginVersionNew = pluginFileInfo != null ? pluginFileInfo.getVersionCode() : 0;
        this.clearPlugins(pluginVersionOld, pluginVersionNew);
    }

    // Static bridge used by PluginDownloadTask to reach the private method above.
    static void accessClearOldPlugins(PluginDownloadManager manager, Context context) {
        manager.clearOldPlugins(context);
    }

    /**
     * Recurses so a directory is emptied child by child before its own delete; delete results are
     * not checked.
     */
    private void deleteFile(File f) {
        if (f.exists()) {
            if (f.isFile()) {
                f.delete();
            } else {
                File[] files = f.listFiles();
                // A directory whose listing comes back null is left in place, not even attempted.
                if (files == null) {
                    return;
                }

                for (File file : files) {
                    this.deleteFile(file);
                }
            }

            f.delete();
        }
    }

    /**
     * Valid only when a record exists, its host-version range admits this host, and its version is
     * at least the advertised one. Stored 5 is valid against advertised 4 or 5, not against 6.
     */
    private boolean isLocalPluginValid(Context context, PluginDownloadInfo pluginDownloadInfo, PluginFileInfo pluginFileInfo) {
        return pluginFileInfo == null ? false : (!this.isHostVersionSupported(pluginFileInfo) ? false : pluginFileInfo.getVersionCode() >= pluginDownloadInfo.getPluginVersion());
    }

    private boolean isHostVersionSupported(PluginFileInfo pluginFileInfo) {
        return HostVersionChecker.isSupported(pluginFileInfo.getMaxHostVersion(), pluginFileInfo.getMinHostVersion());
    }

    /**
     * Callers treat a null result as no previous download.
     */
    public static PluginFileInfo getLocalDownloadInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sp_download_plugin", Context.MODE_PRIVATE);
        return (new PluginFileInfo()).readFromSp(sp);
    }

    /**
     * localDownloadInfo must be non-null, since its version is read on both branches.
     */
    public void preloadPlugin(Context context, PluginFileInfo localDownloadInfo) {
        Logger.d("YSDK_PLUGIN", "load odex false");
        LoadedPluginInfo lastLoadedPluginInfo = PluginManager.getInstance().getLoadedPluginInfo();
        // Skips preloading when the plugin already loaded has the same version as the record.
        if (lastLoadedPluginInfo != null && localDownloadInfo.getVersionCode() == lastLoadedPluginInfo.getPluginFileInfo().getVersionCode()) {
            Logger.d("YSDK_PLUGIN", "版本相同,不做预加载");
        } else {
            long start = System.currentTimeMillis();
            // Only a successful load marks the record preloaded and writes it to both
            // "sp_preload_plugin" and "sp_download_plugin". This stops checkPluginDownload from
            // preloading it again; a failed load stores nothing.
            if (PluginManager.getInstance().loadPlugin(context, localDownloadInfo, true)) {
                Logger.d("YSDK_PLUGIN", "preLoadPlugin: success:" + localDownloadInfo.getVersionCode());
                localDownloadInfo.setPreload(true);
                SharedPreferences sp = context.getSharedPreferences("sp_preload_plugin", Context.MODE_PRIVATE);
                localDownloadInfo.writeToSp(sp);
                localDownloadInfo.writeToSp(context.getSharedPreferences("sp_download_plugin", Context.MODE_PRIVATE));
                long loadTime = System.currentTimeMillis() - start;
                this.reportPreloadSuccess(loadTime);
            }

        }
    }

    /**
     * Reuses a valid stored plugin and returns early; otherwise falls through to schedule a fresh
     * download for the advertised version.
     */
    public void checkPluginDownload(final Context context, final PluginDownloadInfo pluginDownloadInfo) {
        PluginFileInfo localDownloadInfo = getLocalDownloadInfo(context);
        if (localDownloadInfo != null) {
            Logger.d("YSDK_PLUGIN", "localDownloadInfo not null");
            // Pruning runs whenever a record exists, even when that record then proves invalid and
            // a new download follows.
            this.clearOldPlugins(context);
            if (this.isLocalPluginValid(context, pluginDownloadInfo, localDownloadInfo)) {
                Logger.d("YSDK_PLUGIN", "plugin had downloaded " + localDownloadInfo.isHasPreload());
                if (!localDownloadInfo.isHasPreload()) {
                    this.preloadPlugin(context, localDownloadInfo);
                }

                return;
            }
        }

        final String downloadUrl = pluginDownloadInfo.getDownloadUrl();
        final String md5 = pluginDownloadInfo.getPluginMd5();
        Logger.d("YSDK_PLUGIN", "startDownload: downloadUrl" + downloadUrl);
        Logger.d("YSDK_PLUGIN", "startDownload: md5" + md5);
        final String saveFilePath = this.getPluginApkPath(pluginDownloadInfo.getPluginVersion());
        // The delay is drawn between 0 and getMaxRandomDelay through RandomUtils. It is computed
        // and logged even when shouldDownload then cancels.
        int randomTime = RandomUtils.nextInt(0, pluginDownloadInfo.getMaxRandomDelay());
        Logger.d("YSDK_PLUGIN", "startDownload: randomTime=" + randomTime);
        // When downloading is not allowed nothing is scheduled, and any stale record stays in
        // preferences.
        if (!pluginDownloadInfo.shouldDownload()) {
            return;
        }
        // The task receives this manager, the expected MD5, URL and target path, and runs on the
        // shared TaskScheduler after randomTime.
        TaskScheduler.getInstance().postDelayed(new PluginDownloadTask(this, pluginDownloadInfo, md5, context, downloadUrl, saveFilePath), randomTime);
    }
}
