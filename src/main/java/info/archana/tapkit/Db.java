package info.archana.tapkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's own store: cards (set up here, or synced from the workspace), the outbox of taps
 * waiting for the workspace, and the tap log.
 */
public final class Db extends SQLiteOpenHelper {

    public Db(Context c) { super(c, "tapkit.db", null, 1); }

    @Override
    public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE cards (uid TEXT PRIMARY KEY, name TEXT, action TEXT, cloud INTEGER)");
        d.execSQL("CREATE TABLE outbox (guid TEXT PRIMARY KEY, uid TEXT, at INTEGER, kind TEXT, "
                + "result TEXT, detail TEXT)");
        d.execSQL("CREATE TABLE log (at INTEGER, uid TEXT, action TEXT, ok INTEGER, note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int from, int to) { }

    // ---- cards ----

    public Card byUid(String uid) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT uid, name FROM cards WHERE uid = ?", new String[] {uid})) {
            return c.moveToFirst() ? new Card(c.getString(0), c.getString(1)) : null;
        }
    }

    /** The cards set up on this phone as [{uid, name, action}]; the workspace's stay out. */
    public String exportJson() {
        JSONArray a = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT uid, name, action FROM cards WHERE cloud = 0 ORDER BY uid", null)) {
            while (c.moveToNext()) {
                a.put(new JSONObject().put("uid", c.getString(0))
                        .put("name", c.getString(1)).put("action", c.getString(2)));
            }
        } catch (Exception ignored) { }
        return a.toString();
    }

    /**
     * Reads what exportJson writes. A chip already here keeps its name and takes the pasted
     * action; a new chip comes in as this phone's own card. Returns how many came in, 0 for
     * anything unreadable.
     */
    public int importJson(String text) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            JSONArray a = new JSONArray(text.trim());
            int n = 0;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                String uid = o == null ? "" : o.optString("uid", "");
                if (uid.isEmpty()) continue;
                ContentValues v = new ContentValues();
                v.put("action", o.optString("action", ""));
                if (d.update("cards", v, "uid = ?", new String[] {uid}) == 0) {
                    v.put("uid", uid);
                    v.put("name", o.optString("name", ""));
                    v.put("cloud", 0);
                    d.insertOrThrow("cards", null, v);
                }
                n++;
            }
            d.setTransactionSuccessful();
            return n;
        } catch (Exception e) {
            return 0;
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Replaces the workspace's cards ({uid, name}) and gives each its routine ({uid, action}).
     * Cards set up on this phone are never touched. Returns the number stored, -1 when it cannot
     * store.
     */
    public int replaceCloudCards(JSONArray cards, JSONArray routines) {
        try {
            SQLiteDatabase d = getWritableDatabase();
            d.beginTransaction();
            try {
                d.delete("cards", "cloud = 1", null);
                int n = 0;
                for (int i = 0; cards != null && i < cards.length(); i++) {
                    JSONObject o = cards.getJSONObject(i);
                    ContentValues v = new ContentValues();
                    v.put("uid", o.getString("uid"));
                    v.put("name", o.optString("name", ""));
                    v.put("action", "");
                    v.put("cloud", 1);
                    if (d.insertWithOnConflict("cards", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) n++;
                }
                for (int i = 0; routines != null && i < routines.length(); i++) {
                    JSONObject o = routines.getJSONObject(i);
                    ContentValues v = new ContentValues();
                    v.put("action", o.optString("action", ""));
                    d.update("cards", v, "uid = ? AND cloud = 1", new String[] {o.getString("uid")});
                }
                d.setTransactionSuccessful();
                return n;
            } finally {
                d.endTransaction();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public int cloudCardCount() { return count("SELECT COUNT(*) FROM cards WHERE cloud = 1"); }

    // ---- taps: the outbox and the log ----

    /** Records one tap for the workspace's event log and for this phone's tap log. */
    public void queue(String uid, String kind, boolean ok, String detail) {
        long now = System.currentTimeMillis();
        SQLiteDatabase d = getWritableDatabase();
        ContentValues o = new ContentValues();
        o.put("guid", UUID.randomUUID().toString());
        o.put("uid", uid);
        o.put("at", now);
        o.put("kind", kind);
        o.put("result", ok ? "ok" : "failed");
        o.put("detail", detail);
        d.insert("outbox", null, o);
        ContentValues l = new ContentValues();
        l.put("at", now);
        l.put("uid", uid);
        l.put("action", kind);
        l.put("ok", ok ? 1 : 0);
        l.put("note", detail);
        d.insert("log", null, l);
    }

    /** The n oldest waiting events as {guid, uid, at, kind, result, detail}. */
    public List<String[]> outbox(int n) {
        return rows("SELECT guid, uid, at, kind, result, detail FROM outbox ORDER BY at, rowid LIMIT ?", n);
    }

    public void dropOutbox(String guid) {
        getWritableDatabase().delete("outbox", "guid = ?", new String[] {guid});
    }

    public int outboxCount() { return count("SELECT COUNT(*) FROM outbox"); }

    /** The n newest taps as {at, card name or null, chip, action, "1" or "0", note}. */
    public List<String[]> recentLog(int n) {
        return rows("SELECT l.at, c.name, l.uid, l.action, l.ok, l.note FROM log l "
                + "LEFT JOIN cards c ON c.uid = l.uid ORDER BY l.at DESC, l.rowid DESC LIMIT ?", n);
    }

    private List<String[]> rows(String sql, int n) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(n)})) {
            while (c.moveToNext()) {
                String[] r = new String[c.getColumnCount()];
                for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
                out.add(r);
            }
        }
        return out;
    }

    private int count(String sql) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
