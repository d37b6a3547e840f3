/*
 * Stand-in for the messaging server that UwnWebService and WSUtils call, which can't be had here.
 * It listens on 127.0.0.1:80 under /kinita-server/, keeps its data in memory and serves the calls
 * that the client makes, with Basic credentials (device guid and password) where the client sends
 * them. The sender's side, for a run's own input:
 *   POST sender/message/{deviceGuid}      queues {subject, content, actions} for that device; a
 *                                         POST_RESPONSE action's "reply" ({message}, {displayUrl}
 *                                         or {phoneCall}) is what a post to its uri answers
 *   POST sender/application/{applicationId}  creates the application, or sets its settings;
 *                                         a device registers only to an application that exists
 * Alone: mvn -q test-compile exec:java (as root, for port 80).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingServer implements HttpHandler {

    public static final String URL = "http://json-sandbox.example:80/kinita-server/";
    private static final String PATH = "/kinita-server/";
    private static MessagingServer running;

    public final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final Map<String, JSONObject> replies = new HashMap<>();
    /** The form fields of each post to a POST_RESPONSE action's uri. */
    public final List<Map<String, String>> responses = new ArrayList<>();

    public static synchronized MessagingServer start() throws IOException {
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            running = new MessagingServer();
            server.createContext(PATH, running);
            server.start();
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Messaging server stand-in on http://127.0.0.1:80" + PATH);
    }

    public synchronized JSONObject queue(String deviceGuid, JSONObject message) throws JSONException {
        message.put("messageId", UUID.randomUUID().toString());
        message.put("time", System.currentTimeMillis());
        message.put("status", "SENT");
        message.put("deviceGuid", deviceGuid);
        JSONArray actions = message.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if ("POST_RESPONSE".equals(action.getString("type"))) {
                String id = UUID.randomUUID().toString();
                replies.put(id, (JSONObject) action.remove("reply"));
                action.getJSONObject("options").put("uri", URL + "response/" + id);
            }
        }
        messages.add(message);
        return message;
    }

    /** Creates or updates an application; null settings remove it. */
    public synchronized void setSettings(String applicationId, JSONObject applicationSettings) {
        settings.put(applicationId, applicationSettings);
    }

    public synchronized String status(String messageId) {
        for (JSONObject message : messages) {
            if (message.optString("messageId").equals(messageId)) {
                return message.optString("status");
            }
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            String device = authenticated(exchange);
            String call = path[0].equals("response") ? "response/" : path[0] + "/" + path[1];
            JSONObject answer = answer(call, path, body, device);
            if (answer == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"kinita\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    /** The answer to a call, null when it needs credentials that were not given right. */
    private JSONObject answer(String call, String[] path, String body, String device)
            throws JSONException {
        switch (call) {
        case "device/register": {
            JSONObject request = new JSONObject(body);
            if (settings.get(request.getString("applicationId")) == null) {
                return new JSONObject().put("status", "failure").put("message", "no such application");
            }
            JSONObject registered = new JSONObject();
            for (String key : new String[] { "applicationId", "pushNotificationId", "deviceType", "enabled" }) {
                registered.put(key, request.get(key));
            }
            registered.put("guid", UUID.randomUUID().toString());
            devices.put(registered.getString("guid"), registered);
            passwords.put(registered.getString("guid"), request.getString("password"));
            JSONObject answer = new JSONObject(registered.toString());
            if (request.getJSONObject("options").optBoolean("include_settings")) {
                answer.put("application", new JSONObject().put("settings",
                        settings.get(request.getString("applicationId"))));
            }
            return answer;
        }
        case "device/update": {
            if (device == null) {
                return null;
            }
            JSONObject request = new JSONObject(body);
            devices.get(device).put("enabled", request.getBoolean("enabled"))
                    .put("pushNotificationId", request.getString("pushNotificationId"));
            return devices.get(device);
        }
        case "message/query": {
            if (device == null || !device.equals(path[2])) {
                return null;
            }
            JSONArray results = new JSONArray();
            for (JSONObject message : messages) {
                if (device.equals(message.getString("deviceGuid")) && path[3].equals(message.getString("status"))) {
                    results.put(new JSONObject(message.toString()));
                    if ("SENT".equals(path[3])) {
                        message.put("status", "DELIVERED");
                    }
                }
            }
            return new JSONObject().put("results", results);
        }
        case "message/update": {
            if (device == null) {
                return null;
            }
            JSONObject request = new JSONObject(body);
            for (JSONObject message : messages) {
                if (device.equals(message.getString("deviceGuid"))
                        && message.getString("messageId").equals(request.getString("guid"))) {
                    message.put("status", request.getString("status"));
                    return new JSONObject().put("status", "success");
                }
            }
            return new JSONObject().put("status", "failure");
        }
        case "application/view":
            return device == null ? null : new JSONObject().put("settings", settings.get(path[2]));
        case "response/":
            if (!replies.containsKey(path[1])) {
                break;
            }
            Map<String, String> fields = new HashMap<>();
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
            }
            responses.add(fields);
            JSONObject reply = replies.get(path[1]);
            return new JSONObject(reply == null ? "{}" : reply.toString()).put("status", "success");
        case "sender/message":
            return queue(path[2], new JSONObject(body));
        case "sender/application":
            setSettings(path[2], new JSONObject(body));
            return new JSONObject().put("status", "success");
        }
        throw new IllegalArgumentException("no such call: " + call);
    }

    /** The device whose guid and password the request's Basic credentials give, or null. */
    private String authenticated(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        String password = passwords.get(credentials[0]);
        return password != null && credentials.length == 2 && password.equals(credentials[1])
                ? credentials[0] : null;
    }
}
