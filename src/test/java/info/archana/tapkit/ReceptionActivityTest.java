/*
 * Drives the desk screen as a launch in reception mode reaches it: setUp starts the workspace,
 * joins as the desk, syncs the registry, turns on NFC and reception mode, follows MainActivity to
 * the desk and waits for the site name. Tests then feed mock tags through the shadow NFC adapter
 * and read the screen's text views, the Db log and outbox, and the shared TextToSpeech engine.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import workspace.Workspace;

/** The desk screen, opened from the launcher in reception mode, against the workspace stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = new Db(app);
    private Activity desk;

    @Before
    public void setUp() throws Exception {
        Workspace.start();
        assertNull(Cloud.join(app, "HARBOUR-DESK", "Front desk"));
        assertNull(Cloud.sync(app, db));
        // Declares NFC so an adapter exists; Nfc.enable registers nothing when getDefaultAdapter
        // returns null, and tap() needs the adapter to dispatch through.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ReceptionActivity.setOn(app, true);
        desk = Screens.open(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The site name arrives from a background call, so the test waits rather than reading it
        // at once.
        Screens.until(() -> text(R.id.siteName).equals("Harbour Street Studio"));
    }

    private String text(int id) { return ((TextView) desk.findViewById(id)).getText().toString(); }

    /**
     * Turns hex into bytes two digits at a time: "04A1B2C3" gives 0x04, 0xA1, 0xB2, 0xC3, which
     * Nfc.uid turns back into the same string. The tag carries one technology, code 1, logged
     * later as NfcA.
     */
    private void tap(String hex) {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Tag tag = Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0);
        shadowOf(NfcAdapter.getDefaultAdapter(desk)).dispatchTagDiscovered(tag);
    }

    @Test
    public void deskShowsTheWorkspacesListsAndRefreshesWhileResumed() throws Exception {
        assertEquals("Reception", text(R.id.siteSub));
        assertEquals("nobody", text(R.id.onsiteList));
        // Five expected visitors are listed, then the remaining two are folded into "and 2 more".
        assertEquals("Ana Ruiz  →  Mira Patel\nBen Okafor  →  Sam Hale\nDana Fox  →  Sam Hale\n"
                + "Eli Stone  →  Mira Patel\nFemi Adeyemi  →  Sam Hale\nand 2 more", text(R.id.expectedList));
        assertTrue(text(R.id.clock).matches("\\d\\d:\\d\\d"));

        // Two taps are pushed directly; idling 45 seconds on the main looper lets the resumed
        // screen refresh by itself, with no tap on the desk.
        db.queue("04A1B2C3", "seen", true, "NfcA");
        db.queue("04D4E5F6", "seen", true, "NfcA");
        assertEquals(2, Cloud.push(app, db));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Screens.until(() -> text(R.id.siteSub).equals("2 people on site"));
        assertTrue(text(R.id.onsiteList).startsWith("Ana Ruiz  →  Mira Patel   "));
        assertEquals("ON SITE · 2", text(R.id.onsiteHead));
    }

    @Test
    public void cardTapShowsTheNameQueuesPushesAndAnnounces() throws Exception {
        // A known chip shows its name, "Thank you" and a check mark, and the log note is the tag's
        // technology list.
        tap("04A1B2C3");
        assertEquals("Ana Ruiz", text(R.id.hitName));
        assertEquals("Thank you", text(R.id.hitSub));
        ImageView mark = desk.findViewById(R.id.hitMark);
        assertEquals(R.drawable.ic_check, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals("NfcA", db.recentLog(1).get(0)[5]);

        // The tap is pushed in the background: the on-site count rises to one and the outbox
        // empties.
        Screens.until(() -> text(R.id.siteSub).equals("1 person on site"));
        assertEquals(0, db.outboxCount());
        // The engine is created in a posted task, so the test waits for it, then completes init by
        // hand; the name queued while waiting is spoken then.
        Screens.until(() -> Announce.tts != null);
        shadowOf(Announce.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Ana Ruiz", shadowOf(Announce.tts).getLastSpokenText());
    }

    @Test
    public void sameCardWithinThreeSecondsIsDroppedAndUnknownCardsAreNotRecognised() {
        tap("04A1B2C3");
        // The same chip again with no time passed adds no log row.
        tap("04A1B2C3");
        assertEquals(1, db.recentLog(30).size());
        // An unknown chip still adds a log row, and shows a cross with "Card not recognised".
        tap("DEADBEEF");
        assertEquals("Card not recognised", text(R.id.hitName));
        ImageView mark = desk.findViewById(R.id.hitMark);
        assertEquals(R.drawable.ic_close, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(2, db.recentLog(30).size());
        // Three seconds on the main looper's clock is enough for the first chip to count again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap("04A1B2C3");
        assertEquals(3, db.recentLog(30).size());
    }

    @Test
    public void leavingReceptionNeedsAConsoleAccount() throws Exception {
        // A long press on the site box asks for a console account; an empty password makes no
        // call, so no toast appears even after settling.
        desk.findViewById(R.id.siteBox).performLongClick();
        Screens.answer("mira", "");
        Screens.settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        desk.findViewById(R.id.siteBox).performLongClick();
        // A wrong password only toasts, and reception mode stays on.
        Screens.answer("mira", "wrong");
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("That did not match.", ShadowToast.getTextOfLatestToast());
        assertTrue(ReceptionActivity.isOn(app));

        desk.findViewById(R.id.siteBox).performLongClick();
        // The right password finishes the desk, turns reception mode off and opens the launcher.
        Screens.answer("mira", "harbour-2026");
        Screens.until(desk::isFinishing);
        assertFalse(ReceptionActivity.isOn(app));
        assertTrue(Screens.open(desk) instanceof MainActivity);
    }
}
