/*
 * Runs a desk screen that shows a site's on-site and expected lists, a clock, and a result panel
 * for each card tapped. A card tap is recorded through `db.queue`, then pushed and followed by a
 * list refresh on a single background thread. The result is shown at once in the hit panel and
 * falls back to the idle panel after a hold. A preference flag marks the mode. Only a console
 * sign-in through the long-press dialog clears it and opens `MainActivity`.
 */
package info.archana.tapkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A desk screen driven by the workspace: it shows who is on site and who is
 * expected, and reads cards.
 *
 * <p>A long press on the site name plus a console account leaves this mode
 * and opens the main screen.
 */
public class ReceptionActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /**
     * The mode flag is stored under this key in the private preferences file of this name, and
     * `SettingsActivity` turns it on through `setOn`.
     */
    private static final String PREFS   = "tapkit";
    private static final String KEY_ON  = "reception_mode";

    /**
     * `HOLD_MS` is how long a tap result stays up. `POLL_MS` is the gap between desk-list
     * refreshes while the screen is resumed.
     */
    private static final long HOLD_MS = 7000;
    private static final long POLL_MS = 45000;

    private Db db;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so pushes, desk fetches and sign-in checks run one at a time in the order
     * they are submitted.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    private TextView siteName, siteSub, clock, onsiteList, expectedList;
    private TextView hitName, hitSub;
    private ImageView idleIcon;
    private View idle, hit;

    /**
     * These hold the last accepted card and when it was accepted, and they back the repeat-tap
     * filter in `onTagDiscovered`.
     */
    private String lastUid = "";
    private long lastAt = 0;

    /**
     * Reads false when the flag was never written.
     */
    static boolean isOn(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_ON, false);
    }
    static void setOn(Context c, boolean on) {
        // `apply()` writes in the background, and later reads in this process see the new value
        // straight away.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_reception);
        // The screen may not go to sleep on a desk: it is the whole point.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        db = new Db(this);

        siteName     = findViewById(R.id.siteName);
        siteSub      = findViewById(R.id.siteSub);
        clock        = findViewById(R.id.clock);
        onsiteList   = findViewById(R.id.onsiteList);
        expectedList = findViewById(R.id.expectedList);
        hitName      = findViewById(R.id.hitName);
        hitSub       = findViewById(R.id.hitSub);
        idleIcon     = findViewById(R.id.idleIcon);
        idle         = findViewById(R.id.idle);
        hit          = findViewById(R.id.hit);

        Edge.fit(findViewById(R.id.root));

        // There is no button to leave by: only a long press on the site name.
        findViewById(R.id.siteBox).setOnLongClickListener(v -> { askOut(); return true; });

        // These start the clock and pulse loops and fetch the lists once. The repeating poll only
        // starts in `onResume`, so this first fetch fills the screen before the 45-second wait.
        tick();
        breathe();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Nfc.enable(this, this);
        // `poll` re-posts itself, so this starts a loop that `onPause` stops. Each resume starts
        // exactly one loop because the pause removed the old one.
        ui.postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Nfc.disable(this);
        ui.removeCallbacks(poll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `shutdownNow` interrupts any running fetch. Clearing every callback stops `tick`,
        // `poll`, `backToIdle` and any queued `draw` from touching views after destruction.
        pool.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on a desk screen.
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        String uid = Nfc.uid(tag);
        if (uid.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Repeat taps of the same card within 3 seconds are dropped, and `lastAt` only moves on an
        // accepted tap. For the same card at 0, 2000 and 4000 ms, the taps at 0 and 4000 count. A
        // different card always counts.
        if (uid.equals(lastUid) && now - lastAt < 3000) return;
        lastUid = uid;
        lastAt = now;

        // The event is queued locally first, so the background push below runs after it has been
        // recorded.
        db.queue(uid, "seen", true, Nfc.describe(tag));
        // Send the event in the background, then redraw the lists.
        pool.execute(() -> {
            Cloud.push(this, db);
            // The refresh is posted from the worker after `push` returns. Its fetch then lands on
            // the same single thread behind the push, so the lists reflect the new event if the
            // server has it.
            ui.post(this::refresh);
        });
        // The result is shown without waiting for the network.
        show(uid);
    }

    private void show(String uid) {
        // An unknown uid (`null`) gets the cross mark and the "see the receptionist" text instead
        // of a name.
        Card c = db.byUid(uid);
        hitName.setText(c != null ? c.display() : "Card not recognised");
        hitSub.setText(c != null ? "Thank you" : "Please see the receptionist");
        ImageView mark = findViewById(R.id.hitMark);
        mark.setImageResource(c != null ? R.drawable.ic_check : R.drawable.ic_close);
        hit.setVisibility(View.VISIBLE);
        idle.setVisibility(View.GONE);
        // The pending return is removed before a new one is posted, so each tap restarts the full
        // hold. Taps at 0 s and 5 s return to idle at 12 s, not 7 s.
        ui.removeCallbacks(backToIdle);
        ui.postDelayed(backToIdle, HOLD_MS);
    }

    private final Runnable backToIdle = () -> {
        hit.setVisibility(View.GONE);
        idle.setVisibility(View.VISIBLE);
    };

    private final Runnable poll = new Runnable() {
        // The next run is posted only after this one has queued its fetch, giving one refresh
        // every 45 s while resumed.
        @Override public void run() { refresh(); ui.postDelayed(this, POLL_MS); }
    };

    private void refresh() {
        pool.execute(() -> {
            JSONObject d = Cloud.desk(this);
            // With no desk data, nothing is posted and the screen keeps whatever it last showed.
            if (d == null) return;
            ui.post(() -> draw(d));
        });
    }

    private void draw(JSONObject d) {
        // Any exception while drawing is swallowed. Views set before the failure keep their new
        // text and the rest keep their old text.
        try {
            String site = d.optString("site", "");
            // An empty or absent site name leaves the previous site name and footer in place.
            if (!site.isEmpty()) {
                siteName.setText(site);
                ((TextView) findViewById(R.id.foot)).setText(site);
            }

            JSONArray on  = d.optJSONArray("onsite");
            JSONArray exp = d.optJSONArray("expected");
            int n = on == null ? 0 : on.length();

            // The subtitle depends on the on-site count. 0 gives "Reception", 1 gives "1 person on
            // site", and 4 gives "4 people on site". The header gets the count only when it is not
            // zero.
            siteSub.setText(n == 0 ? "Reception"
                    : n == 1 ? "1 person on site"
                    : n + " people on site");
            ((TextView) findViewById(R.id.onsiteHead)).setText(
                    n == 0 ? "ON SITE" : "ON SITE · " + n);

            onsiteList.setText(lines(on, true));
            expectedList.setText(lines(exp, false));
        } catch (Exception ignored) {}
    }

    private String lines(JSONArray a, boolean withTime) {
        // A missing or empty array gives a placeholder, "nobody" for on site and "nobody booked"
        // for expected.
        if (a == null || a.length() == 0) return withTime ? "nobody" : "nobody booked";
        StringBuilder b = new StringBuilder();
        // At most five entries are shown. With 8 entries the result is five lines then "and 3
        // more".
        int shown = Math.min(a.length(), 5);
        for (int i = 0; i < shown; i++) {
            JSONObject o = a.optJSONObject(i);
            // A slot that is not an object is skipped but still uses one of the five places and is
            // left out of the "more" count.
            if (o == null) continue;
            if (b.length() > 0) b.append("\n");
            b.append(o.optString("name", ""));
            String host = o.optString("host", "");
            if (!host.isEmpty()) b.append("  →  ").append(host);
            if (withTime) {
                String since = o.optString("since", "");
                if (!since.isEmpty()) b.append("   ").append(since);
            }
        }
        if (a.length() > shown) b.append("\nand ").append(a.length() - shown).append(" more");
        return b.toString();
    }

    private void tick() {
        // The clock is redrawn every 20 s, so a minute change appears at most 20 s late. This loop
        // runs until `onDestroy` clears the handler.
        clock.setText(new SimpleDateFormat("HH:mm", Locale.UK).format(new Date()));
        ui.postDelayed(this::tick, 20000);
    }

    // A slow pulse on the idle icon.
    private void breathe() {
        // `breathe` and `brighten` call each other from their end actions. Alpha moves between
        // 0.45 and 1 with a 2.8 s full cycle.
        idleIcon.animate().alpha(0.45f).setDuration(1400)
                .withEndAction(this::brighten).start();
    }
    private void brighten() {
        idleIcon.animate().alpha(1f).setDuration(1400)
                .withEndAction(this::breathe).start();
    }

    private void askOut() {
        EditText u = new EditText(this);
        u.setHint("Username");
        u.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        EditText p = new EditText(this);
        p.setHint("Password");
        p.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 20 dp converted to pixels. At density 2.0 that is 40 px at the sides and 20 px at the
        // top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(u);
        col.addView(p);

        new AlertDialog.Builder(this)
            .setTitle("Leave reception mode")
            .setMessage("Sign in with a console account for this workspace.")
            .setView(col)
            .setPositiveButton("Unlock", (d, w) -> {
                String user = u.getText().toString().trim();
                String pass = p.getText().toString();
                // An empty field just lets the dialog close with no message. The username is
                // trimmed but the password is used exactly as typed.
                if (user.isEmpty() || pass.isEmpty()) return;
                pool.execute(() -> {
                    // The check runs on the worker thread, and only its boolean result is passed
                    // back to the UI thread.
                    boolean ok = Cloud.verify(this, user, pass);
                    ui.post(() -> {
                        if (!ok) { Toast.makeText(this, "That did not match.", Toast.LENGTH_SHORT).show(); return; }
                        // The mode flag is cleared before the main screen starts, and `finish`
                        // removes this screen from the back stack.
                        setOn(this, false);
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                });
            })
            .setNegativeButton("Stay", null)
            .show();
    }
}
