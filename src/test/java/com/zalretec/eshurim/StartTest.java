/*
 * Drives first-time registration from LoginActivity through SplashActivity into MainActivity under
 * Robolectric. A rejected password is tried first, then a valid one, so the test can show that the
 * rejected attempt stores nothing and starts nothing. The server event added after registration is
 * what MainActivity is later expected to list, so it must be seeded before the splash hands over.
 */
package com.zalretec.eshurim;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eshurim.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * Fills all four login fields, and only the password varies between attempts, so each outcome
     * depends on the password alone.
     */
    private static void fill(LoginActivity a, String password) {
        ((EditText) a.findViewById(R.id.loginname)).setText("Dana");
        ((EditText) a.findViewById(R.id.loginphone)).setText("+972 50-234-5678");
        ((EditText) a.findViewById(R.id.loginemail)).setText("dana@x.example");
        ((EditText) a.findViewById(R.id.loginpassword)).setText(password);
    }

    @Test
    public void registrationLeadsThroughSplashToTheOwnersEvents() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.btnRegister));

        // A password with a space and a "!" must be refused with the invalid_password toast,
        // leaving no owner in the database and no activity started.
        fill(login, "pass word!");
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertNull(app().getDatabase().getOwner());
        assertNull(shadowOf(login).getNextStartedActivity());

        fill(login, "pass1");
        login.findViewById(R.id.btnRegister).performClick();
        TableOwner owner = app().getDatabase().getOwner();
        assertNotNull(owner);
        // The typed "+972 50-234-5678" is stored as "+972502345678", with the spaces and dash
        // stripped.
        assertEquals("+972502345678", owner.getFullPhone());
        assertTrue(owner.getID() > 0);
        assertTrue(server.cameOverTls("login.php"));
        addEvent(owner.getID(), "guid-1", "Wedding");

        SplashActivity splash = next(login, SplashActivity.class).get();
        // Advances the main looper by 21 seconds of clock time before the splash is expected to
        // have started MainActivity.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        MainActivity main = next(splash, MainActivity.class).get();

        ListView list = main.findViewById(R.id.ListViewId);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Wedding", ((TableEvent) list.getAdapter().getItem(0)).getName());
        // Besides the listed event, MainActivity shows a dialog whose message must be
        // registration_completed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.registration_completed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
