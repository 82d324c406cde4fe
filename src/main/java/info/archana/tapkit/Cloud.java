package info.archana.tapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the TapKit workspace API: enrolment, registry sync, the desk
 * summary, online verification and the event log.
 *
 * <p>Every call fails soft: no network, a timeout, an HTTP error or a
 * non-JSON answer gives a null, a message or {@code false}, never an exception.
 */
public final class Cloud {

    public static final String BASE = System.getProperty("cloud.base", "https://tapkit.example/tapkit/TK_Api.ashx");

    private static final String PREFS = "tapkit_cloud";
    /**
     * A call can wait up to 8 s to connect and 15 s for each blocking read.
     */
    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 15000;

    private Cloud() { }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- enrolment state ----

    public static boolean joined(Context c) { return !key(c).isEmpty(); }

    public static String key(Context c) { return sp(c).getString("key", ""); }

    public static String siteName(Context c) { return sp(c).getString("site", ""); }

    /**
     * Without a stored role the device counts as a reader.
     */
    public static String role(Context c) { return sp(c).getString("role", "reader"); }

    public static long lastSync(Context c) { return sp(c).getLong("synced", 0L); }

    /**
     * Clears the key, site, role and sync time together, so joined() turns false.
     */
    public static void leave(Context c) { sp(c).edit().clear().apply(); }

    // ---- enrolment ----

    /**
     * Redeem a site code. Returns null on enrolment, a message otherwise.
     */
    public static String join(Context c, String code, String label) {
        String url = BASE + "?action=enrol&site=" + enc(code)
                + "&label=" + enc(label)
                + "&platform=android&version=" + enc(BuildConfig.VERSION_NAME);
        JSONObject r = get(url);
        if (r == null) return "No answer from the workspace. Check the connection.";
        if (!r.optBoolean("ok", false))
            return r.optString("message", "That code was refused.");
        // An ok answer without a key stores an empty key, so joined() still reports false.
        sp(c).edit()
                .putString("key", r.optString("key", ""))
                .putString("site", r.optString("site", ""))
                .putString("role", r.optString("role", "reader"))
                .apply();
        return null;
    }

    /** Confirm the enrolment still stands and refresh the site name and role. */
    public static String ping(Context c) {
        if (!joined(c)) return "Not in a workspace.";
        JSONObject r = get(BASE + "?action=ping&key=" + enc(key(c)));
        if (r == null) return "No answer from the workspace.";
        if (!r.optBoolean("ok", false))
            return r.optString("message", "This device is no longer enrolled.");
        // Fields the answer leaves out keep their stored values.
        sp(c).edit()
                .putString("site", r.optString("site", siteName(c)))
                .putString("role", r.optString("role", role(c)))
                .apply();
        return null;
    }

    /**
     * Pull the registry and routines in one call and store them locally.
     * Returns null on success, a message otherwise.
     */
    public static String sync(Context c, Db db) {
        if (!joined(c)) return "Not in a workspace.";
        JSONObject r = get(BASE + "?action=sync&key=" + enc(key(c)));
        if (r == null) return "No answer from the workspace.";
        if (!r.optBoolean("ok", false))
            return r.optString("message", "Sync was refused.");
        try {
            int n = db.replaceCloudCards(
                    r.optJSONArray("cards"), r.optJSONArray("routines"));
            sp(c).edit()
                    .putString("site", r.optString("site", siteName(c)))
                    .putString("role", r.optString("role", role(c)))
                    .putLong("synced", n < 0 ? lastSync(c) : System.currentTimeMillis())
                    .apply();
            return n < 0 ? "Could not store the registry." : null;
        } catch (Exception e) {
            return "Could not read the registry.";
        }
    }

    // ---- the screen ----

