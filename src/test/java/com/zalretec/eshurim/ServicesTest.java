/*
 * Robolectric tests that run the app's screens and services end to end against the stub server and
 * a fake address book. They cover contact import on the splash screen, the contacts picker, the
 * web screen's link handling, push notifications and token registration, the main menu actions,
 * banner and statistics handling, and the image downloader. Background work is awaited by polling
 * a flag or a view at 20 ms steps while idling the main looper, and each wait gives up after 200
 * tries. The shared helpers grant permissions, open the main menu dialog and pick an action by ID,
 * and post a push message to a freshly built messaging service.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eshurim.lite.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {

    private void grant(String... permissions) {
        // Permissions are granted on the shadow application, so later permission checks by the
        // screens pass.
        shadowOf(app()).grantPermissions(permissions);
    }

    private static void waitForContacts() throws Exception {
        // This polls for about 4 seconds at most, idling the main looper each time so the
        // contact-reading task can post its results. The final assert turns a timeout into a test
        // failure.
        for (int i = 0; i < 200 && EshurimApp.m_bLookingForContacts; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(EshurimApp.m_bLookingForContacts);
    }

    private static ArrayList<String> phones(ArrayList<TableUsers> users) {
        // Users are flattened to "name phone" strings, so a whole list can be compared with one
        // toString.
        ArrayList<String> list = new ArrayList<String>();
        for (TableUsers u : users)
            list.add(u.getName() + " " + u.getPhone());
        return list;
    }

    @Test
    public void splashReadsMobileContactsButNotTheOwnersOwn() throws Exception {
        EshurimApp.m_strCountryZipCode = "+972";
        registerOwner("+972502345678");
        grant(Manifest.permission.READ_CONTACTS);
        // The book holds a local mobile, a landline, the owner's own number and a mobile already
        // in international form. Only the two mobiles that are not the owner's should be kept,
        // normalised with +972.
        AddressBook.install(new String[]{"1", "Noa", "052-666-6666", "local"}, new String[]{"2", "Office", "03-123-4567", "local"},
                new String[]{"3", "Me", "050-234-5678", "local"}, new String[]{"4", "Ben", "+972 54-555-5555", "local"});
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForContacts();
        assertEquals("[Noa +972526666666, Ben +972545555555]", phones(app().getContactsUsers()).toString());
        next(splash, MainActivity.class);

        // After the book is replaced so that only Noa's entry has com.whatsapp as its fourth
        // field, rereading must leave just Noa.
        AddressBook.install(new String[]{"1", "Noa", "052-666-6666", "com.whatsapp"}, new String[]{"4", "Ben", "+972 54-555-5555", "local"});
        app().GetUsersFromPhone(true);
        waitForContacts();
        assertEquals("[Noa +972526666666]", phones(app().getContactsUsers()).toString());
    }

    @Test
    public void contactsScreenFiltersTogglesCountsAndReturnsTheSelected() throws Exception {
        registerOwner("+972502345678");
        String[][] people = {{"Dana", "+972521111111"}, {"Noa", "+972526666666"}, {"Ben", "+972545555555"}};
        for (String[] p : people)
            app().m_pTableUsers.add(new TableUsers(p[0], p[1], ""));
        app().m_pTableUsers.get(1).selected = true;
        // A user with a null name is added. It is left out of the first listing but counted once
        // the contacts are reread below.
        app().m_pTableUsers.add(new TableUsers(null, "+972541111111", ""));
        ContactsActivity c = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = c.findViewById(R.id.ListViewId);
        // The preselected Noa is listed first and counted in the header.
        assertEquals("Noa", ((TableUsers) list.getAdapter().getItem(0)).getName());
        assertEquals("One contact selected", ((TextView) c.findViewById(R.id.nameWarning)).getText().toString());

        ((EditText) c.findViewById(R.id.EditText01)).setText("Be");
        // Typing "Be" narrows the list to Ben, and clicking his row selects him, so the count
        // rises to two.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("2 contacts selected", ((TextView) c.findViewById(R.id.nameWarning)).getText().toString());

        c.findViewById(R.id.nameWarning1).performClick();
        // The returned intent numbers the picks from 1 in list order: nameadd1 is Noa, and
        // phoneadd2 is Ben's phone.
        Intent result = shadowOf(c).getResultIntent();
        assertEquals(2, result.getIntExtra("contacts", 0));
        assertEquals("Noa", result.getStringExtra("nameadd1"));
        assertEquals("+972545555555", result.getStringExtra("phoneadd2"));

        // Rereading the contacts shows all four users, including the nameless one, even though the
        // filter text "Be" is still in the box.
        c.readContactsContacts(1, false);
        idle();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Be", ((EditText) c.findViewById(R.id.EditText01)).getText().toString());
    }

    @Test
    public void tableScreenAddsPickedContactsAndFollowsItsLinks() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        app().ReadEventsFromServer(true);
        // The address book is left empty, so the picked contact comes only from the result
        // delivered below.
        AddressBook.install();
        String link = EshurimApp.getCardsPath() + "eventtable.php?id=guid-0001";
        Intent intent = new Intent(app(), WebActivity.class).putExtra("link", link).putExtra("table", true).putExtra("guid", "guid-0001");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webview01);
        assertEquals(link, shadowOf(view).getLastLoadedUrl());

        web.findViewById(R.id.btnAddContacts).performClick();
        // The add-contacts button asks for the contacts permission first. The grant is then fed
        // back with request code 108, which lets the screen read contacts and open the picker.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.READ_CONTACTS);
        web.onRequestPermissionsResult(108, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForContacts();
        Intent pick = shadowOf(web).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contacts", 1)
                .putExtra("nameadd1", "Noa Levi").putExtra("phoneadd1", "+972526666666"));
        // Adding the picked contact shows the progress dialog while the server is updated.
        assertTrue(EshurimApp.m_pDialog.isShowing());
        waitForProgressToClose();
        // The server may store the invited phone with or without dashes, so either form is
        // accepted.
        assertTrue(post("service/getallevents.php", "id=" + owner.getID()).contains("<invitedlist>052-666-6666</invitedlist>")
                || post("service/getallevents.php", "id=" + owner.getID()).contains("<invitedlist>0526666666</invitedlist>"));
        assertEquals(link, shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // An eshurim_edit link is rewritten to the cards site's edit page. The query is reordered
        // to id, type, lang, phone, and app=1 is added.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://x.example/eshurim_edit?id=guid-0001&phone=0526666666&type=2&lang=en"));
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(EshurimApp.getCardsPath() + "eshurim_edit.php?id=guid-0001&type=2&lang=en&phone=0526666666&app=1"));
        // With the WhatsApp package installed, an sms link is sent as a WhatsApp share. The jid is
        // the phone without its plus sign, and the text carries the reminder link for the event.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(web.getPackageManager()).installPackage(whatsapp);
        client.shouldOverrideUrlLoading(view, "http://x.example/eshurim_sms?id=guid-0001&phone=%2B972526666666&type=2&lang=en");
        Intent sms = shadowOf(web).getNextStartedActivity();
        assertEquals("972526666666@s.whatsapp.net", sms.getStringExtra("jid"));
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("reminder.php?id=guid-0001"));
        client.shouldOverrideUrlLoading(view, "http://x.example/eshurim_card?id=guid-0001&phone=%2B972526666666&type=2&lang=en");
        assertTrue(shadowOf(web).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("card.php?id=guid-0001"));
        // eshurim_re pages load in the same view, eshurim_ext pages open in an outside viewer, and
        // any other URL returns false so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://x.example/eshurim_re.php?a=1"));
        assertEquals("http://x.example/eshurim_re.php?a=1", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "http://x.example/eshurim_ext.php");
        assertEquals("http://x.example/eshurim_ext.php", shadowOf(web).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "http://x.example/other.php"));
    }

    @Test
    public void webScreenWithoutALinkOpensTheSiteAndItsButtonsFollowTheHistory() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = web.findViewById(R.id.webview01);
        // With no link extra, the screen opens the cards site's start address.
        assertEquals("http://www.cards.example", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).pushEntryToHistory("http://www.cards.example");
        shadowOf(view).pushEntryToHistory("http://www.cards.example/a.php");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each button is pressed after a page-finished event, so the screen has updated its
        // history state. Back and forward then each call the WebView once.
        client.onPageFinished(view, "http://www.cards.example/a.php");
        web.btnBack_Click(null);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        client.onPageFinished(view, "http://www.cards.example");
        web.btnForward_Click(null);
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
    }

    private static Notification push(Map<String, String> data, int id) {
        // A new service instance handles each message, and the notification posted under the given
        // ID is returned.
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String link(Notification notification) {
        // This gives the "link" extra of the intent the notification opens, which shows which
        // event it points to.
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("link");
    }

    @Test
    public void pushMessagesPostNotificationsAndNewTokensAreRegistered() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        Map<String, String> data = new HashMap<String, String>();
        // Type 1001 is an answer to an invitation. The title is the guest's name and the text is
        // "(num) note", here "(3) See you".
        data.put("type", "1001");
        data.put("id", "guid-0001");
        data.put("name", "Noa");
        data.put("num", "3");
        data.put("note", "See you");
        data.put("new", "1");
        data.put("ownerid", String.valueOf(owner.getID()));
        data.put("eventtype", "2");
        data.put("displaypic", "0");
        Notification answer = push(data, 1001);
        assertEquals("Noa", shadowOf(answer).getContentTitle());
        assertEquals("(3) See you", shadowOf(answer).getContentText());
        Intent open = shadowOf(answer.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("link").startsWith(EshurimApp.getCardsPath() + "eventtable.php?id=guid-0001&type=2"));
        data.put("id", "guid-0002");
        // A second answer under the same notification ID must point to the new event, so the
        // pending intent is replaced, not kept.
        assertTrue(link(push(data, 1001)).contains("id=guid-0002&"));
        data.put("id", "guid-0001");
        app().ShowNotification("Noa", "(1)", "", 1001, false, "guid-0003", null);
        app().ShowNotification("Noa", "(2)", "", 1001, false, "guid-0004", null);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Direct ShowNotification calls follow the same rule: the last guid posted wins.
        assertTrue(link(shadowOf(nm).getNotification(1001)).contains("id=guid-0004&"));

        // An uploaded picture and an event marked picture=yes make a push with displaypic=1 carry
        // a big picture.
        Utilities.uploadTempFile(jpeg(4, 4).getPath(), String.valueOf(owner.getID()));
        post("cards/addevent.php", "ownerid=" + owner.getID() + "&type=2&guid=guid-0001&name=First&date=0&picture=yes&invitedsize=0");
        data.put("displaypic", "1");
        assertNotNull(shadowOf(push(data, 1001)).getBigPicture());

        Map<String, String> partner = new HashMap<String, String>();
        partner.put("type", "1002");
        partner.put("id", "7");
        partner.put("guid", "guid-0001");
        partner.put("name", "First");
        partner.put("ownerid", "5");
        partner.put("eventtype", "2");
        // The partner service is created while the app context is null and gets it back before the
        // message arrives. Type 1002 must still post a notification that opens the main screen.
        EshurimApp.mAppContext = null;
        FCMMessagingService early = Robolectric.buildService(FCMMessagingService.class).create().get();
        EshurimApp.mAppContext = app();
        early.onMessageReceived(new RemoteMessage(partner));
        Notification added = shadowOf(nm).getNotification(1002);
        assertEquals(app().getString(R.string.add_more_phone_accept), shadowOf(added).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(added.contentIntent).getSavedIntent().getComponent().getClassName());

        // A new push token is registered on the server for the stored owner, and the request must
        // arrive over TLS.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-42");
        assertEquals(Integer.valueOf(owner.getID()), server.getTokenOwner("token-42"));
        assertTrue(server.cameOverTls("register.php"));
    }

    @Test
    public void startingWithoutAConnectionSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // onCreate is run again with no active network, so the app shows its no-connection toast.
        app().onCreate();
        idle();
        assertEquals("Invalid Internet connection. Please check your internet connection and try again", ShadowToast.getTextOfLatestToast());
    }

    private static ListView mainMenu(MainActivity main) {
        // Opening the menu shows a dialog, and the newest dialog's list holds the actions.
        main.findViewById(R.id.btnMenu).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.ListViewId);
    }

    private static void choose(ListView menu, int actionId) {
        // The action is found by its ID, not its position, because the menu length depends on the
        // SIM country. The row's second child is clicked, and the looper is idled so the action
        // runs.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((TableActions) menu.getAdapter().getItem(i)).getID() == actionId) {
                ((ViewGroup) menu.getAdapter().getView(i, null, menu)).getChildAt(1).performClick();
                idle();
                return;
            }
        throw new AssertionError("no action " + actionId);
    }

    @Test
    public void mainMenuSwitchesLanguageSharesRatesAndHelps() throws Exception {
        registerOwner("+972502345678");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a SIM country of il the menu has three actions and the layout runs left to
        // right.
        assertEquals(3, mainMenu(main).getAdapter().getCount());
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());

        choose(mainMenu(main), 102);
        Intent share = shadowOf(main).getNextStartedActivity();
        // Share opens a chooser. The wrapped intent's text is the English invitation pitch.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Need a digital invitation"));

        choose(mainMenu(main), 104);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("link").startsWith(EshurimApp.getCardsPath() + "help.php?lang=en"));

        choose(mainMenu(main), 103);
        // "No thanks" stores rate_dontshowagain and clears the menu dialog field. A second rate
        // choice, answered with the rate button, opens the market page for the lite package.
        ShadowDialog.getLatestDialog().findViewById(R.id.noThanksButton).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("rate_dontshowagain", false));
        assertNull(MainActivity.mpAlertMenuDialog);
        choose(mainMenu(main), 103);
        ShadowDialog.getLatestDialog().findViewById(R.id.rateButton).performClick();
        assertEquals("market://details?id=com.eshurim.lite", shadowOf(main).getNextStartedActivity().getDataString());

        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // With an il SIM a fourth action, language switch 101, appears. Choosing it stores "he",
        // and the next MainActivity lays out right to left with the localised button text.
        shadowOf(tm).setSimCountryIso("il");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, mainMenu(main).getAdapter().getCount());
        choose(mainMenu(main), 101);
        assertEquals("he", EshurimApp.readLanguagePrefs());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
        assertEquals("\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05d9\u05e8\u05d5\u05e2", ((TextView) main.findViewById(R.id.btnAdd)).getText().toString());
        // In Hebrew the first menu item offers the way back, shown with the English language
        // image.
        TableActions english = (TableActions) mainMenu(main).getAdapter().getItem(0);
        assertEquals(R.drawable.img_lang_en, english.getImage());
        choose(mainMenu(main), 102);
        assertTrue(((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT).contains("\u05d0\u05d9\u05e9\u05d5\u05e8\u05d9\u05dd"));
    }

    @Test
    public void bannersAreStoredAndUsedAndStatisticsGoOutAfterRegistration() throws Exception {
        registerOwner("+972502345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch stores the banner IDs in the background. The test polls until banner 1
        // is saved, but no statistics report is sent yet.
        for (int i = 0; i < 200 && !"banner-one".equals(EshurimApp.readBannerPrefs(1)); i++)
            Thread.sleep(20);
        assertEquals(0, server.getStatsReports());
        // Only a launch flagged isafterlogin sends a statistics report. The stored banners are
        // then used, banner-one on the main screen and banner-two on the web screen.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isafterlogin", true)).setup().get();
        assertEquals(1, server.getStatsReports());
        assertEquals("banner-one", main.mAdView.getAdUnitId());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("link", "http://x.example/")).setup().get();
        assertEquals("banner-two", web.mAdView.getAdUnitId());
    }

    @Test
    public void imageDownloaderShowsCachesAndTellsTheScreen() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        Utilities.uploadTempFile(jpeg(4, 4).getPath(), String.valueOf(owner.getID()));
        // A temp name is reserved and then deleted, so the downloader must create the cache file
        // itself.
        java.io.File cache = java.io.File.createTempFile("cache", ".jpg");
        cache.delete();
        ImageView view = new ImageView(app());
        // The "AddEventActivity" tag makes the task broadcast BroadEditBitmap after it shows the
        // image and writes the cache.
        new ImageDownloaderTask(view).execute(new ImageDownloaderClass(EshurimApp.getCardsPath() + "tempcards/IMG_" + owner.getID() + ".jpg", cache, "AddEventActivity", app()));
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(view.getDrawable());
        assertTrue(cache.length() > 0);
        assertEquals(EshurimApp.BroadEditBitmap, shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());

        ImageView failed = new ImageView(app());
        java.io.File none = java.io.File.createTempFile("none", ".jpg");
        none.delete();
        // A missing image leaves the placeholder drawable and creates no cache file.
        new ImageDownloaderTask(failed).execute(new ImageDownloaderClass(EshurimApp.getCardsPath() + "1/missing.jpg", none, "", app()));
        for (int i = 0; i < 200 && failed.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(R.drawable.img_event64, shadowOf(failed.getDrawable()).getCreatedFromResId());
        assertFalse(none.exists());
    }
}
