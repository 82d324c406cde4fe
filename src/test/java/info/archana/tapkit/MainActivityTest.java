/*
 * Checks the launcher: it is the package's launch activity, its two buttons open Settings and the
 * admin console, and with reception mode on it finishes at once and opens the desk.
 */
package info.archana.tapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherLeadsToSettingsAndConsoleAndToTheDeskWhileReceptionModeIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        assertTrue(Screens.open(main) instanceof SettingsActivity);
        main.findViewById(R.id.btnAdmin).performClick();
        assertTrue(Screens.open(main) instanceof AdminActivity);

        // Reception mode outlives the activity, so a fresh launch after setOn takes the early
        // branch in onCreate and shows no layout of its own.
        ReceptionActivity.setOn(app, true);
        Activity restarted = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(restarted.isFinishing());
        assertTrue(Screens.open(restarted) instanceof ReceptionActivity);
    }
}