    /**
     * The desk summary for the scanner screen. Returns null when not
     * enrolled, offline, or refused.
     */
    public static JSONObject desk(Context c) {
        if (!joined(c) || !online(c)) return null;
        try {
            JSONObject r = get(BASE + "?action=desk&key=" + enc(key(c)));
            return (r != null && r.optBoolean("ok", false)) ? r : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- online verification ----

    /**
     * The server's ruling on the spot. Returns true only for an explicit
     * {@code {"ok":true}}; everything else, including silence, returns false.
     */
    public static boolean verify(Context c, String username, String password) {
        // When offline or not enrolled this returns false without a request, so callers cannot
        // tell this from a refusal.
        if (!joined(c) || !online(c)) return false;
        try {
            // The account travels in the body of a POST, never in the address.
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            JSONObject r = post(BASE + "?action=verify&key=" + enc(key(c)), body.toString());
            return r != null && r.optBoolean("ok", false);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the event log ----

    /**
     * Post up to 100 queued events to the workspace event log. Events are
     * dropped from the outbox only after the server accepts the batch.
     *
     * <p>Returns 0 when the outbox is empty, the number of events the server
     * took or already had, or -1 when not enrolled, offline, or the post failed.
     */
    public static int push(Context c, Db db) {
        if (!joined(c) || !online(c)) return -1;
        // At most 100 rows go per call; the rest wait for later pushes.
        List<String[]> rows = db.outbox(100);
        if (rows.isEmpty()) return 0;
        try {
            JSONArray evs = new JSONArray();
            for (String[] e : rows) {
                JSONObject ev = new JSONObject();
                ev.put("guid", e[0]);
                ev.put("uid", e[1]);
                ev.put("at", e[2]);
                ev.put("kind", e[3]);
                ev.put("result", e[4]);
                ev.put("detail", e[5]);
                evs.put(ev);
            }
            JSONObject body = new JSONObject();
            body.put("events", evs);
            JSONObject r = post(BASE + "?action=event&key=" + enc(key(c)),
                    body.toString());
            if (r == null || !r.optBoolean("ok", false)) return -1;

            // Speak any names the server announced.
            JSONArray say = r.optJSONArray("announced");
            if (say != null) for (int i = 0; i < say.length(); i++)
                Announce.say(c, say.optString(i, ""));

            // Every row in the batch is dropped once the server answers ok, whatever the taken and
            // already counts say. Any failure before this loop returns -1 and keeps all rows for
            // the next push.
            for (String[] e : rows) db.dropOutbox(e[0]);
            // For example, 7 taken and 3 already held gives 10.
            return r.optInt("taken", 0) + r.optInt("already", 0);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean online(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // This only tells that a network is connected, not that the workspace answers.
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- HTTP ----

    private static String enc(String s) {
        try {
            // A null value is sent as an empty parameter. UTF-8 is always supported, so the
            // fallback should not be reached.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject get(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(CONNECT_MS);
            con.setReadTimeout(READ_MS);
            con.setRequestProperty("Accept", "application/json");
            return read(con);
        } catch (Exception e) {
            return null;
        } finally {
            // The body is fully read before this runs, so disconnecting here loses nothing.
            if (con != null) con.disconnect();
        }
    }

    private static JSONObject post(String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(CONNECT_MS);
            con.setReadTimeout(READ_MS);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = con.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in Content-Type.
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            return read(con);
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Null on any failure, including a non-JSON answer or a missing body. */
    private static JSONObject read(HttpURLConnection con) {
        try {
            int code = con.getResponseCode();
            // Error statuses are read from the error stream, so a JSON refusal with a message
            // still reaches the caller. A 4xx or 5xx without a body gives null.
            InputStream s = (code >= 200 && code < 400)
                    ? con.getInputStream() : con.getErrorStream();
            if (s == null) return null;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) sb.append(line);
            in.close();
            String text = sb.toString().trim();
            // Only an object body is parsed. An array, an HTML page or an empty answer gives null,
            // and malformed JSON throws into the catch.
            return (!text.isEmpty() && text.charAt(0) == '{')
                    ? new JSONObject(text) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
