/*
 * Runs each Cloud call against the Workspace server started before every test, then checks how
 * failures come back: ping and sync give null on success and a message otherwise, push a count or
 * -1, desk null and verify false when nothing usable arrives. answeredBy swaps a handler onto the
 * API's path of that same HttpServer so single replies can be shaped.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import workspace.Workspace;

/** The workspace calls, against the stand-in, and how each fails soft. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = new Db(app);

    @Before
    public void setUp() throws Exception {
        Workspace.start();
    }

    /** Runs the calls with the API's address answered by {@code handler} instead of the stand-in. */
    private static void answeredBy(HttpHandler handler, Runnable calls) {
        // The server is found through a system property, so this only works after Workspace.start;
        // the context is removed in finally so calls after the block reach the workspace again
        // even when an assertion fails.
        HttpServer server = (HttpServer) System.getProperties().get("workspace.server");
        String path = URI.create(Cloud.BASE).getPath();
        server.createContext(path, handler);
        try {
            calls.run();
        } finally {
            server.removeContext(path);
        }
    }

    /**
     * Replies with the given status and a UTF-8 body, its length taken from the encoded bytes,
     * then closes the exchange.
     */
    private static HttpHandler status(int code, String body) {
        return x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
            x.close();
        };
    }

    @Test
    public void eachCallWorksAgainstTheWorkspace() {
        // Joining with the admin code gives the admin role, and sync then stores the workspace's
        // three cards as cloud cards.
        assertNull(Cloud.join(app, "HARBOUR-ADMIN", "Office"));
        assertEquals("admin", Cloud.role(app));
        assertNull(Cloud.ping(app));
        assertNull(Cloud.sync(app, db));
        assertEquals(3, db.cloudCardCount());
        assertEquals("Harbour Street Studio", Cloud.desk(app).optString("site"));
        assertTrue(Cloud.verify(app, "mira", "harbour-2026"));
        assertFalse(Cloud.verify(app, "mira", "harbour"));

        // An empty outbox pushes nothing and returns 0; one queued tap returns 1 and is dropped
        // from the outbox.
        assertEquals(0, Cloud.push(app, db));
        db.queue("04A1B2C3", "seen", true, "NfcA");
        assertEquals(1, Cloud.push(app, db));
        assertEquals(0, db.outboxCount());
    }

    @Test
    public void refusalsKeepTheOutboxAndGiveTheWorkspacesMessage() throws Exception {
        assertNull(Cloud.join(app, "HARBOUR-DESK", "Front desk"));
        db.queue("04A1B2C3", "seen", true, "NfcA");
        // After the restart the workspace answers this device as not enrolled, so the push is
        // refused with -1 and the tap stays queued for a later try.
        Workspace.start();
        assertEquals(-1, Cloud.push(app, db));
        assertEquals(1, db.outboxCount());
        assertEquals("This device is not enrolled.", Cloud.ping(app));
    }

    @Test
    public void verifySendsTheAccountInTheBodyNotTheAddress() {
        assertNull(Cloud.join(app, "HARBOUR-DESK", "Front desk"));
        String[] address = new String[1];
        // Records the request address so the password's absence from it can be checked.
        answeredBy(x -> {
            address[0] = x.getRequestURI().toString();
            status(200, "{\"ok\":true}").handle(x);
        }, () -> assertTrue(Cloud.verify(app, "mira", "harbour-2026")));
        assertFalse(address[0].contains("harbour-2026"));
    }

    @Test
    public void noAnswerAnHttpErrorOrABodyThatIsNotJsonFailSoft() {
        assertNull(Cloud.join(app, "HARBOUR-DESK", "Front desk"));
        // Closing the exchange without a reply: ping gives its fixed message, desk null, verify
        // false.
        answeredBy(x -> x.close(), () -> {
            assertEquals("No answer from the workspace.", Cloud.ping(app));
            assertNull(Cloud.desk(app));
            assertFalse(Cloud.verify(app, "mira", "harbour-2026"));
        });
        // A 503 whose body is JSON still yields the workspace's own message.
        answeredBy(status(503, "{\"ok\":false,\"message\":\"Down for upkeep\"}"),
                () -> assertEquals("Down for upkeep", Cloud.sync(app, db)));
        // A 200 carrying HTML is treated like no answer at all.
        answeredBy(status(200, "<html>Sign in</html>"),
                () -> assertEquals("No answer from the workspace.", Cloud.sync(app, db)));
        // A card without uid makes replaceCloudCards throw inside and return -1, which sync
        // reports as this message.
        answeredBy(status(200, "{\"ok\":true,\"cards\":[{\"name\":\"No chip\"}]}"),
                () -> assertEquals("Could not store the registry.", Cloud.sync(app, db)));
        // None of the failures above undoes the join.
        assertTrue(Cloud.joined(app));
    }
}
