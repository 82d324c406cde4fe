/*
 * Runs the settings screen with several parts: setup export to the clipboard and import from
 * pasted text, a switch that enables or disables the `TapEntry` component, workspace join, leave
 * and sync, the start of reception mode, and a list of recent taps. Network calls run on a
 * single-thread pool and post their results back to the main thread. There they show a toast and
 * call `renderWorkspace`, and after a sync also `renderLog`, so the panel always matches the
 * stored state. Export, import and leaving the workspace run directly on the main thread. While
 * the screen is resumed, card reads arrive at `onTagDiscovered`, which drops them.
 */
package info.archana.tapkit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class SettingsActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    private Db db;

    private LinearLayout log;

    /**
     * A single thread, so a sync started during a join waits for the join to finish. The handler
     * brings results back to the main thread, where views may be changed.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onResume() { super.onResume(); Nfc.enable(this, this); }

    @Override
    protected void onPause()  { super.onPause();  Nfc.disable(this); }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);
        db = new Db(this);
        log = findViewById(R.id.log);

        Edge.top(findViewById(R.id.bar));
        Edge.fit(findViewById(R.id.root));

        findViewById(R.id.btnExport).setOnClickListener(v -> {
            // The whole setup goes to the clipboard as one JSON string, which `askImport` accepts
            // back through `importJson`.
            String json = db.exportJson();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // When no clipboard service is returned, nothing is copied, but the toast below still
            // appears.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("TapKit setup", json));
            Toast.makeText(this, "Setup copied — paste it somewhere safe", Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.btnImport).setOnClickListener(v -> askImport());

        wireColdTap();

        TextView about = findViewById(R.id.about);
        about.setText(
                "TapKit 1.0-admin\n"
              + "Brightfield Works\n\n"
              + "Cards, routines and this log stay on this phone. The only "
              + "thing that leaves it is a webhook you set up yourself.");

        wireWorkspace();
        wireDesk();

        renderLog();
    }

    /**
     * Turns the TapEntry component on or off, so that a card can open the
     * app while it is closed.
     */
    private void wireColdTap() {
        CheckBox cb = findViewById(R.id.chkCold);
        TextView note = findViewById(R.id.coldNote);
        // The class is named by string, so it must match a component declared in the manifest. A
        // name with no such component makes the package-manager calls throw
        // `IllegalArgumentException`.
        ComponentName target = new ComponentName(this, "info.archana.tapkit.TapEntry");

        cb.setChecked(coldTapOn(target));
        describeColdTap(note, cb.isChecked());

        cb.setOnCheckedChangeListener((b, on) -> {
            // `DONT_KILL_APP` keeps the app's process running while the component state changes.
            getPackageManager().setComponentEnabledSetting(target,
                    on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            describeColdTap(note, on);
        });
    }

    private boolean coldTapOn(ComponentName c) {
        // Only an explicit enabled state reads as on. The manifest-default state
        // (`COMPONENT_ENABLED_STATE_DEFAULT`) reads as off, whatever the manifest declares.
        return getPackageManager().getComponentEnabledSetting(c)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void describeColdTap(TextView note, boolean on) {
        note.setText(on
            ? "A card now opens TapKit even when it is closed. Android will "
              + "ask which app should handle the card the first time — choose "
              + "TapKit and Always, and it will stop asking."
            : "Off: TapKit stays out of Android’s “Choose an action” list. "
              + "Cards still work whenever the app is open on screen.");
    }

    // ---- Reception -------------------------------------------------------
    private void wireDesk() {
        Button b = findViewById(R.id.btnDesk);
        // renderWorkspace enables the button and gives its label whenever the joined state changes.
        b.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Start reception mode?")
            .setMessage("This device becomes a desk screen. The card list, the "
                       + "writer and the card tools are all put away, and it "
                       + "stays that way until somebody signs in with a "
                       + "console password.")
            .setPositiveButton("Start", (d, w) -> {
                // The flag is set before the desk screen starts, and `finish` drops this screen so
                // Back cannot return to it.
                ReceptionActivity.setOn(this, true);
                startActivity(new Intent(this, ReceptionActivity.class));
                finish();
            })
            .setNegativeButton("Cancel", null)
            .show());
    }

    // ---- Workspace --------------------------------------------------------

    private void wireWorkspace() {
        Button b = findViewById(R.id.btnWs);
        Button s = findViewById(R.id.btnWsSync);
        b.setOnClickListener(v -> {
            // One button serves both join and leave, based on the joined state at the time of the
            // click.
            if (Cloud.joined(this)) confirmLeave(); else askJoin();
        });
        s.setOnClickListener(v -> doSync());
        renderWorkspace();
    }

    private void renderWorkspace() {
        TextView st   = findViewById(R.id.wsState);
        Button   btn  = findViewById(R.id.btnWs);
        Button   sync = findViewById(R.id.btnWsSync);
        Button   desk = findViewById(R.id.btnDesk);

        // Outside a workspace, sync and reception mode are disabled, since both depend on
        // workspace data.
        if (!Cloud.joined(this)) {
            st.setText("Not in a workspace. TapKit is working on its own.");
            btn.setText("Join");
            sync.setEnabled(false);
            desk.setEnabled(false);
            desk.setText("Join a workspace first");
            return;
        }

        // A joined panel might read "North", then "Role: admin", then "12 cards from the
        // workspace", then "3 events waiting to send", then "Last synced 5 minutes ago".
        StringBuilder sb = new StringBuilder(Cloud.siteName(this));
        sb.append("\nRole: ").append(Cloud.role(this)).append("\n");
        sb.append(db.cloudCardCount()).append(" cards from the workspace");
        int box = db.outboxCount();
        // The outbox line is shown only when events are pending.
        if (box > 0) sb.append("\n").append(box).append(" events waiting to send");
        long last = Cloud.lastSync(this);
        // A last-sync time of 0 is treated as never synced and the line is left out. Times are
        // shown with minute resolution.
        if (last > 0) {
            sb.append("\nLast synced ")
              .append(DateUtils.getRelativeTimeSpanString(last, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        }
        st.setText(sb.toString());
        btn.setText("Leave");
        sync.setEnabled(true);
        desk.setEnabled(true);
        desk.setText("Start reception mode");
    }

    private void askJoin() {
        EditText code = new EditText(this);
        code.setHint("Workspace code");
        // The capitalisation flag only asks the keyboard for capitals. Typed lowercase text is
        // passed on as it is.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        EditText who = new EditText(this);
        who.setHint("What this phone is called");
        who.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(code);
        col.addView(who);

        new AlertDialog.Builder(this)
            .setTitle("Join a workspace")
            .setMessage("This phone will follow a shared card registry. "
                       + "Nothing you already set up here is touched.")
            .setView(col)
            .setPositiveButton("Join", (d, w) -> {
                String c = code.getText().toString().trim();
                String n = who.getText().toString().trim();
                // An empty code closes the dialog without joining, but an empty phone name is
                // passed on.
                if (c.isEmpty()) { return; }
                pool.execute(() -> {
                    String err = Cloud.join(this, c, n);
                    // A sync runs only when the join returned no error. The toast shows "Joined"
                    // or the first error met.
                    if (err == null) err = Cloud.sync(this, db);
                    final String msg = err == null ? "Joined" : err;
                    ui.post(() -> {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        renderWorkspace();
                    });
                });
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
            .setTitle("Leave the workspace?")
            .setMessage("The cards that came from it are removed from this "
                       + "phone. Anything you set up yourself stays exactly as it is.")
            .setPositiveButton("Leave", (d, w) -> {
                Cloud.leave(this);
                // This runs on the main thread right after leaving. The local cloud cards are
                // replaced with empty lists and the panel is redrawn in its not-joined state.
                db.replaceCloudCards(new JSONArray(), new JSONArray());
                renderWorkspace();
                Toast.makeText(this, "Left the workspace", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Stay", null)
            .show();
    }

    private void doSync() {
        Toast.makeText(this, "Syncing…", Toast.LENGTH_SHORT).show();
        pool.execute(() -> {
            // Queued events are pushed before the registry is pulled. Only the sync's error
            // reaches the toast, and the push result is not checked.
            Cloud.push(this, db);
            String err = Cloud.sync(this, db);
            ui.post(() -> {
                Toast.makeText(this, err == null ? "Up to date" : err, Toast.LENGTH_LONG).show();
                renderWorkspace();
                renderLog();
            });
        });
    }

    @Override protected void onDestroy() { super.onDestroy(); pool.shutdownNow(); }

    // ---- Setup in ---------------------------------------------------------

    private void askImport() {
        EditText box = new EditText(this);
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setMinLines(5);
        box.setHint("Paste the copied setup here");

        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        // No orientation is set, so this uses the horizontal default, which is enough for a single
        // child.
        col.setPadding(pad, pad / 2, pad, 0);
        col.addView(box);

        new AlertDialog.Builder(this)
            .setTitle("Paste setup")
            .setMessage("Cards already here with the same chip keep their "
                      + "name and get the pasted routine.")
            .setView(col)
            .setPositiveButton("Bring it in", (d, w) -> {
                // `importJson` reports how many cards it took in. A count of 0 gives the "Nothing
                // readable" message. Only the log is redrawn, not the workspace panel.
                int n = db.importJson(box.getText().toString());
                Toast.makeText(this, n == 0 ? "Nothing readable in that"
                        : n + " card(s) brought in", Toast.LENGTH_LONG).show();
                renderLog();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ---- Log --------------------------------------------------------------

    private void renderLog() {
        log.removeAllViews();
        // Each row is read by position. Index 0 is the time in epoch milliseconds as text, 1 the
        // name, 2 the fallback label, 3 the action passed to `Action`, 4 is "1" on success, and 5
        // is an optional detail.
        List<String[]> rows = db.recentLog(30);
        if (rows.isEmpty()) {
            log.addView(line("No taps recorded yet.", R.color.ink2, 13));
            return;
        }
        for (String[] r : rows) {
            // The time must be a decimal string, or `parseLong` throws a `NumberFormatException`.
            long at = Long.parseLong(r[0]);
            // A null or empty name falls back to the value at index 2.
            String name = r[1] != null && !r[1].isEmpty() ? r[1] : r[2];
            boolean ok = "1".equals(r[4]);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (7 * getResources().getDisplayMetrics().density);
            row.setPadding(0, pad, 0, pad);

            row.addView(line(name + "  ·  " + new Action(r[3]).title(), R.color.ink, 13.5f));
            String when = DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            // The detail is appended only when present. Failed taps use the stop colour instead of
            // the secondary ink colour.
            row.addView(line(when + (r[5] != null && !r[5].isEmpty() ? "  ·  " + r[5] : ""),
                    ok ? R.color.ink2 : R.color.stop, 11.5f));

            log.addView(row);
        }
    }

    private TextView line(String s, int color, float sp) {
        TextView t = new TextView(this);
        t.setText(s);
        // `setTextSize(float)` takes sp, so these sizes scale with the user's font setting.
        t.setTextSize(sp);
        t.setTextColor(ContextCompat.getColor(this, color));
        return t;
    }

    @Override public void onTagDiscovered(Tag tag) { /* taps are read and ignored on this screen */ }
}
