/*
 * Tests the settings screen with a Db on the same application, so rows written here are what the
 * screen reads: export to the clipboard, import through a dialog, the switch that enables the
 * TapEntry component, and the tap log. The log test opens the screen again after queuing taps,
 * since the list shown is the one read at setup.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = new Db(app);

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void exportCopiesThePhonesOwnCardsAsJson() throws Exception {
        // importJson stores a phone card (cloud 0) and replaceCloudCards a workspace card (cloud
        // 1); export leaves out the latter, so one entry remains.
        db.importJson("[{\"uid\":\"04AA\",\"name\":\"Front door\",\"action\":\"light:on\"}]");
        db.replaceCloudCards(new JSONArray("[{\"uid\":\"04BB\",\"name\":\"Ana Ruiz\"}]"), null);
        open().findViewById(R.id.btnExport).performClick();

        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        JSONArray out = new JSONArray(cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, out.length());
        assertEquals("Front door", out.getJSONObject(0).getString("name"));
        assertEquals("light:on", out.getJSONObject(0).getString("action"));
    }

    @Test
    public void importKeepsAKnownChipsNameTakesItsRoutineAndAddsNewCards() throws Exception {
        db.importJson("[{\"uid\":\"04AA\",\"name\":\"Front door\",\"action\":\"seen\"}]");
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnImport).performClick();
        // Chip 04AA keeps "Front door" though the paste says "Back door" and takes light:off; 04CC
        // is added; both count, hence 2. exportJson orders by uid, so the string comparison is
        // stable.
        Screens.answer("[{\"uid\":\"04AA\",\"name\":\"Back door\",\"action\":\"light:off\"},"
                + "{\"uid\":\"04CC\",\"name\":\"Desk\",\"action\":\"seen\"}]");
        assertEquals("2 card(s) brought in", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"uid\":\"04AA\",\"name\":\"Front door\",\"action\":\"light:off\"},"
                + "{\"uid\":\"04CC\",\"name\":\"Desk\",\"action\":\"seen\"}]", db.exportJson());

        settings.findViewById(R.id.btnImport).performClick();
        // Text that is not a JSON array makes importJson return 0, shown as this message.
        Screens.answer("cards: front door");
        assertEquals("Nothing readable in that", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coldTapSwitchTurnsTapEntryOnAndOffAndTheNoteFollows() {
        SettingsActivity settings = open();
        CheckBox cb = settings.findViewById(R.id.chkCold);
        TextView note = settings.findViewById(R.id.coldNote);
        ComponentName entry = new ComponentName(app, "info.archana.tapkit.TapEntry");
        PackageManager pm = app.getPackageManager();
        // The switch starts off; each click flips the component's enabled setting and the note
        // with it.
        assertFalse(cb.isChecked());
        assertTrue(note.getText().toString().startsWith("Off:"));

        cb.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(entry));
        assertTrue(note.getText().toString().startsWith("A card now opens TapKit"));
        cb.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(entry));
        assertTrue(note.getText().toString().startsWith("Off:"));
    }

    @Test
    public void tapLogShowsNewestFirstWithTheChipForUnknownCardsAndFailuresInStop() {
        LinearLayout log = open().findViewById(R.id.log);
        // With no taps the log holds a single placeholder TextView.
        assertEquals("No taps recorded yet.", ((TextView) log.getChildAt(0)).getText().toString());

        db.importJson("[{\"uid\":\"04AA\",\"name\":\"Front door\",\"action\":\"seen\"}]");
        // recentLog sorts by time and then rowid, newest first, so the later 0BAD row leads even
        // when both share a millisecond.
        db.queue("04AA", "seen", true, "");
        db.queue("0BAD", "seen", false, "NfcA");
        log = open().findViewById(R.id.log);
        assertEquals(2, log.getChildCount());
        LinearLayout unknown = (LinearLayout) log.getChildAt(0), known = (LinearLayout) log.getChildAt(1);
        // 0BAD has no card row, so the LEFT JOIN gives a null name and the chip is shown; "seen"
        // is titled "Seen".
        assertEquals("0BAD  ·  Seen", ((TextView) unknown.getChildAt(0)).getText().toString());
        TextView when = (TextView) unknown.getChildAt(1);
        assertTrue(when.getText().toString().endsWith("  ·  NfcA"));
        // A failed tap's second line uses the stop colour and a successful one ink2.
        assertEquals(ContextCompat.getColor(app, R.color.stop), when.getCurrentTextColor());
        assertEquals("Front door  ·  Seen", ((TextView) known.getChildAt(0)).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.ink2), ((TextView) known.getChildAt(1)).getCurrentTextColor());
    }
}
