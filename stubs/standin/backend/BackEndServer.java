// Stand-in for the app's REST back end (not served here): JDK HTTP server on 127.0.0.1 over an in-memory store loaded from data.json, with the images beside it (named by id).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class BackEndServer {
    private static final String[] STATUS = {"好友", "已申请", "", "非好友", "本人"};
    private final HttpServer server;
    private final JsonObject data;

    private BackEndServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public static BackEndServer start() throws IOException {
        return new BackEndServer(JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin/backend/data.json")), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String token = ex.getRequestHeaders().getFirst("Authorization");
        token = token != null ? token.replace("Bearer ", "") : param(query, "access_token");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object out;
        synchronized (data) {
            JsonObject me = null;
            for (JsonElement u : data.getAsJsonArray("users")) {
                if (u.getAsJsonObject().get("token").getAsString().equals(token)) me = u.getAsJsonObject();
            }
            out = me == null ? 401 : route(ex.getRequestMethod() + " " + path, path.substring(1).split("/"), query, body, me);
        }
        if (out instanceof Integer) {
            ex.sendResponseHeaders((Integer) out, -1);
            return;
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private Object route(String call, String[] p, String query, String body, JsonObject me) throws IOException {
        String myId = me.get("id").getAsString();
        if (call.matches("GET /image/[^/]+/thumbnail")) return thumbnail(p[1], query);
        if (call.equals("GET /im/contacts")) {
            JsonArray a = new JsonArray();
            for (JsonElement id : me.getAsJsonArray("contacts")) {
                JsonObject u = user(id.getAsString()), c = new JsonObject();
                c.add("toUserId", u.get("id"));
                c.add("toAccount", u.get("account"));
                c.add("remark", u.get("name"));
                c.add("headImage", u.get("avatar"));
                a.add(c);
            }
            return a;
        }
        if (call.matches("DELETE /im/contacts/[^/]+")) {
            JsonObject u = user(p[2]);
            if (u == null) return 404;
            me.getAsJsonArray("contacts").remove(u.get("id"));
            u.getAsJsonArray("contacts").remove(me.get("id"));
            return true;
        }
        if (call.equals("POST /im/contacts/application")) {
            JsonObject u = user(JsonParser.parseString(body).getAsJsonObject().get("toUserId").getAsString());
            if (u == null) return 404;
            me.getAsJsonArray("applied").add(u.get("id"));
            return true;
        }
        if (call.equals("GET /im/groups/members/info")) {
            JsonObject u = user(param(query, "userId"));
            if (u == null) return 404;
            u = u.deepCopy();
            JsonElement id = u.get("id");
            int code = id.getAsString().equals(myId) ? 4 : me.getAsJsonArray("contacts").contains(id) ? 0 : me.getAsJsonArray("applied").contains(id) ? 1 : 3;
            JsonObject status = new JsonObject();
            status.addProperty("code", code);
            status.addProperty("name", STATUS[code]);
            u.add("status", status);
            for (String k : new String[]{"token", "contacts", "applied", "notices", "todo"}) u.remove(k);
            return u;
        }
        if (call.equals("GET /im/groups")) {
            JsonArray a = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("groups")) {
                JsonObject m = member(e.getAsJsonObject(), myId);
                if (m == null) continue;
                JsonObject g = e.getAsJsonObject().deepCopy();
                g.remove("members");
                g.add("notification", m.get("notification"));
                a.add(g);
            }
            return a;
        }
        if (call.equals("PUT /notices/correctBadge")) {
            int n = JsonParser.parseString(body).getAsJsonObject().get("badgeNum").getAsInt();
            me.addProperty("badge", n);
            return new JsonPrimitive(n + me.get("notices").getAsInt());
        }
        if (call.equals("GET /workflow/task/todo/count")) return me.get("todo");
        if (!call.matches("\\w+ /(im/groups|em/organization/org-group)/.*")) return 404;
        JsonObject g = null;
        for (JsonElement e : data.getAsJsonArray("groups")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(p[p[0].equals("im") ? 2 : 3])) g = e.getAsJsonObject();
        }
        if (g == null) return 404;
        JsonArray members = g.getAsJsonArray("members");
        switch (call.replace(g.get("id").getAsString(), "{id}")) {
            case "GET /em/organization/org-group/{id}":
                return g.get("org");
            case "GET /im/groups/{id}/members":
                JsonArray a = new JsonArray();
                for (JsonElement e : members) {
                    JsonObject u = user(e.getAsJsonObject().get("memberId").getAsString()), m = e.getAsJsonObject().deepCopy();
                    m.add("account", u.get("account"));
                    m.add("nickName", u.get("name"));
                    m.add("remark", u.get("name"));
                    m.add("avatar", u.get("avatar"));
                    if (m.get("memberId").equals(g.get("owner"))) { // 群主排第一
                        JsonArray b = new JsonArray();
                        b.add(m);
                        b.addAll(a);
                        a = b;
                    } else a.add(m);
                }
                return a;
            case "POST /im/groups/{id}/members":
                for (JsonElement s : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("memberIds")) {
                    JsonObject u = user(s.getAsString());
                    if (u == null || member(g, u.get("id").getAsString()) != null) continue;
                    JsonObject m = new JsonObject();
                    m.add("memberId", u.get("id"));
                    m.addProperty("notification", true);
                    members.add(m);
                }
                return true;
            case "DELETE /im/groups/{id}/members":
                members.remove(member(g, myId));
                return true;
            case "PUT /im/groups/{id}":
                g.add("groupName", JsonParser.parseString(body).getAsJsonObject().get("groupName"));
                return true;
            case "DELETE /im/groups/{id}":
                data.getAsJsonArray("groups").remove(g);
                return true;
        }
        if (call.matches("DELETE /im/groups/[^/]+/members/[^/]+")) {
            JsonObject u = user(p[4]);
            return u == null ? 404 : members.remove(member(g, u.get("id").getAsString()));
        }
        if (call.matches("PUT /im/groups/[^/]+/notification/(true|false)")) {
            member(g, myId).addProperty("notification", p[4].equals("true"));
            return true;
        }
        return 404;
    }

    // data.json 旁以 id 命名的图片，缩放到请求的 width/height
    private static Object thumbnail(String id, String query) throws IOException {
        File f = new File("stubs/standin/backend", id + ".png");
        if (!f.isFile()) return 404;
        BufferedImage src = ImageIO.read(f);
        String w = param(query, "width"), h = param(query, "height");
        BufferedImage img = new BufferedImage(w == null ? src.getWidth() : Integer.parseInt(w), h == null ? src.getHeight() : Integer.parseInt(h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private JsonObject user(String idOrAccount) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            if (o.get("id").getAsString().equals(idOrAccount) || o.get("account").getAsString().equals(idOrAccount)) return o;
        }
        return null;
    }

    private static JsonObject member(JsonObject group, String userId) {
        for (JsonElement m : group.getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("memberId").getAsString().equals(userId)) return m.getAsJsonObject();
        }
        return null;
    }

    private static String param(String query, String key) {
        if (query != null) for (String kv : query.split("&")) {
            if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
