/*
 * Stand-in for the app's call server, which is not part of this project and can't be had here.
 * It keeps each call's status in memory and serves only the routes the call page uses:
 *   GET  /rtc/call/{callId}         -> {"status":"..."}; a call not seen yet is RINGING
 *   POST /rtc/call/{callId}/accept  -> status ACCEPTED
 *   POST /rtc/call/{callId}/hangup  -> status ENDED
 * A request without the accessToken header gets 401. Start: java stubs/CallServer.java PORT
 * (listens on 127.0.0.1 only).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallServer {

    private static final Pattern ROUTE = Pattern.compile("/rtc/call/([^/]+)(?:/(accept|hangup))?/?");

    private static final Map<String, String> STATUS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rtc/call/", CallServer::handle);
        server.start();
        System.out.println("call server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        Matcher m = ROUTE.matcher(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        String token = ex.getRequestHeaders().getFirst("accessToken");
        if (token == null || token.isEmpty()) {
            reply(ex, 401, "{\"error\":\"missing accessToken\"}");
        } else if (!m.matches()) {
            reply(ex, 404, "{\"error\":\"not found\"}");
        } else if (m.group(2) == null && "GET".equals(method)) {
            reply(ex, 200, "{\"status\":\"" + STATUS.getOrDefault(m.group(1), "RINGING") + "\"}");
        } else if (m.group(2) != null && "POST".equals(method)) {
            String status = "accept".equals(m.group(2)) ? "ACCEPTED" : "ENDED";
            STATUS.put(m.group(1), status);
            reply(ex, 200, "{\"status\":\"" + status + "\"}");
        } else {
            reply(ex, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
