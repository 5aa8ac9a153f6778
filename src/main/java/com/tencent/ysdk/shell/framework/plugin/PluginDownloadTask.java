/*
 * Runs as a Runnable on a worker thread. It streams the plugin from its URL into a file while
 * hashing the bytes, then compares that hash with the expected MD5. Any failure or mismatch
 * deletes the file and only logs, so the manager's records are left untouched. A match calls back
 * into the manager to record the file and then clear older plugin versions. The YSDK_PLUGIN log
 * lines it writes are what the tests and the start harness watch for.
 */
package com.tencent.ysdk.shell.framework.plugin;

import android.content.Context;

import com.tencent.ysdk.libware.file.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Downloads the plugin to saveFilePath and keeps it only if its MD5 matches; a kept plugin is
 * recorded as the local download and older plugin versions are cleared.
 */
class PluginDownloadTask implements Runnable {
    private static final String TAG = "YSDK_PLUGIN";

    private final PluginDownloadManager manager;
    private final PluginDownloadInfo pluginDownloadInfo;
    /**
     * Expected MD5, compared case-insensitively with the computed lower-case hex.
     */
    private final String md5;
    private final Context context;
    private final String downloadUrl;
    private final String saveFilePath;

    PluginDownloadTask(PluginDownloadManager manager, PluginDownloadInfo pluginDownloadInfo, String md5,
                       Context context, String downloadUrl, String saveFilePath) {
        this.manager = manager;
        this.pluginDownloadInfo = pluginDownloadInfo;
        this.md5 = md5;
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.saveFilePath = saveFilePath;
    }

    @Override
    public void run() {
        File file = new File(saveFilePath);
        String actualMd5;
        try {
            actualMd5 = download(file);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            file.delete();
            Logger.d(TAG, "download failed: url=" + downloadUrl + " error=" + e);
            return;
        }
        // An upper-case expected value still matches, because the comparison ignores case.
        if (!actualMd5.equalsIgnoreCase(md5)) {
            file.delete();
            Logger.d(TAG, "download md5 mismatch: expected=" + md5 + " actual=" + actualMd5);
            return;
        }
        Logger.d(TAG, "download success: " + saveFilePath);
        PluginDownloadManager.accessSaveDownloadInfo(manager, context, pluginDownloadInfo, saveFilePath);
        PluginDownloadManager.accessClearOldPlugins(manager, context);
    }

    /** Copies downloadUrl into file and returns the MD5 (lower-case hex) of the bytes written. */
    private String download(File file) throws IOException, GeneralSecurityException {
        File parent = file.getParentFile();
        // A missing parent directory is created first; a path with no parent skips this step.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        URLConnection connection = new URL(downloadUrl).openConnection();
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // DigestInputStream hashes each byte as it is read, so the digest covers exactly what was
        // written. Both streams are closed before the hash is taken.
        try (InputStream in = new DigestInputStream(connection.getInputStream(), digest);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // BigInteger drops leading zero bytes, so %032x pads the result back to 32 digits; a
        // digest starting with 0x0a prints as 0a.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
