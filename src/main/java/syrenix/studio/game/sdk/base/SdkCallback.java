/*
 * Static helpers that turn an sdk result into a JSON string and send it to the game through
 * UnityPlayer.UnitySendMessage.
 */
package syrenix.studio.game.sdk.base;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands results to the game: the GameObject "GameSdk" gets OnLoginCallback, OnLogoutCallback or
 * OnPayCallback with a JSON message {"code": code, "msg": msg}.
 */
public class SdkCallback {
    public static final String GAME_OBJECT = "GameSdk";

    public static void doLoginCallback(int code, String msg) {
        send("OnLoginCallback", code, msg);
    }

    public static void doLogoutCallback(int code, String msg) {
        send("OnLogoutCallback", code, msg);
    }

    public static void doPayCallback(int code, String msg) {
        send("OnPayCallback", code, msg);
    }

    /**
     * For code 0 and msg "ok" the game gets {"code":0,"msg":"ok"}; a null msg leaves the msg key
     * out.
     */
    private static void send(String method, int code, String msg) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            message.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message.toString());
    }
}
