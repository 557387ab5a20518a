/*
 * Robolectric tests with native graphics that pin down the app's helper rules: pixel convolution,
 * picture scaling and rounding, date and phone formats, password checks, how server replies are
 * judged, and registration and event reading against the test server. Each test works on the app
 * object, the stub server and helpers such as registerOwner, addEvent and post inherited from
 * AppTestBase. Several tests set static EshurimApp fields such as the language, the dialling code
 * or the supper-mode flag. The expected values therefore hold only for the state each test sets up
 * itself.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.eshurim.lite.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;

import stubs.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest extends AppTestBase {

    @Test
    public void convolutionWeighsTheInnerPixelsAndLeavesTheBorder() {
        // Each pixel gets red 10*x, green 20*y and blue 90, so any neighbourhood average can be
        // worked out by hand.
        Bitmap src = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 3; y++)
                src.setPixel(x, y, Color.argb(255, 10 * x, 20 * y, 90));
        // A 3x3 kernel of ones divided by 9 is a plain mean. At (1,1) it averages x over 0..2 and
        // y over 0..2, giving red 10, green 20 and blue 90. At (2,1), x runs over 1..3, so red
        // becomes 20.
        ConvolutionMatrix blur = new ConvolutionMatrix(3);
        blur.setAll(1);
        blur.Factor = 9;
        blur.Offset = 0;
        Bitmap out = ConvolutionMatrix.computeConvolution3x3(src, blur);
        assertEquals(Color.argb(255, 10, 20, 90), out.getPixel(1, 1));
        assertEquals(Color.argb(255, 20, 20, 90), out.getPixel(2, 1));
        // Edge pixels are not written, so they keep the zero value of the new bitmap.
        assertEquals(0, out.getPixel(0, 0));
        assertEquals(0, out.getPixel(3, 2));

        ConvolutionMatrix bright = new ConvolutionMatrix(3);
        // The kernel keeps only the centre, doubled, plus an offset of 100. Red is 2*10+100=120
        // and green is 2*20+100=140. Blue is 2*90+100=280, which is clamped to 255.
        bright.applyConfig(new double[][]{{0, 0, 0}, {0, 2, 0}, {0, 0, 0}});
        bright.Factor = 1;
        bright.Offset = 100;
        assertEquals(Color.argb(255, 120, 140, 255), ConvolutionMatrix.computeConvolution3x3(src, bright).getPixel(1, 1));
    }

    @Test
    public void picturesAreScaledToTheLongerSideAndRounded() {
        // The longer side is scaled down to the limit and the other side keeps the ratio. 900x300
        // becomes 450x150, and a tall 200x600 becomes 150 wide (600 to 450 is a factor of 0.75).
        Bitmap wide = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Bitmap scaled = Utilities.FixImageSize(wide, 450);
        assertEquals(450, scaled.getWidth());
        assertEquals(150, scaled.getHeight());
        Bitmap tall = Utilities.FixImageSize(Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888), 450);
        assertEquals(150, tall.getWidth());
        Bitmap small = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // A picture already within the limit comes back as the very same instance, not a copy.
        assertTrue(small == Utilities.FixImageSize(small, 450));

        Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // With a corner radius of 20, the outer corner pixel becomes fully transparent while the
        // centre keeps its colour.
        Bitmap round = ImageEffects.roundCorner(red, 20);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(30, 30));
    }

    @Test
    public void datesFollowTheAppLanguageAndEveryFieldFormParses() {
        assertEquals("Mar", Utilities.getMonth(3));
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so 2 here is March, matching getMonth(3) above.
        c.set(2027, 2, 20, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals("Saturday", Utilities.getDay(c.getTimeInMillis()));
        // The parser accepts the month either as a number or as its short name. A time with no
        // date part still yields a non-null result.
        assertEquals(c.getTime(), Utilities.getDateByString("03/20/2027 00:00:00 AM"));
        assertEquals(c.getTime(), Utilities.getDateByString("Mar/20/2027 00:00:00 AM"));
        assertNotNull(Utilities.getDateByString(" 00:00:00 AM"));
        // In English the date is shown month first, as MM/dd/yyyy HH:mm.
        assertEquals("03/20/2027 00:00", Utilities.GetDateAndTime(c.getTimeInMillis(), false));

        // Switching the static language to Hebrew puts the day first and makes getMonth return a
        // localised name. Parsing then accepts day-first dates and year/month-name/day dates.
        EshurimApp.m_strLanguage = "he";
        assertEquals("20/03/2027 00:00", Utilities.GetDateAndTime(c.getTimeInMillis(), true));
        assertEquals(c.getTime(), Utilities.getDateByString("20/03/2027 00:00:00 AM"));
        assertEquals(c.getTime(), Utilities.getDateByString("2027/" + Utilities.getMonth(3) + "/20 00:00:00 AM"));
        assertFalse(Utilities.getMonth(3).equals("Mar"));
    }

    @Test
    public void phoneNumbersTakeTheDiallingCodeAndOnlyMobilesAreValid() {
        // Local numbers lose their leading zero and separators and take the dialling code.
        // 052-666-6666 becomes +972526666666. Numbers that already carry a plus keep their own
        // code, and service codes such as *123# pass through unchanged.
        EshurimApp.m_strCountryZipCode = "+972";
        assertEquals("+972526666666", Utilities.CheckNumber("052-666-6666"));
        assertEquals("+12015550123", Utilities.CheckNumber("+1 (201) 555-0123"));
        assertEquals("*123#", Utilities.CheckNumber("*123#"));
        assertTrue(Utilities.isValidMobile("+972526666666"));
        // A number with the local code but a landline prefix, and a too-short string, both fail
        // the mobile check.
        assertFalse(Utilities.isValidMobile("+97231234567"));
        assertFalse(Utilities.isValidMobile("12"));
        assertEquals("+972526666666", app().GetIntenationalPhone("0526666666"));
        // Too short a number gives an empty international form instead of an error.
        assertEquals("", app().GetIntenationalPhone("052"));
        assertEquals("0526666666", app().GetLocalPhone("0526666666"));
    }

    @Test
    public void passwordsAreOneToTwentyLettersOrDigits() {
        assertTrue(EshurimApp.isValidPassword("abcDEF123"));
        assertFalse(EshurimApp.isValidPassword(""));
        // Twenty-two characters is over the limit of twenty, and a hyphen is not a letter or
        // digit.
        assertFalse(EshurimApp.isValidPassword("a234567890123456789012"));
        assertFalse(EshurimApp.isValidPassword("pass-word"));
    }

    @Test
    public void serverRepliesThatFailOrDoNotParseAreNotTakenAsData() throws Exception {
        // Markup that does not parse yields null, so an HTML error page is never read as event
        // data.
        assertNull(XMLfunctions.XMLfromString("<html><body>oops"));
        org.w3c.dom.Element event = (org.w3c.dom.Element) XMLfunctions.XMLfromString("<events><event><id>4</id></event></events>")
                .getElementsByTagName("event").item(0);
        assertEquals("4", XMLfunctions.getValue(event, "id"));
        // A tag missing from the element gives an empty string, not null.
        assertEquals("", XMLfunctions.getValue(event, "partner"));

        ArrayList<BasicNameValuePair> none = new ArrayList<BasicNameValuePair>();
        // A script the server lacks is reported with the same text as a failed connection.
        assertEquals("Can't connect to server..", Utilities.sendToUrl(EshurimApp.getServerPath() + "nothing.php", none, false, app(), EshurimApp.m_cd));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is never sent, which the zero stats count below
        // confirms.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Can't connect to server..", Utilities.sendToUrl(EshurimApp.getServerPath() + "stats.php", none, false, app(), EshurimApp.m_cd));
        assertEquals(0, server.getStatsReports());
    }

    @Test
    public void deletingAnotherOwnersEventFailsAndKeepsIt() throws Exception {
        // A first owner's event is created and the statics are reset, so a second owner can
        // register in the same app.
        TableOwner other = registerOwner("+972545555555");
        addEvent(other.getID(), "guid-other", "Theirs");
        resetStatics();
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-mine", "Mine");
        assertFalse(app().RemoveEventFromServer("guid-other"));
        assertTrue(app().RemoveEventFromServer("guid-mine"));
        // Deleting the same event a second time fails because it is already gone.
        assertFalse(app().RemoveEventFromServer("guid-mine"));
        // This HTTPS server answers 200 with an empty body. It is reached through a relay by
        // pointing https.proxyPort at it, so an empty success reply must not count as a deletion.
        HttpsServer empty = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.setHttpsConfigurator(new HttpsConfigurator(AppServer.context(true)));
        empty.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        empty.start();
        ServerSocket relay = AppServer.relay(empty.getAddress().getPort());
        System.setProperty("https.proxyPort", String.valueOf(relay.getLocalPort()));
        assertFalse(app().RemoveEventFromServer("guid-other"));
        relay.close();
        empty.stop(0);
        // The proxy port is pointed back at the stub server, so the check below sees the real data
        // and the other owner's event is still listed.
        System.setProperty("https.proxyPort", String.valueOf(server.getSecurePort()));
        assertTrue(post("service/getallevents.php", "id=" + other.getID()).contains("guid-other"));
    }

    @Test
    public void aKnownPhoneWithAnotherPasswordIsNotRegistered() throws Exception {
        // The phone is first registered on the server with password first1, so registering it
        // again with another password must be refused.
        post("service/login.php", "name=Dana&password=first1&phone=%2B972502345678&email=");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginname)).setText("Dana");
        ((EditText) login.findViewById(R.id.loginphone)).setText("+972502345678");
        ((EditText) login.findViewById(R.id.loginpassword)).setText("other2");
        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(login.getString(R.string.registration_failed), ShadowToast.getTextOfLatestToast());
        // No owner is stored locally after the refused registration.
        assertNull(app().getDatabase().getOwner());

        ((EditText) login.findViewById(R.id.loginphone)).setText("12-34");
        ((EditText) login.findViewById(R.id.loginpassword)).setText("first1");
        login.findViewById(R.id.btnRegister).performClick();
        // A malformed phone is rejected before any request, with its own message.
        assertEquals(login.getString(R.string.invalid_phone_num), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.loginphone)).setText("+972502345678");
        login.findViewById(R.id.btnRegister).performClick();
        // The right password for the known phone succeeds, and the stored owner gets ID 1.
        assertEquals(1, app().getDatabase().getOwner().getID());
    }

    @Test
    public void messagesForSupperModeOnlyAreDroppedOutsideIt() {
        // Messages flagged as not for everyone are dropped when supper mode is off. The flag is
        // set back to true at the end of the test.
        EshurimApp.mbSupperMode = false;
        ShadowToast.reset();
        CommonUtilities.displayMessage(app(), "for supper mode", false);
        // The looper is run idle so that any toast posted to the main thread is shown before the
        // check.
        idle();
        assertNull(ShadowToast.getLatestToast());
        CommonUtilities.displayMessage(app(), "for all", true);
        idle();
        assertEquals("for all", ShadowToast.getTextOfLatestToast());
        EshurimApp.mbSupperMode = true;
    }

    @Test
    public void aLaunchWithAnOwnerSkipsRegistrationAndRereadingReplacesTheEvents() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-1", "One");
        addEvent(owner.getID(), "guid-2", "Two");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With an owner already stored, the login screen finishes at once and starts the splash
        // screen.
        assertTrue(login.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        app().ReadEventsFromServer(true);
        // Reading twice still leaves two events, so each read replaces the list instead of adding
        // to it.
        app().ReadEventsFromServer(true);
        assertEquals(2, app().m_pTableEvents.size());
    }

    @Test
    public void eventTextsCutAfterAPercentSignAreReadWithoutIt() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        // Name, organizers and place are posted ending in an encoded percent sign and with plus
        // signs between words. The app must read them back with spaces and without the trailing
        // percent sign.
        post("cards/addevent.php", "ownerid=" + owner.getID() + "&type=2&guid=guid-cut&name=Summer%2Bparty%25&organizers=Dana%2Band%2BGil%25"
                + "&date=0&card=&picture=&place=Town%2Bhall%2Bwest%25&link=&invitedsize=0");
        TableEvent event = app().ReadEventFromServer("guid-cut");
        assertEquals("Summer party", event.getName());
        assertEquals("Dana and Gil", event.getOrginazer());
        assertEquals("Town hall west", event.getPlaceName());
        // The list read must give the same cleaned texts as the single-event read above.
        app().ReadEventsFromServer(true);
        assertEquals("Summer party", app().m_pTableEvents.get(0).getName());
        assertEquals("Town hall west", app().m_pTableEvents.get(0).getPlaceName());
    }
}
