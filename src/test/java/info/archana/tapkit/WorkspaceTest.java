/*
 * Tests the workspace section of SettingsActivity under Robolectric against the local workspace
 * server from Workspace.start, which is reloaded from stubs/workspace.json before each test. The
 * join helper clicks btnWs, passes a code and the device name "Front desk" to Screens.answer, then
 * waits for a toast, and state reads the wsState text. The tests cover joining with blank, unknown
 * and known codes, syncing queued taps, leaving, and the reception-mode button.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import workspace.Workspace;

/** Settings' workspace section against the workspace stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = new Db(app);
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // The server's keys, events and on-site list are cleared here, so every test starts with
        // no device enrolled.
        Workspace.start();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String state() { return ((TextView) settings.findViewById(R.id.wsState)).getText().toString(); }

    private void join(String code) throws Exception {
        // Clearing the last toast first keeps a toast from an earlier step from ending the wait at
        // once.
        ShadowToast.reset();
        settings.findViewById(R.id.btnWs).performClick();
        Screens.answer(code, "Front desk");
        // The join goes to the server over HTTP, so the helper polls for the answering toast
        // rather than settling once.
        Screens.until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void joinEnrolsSyncsAndShowsTheWorkspace() throws Exception {
        settings.findViewById(R.id.btnWs).performClick();
        Screens.answer("  ", "Front desk");
        // Nothing is waited on here because a whitespace-only code is expected to produce no toast
        // at all.
        Screens.settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        join("NO-SUCH-CODE");
        // The server refuses with this message any code missing from the "codes" object of the
        // data file.
        assertEquals("That code does not belong to a workspace.", ShadowToast.getTextOfLatestToast());
        assertFalse(Cloud.joined(app));

        join("HARBOUR-DESK");
        assertEquals("Joined", ShadowToast.getTextOfLatestToast());
        // The site name, the role "desk" and the three cards all come from the server's enrol and
        // sync answers.
        assertTrue(state().startsWith("Harbour Street Studio\nRole: desk\n3 cards from the workspace"));
    }

    @Test
    public void syncPushesQueuedTapsThenPullsTheRegistry() throws Exception {
        join("HARBOUR-DESK");
        // A queued tap plus an emptied cloud registry mean the sync must both push the outbox and
        // pull the cards back for the checks below to pass.
        db.queue("0BAD", "seen", false, "NfcA");
        db.replaceCloudCards(null, null);
        ShadowToast.reset();
        settings.findViewById(R.id.btnWsSync).performClick();
        Screens.until(() -> "Up to date".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, db.outboxCount());
        assertTrue(state().contains("3 cards from the workspace\nLast synced"));
    }

    @Test
    public void leaveRemovesTheWorkspacesCardsAndKeepsOwnOnes() throws Exception {
        db.importJson("[{\"uid\":\"04AA\",\"name\":\"Front door\",\"action\":\"seen\"}]");
        join("HARBOUR-DESK");
        settings.findViewById(R.id.btnWs).performClick();
        // The leave prompt is answered without input, and its toast is checked straight away with
        // no wait.
        Screens.answer();
        assertEquals("Left the workspace", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.cloudCardCount());
        // The card imported before joining is the device's own, so it must survive while the
        // workspace's cards are gone.
        assertNotNull(db.byUid("04AA"));
        assertTrue(state().startsWith("Not in a workspace"));
    }

    @Test
    public void receptionModeIsOfferedOnlyWhileJoinedAndStartsTheDesk() throws Exception {
        Button desk = settings.findViewById(R.id.btnDesk);
        assertFalse(desk.isEnabled());
        join("HARBOUR-DESK");
        assertTrue(desk.isEnabled());
        assertEquals("Start reception mode", desk.getText().toString());

        settings.findViewById(R.id.btnWs).performClick();
        Screens.answer();
        // Leaving disables the desk button and changes its label again, not just at startup.
        assertFalse(desk.isEnabled());
        assertEquals("Join a workspace first", desk.getText().toString());

        join("HARBOUR-DESK");
        desk.performClick();
        Screens.answer();
        assertTrue(ReceptionActivity.isOn(app));
        // Starting reception mode finishes Settings and opens ReceptionActivity as the current
        // screen.
        assertTrue(settings.isFinishing());
        assertTrue(Screens.open(settings) instanceof ReceptionActivity);
    }
}
