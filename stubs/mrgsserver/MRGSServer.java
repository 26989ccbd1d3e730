// Stand-in for the MRGS game server: a JDK HttpServer on 127.0.0.1 that answers each packet with JSON
// {"action": <the packet's GET action>, ...} computed from what it received, and keeps what it received.
package mrgsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MRGSServer {
    /** One request as the server got it: path, GET (query) and POST (form body) parameters. */
    public static class Received {
        public final String path;
        public final Map<String, String> get;
        public final Map<String, String> post;

        Received(String path, Map<String, String> get, Map<String, String> post) {
            this.path = path;
            this.get = get;
            this.post = post;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile Integer gdprVersion;
    private volatile Integer gdprDate;

    public MRGSServer(int port) throws Exception {
        server = bind(port);
        server.createContext("/", this::handle);
        server.start();
    }

    // the port may still be held by a server of another run that is stopping: wait for it, at most a minute
    private static HttpServer bind(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt >= 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public List<Received> received() {
        return received;
    }

    /** The GDPR agreement version and date the server answers the GDPRVersion packet with. */
    public void setGDPR(int version, int date) {
        gdprVersion = version;
        gdprDate = date;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            final Received request = new Received(exchange.getRequestURI().getPath(),
                    parse(exchange.getRequestURI().getRawQuery()), parse(read(exchange.getRequestBody())));
            received.add(request);
            final JSONObject answer = new JSONObject();
            answer.put("action", request.get.get("action"));
            if ("BankCheckReceipt".equals(request.get.get("action"))) {
                checkReceipt(request, answer);
            }
            if ("GDPRVersion".equals(request.get.get("action")) && gdprVersion != null) {
                answer.put("gdprVersion", gdprVersion);
                answer.put("gdprDate", gdprDate);
            }
            final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    // a receipt is accepted when it carries a transaction receipt
    private static void checkReceipt(Received request, JSONObject answer) throws Exception {
        final String receipt = request.post.get("transactionReceipt");
        if (receipt == null || receipt.isEmpty()) {
            answer.put("errorCode", 3);
            answer.put("errorText", "Receipt of " + request.get.get("sq") + " has no transaction receipt");
        } else {
            answer.put("sq", request.get.get("sq"));
            answer.put("transactionId", request.post.get("transactionId"));
        }
    }

    private static Map<String, String> parse(String form) throws Exception {
        final Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
