/*
 * Robolectric tests of login, logout, re-login and anti-addiction handling in CFGameSdk, driven
 * through SdkRoot and the YSDK stub. Each test first starts a game activity, which registers
 * YSDKCallback with the stub, and then clears the log. That way only the test's own YSDK calls and
 * game messages are counted, and game messages are read from the "UnitySendMessage" log tag. The
 * stub keeps its login record in a static field, so every test logs out at the end to keep a login
 * from leaking into the next test.
 */
package syrenix.studio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.tencent.tmgp.sgcs.SyrenixGamePluginActivity;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import syrenix.studio.game.sdk.ysdk.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ActivityController<SyrenixGamePluginActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup();
        // Drops the init and listener registration calls, which exact lists such as "[logout,
        // logout, logout]" below would otherwise contain.
        ShadowLog.clear();
    }

    @After
    public void endGame() {
        YSDKApi.logout();
        game.pause().stop().destroy();
    }

    /** What the game received, e.g. "OnLoginCallback {"code":10,...}". */
    static List<String> gameMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // Assumes each message under this tag begins with "GameSdk."; what remains is the
            // callback name, a space and its JSON.
            messages.add(item.msg.substring("GameSdk.".length()));
        }
        return messages;
    }

    /**
     * The login types used here are "6" for WeChat and "5" for QQ; "9" reloads the kept record,
     * and any other type is rejected.
     */
    static void login(String loginType) {
        SdkRoot.setStringData("loginType", loginType);
        SdkRoot.login();
    }

    /**
     * Sends a login answer that carries only a flag straight to a new YSDKCallback for the current
     * CFGameSdk, skipping the stub's login. It then idles the main looper so the toasts and
     * messages the callback posts get to run.
     */
    private static void notifyLogin(int flag) {
        UserLoginRet ret = new UserLoginRet();
        ret.flag = flag;
        new YSDKCallback((CFGameSdk) SdkRoot.getGameSdk()).OnLoginNotify(ret);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Title, content and URL are fixed so tests can match them on the dialog or web page; only
     * type and modal vary.
     */
    private static AntiAddictRet instruction(int type, int modal) {
        AntiAddictRet ret = new AntiAddictRet();
        ret.type = type;
        ret.modal = modal;
        ret.title = "健康游戏提示";
        ret.content = "您今日游戏时间已达上限";
        ret.url = "https://res.example/anti/notice.html";
        return ret;
    }

    @Test
    public void weChatAndQqLoginsStoreTokensAndReportSuccess() {
        // The stub answers a login at once, so the success message is already logged when login()
        // returns.
        login("6");
        assertEquals("[OnLoginCallback {\"code\":10,\"msg\":\"登录成功\"}]", gameMessages().toString());
        assertEquals(CFGameSdk.openid + "&WX", SdkRoot.getStringData("userName"));
        assertEquals(CFGameSdk.access_token, SdkRoot.getStringData("password"));
        // Guards the equality above, which would also pass if both values were null.
        assertNotNull(CFGameSdk.access_token);
        assertTrue(AppEntryTest.ysdkCalls().contains("setAntiAddictGameStart"));

        // A QQ login replaces the "&WX" suffix with "&QQ" and adds a second success message.
        login("5");
        assertTrue(AppEntryTest.ysdkCalls().contains("login QQ"));
        assertEquals(CFGameSdk.openid + "&QQ", SdkRoot.getStringData("userName"));
        assertEquals(2, gameMessages().size());
    }

    @Test
    public void type9ReloadsKeptRecordSilently() {
        login("6");
        String openid = CFGameSdk.openid;
        // Cleared so that the reload can only get the value back from the stub's kept record.
        CFGameSdk.openid = null;
        login("9");
        assertEquals(openid, CFGameSdk.openid);
        // Type 9 restores the record silently, so there is still only the first login's message.
        assertEquals(1, gameMessages().size());

        // With no kept record the stub answers flag 3100, and type 9 leaves openid as it was.
        YSDKApi.logout();
        CFGameSdk.openid = "kept";
        login("9");
        assertEquals("kept", CFGameSdk.openid);
    }

    @Test
    public void otherLoginTypeIsRejected() {
        login("7");
        assertEquals("[OnLoginCallback {\"code\":12,\"msg\":\"登录类型错误 7\"}]", gameMessages().toString());
    }

    @Test
    public void failedLoginNotices() {
        // Flag 1004 gives a toast, a YSDK logout and a failure callback.
        notifyLogin(1004);
        assertEquals("手机未安装手Q，请安装后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(AppEntryTest.ysdkCalls().contains("logout"));
        assertEquals("[OnLoginCallback {\"code\":12,\"msg\":\"登录失败\"}]", gameMessages().toString());

        ShadowLog.clear();
        // After 3100, 3104 and 9999 the calls are exactly three logouts. Then 3103 adds no YSDK
        // call, and the four notices leave three failure messages and nothing else.
        notifyLogin(3100);
        notifyLogin(3104);
        notifyLogin(9999);
        assertEquals("[logout, logout, logout]", AppEntryTest.ysdkCalls().toString());
        notifyLogin(3103);
        assertEquals(3, AppEntryTest.ysdkCalls().size());
        assertEquals(3, gameMessages().stream().filter("OnLoginCallback {\"code\":12,\"msg\":\"登录失败\"}"::equals).count());
        assertEquals(3, gameMessages().size());
    }

    @Test
    public void reloginRepeatsLastLoginOnly() {
        CFGameSdk sdk = (CFGameSdk) SdkRoot.getGameSdk();
        // Before any login there is nothing to repeat, so no login reaches YSDK.
        sdk.Relogin();
        assertFalse(AppEntryTest.ysdkCalls().toString().contains("login"));
        login("5");
        sdk.Relogin();
        // After one QQ login, Relogin issues the same QQ login again, which makes two.
        assertEquals(2, AppEntryTest.ysdkCalls().stream().filter("login QQ"::equals).count());
    }

    @Test
    public void logoutAndUserAgreementReachYsdk() {
        // An explicit logout reports code 10.
        SdkRoot.logout();
        assertTrue(AppEntryTest.ysdkCalls().contains("logout"));
        assertEquals("[OnLogoutCallback {\"code\":10,\"msg\":\"登出成功\"}]", gameMessages().toString());
        SdkRoot.OnUserAgreement();
        // The user agreement turns YSDK's sensitive permission switch on.
        assertTrue(AppEntryTest.ysdkCalls().contains("setSensitivePermissionSwitchStatus true"));
    }

    @Test
    public void noticeDialogBlocksOthersAndModalConfirmLogsOut() {
        // Type 1 with modal 1 shows an alert dialog with the instruction's title and content.
        YSDKApi.deliverAntiAddict(instruction(1, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("健康游戏提示", shadowOf(dialog).getTitle().toString());
        assertEquals("您今日游戏时间已达上限", shadowOf(dialog).getMessage().toString());

        YSDKApi.deliverAntiAddict(instruction(2, 0));
        // A second instruction that arrives while the first dialog is showing opens no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the modal dialog logs out of YSDK and reports the logout with code 15, not
        // the 10 an explicit logout gives. The idle runs the work the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppEntryTest.ysdkCalls().contains("logout"));
        assertEquals("[OnLogoutCallback {\"code\":15,\"msg\":\"登出成功\"}]", gameMessages().toString());
    }

    @Test
    public void webInstructionShowsPageAndCloses() {
        // Type 3 shows a popup whose WebView loads the instruction's URL.
        YSDKApi.deliverAntiAddict(instruction(3, 1));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = popup.getContentView().findViewById(R.id.pop_window_webview);
        assertEquals("https://res.example/anti/notice.html", shadowOf(web).getLastLoadedUrl());

        // Closing the popup dismisses it and reports a logout with code 10.
        popup.getContentView().findViewById(R.id.pop_window_close).performClick();
        assertFalse(popup.isShowing());
        assertEquals("[OnLogoutCallback {\"code\":10,\"msg\":\"登出成功\"}]", gameMessages().toString());

        AntiAddictRet failed = instruction(1, 0);
        failed.ret = 1;
        // An instruction with a non-zero ret shows nothing; no dialog was opened earlier in this
        // test, so the latest dialog is null.
        YSDKApi.deliverAntiAddict(failed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingRealNameWindowAsksForNewLogin() {
        YSDKApi.closeRegisterWindow();
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请重新登录游戏", ShadowToast.getTextOfLatestToast());
    }
}
