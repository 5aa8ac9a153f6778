// Stand-in for the game's server behind ysdk_payOrderURL and ysdk_notifyURL, written for this
// project: a small HTTP server on this machine that prints the fields of each form it is posted,
// keeps them for whoever watches, and answers 200 with the fields as a JSON object.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameServer {
    /** One form that the server received. */
    public static final class Post {
        public final String path;
        public final Map<String, String> fields;

        Post(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return path + " " + fields;
        }
    }

    private static HttpServer server;
    private static final LinkedBlockingQueue<Post> posts = new LinkedBlockingQueue<Post>();

    /** Listens on localhost at the port of url; a second call while it runs does nothing. */
    public static synchronized void start(String url) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Post post = new Post(exchange.getRequestURI().getPath(), fields);
                System.out.println("[game server] " + exchange.getRequestMethod() + " " + post);
                posts.add(post);
                byte[] answer = new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    /** The next post received, waiting at most timeoutMillis; null when none came. */
    public static Post nextPost(long timeoutMillis) throws InterruptedException {
        return posts.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** A field sent without "=" (a null value) is kept as "". */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }
}
