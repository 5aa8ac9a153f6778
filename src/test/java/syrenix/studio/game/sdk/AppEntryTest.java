/*
 * Robolectric tests of the app's entry path: a policy screen shown until the user agrees, a splash
 * sequence that leads into the game activity, and the game and WeChat entry activities passing
 * their lifecycle and intents on to YSDK. The YSDK stub logs each call under the tag "YSDKApi", so
 * ysdkCalls() reads back the order of calls, and LoginTest and PayTest reuse it. The tests rely on
 * each Robolectric test starting with empty preferences and a log that holds only its own calls.
 * That way the stored acceptance flag and every logged call belong to the current test alone.
 */
package syrenix.studio.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrenix.game.R;
import com.tencent.tmgp.sgcs.SyrenixGamePluginActivity;
import com.tencent.tmgp.sgcs.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import syrenix.studio.game.sdk.base.PolicyBaseActivity;
import syrenix.studio.game.sdk.utils.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class AppEntryTest {

    /**
     * Returns the logged messages in the order they were made; the stub writes each one as the
     * method name followed by its arguments, e.g. "onActivityResult 7 -1".
     */
    static List<String> ysdkCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YSDKApi")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Drains the main looper between real 20 ms sleeps, for up to 250 rounds or about 5 s. Idling
     * alone runs only what is already queued, and the panel may become visible after setup()
     * returns. The assertion fails if the panel is still hidden after the last round.
     */
    private static PolicyBaseActivity showPolicy() throws InterruptedException {
        PolicyBaseActivity policy = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        View panel = policy.findViewById(R.id.policy_relativeLayout);
        for (int i = 0; i < 250 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        return policy;
    }

    @Test
    public void firstLaunchFillsPolicyFromBundledFileWithLinkPlaceholders() throws Exception {
        PolicyBaseActivity policy = showPolicy();
        assertEquals("用户协议与隐私政策", ((TextView) policy.findViewById(R.id.title_TextView)).getText().toString());
        assertTrue(((TextView) policy.findViewById(R.id.content_TextView)).getText().length() > 0);
        TextView agreed = policy.findViewById(R.id.agreedContent_TextView);
        Spanned text = (Spanned) agreed.getText();
        // The agreed-content text must hold exactly two links, and the first must span the
        // bracketed agreement title.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("《用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Clicking the first link starts an activity whose data is a URL built from the package
        // name, with channel and version query values.
        links[0].onClick(agreed);
        assertEquals("https://res.example/privacy/com.tencent.tmgp.sgcs/user.html?channel=1001&version=1.0",
                shadowOf(policy).getNextStartedActivity().getDataString());
    }

    @Test
    public void agreeStoresAcceptanceAndRunsSplashIntoGame() throws Exception {
        PolicyBaseActivity policy = showPolicy();
        // Agreeing must store "1" before the splash starts; laterLaunchSkipsPolicy sets that same
        // value to skip the panel.
        policy.findViewById(R.id.agree_btn).performClick();
        assertEquals("1", PrefsUtils.GetWithContext(policy, "policy", "isAcceptPolicy"));
        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(policy.isFinishing());

        // The splash is built from the very intent the policy screen started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // The splash's image is the first child of the content root, an ImageView whose drawable
        // changes at each step.
        ImageView image = (ImageView) ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        int[] shown = {com.tencent.tmgp.sgcs.resources.R.drawable.cf_splash_black,
                com.tencent.tmgp.sgcs.resources.R.drawable.cf_splash_health_notice,
                com.tencent.tmgp.sgcs.resources.R.drawable.cf_splash_next};
        // Each step shows one drawable for SPLASH_MILLIS of looper time, and the activity must
        // still be running before each advance. So the game starts only after the third interval,
        // 3 × SPLASH_MILLIS in all.
        for (int drawable : shown) {
            assertEquals(drawable, shadowOf(image.getDrawable()).getCreatedFromResId());
            assertFalse(splash.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MILLIS));
        }
        assertEquals(SyrenixGamePluginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchSkipsPolicy() {
        // With acceptance already stored, setup alone, with no looper idling, must start the
        // splash and keep the panel INVISIBLE.
        PrefsUtils.SetWithContext(RuntimeEnvironment.getApplication(), "policy", "isAcceptPolicy", "1");
        PolicyBaseActivity policy = Robolectric.buildActivity(PolicyBaseActivity.class).setup().get();
        assertEquals(View.INVISIBLE, policy.findViewById(R.id.policy_relativeLayout).getVisibility());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void refuseEndsProcessAndStoresNothing() throws Exception {
        PolicyBaseActivity policy = showPolicy();
        // Refusing calls System.exit(0). A SecurityManager whose checkExit throws turns the exit
        // into an exception, so the test JVM survives. Its empty checkPermission lets everything
        // else run, including restoring the previous manager in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            policy.findViewById(R.id.refuse_btn).performClick();
            // Reached only if the click returned without trying to exit; AssertionError is not a
            // SecurityException, so it escapes the catch.
            throw new AssertionError("refuse did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // A key that was never written reads back as "", so this shows that refusing stored
        // nothing.
        assertEquals("", PrefsUtils.GetWithContext(policy, "policy", "isAcceptPolicy"));
    }

    @Test
    public void gameActivityDrivesYsdkThroughCFGameSdk() {
        // setup() has to select CFGameSdk, call YSDK init and register YSDKCallback for all four
        // listener kinds; the stub logs each listener's simple class name.
        ActivityController<SyrenixGamePluginActivity> game =
                Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup();
        assertTrue(SdkRoot.getGameSdk() instanceof CFGameSdk);
        List<String> calls = ysdkCalls();
        assertTrue(calls.contains("init"));
        for (String role : new String[]{"User", "Bugly", "AntiAddict", "AntiRegisterWindowClose"}) {
            assertTrue(role, calls.contains("set" + role + "Listener YSDKCallback"));
        }
        assertTrue(calls.contains("onResume SyrenixGamePluginActivity"));
        // Request code 7 with RESULT_OK (-1) must reach YSDK unchanged.
        shadowOf(game.get()).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(ysdkCalls().contains("onActivityResult 7 -1"));
        // Pausing, stopping and destroying the activity must end the anti-addiction game session.
        game.pause().stop().destroy();
        assertTrue(ysdkCalls().contains("setAntiAddictGameEnd"));
    }

    @Test
    public void duplicateGameActivityFinishesUntilFirstIsDestroyed() {
        ActivityController<SyrenixGamePluginActivity> first =
                Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup();
        // A second instance built while the first is alive must finish during setup, and its last
        // YSDK call must hand its intent over.
        SyrenixGamePluginActivity duplicate = Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup().get();
        assertTrue(duplicate.isFinishing());
        assertTrue(ysdkCalls().get(ysdkCalls().size() - 1).startsWith("handleIntent"));
        assertFalse(first.get().isFinishing());
        // Once the first instance is destroyed, a new one is no longer treated as a duplicate.
        first.pause().stop().destroy();

        ActivityController<SyrenixGamePluginActivity> again =
                Robolectric.buildActivity(SyrenixGamePluginActivity.class).setup();
        assertFalse(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void wxEntryHandsIntentToYsdkAndFinishes() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(entry.isFinishing());
        // No game activity is built in this test, so handleIntent is the first YSDK call logged.
        assertTrue(ysdkCalls().get(0).startsWith("handleIntent"));
    }
}
