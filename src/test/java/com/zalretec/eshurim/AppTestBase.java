package com.zalretec.eshurim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import stubs.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement for each test and points the app's fixed URLs at it. */
public abstract class AppTestBase {
    protected static AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0, "banner-one", "banner-two");
        AppServer.route(server.getPort(), server.getSecurePort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The app keeps its owner and buffers in statics, which outlive one test's application. */
    @After
    public void resetStatics() throws Exception {
        // m_pOwner is private, so it is cleared by reflection.
        Field owner = EshurimApp.class.getDeclaredField("m_pOwner");
        owner.setAccessible(true);
        owner.set(null, null);
        EshurimApp.AfterRegistration = true;
        EshurimApp.m_NewEventTable = null;
        EshurimApp.m_pDialog = null;
        EshurimApp.m_bLookingForContacts = false;
        // Every test starts in English, whatever language an earlier test set.
        EshurimApp.m_strLanguage = "en";
        MainActivity.mpAlertMenuDialog = null;
    }

    protected EshurimApp app() {
        return (EshurimApp) RuntimeEnvironment.getApplication();
    }

    /** POSTs a form to the server replacement as the app would, returning the reply. */
    protected static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes(StandardCharsets.UTF_8));
        out.close();
        // The \A delimiter reads the whole stream as one token; an empty reply gives "".
        Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /** Registers an owner through the server and stores it as LoginActivity does. */
    protected TableOwner registerOwner(String phone) throws Exception {
        // + is sent as %2B because a bare + decodes as a space in a form; the reply must be the
        // new owner id, or the parse fails the test.
        int id = Integer.parseInt(post("service/login.php", "name=Dana&password=pass1&phone=" + phone.replace("+", "%2B") + "&email=d%40x.example"));
        // The given phone serves as both the phone and the full phone.
        TableOwner owner = new TableOwner(id, "Dana", "pass1", phone, phone, "d@x.example");
        app().getDatabase().AddOwner(owner);
        app().setOwner(owner);
        // Runs the work queued on the main looper before the test goes on.
        idle();
        return owner;
    }

    /** Adds an event for the owner through addevent.php, returning its guid. */
    protected static String addEvent(int ownerId, String guid, String name) throws Exception {
        // The name goes into the form as given, so callers must encode spaces (as in
        // "Partner%20party"); the date is in milliseconds.
        post("cards/addevent.php", "ownerid=" + ownerId + "&type=2&guid=" + guid + "&name=" + name
                + "&organizers=&date=1900000000000&card=&picture=&password=&place=Hall&latitude=0&longitude=0&youtube=&link=&lang=0&bus=0&invitedsize=0");
        return guid;
    }

    /** A small JPEG file, as a picked picture would be. */
    protected static File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("pick", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Waits for the background upload or download that the progress dialog stands for. */
    protected static void waitForProgressToClose() throws Exception {
        // Polls up to 200 times at 20 ms, about 4 seconds, running the main looper each time so
        // the finished task can close the dialog; m_pDialog must already be set.
        for (int i = 0; i < 200 && EshurimApp.m_pDialog.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        org.junit.Assert.assertFalse(EshurimApp.m_pDialog.isShowing());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity is seen
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("nothing was started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
