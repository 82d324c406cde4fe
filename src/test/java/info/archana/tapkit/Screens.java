package info.archana.tapkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a person would: open the screen an activity started, fill and press dialogs. */
final class Screens {

    private Screens() { }

    /**
     * Sets up the activity that {@code from} started last. Frames follow the test's clock, as the
     * desk's idle icon pulses without end.
     */
    static Activity open(Activity from) throws Exception {
        ShadowChoreographer.setPaused(true);
        Intent i = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Runs the main thread's posted work, a frame at a time, until the background calls have
     * answered.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) frame(10);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Gives a background call that should not have started time to show itself. */
    static void settle() throws InterruptedException { frame(200); }

    private static void frame(long sleepMs) throws InterruptedException {
        Thread.sleep(sleepMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Types into the latest dialog's fields, in order, and presses its positive button. */
    static void answer(String... texts) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        fill(d.getWindow().getDecorView(), texts, new int[1]);
        d.findViewById(android.R.id.button1).performClick();
        until(() -> !d.isShowing());
    }

    private static void fill(View v, String[] texts, int[] next) {
        if (v instanceof EditText && next[0] < texts.length) ((EditText) v).setText(texts[next[0]++]);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fill(((ViewGroup) v).getChildAt(i), texts, next);
        }
    }
}
