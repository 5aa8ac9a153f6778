/*
 * Contract for an asynchronous GET that reports through a three-step callback, so callers get a
 * request handle before any result.
 */
package syrenix.studio.game.sdk.okhttp;

import java.util.Map;

public interface IHttpManager {
    /** onRequest comes before the request is sent, then onResponse or onError. */
    interface Callback {
        void onRequest(IRequest request);

        void onResponse(String data);

        void onError(String errorMsg);
    }

    /** GETs url with params, when given, as query parameters. */
    void asyncGet(String url, Map<String, String> params, Callback callback);
}
