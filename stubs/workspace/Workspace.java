/*
 * A stand-in for the workspace API that Cloud talks to (Cloud.BASE), which cannot be had here.
 * It serves the address of the cloud.base property on the JDK's HTTP server and answers Cloud's
 * calls from its own state: the workspace in stubs/workspace.json, the keys it has handed out,
 * the events it has taken and who they brought on site.
 */
package workspace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Workspace implements HttpHandler {

    private JSONObject data;
    private final Map<String, String> keys = new HashMap<>();
    private final Set<String> guids = new HashSet<>();
    /** Who is on site, by name, with the card that brought them and when. */
    private final Map<String, JSONObject> onsite = new LinkedHashMap<>();

    /**
     * Starts the stand-in once for the JVM (its server stays in the system properties, as test
     * classes may be loaded more than once), and sets its workspace back to the data file.
     */
    public static synchronized void start() throws Exception {
        Runnable reset = (Runnable) System.getProperties().get("workspace.reset");
        if (reset == null) {
            Workspace w = new Workspace();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    URI.create(System.getProperty("cloud.base")).getPort()), 0);
            s.createContext("/", w);
            s.start();
            reset = w::load;
            System.getProperties().put("workspace.server", s);
            System.getProperties().put("workspace.reset", reset);
        }
        reset.run();
    }

    private synchronized void load() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/workspace.json")),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        keys.clear();
        guids.clear();
        onsite.clear();
    }

    @Override
    public void handle(HttpExchange x) {
        try {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject r = answer(q, body);
            byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(r.optBoolean("ok") ? 200 : 403, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private synchronized JSONObject answer(Map<String, String> q, String body) throws Exception {
        String action = q.getOrDefault("action", "");
        if (action.equals("enrol")) {
            String role = data.getJSONObject("codes").optString(q.getOrDefault("site", ""), "");
            if (role.isEmpty()) return refuse("That code does not belong to a workspace.");
            String key = UUID.randomUUID().toString();
            keys.put(key, role);
            return ok(role).put("key", key);
        }
        String role = keys.get(q.getOrDefault("key", ""));
        if (role == null) return refuse("This device is not enrolled.");
        JSONArray cards = data.getJSONArray("cards");
        switch (action) {
            case "ping":
                return ok(role);
            case "sync": {
                JSONArray list = new JSONArray(), routines = new JSONArray();
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject c = cards.getJSONObject(i);
                    list.put(new JSONObject().put("uid", c.getString("uid")).put("name", c.getString("name")));
                    if (c.has("action")) {
                        routines.put(new JSONObject().put("uid", c.getString("uid")).put("action", c.getString("action")));
                    }
                }
                return ok(role).put("cards", list).put("routines", routines);
            }
            case "desk": {
                JSONArray expected = new JSONArray(), bookings = data.getJSONArray("bookings");
                for (int i = 0; i < bookings.length(); i++) {
                    JSONObject b = bookings.getJSONObject(i);
                    if (!onsite.containsKey(b.getString("name"))) expected.put(b);
                }
                return ok(role).put("onsite", new JSONArray(onsite.values())).put("expected", expected);
            }
            case "verify": {
                JSONObject account = new JSONObject(body);
                String pass = data.getJSONObject("accounts").optString(account.optString("username"), "");
                return !pass.isEmpty() && pass.equals(account.optString("password"))
                        ? ok(role) : refuse("Unknown console account.");
            }
            case "event": {
                JSONArray events = new JSONObject(body).getJSONArray("events"), announced = new JSONArray();
                int taken = 0, already = 0;
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    if (!guids.add(e.getString("guid"))) { already++; continue; }
                    taken++;
                    if (!"seen".equals(e.optString("kind"))) continue;
                    for (int j = 0; j < cards.length(); j++) {
                        JSONObject c = cards.getJSONObject(j);
                        String name = c.getString("name");
                        if (!c.getString("uid").equals(e.optString("uid")) || onsite.containsKey(name)) continue;
                        String since = new SimpleDateFormat("HH:mm").format(new Date(e.getLong("at")));
                        onsite.put(name, new JSONObject().put("name", name)
                                .put("host", c.optString("host", "")).put("since", since));
                        announced.put(name);
                    }
                }
                return new JSONObject().put("ok", true).put("taken", taken)
                        .put("already", already).put("announced", announced);
            }
            default:
                return refuse("Unknown action.");
        }
    }

    private JSONObject ok(String role) throws Exception {
        return new JSONObject().put("ok", true).put("site", data.getString("site")).put("role", role);
    }

    private static JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message);
    }
}
