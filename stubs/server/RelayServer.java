/*
 * Part of the stand-in for the app's servers (see StandInServers): the one-to-one relay. A socket
 * that sends {"token":t} is bound to t's name; m|{"f","t","m"} goes unchanged to every socket
 * bound to t.
 */
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RelayServer extends WebSocketServer {

    private final Map<WebSocket, String> names = new ConcurrentHashMap<>();

    RelayServer(InetSocketAddress address) {
        super(address);
    }

    boolean isOnline(String name) {
        return names.containsValue(name);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        names.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            if (message.startsWith("m|")) {
                String to = new JSONObject(message.substring(2)).getString("t");
                for (Map.Entry<WebSocket, String> entry : names.entrySet()) {
                    if (entry.getValue().equals(to) && entry.getKey().isOpen()) entry.getKey().send(message);
                }
            } else {
                String name = StandInServers.tokens.get(new JSONObject(message).getString("token"));
                if (name != null) names.put(conn, name);
            }
        } catch (JSONException e) {
            conn.send("error|" + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
