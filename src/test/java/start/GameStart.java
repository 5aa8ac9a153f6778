/*
 * Interactive harness: main runs the single JUnit method under Robolectric, which starts a local
 * GameServer, launches the launcher activity, and then reads commands from standard input. Each
 * command calls into SdkRoot, the sdk, YSDKApi or the current screen. settle then drives the main
 * looper and prints everything new: the screen's view tree, messages sent to the game, plugin log
 * lines, toasts, dialogs and popups. Counters remember how much of each has been printed, so every
 * line appears once. Each started activity replaces current and is stepped through task by task.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrenix.game.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.shell.framework.plugin.ShellPluginCheck;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import syrenix.studio.game.sdk.CFGameSdk;
import syrenix.studio.game.sdk.SdkRoot;

/**
 * The start: runs the app under Robolectric, its host here, from the manifest's launcher activity,
 * then plays the game's calls read from standard input, one a line. Not a test: Surefire skips it
 * by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private Application app;
    private Activity current;
    /**
     * toasts, messages and pluginLogs count the entries already printed, so report prints only
     * later ones.
     */
    private int toasts;
    private int messages;
    private int pluginLogs;
    /**
     * The last dialog and popup printed. The ok command presses them, and report skips them when
     * they show again.
     */
    private AlertDialog dialog;
    private PopupWindow popup;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Any exception thrown in run ends up here as a failure, which is printed as a crash and
        // gives exit code 1.
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("app crashed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The pay order URL from the manifest meta-data is handed to GameServer.start before any
        // activity exists.
        GameServer.start(SdkRoot.GetApplicationMetaDataBefore(app, "ysdk_payOrderURL"));
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                // Words are split on runs of spaces, so no argument can contain a space.
                play(line.trim().split(" +"));
                settle();
            }
        }
    }

    private void play(String[] words) throws Exception {
        switch (words[0]) {
            case "agree":
            case "refuse":
                // agree and refuse click the button with the matching id on the current screen.
                current.findViewById(words[0].equals("agree") ? R.id.agree_btn : R.id.refuse_btn).performClick();
                break;
            case "set":
                // set with no value stores "", the same value getStringData returns for an unset
                // key.
                SdkRoot.setStringData(words[1], words.length > 2 ? words[2] : "");
                break;
            case "login":
                SdkRoot.login();
                break;
            case "relogin":
                ((CFGameSdk) SdkRoot.getGameSdk()).Relogin();
                break;
            case "logout":
                SdkRoot.logout();
                break;
            case "pay":
                SdkRoot.pay();
                break;
            case "query":
                SdkRoot.payQuery(words.length > 1 ? words[1] : "");
                break;
            case "agreement":
                SdkRoot.OnUserAgreement();
                break;
            case "antiaddict":
                // Usage: antiaddict type modal content [url]. type and modal must be integers, and
                // content can only be one word.
                AntiAddictRet ret = new AntiAddictRet();
                ret.type = Integer.parseInt(words[1]);
                ret.modal = Integer.parseInt(words[2]);
                ret.title = "健康游戏提示";
                ret.content = words[3];
                ret.url = words.length > 4 ? words[4] : "";
                YSDKApi.deliverAntiAddict(ret);
                break;
            case "ok":
                // A showing dialog takes priority over a showing popup; with neither showing, ok
                // does nothing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else if (popup != null && popup.isShowing()) {
                    popup.getContentView().findViewById(syrenix.studio.game.sdk.ysdk.R.id.pop_window_close).performClick();
                }
                break;
            case "plugin":
                ShellPluginCheck.check(app, Integer.parseInt(words[1]), words[2], words[3]);
                // The check's outcome arrives on another thread, so this waits for its log line
                // before settling.
                waitForPlugin();
                break;
            default:
                System.out.println("unknown call, skipped: " + String.join(" ", words));
        }
    }

    /** Waits for this check's outcome: only the lines that report() has not printed yet are new. */
    private void waitForPlugin() throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about 5 s. On timeout it returns silently and settle
        // prints whatever has arrived.
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YSDK_PLUGIN");
            for (ShadowLog.LogItem item : logs.subList(pluginLogs, logs.size())) {
                if (item.msg.startsWith("download") || item.msg.startsWith("plugin had downloaded")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    private void launch(Intent intent) throws Exception {
        System.out.println("activity started: " + intent.getComponent().getClassName());
        // setup runs create, start and resume, so the new screen is ready to print.
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Lets the app's posted work run, then prints what came of it. */
    private void settle() throws Exception {
        // Fifteen 20 ms sleeps, each followed by an idle, give background threads about 300 ms to
        // post work to the main looper.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
        // Consumes the intent, so each started activity is launched only once.
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
            // Runs the new screen's posted tasks one at a time and reports before each, so timed
            // steps such as splash images are each printed. It stops when the screen is finishing
            // or nothing more is scheduled.
            while (!current.isFinishing() && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                report();
                shadowOf(Looper.getMainLooper()).runToNextTask();
            }
            // Recurses, so an activity started by the new screen is followed too.
            settle();
        } else if (next != null) {
            System.out.println("activity started: " + next.getAction() + " " + next.getDataString());
        }
    }

    private void report() {
        System.out.println("screen " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnitySendMessage");
        // Prints only the entries past the saved count, then leaves the count at the list size.
        for (; messages < sent.size(); messages++) {
            System.out.println("game receives " + sent.get(messages).msg);
        }
        List<ShadowLog.LogItem> plugin = ShadowLog.getLogsForTag("YSDK_PLUGIN");
        for (; pluginLogs < plugin.size(); pluginLogs++) {
            System.out.println("plugin: " + plugin.get(pluginLogs).msg);
        }
        // Only the latest toast text is printed, so two toasts in one settle show as one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed once, when a new instance is showing.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage()
                    + " [" + latest.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        }
        PopupWindow latestPopup = shadowOf(app).getLatestPopupWindow();
        if (latestPopup != null && latestPopup != popup && latestPopup.isShowing()) {
            popup = latestPopup;
            System.out.println("popup:");
            print(latestPopup.getContentView(), "  ");
        }
    }

    private void print(View view, String indent) {
        // Hidden views are skipped, along with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because a Button is also a TextView.
        if (view instanceof Button) {
            System.out.println(indent + "button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // An id of 0 means the drawable was not created from a resource, so it prints as ?.
            System.out.println(indent + "image: " + (id == 0 ? "?" : app.getResources().getResourceEntryName(id)));
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof UnityPlayer) {
            System.out.println(indent + "unity player (the game renders here)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
