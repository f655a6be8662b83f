/*
 * Part of the stand-in for the app's servers (see StandInServers): the group chat. A socket signs
 * in with melon_auth|melon|<token>, joins a room with enter_room|<room>, and sends m|{"f","r","m"}
 * to everyone in room r, at most one message a second.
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

class GroupChatServer extends WebSocketServer {

    static class Member {
        String username, room;
        long lastMessage;
    }

    private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();

    GroupChatServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        members.put(conn, new Member());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = members.remove(conn);
        if (member != null && member.room != null) sendCount(member.room);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Member member = members.get(conn);
        String[] parts = message.split("\\|", 2);
        if (member == null || parts.length < 2) return;
        if (parts[0].equals("melon_auth")) {
            String[] auth = parts[1].split("\\|", 2);
            String name = auth.length < 2 ? null : StandInServers.tokens.get(auth[1]);
            if (name != null && StandInServers.users.containsKey(name)) {
                member.username = name;
                conn.send("melon_auth_username|melon." + name);
            }
        } else if (parts[0].equals("enter_room")) {
            String left = member.room;
            member.room = parts[1];
            if (left != null && !left.equals(member.room)) sendCount(left);
            sendCount(member.room);
        } else if (parts[0].equals("m") && member.username != null) {
            long now = System.currentTimeMillis();
            if (now - member.lastMessage < 1000) {
                conn.send("send_message|error_flood_control");
                return;
            }
            member.lastMessage = now;
            try {
                JSONObject msg = new JSONObject(parts[1]).put("f", "melon." + member.username);
                sendToRoom(msg.getString("r"), "m|" + msg);
            } catch (JSONException e) {
                conn.send("send_message|error");
            }
        }
    }

    private void sendCount(String room) {
        int count = 0;
        for (Member member : members.values()) {
            if (room.equals(member.room)) count++;
        }
        sendToRoom(room, "count|" + count);
    }

    private void sendToRoom(String room, String message) {
        for (Map.Entry<WebSocket, Member> entry : members.entrySet()) {
            if (room.equals(entry.getValue().room) && entry.getKey().isOpen()) entry.getKey().send(message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
