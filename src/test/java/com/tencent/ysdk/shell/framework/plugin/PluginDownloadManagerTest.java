/*
 * Robolectric tests that drive PluginDownloadManager.checkPluginDownload end to end, using a local
 * file served through a file URI. Each test starts from cleared download and preload preferences
 * and an empty plugin base directory. It then checks the outcome by reading the recorded local
 * plugin, the files under the base directory, and the YSDK_PLUGIN log lines. Downloads run in the
 * background after a random delay, so the assertions poll with waitFor.
 */
package com.tencent.ysdk.shell.framework.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.ysdk.framework.dynamic.manager.PluginFileInfo;
import com.tencent.ysdk.framework.dynamic.manager.PluginFileInfoBuilder;
import com.tencent.ysdk.framework.dynamic.manager.PluginManager;
import com.tencent.ysdk.shell.framework.ShellFramework;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginDownloadManagerTest {
    /**
     * Passed as maxRandomDelay, so the logged delay must fall between 0 and 299.
     */
    private static final int MAX_DELAY = 300;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private File base;
    private String url;
    private String md5;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ShellFramework.getInstance().init(ctx);
        // Uses commit rather than apply, so the cleared state is on disk before the test runs.
        ctx.getSharedPreferences("sp_download_plugin", Context.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences("sp_preload_plugin", Context.MODE_PRIVATE).edit().clear().commit();
        base = new File(PluginManager.getPluginBaseDir(ctx));
        if (base.exists()) {
            // Deletes the deepest paths first, because File.delete removes a directory only when
            // it is empty.
            Files.walk(base.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        byte[] data = "plugin bytes".getBytes("UTF-8");
        File plugin = tmp.newFile("plugin.apk");
        Files.write(plugin.toPath(), data);
        // A file URI lets the task's URLConnection read the plugin without a network.
        url = plugin.toURI().toString();
        // Formatted exactly as the task formats its hash, so the two strings compare equal.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void downloadsVerifiesRecordsAndClearsOldVersions() throws Exception {
        // A directory named for version 3 stands for an older plugin that a successful version 5
        // download must remove.
        File old = new File(base, "3");
        assertTrue(old.mkdirs());
        check(5, md5, true);
        int randomTime = Integer.parseInt(logs("startDownload: randomTime=").get(0));
        assertTrue(randomTime >= 0 && randomTime < MAX_DELAY);
        waitFor(() -> local() != null && !old.exists());
        assertEquals(5, local().getVersionCode());
        assertTrue(new File(base, "5/apk/base.apk").isFile());
    }

    @Test
    public void wrongMd5DeletesFileAndRecordsNothing() throws Exception {
        // Valid hex of the right length that does not match the data, so the download completes
        // and then fails the hash check.
        check(5, "0123456789abcdef0123456789abcdef", true);
        waitFor(() -> !logs("download md5 mismatch").isEmpty());
        assertFalse(new File(base, "5/apk/base.apk").exists());
        assertNull(local());
    }

    @Test
    public void shouldDownloadFalseSchedulesNothing() throws Exception {
        check(5, md5, false);
        // Waits past the largest random delay with some margin, so any scheduled download would
        // already have run.
        Thread.sleep(MAX_DELAY + 300);
        assertFalse(new File(base, "5/apk/base.apk").exists());
        assertNull(local());
    }

    @Test
    public void localPluginIsPreloadedOnceOrReplacedWhenInvalid() throws Exception {
        store(20, false);
        // Two checks of a recorded, not yet preloaded version 20 must preload it exactly once and
        // mark it preloaded in both preference files.
        check(20, md5, true);
        check(20, md5, true);
        assertEquals(1, logs("preLoadPlugin: success:20").size());
        assertTrue(local().isHasPreload());
        assertTrue(new PluginFileInfo().readFromSp(ctx.getSharedPreferences("sp_preload_plugin", Context.MODE_PRIVATE)).isHasPreload());

        store(21, true);
        check(21, md5, true);
        // A version that is already preloaded is neither preloaded again nor downloaded.
        assertEquals(0, logs("preLoadPlugin: success:21").size() + logs("startDownload").size());

        store(19, false); // older than wanted
        check(22, md5, true);
        // A recorded version older than the wanted one is replaced by a fresh download instead of
        // being preloaded.
        waitFor(() -> local().getVersionCode() == 22 && new File(base, "22/apk/base.apk").isFile());
        assertEquals(0, logs("preLoadPlugin: success:19").size());

        store(23, false, 11); // host 10 below its range
        check(23, md5, true);
        // The replacement record takes its bounds from check, so its minimum host version drops
        // back to 1.
        waitFor(() -> local().getMinHostVersion() == 1 && new File(base, "23/apk/base.apk").isFile());
        assertEquals(0, logs("preLoadPlugin: success:23").size());
    }

    private void check(int version, String wantedMd5, boolean download) {
        // Every check uses host bounds 1 to 100.
        PluginDownloadInfo info = new PluginDownloadInfo(version, url, wantedMd5, 1, 100, MAX_DELAY, download);
        PluginDownloadManager.getInstance().checkPluginDownload(ctx, info);
    }

    private void store(int version, boolean preloaded) throws Exception {
        store(version, preloaded, 1);
    }

    private void store(int version, boolean preloaded, int minHost) throws Exception {
        PluginFileInfo info = new PluginFileInfoBuilder().setPluginVersion(version).setMinHostVersion(minHost)
                .setMaxHostVersion(100).setPluginMd5(md5).setDownloadUrl(url)
                .setFilePath(tmp.newFile("stored" + version + ".apk").getPath()).build();
        info.setPreload(preloaded);
        info.writeToSp(ctx.getSharedPreferences("sp_download_plugin", Context.MODE_PRIVATE));
    }

    private PluginFileInfo local() {
        return PluginDownloadManager.getLocalDownloadInfo(ctx);
    }

    /**
     * Returns each matching message with the prefix cut off, so "startDownload: randomTime="
     * yields just the number.
     */
    private List<String> logs(String prefix) {
        return ShadowLog.getLogsForTag("YSDK_PLUGIN").stream().filter(i -> i.msg.startsWith(prefix))
                .map(i -> i.msg.substring(prefix.length())).collect(Collectors.toList());
    }

    /**
     * Polls every 20 ms and fails with "timed out" after about 5 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
