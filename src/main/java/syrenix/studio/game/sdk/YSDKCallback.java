/*
 * Receives YSDK login, wake-up, relation, Bugly and anti-addiction callbacks on behalf of the
 * shared CFGameSdk instance. A successful login copies the returned credentials into that instance
 * and persists "openid&loginType" and the access token through SdkRoot. Most failure flags log out
 * and report code 12 to the game through SdkCallback. Anti-addiction notices are forwarded to
 * CFGameSdk.executeInstruction.
 */
package syrenix.studio.game.sdk;

import android.util.Log;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import syrenix.studio.game.sdk.base.SdkCallback;

public class YSDKCallback implements UserListener, BuglyListener, AntiAddictListener, AntiRegisterWindowCloseListener {

  /**
   * Shared SDK state set once by the constructor; every successful login overwrites its credential
   * fields, so later calls read the most recent session.
   */
  CFGameSdk gameSDK;

  public YSDKCallback(CFGameSdk gameSDK) {
    this.gameSDK = gameSDK;
  }

  /** 用于接受返回的登陆结果 */
  public void OnLoginNotify(UserLoginRet ret) {
    Log.i("GameSdk", "OnLoginNotify=" + ret.flag);
    // Flag 0 is the only success path. Every listed nonzero flag except 3103 ends with a logout
    // and doLoginCallback(12, ...).
    switch (ret.flag) {
      case 0:
        Log.i("GameSdk", "登录成功=" + ret.toString());
        gameSDK.openid = ret.open_id;
        gameSDK.access_token = ret.getAccessToken();
        gameSDK.pf = ret.pf;
        gameSDK.pfkey = ret.pf_key;
        gameSDK.refresh_token = ret.getRefreshToken();
        gameSDK.paytoken = ret.getPayToken();
        gameSDK.platform = ret.platform;
        // The platform code is mapped to a label that becomes part of the stored user name. 2
        // gives "WX", 1 gives "QQ", and any other value gives "unknow".
        if (ret.platform == 2) {
          gameSDK.loginType = "WX";
        } else if (ret.platform == 1) {
          gameSDK.loginType = "QQ";
        } else {
          gameSDK.loginType = "unknow";
        }
        // For example, openid "abc" with platform 1 is stored as "abc&QQ", while the access token
        // is stored separately as the password.
        SdkRoot.setStringData("userName", gameSDK.openid + "&" + gameSDK.loginType);
        SdkRoot.setStringData("password", gameSDK.access_token);

        // Only getLoginType() 0 sends success code 10 to the game. Other login types still refresh
        // the stored credentials but send no callback.
        if (ret.getLoginType() == 0) {
          SdkCallback.doLoginCallback(10, "登录成功");
        }

        // Anti-addiction timing is started for every successful login except login type 2.
        if (ret.getLoginType() != 2) {
          YSDKApi.setAntiAddictGameStart();
        }

        break;
      case 1001:
        {
          SdkRoot.ShowToast("用户取消授权，请重试");
          // Each failure branch logs out before reporting code 12, so the game is told of the
          // failure only after the SDK session is ended.
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 1002:
        {
          SdkRoot.ShowToast("QQ登录失败，请重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 1003:
        {
          SdkRoot.ShowToast("QQ登录异常，请重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 1004:
        {
          SdkRoot.ShowToast("手机未安装手Q，请安装后重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 1005:
        {
          SdkRoot.ShowToast("手机手Q版本太低，请升级后重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }

      case 2000:
        {
          SdkRoot.ShowToast("手机未安装微信，请安装后重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }

      case 2001:
        {
          SdkRoot.ShowToast("手机微信版本太低，请升级后重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 2002:
        {
          SdkRoot.ShowToast("用户取消授权，请重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 2003:
        {
          SdkRoot.ShowToast("用户拒绝了授权，请重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 2004:
        {
          SdkRoot.ShowToast("微信登录失败，请重试");
          YSDKApi.logout();
          // Same handling as the other failures; only the callback message differs.
          SdkCallback.doLoginCallback(12, "微信登录失败");
          break;
        }
      // 3103 does nothing at all.
      case 3100:
        {
          // Flag 3100 fails without showing a toast.
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 3101:
        {
          SdkRoot.ShowToast("您的账号没有进行实名认证，请实名认证后重试");
          YSDKApi.logout();
          // Unlike most failures, the toast text is also passed to the game as the callback
          // message.
          SdkCallback.doLoginCallback(
              12, "您的账号没有进行实名认证，请实名认证后重试");
          break;
        }

      case 3104:
        {
          SdkRoot.ShowToast("免登录校验失败，请重启重试");
          YSDKApi.logout();
          SdkCallback.doLoginCallback(12, "登录失败");
          break;
        }
      case 3103:
        {
          break;
        }

      // Unlisted flags show a generic toast, log out and report a failed login.
      default:
        SdkRoot.ShowToast("登录失败，请重试");
        YSDKApi.logout();
        SdkCallback.doLoginCallback(12, "登录失败");
    }
  }

  /** 用于接受被挂起的手Q拉起游戏事件 */
  public void OnWakeupNotify(WakeupRet ret) {
    // Wake-up events are only logged and do not change any login state.
    Log.i("GameSdk", "OnWakeupNotify");
  }

  /*
   *  用于接收拉取微信/手Q好友列表的结果回调
   */
  public void OnRelationNotify(UserRelationRet ret) {
    Log.i("GameSdk", "OnRelationNotify");
  }

  /*
   *  游戏Crash时上报Bugly时，将获取游戏自定义拓展信息
   */
  public String OnCrashExtMessageNotify() {
    Log.i("GameSdk", "OnCrashExtMessageNotify");
    // Returning null attaches no extra text to Bugly crash reports; the binary variant below does
    // the same for data.
    return null;
  }

  /*
   *  游戏Crash时上报Bugly时，将获取游戏自定义拓展二进制数据
   */
  public byte[] OnCrashExtDataNotify() {
    Log.i("GameSdk", "OnCrashExtDataNotify");
    return null;
  }

  /** 实名注册页面关闭回调 */
  @Override
  public void onWindowClose() {
    // Closing the real-name window only shows a toast; it neither logs out nor calls back to the
    // game.
    SdkRoot.ShowToast("请重新登录游戏");
  }

  /** 用户防沉迷不合法回调 */
  @Override
  public void onLoginLimitNotify(AntiAddictRet ret) {
    // Only notices with ret 0 are acted on; any other value is silently ignored.
    if (ret.ret == 0) {
      CFGameSdk.executeInstruction(ret);
    }
  }

  /** 用户防沉迷连续游戏时间回调 */
  @Override
  public void onTimeLimitNotify(AntiAddictRet ret) {
    // Same rule as onLoginLimitNotify: continuous-play notices are forwarded only when ret is 0.
    if (ret.ret == 0) {
      CFGameSdk.executeInstruction(ret);
    }
  }
}
