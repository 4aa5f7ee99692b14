// Stand-in for the messenger backend (not the real server): the REST endpoints and the WebSocket
// the app calls, on one local port, built on okhttp's MockWebServer with a Dispatcher that does the
// work. State is in memory; Ed25519 signatures are checked with the public keys devices registered.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessengerServer extends Dispatcher {
    private static final byte[] X509_ED25519 = Base64.getDecoder().decode("MCowBQYDK2VwAyEA"); // 302a300506032b6570032100
    private final MockWebServer web = new MockWebServer();
    private final Map<String, JSONObject> devices = new HashMap<>();   // device_id -> {public_key, nickname}
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();   // device_id -> its newest socket
    private final Map<String, String> sessions = new HashMap<>();     // session_id -> "" (pending) or device_id
    private long lastTs;

    public static MessengerServer start() throws IOException { return start(0); }

    public static MessengerServer start(int port) throws IOException {
        MessengerServer s = new MessengerServer();
        s.web.setDispatcher(s);
        s.web.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public String url() { return "http://127.0.0.1:" + web.getPort(); }

    public void close() throws IOException { web.shutdown(); }

    public static void main(String[] args) throws Exception {
        MessengerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        HttpUrl u = r.getRequestUrl();
        try {
            if (u.encodedPath().equals("/ws")) return socket(u.queryParameter("device_id"), u.queryParameter("since"));
            JSONObject b = "POST".equals(r.getMethod()) ? new JSONObject(r.getBody().readUtf8()) : new JSONObject();
            synchronized (this) {
                switch (u.encodedPath()) {
                    case "/device/register": return register(b);
                    case "/device/lookup": return lookup(u.queryParameter("device_id"), u.queryParameter("nickname"));
                    case "/msg/send": return send(b);
                    case "/msg/list": return list(u);
                    case "/msg/chats": return chats(u.queryParameter("device_id"));
                    case "/msg/delivered": return mark(b, "delivered_at", "message_delivered");
                    case "/msg/read": return mark(b, "read_at", "message_read");
                    case "/web/session": return webSession();
                    case "/web/approve": return approve(b);
                    case "/call/signal": return signal(b);
                    default: return error(404, "Not found");
                }
            }
        } catch (Exception e) {
            return error(400, "Bad request: " + e.getMessage());
        }
    }

    private MockResponse register(JSONObject b) throws Exception {
        String id = b.getString("device_id"), pk = b.getString("public_key"), nick = b.optString("nickname", "");
        JSONObject known = devices.get(id);
        String key = known != null ? known.getString("public_key") : pk;
        if (!verify(key, id + pk + nick, b.optString("signature"))) return error(401, "Unauthorized");
        if (nick.isEmpty()) {
            if (known == null) return error(400, "nickname required");
            return ok(new JSONObject().put("ok", true).put("nickname", known.getString("nickname")));
        }
        if (!nick.matches("\\p{IsCyrillic}+")) return error(400, "Nickname must contain only Cyrillic letters");
        String owner = byNickname(nick);
        if (owner != null && !owner.equals(id)) return error(409, "Nickname already taken");
        devices.put(id, new JSONObject().put("public_key", key).put("nickname", nick));
        return ok(new JSONObject().put("ok", true).put("device_id", id).put("nickname", nick));
    }

    private MockResponse lookup(String id, String nick) throws Exception {
        if (id == null && nick != null) id = byNickname(nick);
        JSONObject d = id == null ? null : devices.get(id);
        if (d == null) return ok(new JSONObject().put("found", false));
        return ok(new JSONObject().put("found", true).put("device_id", id).put("nickname", d.getString("nickname")));
    }

    private MockResponse send(JSONObject b) throws Exception {
        String from = b.getString("sender_id"), to = b.getString("receiver_id"), text = b.getString("ciphertext");
        if (!verify(keyOf(from), from + to + text, b.optString("signature"))) return error(401, "Unauthorized");
        if (!devices.containsKey(to)) return error(404, "Receiver not found");
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        JSONObject m = new JSONObject().put("id", messages.size() + 1).put("sender_id", from).put("receiver_id", to)
            .put("ciphertext", text).put("timestamp", lastTs).put("delivered_at", JSONObject.NULL).put("read_at", JSONObject.NULL);
        messages.add(m);
        push(to, "new_message", withNickname(m));
        if (!to.equals(from)) push(from, "new_message", withNickname(m));
        return ok(new JSONObject().put("ok", true).put("id", m.getLong("id")).put("timestamp", lastTs));
    }

    private MockResponse list(HttpUrl u) throws Exception {
        String a = u.queryParameter("sender_id"), c = u.queryParameter("receiver_id"), limit = u.queryParameter("limit");
        List<JSONObject> chat = new ArrayList<>();
        for (JSONObject m : messages) if (between(m, a, c)) chat.add(m);
        int n = limit == null ? chat.size() : Math.min(chat.size(), Integer.parseInt(limit));
        return ok(new JSONObject().put("messages", new JSONArray(chat.subList(chat.size() - n, chat.size()))));
    }

    private MockResponse chats(String me) throws Exception {
        Map<String, JSONObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (JSONObject m : messages) {
            String from = m.getString("sender_id"), to = m.getString("receiver_id");
            if (!from.equals(me) && !to.equals(me)) continue;
            String peer = from.equals(me) ? to : from;
            last.remove(peer);
            last.put(peer, m);
            if (to.equals(me) && !from.equals(me) && m.isNull("read_at")) unread.merge(peer, 1, Integer::sum);
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : last.entrySet()) {
            JSONObject m = e.getValue();
            out.add(0, new JSONObject().put("peer_id", e.getKey()).put("nickname", nicknameOf(e.getKey()))
                .put("last_ciphertext", m.getString("ciphertext")).put("timestamp", m.getLong("timestamp"))
                .put("unread_count", unread.getOrDefault(e.getKey(), 0)).put("last_sender_id", m.getString("sender_id"))
                .put("last_delivered_at", m.get("delivered_at")).put("last_read_at", m.get("read_at")));
        }
        return ok(new JSONObject().put("chats", new JSONArray(out)));
    }

    private MockResponse mark(JSONObject b, String field, String event) throws Exception {
        String me = b.getString("device_id");
        JSONArray ids = b.getJSONArray("message_ids");
        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length(); i++) {
            int idx = (int) ids.getLong(i) - 1;
            if (idx < 0 || idx >= messages.size()) continue;
            JSONObject m = messages.get(idx);
            if (!m.getString("receiver_id").equals(me) || !m.isNull(field)) continue;
            m.put(field, now);
            push(m.getString("sender_id"), event, new JSONObject().put("message_id", idx + 1).put(field, now));
        }
        return ok(new JSONObject().put("ok", true));
    }

    private MockResponse webSession() throws Exception {
        String id = UUID.randomUUID().toString();
        sessions.put(id, "");
        return ok(new JSONObject().put("session_id", id));
    }

    private MockResponse approve(JSONObject b) throws Exception {
        String id = b.getString("session_id"), device = b.getString("device_id");
        if (!"".equals(sessions.get(id))) return error(404, "No pending session");
        if (!devices.containsKey(device)) return error(404, "Unknown device");
        sessions.put(id, device);
        return ok(new JSONObject().put("ok", true));
    }

    private MockResponse signal(JSONObject b) throws Exception {
        String from = b.getString("from_id"), to = b.getString("to_id"), kind = b.getString("kind");
        if (!verify(keyOf(from), from + to + kind, b.optString("signature"))) return error(401, "Unauthorized");
        String nick = b.optString("from_nickname", "");
        push(to, kind, new JSONObject().put("from_id", from).put("from_nickname", nick.isEmpty() ? nicknameOf(from) : nick)
            .put("data", b.opt("payload")));
        return ok(new JSONObject().put("ok", true));
    }

    private MockResponse socket(String device, String since) {
        long from = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                synchronized (MessengerServer.this) {
                    sockets.put(device, ws);
                    try {
                        for (JSONObject m : messages)
                            if (m.getLong("timestamp") > from && between(m, device, device)) send(ws, "new_message", withNickname(m));
                    } catch (Exception e) { ws.close(1011, e.getMessage()); }
                }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); gone(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { gone(ws); }
            private void gone(WebSocket ws) {
                synchronized (MessengerServer.this) { sockets.remove(device, ws); }
            }
        });
    }

    private void push(String device, String kind, JSONObject payload) throws Exception {
        WebSocket ws = sockets.get(device);
        if (ws != null) send(ws, kind, payload);
    }

    private static void send(WebSocket ws, String kind, JSONObject payload) throws Exception {
        ws.send(new JSONObject().put("kind", kind).put("payload", payload).toString());
    }

    /** True for a message between a and c in either direction; a == c means any message of a. */
    private static boolean between(JSONObject m, String a, String c) throws Exception {
        String s = m.getString("sender_id"), r = m.getString("receiver_id");
        return (s.equals(a) || r.equals(a)) && (s.equals(c) || r.equals(c));
    }

    private JSONObject withNickname(JSONObject m) throws Exception {
        return new JSONObject(m.toString()).put("from_nickname", nicknameOf(m.getString("sender_id")));
    }

    private String byNickname(String nick) throws Exception {
        for (Map.Entry<String, JSONObject> e : devices.entrySet())
            if (e.getValue().getString("nickname").equalsIgnoreCase(nick)) return e.getKey();
        return null;
    }

    private String nicknameOf(String id) throws Exception {
        JSONObject d = devices.get(id);
        return d == null ? "" : d.getString("nickname");
    }

    private String keyOf(String id) throws Exception {
        JSONObject d = devices.get(id);
        return d == null ? null : d.getString("public_key");
    }

    static boolean verify(String publicKeyB64, String data, String signatureB64) {
        try {
            byte[] raw = Base64.getDecoder().decode(publicKeyB64);
            if (raw.length != 32) return false;
            byte[] der = Arrays.copyOf(X509_ED25519, 44);
            System.arraycopy(raw, 0, der, 12, 32);
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der)));
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }

    private static MockResponse ok(JSONObject body) { return json(200, body.toString()); }

    private static MockResponse error(int code, String text) { return json(code, "{\"error\":" + JSONObject.quote(text) + "}"); }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}
