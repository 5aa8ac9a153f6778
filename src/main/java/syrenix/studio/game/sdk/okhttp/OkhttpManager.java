/*
 * OkHttp-backed IHttpManager. It builds the query URL, enqueues the call, and maps OkHttp's
 * outcome to onResponse or onError.
 */
package syrenix.studio.game.sdk.okhttp;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkhttpManager implements IHttpManager {
    /**
     * One client per manager, reused for every request it sends.
     */
    private final OkHttpClient client = new OkHttpClient();

    /** The callbacks run on OkHttp's own thread. */
    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // A bad URL is reported at once on the caller's thread, and onRequest is never called.
        if (httpUrl == null) {
            callback.onError("bad url " + url);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Call call = client.newCall(new Request.Builder().url(builder.build()).get().build());
        // Called before enqueue, so it always comes before onResponse and onError.
        callback.onRequest(new IRequest() {
        });
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read before the status check. A non-2xx reply discards the body
                    // and reports only the code, e.g. "HTTP 404".
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        callback.onResponse(body);
                    } else {
                        callback.onError("HTTP " + response.code());
                    }
                } finally {
                    // Closing in finally releases the response even when a callback throws.
                    response.close();
                }
            }
        });
    }
}
