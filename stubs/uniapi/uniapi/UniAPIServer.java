// Stand-in for the app's server (UniAPI), which can't be had here: a small working replacement,
// on loopback only, for the calls the app makes. Its licence calls always refuse, as a licence
// server's stand-in must. Tests and the README's start run it in-process.
package uniapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniAPIServer {

    /** What the server keeps: crash reports, feedbacks and purchases, each as its call's params. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public final List<JSONObject> feedbacks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> purchases = new CopyOnWriteArrayList<>();

    private final int major;
    private final int minor;
    private final String downloadUrl;
    private final String message;
    private HttpServer server;

    /** The newest version's number, download link and message, as the server announces them. */
    public UniAPIServer(int major, int minor, String downloadUrl, String message) {
        this.major = major;
        this.minor = minor;
        this.downloadUrl = downloadUrl;
        this.message = message;
    }

    /** Listens on 127.0.0.1 at the given port, any free one for 0. */
    public UniAPIServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!"run".equals(query.get("UniAPI"))) {
                answer = error("Not a UniAPI call");
            } else {
                String arguments = form.get("arguments");
                JSONObject params = arguments == null ? new JSONObject()
                        : new JSONObject(arguments).optJSONObject("0");
                answer = call(form.get("controller") + "." + form.get("method"),
                        params == null ? new JSONObject() : params);
            }
        } catch (JSONException e) {
            answer = error("Bad arguments: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject call(String name, JSONObject params) throws JSONException {
        JSONObject content = new JSONObject();
        switch (name) {
            case "Update.log":
                logs.add(params);
                content.put("log_id", logs.size());
                break;
            case "Update.checkNewVersion2":
                content.put("major", major).put("minor", minor)
                        .put("download_url", downloadUrl).put("message", message)
                        // The licence check refuses every premium order id it is sent.
                        .put("disable_premium", params.optString("last_premium_order_id").length() > 0);
                break;
            case "Update.feedbackSave":
                feedbacks.add(params);
                content.put("feedback_id", feedbacks.size());
                break;
            case "Licence.purchaseSave":
                purchases.add(params);
                content.put("purchase_id", purchases.size());
                break;
            case "Licence.couponCheck":
                // No coupon is ever valid here.
                content.put("order_id", "");
                break;
            default:
                return error("Unknown call " + name);
        }
        return new JSONObject().put("status", "OK").put("content", content);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "ERROR").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) return result;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
