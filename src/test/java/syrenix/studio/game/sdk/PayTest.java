/*
 * Robolectric tests of payment through SdkRoot and CFGameSdk. An order is posted to a local
 * GameServer listening at the app's ysdk_payOrderURL, and the YSDK stub's recharge answers through
 * the pay listener. The outcome reaches the game as a message and, for paid or unknown results,
 * also as a /notify post. Each test starts after a WeChat login, with tradeNo "T100" and amount
 * "6". An answer queued with setNextPayRet applies to the next recharge only; without one the
 * payment comes back unpaid.
 */
package syrenix.studio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.tencent.tmgp.sgcs.SyrenixGamePluginActivity;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayRet;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private ActivityController<SyrenixGamePluginActivity> game;

    @Before
    public void startGameAndServer() throws Exception {
        GameServer.start(SdkRoot.GetApplicationMetaDataBefore(RuntimeEnvironment.getApplication(), "ysdk_payOrderURL"));
        // Takes posts until none is left, so nextPost in each test sees only that test's own
        // requests.
        while (GameServer.nextPost(0) != null) {
        }
        game = Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup();
        LoginTest.login("6");
        // Cleared after login, so recharge is the first YSDK call a test sees.
        ShadowLog.clear();
        SdkRoot.setStringData("tradeNo", "T100");
        // Amount "6" goes into the order as amt 6 but to recharge as saveValue 60, ten times the
        // amount.
        SdkRoot.setStringData("amount", "6");
    }

    @After
    public void endGame() {
        YSDKApi.logout();
        game.pause().stop().destroy();
    }

    private static String lastGameMessage() {
        return LoginTest.gameMessages().get(LoginTest.gameMessages().size() - 1);
    }

    /**
     * Only ret, flag and payState are set, and the tests below vary these three to choose the
     * outcome.
     */
    private static PayRet answer(int ret, int flag, int payState) {
        PayRet payRet = new PayRet();
        payRet.ret = ret;
        payRet.flag = flag;
        payRet.payState = payState;
        return payRet;
    }

    @Test
    public void payPostsOrderThenRechargesAndUnpaidIsCancelled() throws Exception {
        SdkRoot.pay();
        // The order reaches /payOrder first; nextPost is given a timeout argument of 5000.
        GameServer.Post order = GameServer.nextPost(5000);
        assertEquals("/payOrder", order.path);
        assertEquals("pay", order.fields.get("action"));
        assertEquals("T100", order.fields.get("tradeNo"));
        assertEquals("6", order.fields.get("amt"));
        assertEquals(CFGameSdk.openid, order.fields.get("openid"));
        // The order names the account type in lower case, "wx", while /notify uses "WX".
        assertEquals("wx", order.fields.get("accout_type"));
        assertEquals("hy_gameid", order.fields.get("session_id"));

        assertTrue(AppEntryTest.ysdkCalls().get(0).startsWith("recharge zoneId=1 saveValue=60 ysdkExtInfo=T100"));
        byte[] image = YSDKApi.lastRechargeImage;
        // The recharge image must start with the PNG signature byte 0x89 followed by "PNG", and it
        // must decode as a bitmap.
        assertEquals(0x89, image[0] & 0xff);
        assertEquals("PNG", new String(image, 1, 3, "US-ASCII"));
        assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
        // No answer was queued, so the stub reports payState 1 and the game hears code 11.
        assertEquals("OnPayCallback {\"code\":11,\"msg\":\"取消支付\"}", lastGameMessage());
    }

    @Test
    public void paidAsWeChatNotifiesServerWithAccessToken() throws Exception {
        YSDKApi.setNextPayRet(answer(0, 0, 0));
        SdkRoot.pay();
        // ret 0, flag 0, payState 0 counts as paid: the game hears code 10, then the order and a
        // /notify post arrive in that order.
        assertEquals("OnPayCallback {\"code\":10,\"msg\":\"支付成功\"}", lastGameMessage());
        assertEquals("/payOrder", GameServer.nextPost(5000).path);
        GameServer.Post notify = GameServer.nextPost(5000);
        assertEquals("/notify", notify.path);
        // The notify post has exactly these eleven fields, and access_token is the WeChat login's
        // token.
        assertEquals(new TreeSet<>(Arrays.asList("openid", "ts", "pf", "pfkey", "zoneid", "amt", "accout_type",
                "tradeNo", "refresh_token", "action", "access_token")), notify.fields.keySet());
        assertEquals(CFGameSdk.access_token, notify.fields.get("access_token"));
        assertEquals("WX", notify.fields.get("accout_type"));
        assertEquals("pay", notify.fields.get("action"));
    }

    @Test
    public void unknownResultAsQqRequeriesWithPayToken() throws Exception {
        LoginTest.login("5");
        // payState -1 is an unknown result: the game hears code 14, and /notify carries the QQ pay
        // token instead of an access token.
        YSDKApi.setNextPayRet(answer(0, 0, -1));
        SdkRoot.pay();
        assertEquals("OnPayCallback {\"code\":14,\"msg\":\"订单已经提交,支付结果未知\"}", lastGameMessage());
        assertEquals("/payOrder", GameServer.nextPost(5000).path);
        GameServer.Post requery = GameServer.nextPost(5000);
        assertEquals("/notify", requery.path);
        assertEquals(CFGameSdk.paytoken, requery.fields.get("paytoken"));
        assertFalse(requery.fields.containsKey("access_token"));
        assertEquals("QQ", requery.fields.get("accout_type"));
    }

    @Test
    public void failedPaymentAnswers() throws Exception {
        // Rows are {ret, flag, payState}. payState 2 fails the payment, and flag 3100 asks for a
        // new login with code 15 on the login callback. Flag 4001 counts as cancelled, and any
        // other error flag fails.
        int[][] answers = {{0, 0, 2}, {1, 3100, 0}, {1, 4001, 0}, {1, 9999, 0}};
        String[] expected = {"OnPayCallback {\"code\":12,\"msg\":\"支付失败\"}",
                "OnLoginCallback {\"code\":15,\"msg\":\"账号过期需要重新登录\"}",
                "OnPayCallback {\"code\":11,\"msg\":\"取消支付\"}",
                "OnPayCallback {\"code\":12,\"msg\":\"支付失败\"}"};
        for (int i = 0; i < answers.length; i++) {
            YSDKApi.setNextPayRet(answer(answers[i][0], answers[i][1], answers[i][2]));
            SdkRoot.pay();
            assertEquals(expected[i], lastGameMessage());
        }
        // The toast is posted to the main looper, so it shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payQueryPostsWithoutTradeNo() throws Exception {
        // A query posts action "query" with the openid but no tradeNo, even though one is passed
        // in.
        SdkRoot.payQuery("T100");
        GameServer.Post query = GameServer.nextPost(5000);
        assertEquals("/payOrder", query.path);
        assertEquals("query", query.fields.get("action"));
        assertNull(query.fields.get("tradeNo"));
        assertEquals(CFGameSdk.openid, query.fields.get("openid"));
    }

    @Test
    public void baseProtocolPostsFormAndParsesLastBody() throws Exception {
        BaseProtocol protocol = new BaseProtocol();
        // A value that contains & and = must arrive whole, so the form fields are encoded.
        protocol.addNameValuePair("role", "关羽 & 张飞=兄弟");
        protocol.addNameValuePair("level", "12");
        protocol.pack(SdkRoot.GetApplicationMetaDataBefore(RuntimeEnvironment.getApplication(), "ysdk_notifyURL"));
        assertEquals("关羽 & 张飞=兄弟", GameServer.nextPost(5000).fields.get("role"));
        // getJSON gives the parsed body of the last reply, which holds both fields that were sent.
        JSONObject body = BaseProtocol.getJSON();
        assertEquals("关羽 & 张飞=兄弟", body.getString("role"));
        assertEquals("12", body.getString("level"));
    }
}
