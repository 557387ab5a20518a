/*
 * Robolectric tests of the main event-list screen, run against the server replacement. Each test
 * registers owners, adds events through the server's PHP endpoints and opens MainActivity. It then
 * works the rows, the per-event action menu and the confirmation dialogs, checking the intents
 * started and what the server holds. The helpers reach views by child index, so they depend on the
 * row layout's order.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eshurim.lite.R;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
    private MainActivity main;
    private ListView list;

    /**
     * Grants the storage, location and boot permissions before the activity is built, then idles
     * the main looper so work posted during startup has run before the list is read.
     */
    private void open() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.ListViewId);
        idle();
    }

    private View row(int position) {
        // Asks the adapter for a new row view rather than one shown by the ListView, so its
        // children can be clicked without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the row's event menu and returns its action list. */
    private ListView menu(int position) {
        ViewGroup r = (ViewGroup) row(position);
        // The row's last child is the menu button, and the menu dialog's list reuses the id
        // ListViewId.
        r.getChildAt(r.getChildCount() - 1).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.ListViewId);
    }

    private static void action(ListView actions, int actionId) {
        ListAdapter adapter = actions.getAdapter();
        // Looks the action up by its TableActions id rather than by position, because an owned
        // event's menu and a partner's menu hold different actions; child 1 of an action row is
        // its text.
        for (int i = 0; i < adapter.getCount(); i++)
            if (((TableActions) adapter.getItem(i)).getID() == actionId) {
                ((ViewGroup) adapter.getView(i, null, actions)).getChildAt(1).performClick();
                return;
            }
        throw new AssertionError("no action " + actionId);
    }

    private static void answer(boolean yes) {
        // Clicks yes or no in the latest dialog, which is the confirmation the preceding action
        // opened.
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.yesButton : R.id.noButton).performClick();
    }

    private static String text(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the row picture's download to end, returning the resource it shows, or 0 for a download. */
    private static int downloaded(ImageView view) throws Exception {
        // Polls for up to about four seconds (200 × 20 ms), idling the main looper each time so
        // posted results reach the view.
        Drawable first = view.getDrawable();
        for (int i = 0; i < 200 && view.getDrawable() == first; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotSame(first, view.getDrawable());
        // A drawable built from a resource reports that resource's id, and a downloaded bitmap
        // reports no positive id, which becomes 0 here.
        int res = shadowOf(view.getDrawable()).getCreatedFromResId();
        return res > 0 ? res : 0;
    }

    @Test
    public void listShowsOwnAndPartnerEventsHighestIdFirst() throws Exception {
        // The partner registers first and adds the second owner's number to its own event, so that
        // event appears in the second owner's list as not owned.
        TableOwner other = registerOwner("+972545555555");
        addEvent(other.getID(), "partner-guid", "Partner%20party");
        post("service/addownerphone.php", "guid=partner-guid&id=1&ownerid=" + other.getID() + "&name=x&phone=%2B972502345678");
        // Clears the stored owner so that the next registerOwner stores a different one.
        resetStatics();
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        addEvent(owner.getID(), "guid-0002", "Second");
        open();

        assertEquals(View.VISIBLE, main.findViewById(R.id.message).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_line1).getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getHeight() > 0);
        TableEvent first = (TableEvent) list.getAdapter().getItem(0);
        // Second was added after First and leads the list; the partner's event comes last.
        assertEquals("Second", first.getName());
        assertEquals("Partner party", ((TableEvent) list.getAdapter().getItem(2)).getName());
        assertFalse(((TableEvent) list.getAdapter().getItem(2)).getIsOwner());
        assertEquals("Second", ((TextView) ((ViewGroup) ((ViewGroup) row(0)).getChildAt(1)).getChildAt(0)).getText().toString());

        // An owned event's menu holds eight actions and a partner's event's menu six.
        assertEquals(8, menu(0).getAdapter().getCount());
        assertEquals(6, menu(2).getAdapter().getCount());
    }

    @Test
    public void withoutEventsTheTitleAndLinesAreHidden() throws Exception {
        registerOwner("+972502345678");
        open();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.message_line2).getVisibility());
    }

    @Test
    public void rowPictureComesFromTheServerElsePlaceholder() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        assertTrue(Utilities.uploadTempFile(jpeg(8, 8).getPath(), String.valueOf(owner.getID())));
        post("cards/addevent.php", "ownerid=" + owner.getID() + "&type=2&guid=guid-pic&name=Pic&date=0&picture=yes&invitedsize=0");
        open();
        TableEvent missing = new TableEvent();
        missing.setName("Missing");
        // A picture path with no file behind it; the test expects the placeholder resource to
        // appear in its row once the download attempt ends.
        missing.setPicture(owner.getID() + "/missing.jpg");
        // Added after the screen opened, and still reached as row 1 because the adapter reads this
        // same list.
        app().m_pTableEvents.add(missing);

        assertEquals(0, downloaded((ImageView) ((ViewGroup) row(0)).getChildAt(0)));
        assertEquals(R.drawable.img_event64, downloaded((ImageView) ((ViewGroup) row(1)).getChildAt(0)));
    }

    @Test
    public void tableCardAndSummaryActionsOpenTheirPages() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        open();

        // Action 1 opens the event's table page in WebActivity with the table flag set.
        action(menu(0), 1);
        Intent table = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), table.getComponent().getClassName());
        assertTrue(table.getStringExtra("link").startsWith(EshurimApp.getCardsPath() + "eventtable.php?id=guid-0001&type=2"));
        assertTrue(table.getBooleanExtra("table", false));

        ((ViewGroup) row(0)).getChildAt(0).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertTrue(card.getDataString().startsWith(EshurimApp.getCardsPath() + "card.php?id=guid-0001"));

        TableEvent event = (TableEvent) list.getAdapter().getItem(0);
        String password = event.getPassword();
        // The password is blanked on the listed event, yet the checks below expect the saved value
        // in both the dialog and the shared text.
        event.setPassword("");
        // Action 7 confirms in a dialog that quotes the password, then starts a chooser that wraps
        // the text in EXTRA_INTENT.
        action(menu(0), 7);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)).getText().toString().contains(password));
        answer(true);
        Intent share = shadowOf(main).getNextStartedActivity();
        String body = text((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT));
        assertTrue(body.contains("event.php?id=guid-0001") && body.endsWith(password));
    }

    @Test
    public void deleteAsksAndRemovesFromServerAndList() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        open();

        // Action 4 deletes: answering no keeps the event, and yes removes it from the list and
        // from the server.
        action(menu(0), 4);
        answer(false);
        assertEquals(1, list.getAdapter().getCount());
        action(menu(0), 4);
        answer(true);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(post("service/getallevents.php", "id=" + owner.getID()).contains("guid-0001"));
    }

    @Test
    public void whatsAppShareAndReminderSendTheInvitation() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        open();

        // Action 5 sends through WhatsApp; with no com.whatsapp package installed it only shows a
        // toast.
        action(menu(0), 5);
        answer(true);
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once a package named com.whatsapp is installed, the intent targets it with the event
        // name, the send text and the card link.
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        action(menu(0), 5);
        answer(true);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(text(sent).startsWith("First\n" + main.getString(R.string.send_text)));
        assertTrue(text(sent).contains("card.php?id=guid-0001"));

        action(menu(0), 6);
        answer(true);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(text((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).contains("card.php?id=guid-0001"));

        ((ViewGroup) row(0)).getChildAt(4).performClick();
        answer(true);
        assertTrue(text(shadowOf(main).getNextStartedActivity()).contains("reminder.php?id=guid-0001"));
    }

    @Test
    public void partnerPhoneIsSentAndThePartnerSeesTheEventAsNotOwned() throws Exception {
        TableOwner owner = registerOwner("+972502345678");
        addEvent(owner.getID(), "guid-0001", "First");
        open();

        // Action 8 asks for a partner phone; with the country code set, the local number
        // 052-666-6666 becomes +972526666666.
        action(menu(0), 8);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EshurimApp.m_strCountryZipCode = "+972";
        ((EditText) dialog.findViewById(R.id.strphone)).setText("052-666-6666");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("+972526666666", app().FindEvent("guid-0001").getPartner());

        // The partner then registers with that number and sees the event listed but not owned.
        resetStatics();
        registerOwner("+972526666666");
        open();
        assertEquals(1, list.getAdapter().getCount());
        TableEvent seen = (TableEvent) list.getAdapter().getItem(0);
        assertEquals("guid-0001", seen.getGUID());
        assertFalse(seen.getIsOwner());
    }
}
