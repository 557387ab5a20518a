/*
 * Drives the event wizards and their helper screens (AddEventActivity, AddQuickEventActivity,
 * RichTextActivity, DateTimeActivity and DateAndTimeActivity) page by page under Robolectric,
 * checking what each page shows and what is saved through the local test server. Each test first
 * calls main() or sets EshurimApp.m_NewEventTable, because the wizards read that shared event when
 * built without an edit intent. Results from screens a wizard starts are delivered back by hand
 * with result(), and save() forwards the wizard's own result to MainActivity the same way. Native
 * graphics mode makes bitmap decoding real, so picture sizes can be measured.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eshurim.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardTest extends AppTestBase {
    /**
     * Set by main() and used to build the owner-specific upload paths the tests check.
     */
    private TableOwner owner;

    /**
     * Grants every permission the wizards ask for, so no permission prompt interrupts a test, then
     * registers an owner and opens MainActivity.
     */
    private MainActivity main() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_CONTACTS);
        owner = registerOwner("+972502345678");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idles after the click so that work the click posts, such as showing a dialog, has run before
     * the next check.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Answers the app's own yes/no dialog, which uses custom yesButton and noButton views rather
     * than AlertDialog buttons.
     */
    private static void answer(boolean yes) {
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.yesButton : R.id.noButton).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A wizard page counts as current when its container view is VISIBLE.
     */
    private static boolean shown(Activity a, int page) {
        return a.findViewById(page).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the HTML from the view's last loadDataWithBaseURL call, not a URL load, so it sees the
     * wizard's generated page.
     */
    private static String page(Activity a, int webView) {
        return shadowOf((WebView) a.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    /** The card editor's content in the page last loaded into the wizard's card WebView. */
    private static String editorContent(Activity a) {
        String page = page(a, R.id.webview), editorStart = "contenteditable=\"true\">";
        // The content runs from just after the editor's opening tag to the page's last closing
        // div; for example, `contenteditable="true"><p>x</p></div>` yields `<p>x</p>`.
        int start = page.indexOf(editorStart) + editorStart.length();
        return page.substring(start, page.lastIndexOf("</div>"));
    }

    private static void pickDate(int year, int month, int day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        positive();
    }

    /** Returns the result of the activity started last as the user's pick there. */
    private static void result(Activity a, Intent data) {
        // Takes the intent the wizard started, and receiveResult uses it to find the request code,
        // so the result reaches the matching branch of onActivityResult.
        Intent started = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        idle();
    }

    /** The add button's dialog, answered with the quick or custom button. */
    private static Intent chooseAddType(MainActivity main, int button, Class<?> wizard) {
        click(main, R.id.btnAdd);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Checks that the chosen button starts the expected wizard class, and returns that intent
        // so the wizard can be built from it and its result routed back.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(wizard.getName(), start.getComponent().getClassName());
        return start;
    }

    /**
     * Saves on the wizard's last page, which uploads in the background behind the progress dialog,
     * and hands its result to MainActivity; the one listed event. Saving without a connection
     * first keeps the wizard open.
     */
    private static TableEvent save(MainActivity main, Intent start, Activity wizard) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) wizard.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, pressing end must leave the wizard open after the progress
        // dialog closes; the saved NetworkInfo is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        wizard.findViewById(R.id.btnEnd).performClick();
        waitForProgressToClose();
        assertFalse(wizard.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online);
        wizard.findViewById(R.id.btnEnd).performClick();
        // The progress dialog must still be showing right after the click, since the upload runs
        // in the background.
        assertTrue(EshurimApp.m_pDialog.isShowing());
        waitForProgressToClose();
        assertTrue(wizard.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so the wizard's
        // result code and intent are handed to MainActivity here.
        shadowOf(main).receiveResult(start, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        ListView list = main.findViewById(R.id.ListViewId);
        assertEquals(1, list.getAdapter().getCount());
        return (TableEvent) list.getAdapter().getItem(0);
    }

    private static int status(String path) throws Exception {
        // Plain HTTP to the test server's port on localhost; a 200 shows that an uploaded file is
        // being served at that path.
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection()).getResponseCode();
    }

    @Test
    public void customWizardBuildsAndSavesAnEvent() throws Exception {
        MainActivity main = main();
        Intent start = chooseAddType(main, R.id.customButton, AddEventActivity.class);
        AddEventActivity w = Robolectric.buildActivity(AddEventActivity.class, start).setup().get();

        // Pressing next with an empty name shows invalid_name and keeps the first page.
        click(w, R.id.nextButton);
        assertEquals(w.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(w, R.id.vert1));
        ((EditText) w.findViewById(R.id.strname)).setText("Tech day");
        ((EditText) w.findViewById(R.id.strorganizers)).setText("Acme");
        click(w, R.id.ctrldate);
        // DatePicker months start at zero, so month 2 is shown as month 3: "03/05/2027" before the
        // date is cleared, and "03/20/2027" after it is picked again.
        pickDate(2027, 2, 5);
        assertEquals(Utilities.getMonth(3) + "/05/2027", text(w, R.id.ctrldate));
        click(w, R.id.btnDeleteDate);
        assertEquals("", text(w, R.id.ctrldate));
        click(w, R.id.ctrldate);
        pickDate(2027, 2, 20);
        assertEquals("03/20/2027", text(w, R.id.ctrldate));
        click(w, R.id.ctrltime);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 45);
        positive();
        assertEquals("18:45", text(w, R.id.ctrltime));
        click(w, R.id.btnDeleteTime);
        assertEquals("", text(w, R.id.ctrltime));

        click(w, R.id.nextButton);
        assertTrue(shown(w, R.id.vert2));
        ((EditText) w.findViewById(R.id.ctrllink)).setText("ab");
        click(w, R.id.btnLink);
        assertEquals(w.getString(R.string.invalid_link), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        ((EditText) w.findViewById(R.id.ctrllink)).setText("www.example.org");
        click(w, R.id.btnLink);
        assertEquals("http://www.example.org", shadowOf(w).getNextStartedActivity().getDataString());

        click(w, R.id.btnPicture);
        // A 900 by 600 JPEG is picked, and the saved copy must be at most 450 pixels wide and be
        // uploaded as tempcards/IMG_<owner id>.jpg.
        result(w, new Intent().setData(Uri.fromFile(jpeg(900, 600))));
        waitForProgressToClose();
        assertEquals(View.VISIBLE, w.findViewById(R.id.imgPreview).getVisibility());
        assertTrue(android.graphics.BitmapFactory.decodeStream(new java.io.FileInputStream(Utilities.getOutputMediaFile(1, String.valueOf(owner.getID())))).getWidth() <= 450);
        assertEquals(200, status("cards/tempcards/IMG_" + owner.getID() + ".jpg"));

        click(w, R.id.ctrlplace);
        // Answers the place picker with a name, an address and coordinates, then confirms the
        // dialog that follows; the place field joins name and address with CRLF.
        result(w, new Intent().putExtra("name", "Hall").putExtra("address", "Main st 1")
                .putExtra("latitude", 32.08).putExtra("longitude", 34.78));
        positive();
        assertEquals("Hall\r\nMain st 1", text(w, R.id.ctrlplace));
        // Turns on the bus option, which the preview shows as the bus question and which is saved
        // as useBus 1.
        click(w, R.id.btnbus);

        click(w, R.id.nextButton);
        assertTrue(shown(w, R.id.vert3));
        ((android.widget.RadioGroup) w.findViewById(R.id.myTypes)).check(R.id.typeKennes);
        click(w, R.id.nextButton);
        // Answering yes to the type page's question opens the card page, where the conference
        // template now holds the event name.
        answer(true);
        assertTrue(shown(w, R.id.vert4));
        assertTrue(page(w, R.id.webview).contains("You are invited to the conference"));
        assertTrue(page(w, R.id.webview).contains("Tech day"));

        click(w, R.id.btnEventText);
        result(w, new Intent().putExtra("card", "<p>Custom card</p>"));
        click(w, R.id.nextButton);
        assertTrue(shown(w, R.id.vert6));
        // the card page's script hands the editor's content over, as the WebView would
        ((AddEventActivity.JavaScriptInterface) shadowOf((WebView) w.findViewById(R.id.webview))
                .getJavascriptInterface("Android")).showToast(editorContent(w));

        click(w, R.id.btnContacts);
        // A contact result holds a count plus numbered extras per contact; one contact must give
        // one list row.
        result(w, new Intent().putExtra("contacts", 1).putExtra("nameadd1", "Noa")
                .putExtra("phoneadd1", "+972526666666").putExtra("picadd1", ""));
        assertEquals(1, ((ListView) w.findViewById(R.id.ListViewId)).getAdapter().getCount());

        click(w, R.id.nextButton);
        assertTrue(shown(w, R.id.vert7));
        String preview = page(w, R.id.webviewdisplay);
        // The preview combines every earlier choice: name, temporary picture, card, map and Waze
        // links built from 32.08,34.78, the prefixed link, the bus question and the company and
        // job fields.
        for (String part : new String[]{"Tech day", "tempcards/IMG_" + owner.getID() + ".jpg", "<p>Custom card</p>",
                "maps.google.com/?q=32.08,34.78", "waze://?ll=32.08,34.78", "http://www.example.org",
                w.getString(R.string.bus_question), "id=\"company\"", "id=\"job\""})
            assertTrue(part, preview.contains(part));

        TableEvent saved = save(main, start, w);
        assertEquals("Tech day", saved.getName());
        // The type chosen on the type page is stored as 11.
        assertEquals(11, saved.getType());
        assertEquals("<p>Custom card</p>", saved.getCard());
        // On save the picture is stored as <owner id>/<event GUID>.jpg and served under cards/.
        assertEquals(owner.getID() + "/" + saved.getGUID() + ".jpg", saved.getPicture());
        assertEquals(200, status("cards/" + saved.getPicture()));
        assertEquals(1, saved.getUseBus());
    }

    /**
     * Each step idles through click(); the returned count is not used by the callers.
     */
    private static int goTo(Activity a, int count) {
        for (int i = 0; i < count; i++)
            click(a, R.id.nextButton);
        return count;
    }

    @Test
    public void editOpensFilledFromTheEventAndSavesThroughEditevent() throws Exception {
        MainActivity main = main();
        // Puts a temporary picture on the server before the event with picture=yes is added, so
        // the edited event has a picture to download.
        assertTrue(Utilities.uploadTempFile(jpeg(40, 30).getPath(), String.valueOf(owner.getID())));
        // Values are encoded twice: after form decoding "Our%2Bwedding" becomes "Our+wedding", and
        // the wizard shows "Our wedding", so one more URL decoding happens on the way.
        post("cards/addevent.php", "ownerid=" + owner.getID() + "&type=2&guid=guid-edit&name=Our%2Bwedding&organizers=Dan%2Band%2BNoa"
                + "&date=1900000000000&card=%253Cb%253EOurs%253C%252Fb%253E&picture=yes&place=Garden&latitude=1.5&longitude=2.5&link=www.example.org&lang=2&bus=1"
                + "&invitedsize=1&user1=%2B972526666666");
        // Reloads MainActivity's events so the event just posted can be found by its GUID and
        // opened for editing.
        main.InitData();
        TableEvent event = app().FindEvent("guid-edit");
        main.DoEdit(event);
        Intent start = shadowOf(main).getNextStartedActivity();
        AddEventActivity w = Robolectric.buildActivity(AddEventActivity.class, start).setup().get();

        assertEquals("Our wedding", text(w, R.id.strname));
        assertEquals("Dan and Noa", text(w, R.id.strorganizers));
        assertEquals("Garden", text(w, R.id.ctrlplace));
        assertEquals("www.example.org", text(w, R.id.ctrllink));
        assertEquals(R.id.typeWedding, ((android.widget.RadioGroup) w.findViewById(R.id.myTypes)).getCheckedRadioButtonId());
        assertTrue(((android.widget.CheckBox) w.findViewById(R.id.btnbus)).isChecked());
        // The lang=2 sent to the server must come back as the wizard's m_iLang.
        assertEquals(2, w.m_iLang);
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.setTimeInMillis(1900000000000L);
        // Only the year is compared, so the check does not depend on the date format or time zone.
        assertTrue(text(w, R.id.ctrldate).endsWith("/" + date.get(java.util.Calendar.YEAR)));
        waitForProgressToClose();
        // Waits for the picture download to finish, then expects a non-empty local picture file.
        assertTrue(Utilities.getOutputMediaFile(1, String.valueOf(owner.getID())).length() > 0);

        ((EditText) w.findViewById(R.id.strname)).setText("Our big wedding");
        // Three next presses reach the type page, where yes opens the card page.
        goTo(w, 3);
        answer(true);
        assertTrue(shown(w, R.id.vert4));
        click(w, R.id.btnEventText);
        // Opens the rich text editor from the intent the wizard started, to check that it loads
        // the saved card.
        RichTextActivity editor = Robolectric.buildActivity(RichTextActivity.class, shadowOf(w).getNextStartedActivity()).setup().get();
        assertTrue(page(editor, R.id.webview).contains("<b>Ours</b>"));
        goTo(w, 2);
        TableEvent saved = save(main, start, w);
        assertEquals("Our big wedding", saved.getName());
        assertEquals("<b>Ours</b>", saved.getCard());
        // The same id shows the event was updated in place rather than added again.
        assertEquals(event.getId(), saved.getId());
        assertEquals(owner.getID() + "/guid-edit.jpg", saved.getPicture());
        // The invited phone from the original post must still be stored after the edit.
        assertTrue(post("service/getallevents.php", "id=" + owner.getID()).contains("<invitedlist>+972526666666</invitedlist>"));

        AddEventActivity next = Robolectric.buildActivity(AddEventActivity.class, chooseAddType(main, R.id.customButton, AddEventActivity.class)).setup().get();
        next.findViewById(R.id.ctrldate).performClick();
        // A new custom event opened after the edit starts its date picker at the current year, so
        // the edited event's date does not carry over.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
    }

    @Test
    public void typePageNoSkipsTheCardAndTheLanguageButtonPicksTheHebrewTemplate() throws Exception {
        main();
        EshurimApp.m_NewEventTable = new TableEvent();
        AddEventActivity w = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.strname)).setText("Party");
        // Two next presses reach the type page, where btnlang switches the template language
        // before continuing.
        goTo(w, 2);
        click(w, R.id.btnlang);
        goTo(w, 1);
        // Answering no skips the card page and goes straight to the contacts page; prev from there
        // returns to the type page.
        answer(false);
        assertTrue(shown(w, R.id.vert6));
        // The template page must hold the expected non-Latin text after the language switch.
        assertTrue(page(w, R.id.webview).contains("\u05d7\u05d1\u05e8\u05d9\u05dd"));
        click(w, R.id.prevButton);
        assertTrue(shown(w, R.id.vert3));
    }

    @Test
    public void backOnTheFirstOrLastPageAsksToLeave() throws Exception {
        main();
        EshurimApp.m_NewEventTable = new TableEvent();
        AddEventActivity w = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Answering no to the leave question keeps the wizard open.
        answer(false);
        assertFalse(w.isFinishing());
        ((EditText) w.findViewById(R.id.strname)).setText("Party");
        goTo(w, 1);
        Dialog before = ShadowDialog.getLatestDialog();
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Back on a middle page shows no new dialog, so the latest dialog is still the earlier
        // one.
        assertTrue(before == ShadowDialog.getLatestDialog());
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(w, R.id.prevButton);
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // After returning to the first page, back followed by yes finishes the wizard with
        // RESULT_CANCELED.
        answer(true);
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());
    }

    @Test
    public void quickWizardSavesThroughAddevent() throws Exception {
        MainActivity main = main();
        click(main, R.id.btnAdd);
        // With storage permission denied, the quick wizard is not started and permission is
        // requested with request code 109.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.quickButton1).performClick();
        assertEquals(109, shadowOf(main).getLastRequestedPermission().requestCode);
        // Clears any intent queued while permission was missing, so the next started activity is
        // the one the granted result triggers.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(109, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(AddQuickEventActivity.class.getName(), start.getComponent().getClassName());
        AddQuickEventActivity q = Robolectric.buildActivity(AddQuickEventActivity.class, start).setup().get();

        ((EditText) q.findViewById(R.id.strname)).setText("Picnic");
        click(q, R.id.btnEventDate);
        pickDate(2027, 6, 14);
        // Month index 6 is shown as 7, day first and not zero-padded: "14/7/2027".
        assertEquals("14/7/2027", text(q, R.id.ctrldate));
        // Three next presses reach the preview page, and one more reaches the last page where save
        // works.
        goTo(q, 3);
        assertTrue(shown(q, R.id.vert4));
        assertTrue(page(q, R.id.webviewdisplay).contains("Picnic"));
        goTo(q, 1);
        assertTrue(shown(q, R.id.vert5));
        TableEvent saved = save(main, start, q);
        assertEquals("Picnic", saved.getName());
        assertEquals(2027, Integer.parseInt(android.text.format.DateFormat.format("yyyy", saved.getDate()).toString()));
    }

    @Test
    public void backKeyOnTheQuickWizardsFirstPageAsksToLeave() throws Exception {
        MainActivity main = main();
        Intent start = chooseAddType(main, R.id.quickButton1, AddQuickEventActivity.class);
        AddQuickEventActivity q = Robolectric.buildActivity(AddQuickEventActivity.class, start).setup().get();
        // Sends back through dispatchKeyEvent as a key down and key up, unlike the direct
        // onKeyDown calls in the custom-wizard test.
        pressBack(q);
        answer(false);
        assertFalse(q.isFinishing());
        pressBack(q);
        answer(true);
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
    }

    /** Back pressed as the host hands it on: a key down and a key up through dispatchKeyEvent. */
    private static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void richTextOpensWithTheCardAndReturnsTheEditedOne() throws Exception {
        main();
        EshurimApp.m_NewEventTable = new TableEvent();
        EshurimApp.m_NewEventTable.setCard("<b>Old text</b>");
        RichTextActivity r = Robolectric.buildActivity(RichTextActivity.class).setup().get();
        assertTrue(page(r, R.id.webview).contains("<b>Old text</b>"));
        // The editor page for English includes the save_en.png image.
        assertTrue(page(r, R.id.webview).contains("save_en.png"));
        WebView view = r.findViewById(R.id.webview);
        // A mailto link in the editor is handled by starting an activity with that URI, and
        // returning true keeps the WebView from loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:dana@x.example"));
        assertEquals("mailto:dana@x.example", shadowOf(r).getNextStartedActivity().getDataString());
        click(r, R.id.btnSave);
        // Save asks the page script to run savevalue(); the page answers through showToast, which
        // is then called directly.
        assertEquals("javascript:savevalue()", shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadedUrl());
        ((RichTextActivity.JavaScriptInterface) shadowOf((WebView) r.findViewById(R.id.webview))
                .getJavascriptInterface("Android")).showToast("<b>New text</b>");
        assertTrue(r.isFinishing());
        assertEquals("<b>New text</b>", shadowOf(r).getResultIntent().getStringExtra("card"));
    }

    @Test
    public void dateTimeScreensReturnThePickedMoment() throws Exception {
        main();
        EshurimApp.m_NewEventTable = new TableEvent();
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.set(2027, 4, 9, 20, 15);
        // Calendar months start at zero, so month 4 is May; the pickers must show day 9 and hour
        // 20.
        EshurimApp.m_NewEventTable.SetDate(when.getTimeInMillis());
        DateTimeActivity d = Robolectric.buildActivity(DateTimeActivity.class).setup().get();
        assertEquals(9, ((android.widget.DatePicker) d.findViewById(R.id.date_picker)).getDayOfMonth());
        assertEquals(20, (int) ((android.widget.TimePicker) d.findViewById(R.id.time_picker)).getCurrentHour());
        click(d, R.id.yesButton);
        // Compared in whole minutes because Calendar.getInstance() keeps the current seconds and
        // milliseconds.
        assertEquals(when.getTimeInMillis() / 60000, shadowOf(d).getResultIntent().getLongExtra("startdate", 0) / 60000);

        // A date of 0 makes the picker start at the current year.
        EshurimApp.m_NewEventTable.SetDate(0);
        d = Robolectric.buildActivity(DateTimeActivity.class).setup().get();
        android.text.format.Time now = new android.text.format.Time();
        now.setToNow();
        assertEquals(now.year, ((android.widget.DatePicker) d.findViewById(R.id.date_picker)).getYear());
        click(d, R.id.noButton);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());

        DateAndTimeActivity o = Robolectric.buildActivity(DateAndTimeActivity.class).setup().get();
        click(o, R.id.pickDate);
        java.util.Calendar later = java.util.Calendar.getInstance();
        later.add(java.util.Calendar.DAY_OF_MONTH, 2);
        pickDate(later.get(java.util.Calendar.YEAR), later.get(java.util.Calendar.MONTH), later.get(java.util.Calendar.DAY_OF_MONTH));
        click(o, R.id.pickOk);
        // The result is returned as a string holding the offset from now in milliseconds; two days
        // ahead is 172800000 ms, and up to one minute of difference is allowed.
        long offset = Long.parseLong(shadowOf(o).getResultIntent().getStringExtra("result"));
        assertTrue(String.valueOf(offset), Math.abs(offset - 2 * 24 * 3600 * 1000L) <= 60000);
    }
}
