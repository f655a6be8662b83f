/*
 * Stand-in for the app's servers, which can't be had here: the HTTP API (service.example and
 * api.example), the one-to-one relay (relay.example) and the group chat (anon1.service.example).
 * It does their work in memory, in the wire formats the app sends and parses. stubs/hosts points
 * those names at the addresses it listens on; start() runs it once per JVM.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServers {

    static class User {
        String name, password, email, bio, languages, token;
        byte[] photo;
    }

    static final Map<String, User> users = new ConcurrentHashMap<>();
    /** Every token handed out, a user's or an anonymous one, and the name it stands for. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final AtomicInteger anonCount = new AtomicInteger();
    static RelayServer relay;

    /** Starts the three servers once per JVM; the WebSocket servers can't free their ports. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("standin.started") != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StandInServers::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        relay = new RelayServer(new InetSocketAddress("127.0.0.2", 80));
        relay.start();
        new GroupChatServer(new InetSocketAddress("127.0.0.1", 8083)).start();
        System.setProperty("standin.started", "true");
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/images/profile_50/")) {
                User user = users.get(URLDecoder.decode(path.substring(19).replaceAll("\\.jpg$", ""), "UTF-8"));
                reply(ex, user == null || user.photo == null ? 404 : 200, "image/jpeg", user == null ? null : user.photo);
                return;
            }
            Map<String, Object> form = Forms.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Object answer = api(path.replaceFirst("^/api/1/", ""), form);
            if (answer == null) {
                reply(ex, 404, "text/plain", null);
            } else {
                reply(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            reply(ex, 500, "text/plain", null);
        }
    }

    static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    static JSONObject error(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    static User userOf(Object token) {
        String name = token == null ? null : tokens.get(token);
        return name == null ? null : users.get(name);
    }

    static Object api(String call, Map<String, Object> form) throws JSONException, IOException {
        String arg = call.contains("/") ? URLDecoder.decode(call.substring(call.indexOf('/') + 1), "UTF-8") : null;
        switch (call.contains("/") ? call.substring(0, call.indexOf('/')) : call) {
            case "create_user": {
                User user = new User();
                user.name = (String) form.get("username");
                synchronized (users) {
                    if (user.name == null || users.containsKey(user.name)) return error("username_not_available");
                    user.password = (String) form.get("password");
                    user.email = (String) form.get("email");
                    user.bio = (String) form.get("bio");
                    user.languages = (String) form.get("languages");
                    user.photo = (byte[]) form.get("photo");
                    user.token = newToken();
                    users.put(user.name, user);
                }
                tokens.put(user.token, user.name);
                return new JSONObject().put("token", user.token);
            }
            case "get_user_token": {
                User user = users.get(String.valueOf(form.get("username")));
                if (user == null || !user.password.equals(form.get("password"))) return error("wrong_username_or_password");
                return new JSONObject().put("token", user.token);
            }
            case "get_profile_info": {
                User user = userOf(form.get("token"));
                if (user == null) return error("invalid_token");
                return new JSONObject().put("username", user.name).put("email", user.email).put("bio", user.bio)
                        .put("languages", user.languages);
            }
            case "update_profile_info": {
                User user = userOf(form.get("token"));
                if (user == null) return error("invalid_token");
                user.bio = (String) form.get("bio");
                user.languages = (String) form.get("languages");
                if (form.get("photo") != null) user.photo = (byte[]) form.get("photo");
                return new JSONObject();
            }
            case "get_anon_token": {
                String name = "anon" + (1000 + anonCount.incrementAndGet());
                String token = newToken();
                tokens.put(token, name);
                return new JSONObject().put("username", name).put("token", token);
            }
            case "get_users_with_username":
            case "get_available_users":
            case "get_available_users_for_lang": {
                JSONArray list = new JSONArray();
                for (User user : users.values()) {
                    boolean match = arg == null
                            || (call.startsWith("get_users_with_username") ? user.name.contains(arg)
                            : ("," + user.languages + ",").contains("," + arg + ","));
                    if (match) {
                        list.put(new JSONObject().put("username", user.name).put("bio", user.bio)
                                .put("photo", "http://service.example/images/profile_50/" + user.name + ".jpg")
                                .put("online", relay.isOnline(user.name)));
                    }
                }
                return list;
            }
            default:
                return null;
        }
    }
}
