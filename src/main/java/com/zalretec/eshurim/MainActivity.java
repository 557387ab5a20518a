/*
 * Runs the main screen: it lists the user's events from the app-wide EshurimApp.m_pTableEvents,
 * shows a banner ad, and turns button taps into event actions such as viewing the guest table,
 * editing, deleting, sharing links and adding a phone. Row buttons read the row position from the
 * tapped view's id, then either act at once or open a menu dialog built from TableActions, and the
 * chosen entry comes back through btnAction_Click. Actions that need confirmation go through
 * app.getYesNoWithExecutionStop and are finished in onYesButtonClick, which switches on the static
 * EshurimApp.m_iYesNoID and acts on EshurimApp.m_MenupEvent. After the shared event list changes,
 * the screen re-sorts it highest id first with CustomComparator and notifies the adapter. Adding
 * an event needs storage permission first; when it has to be requested, the chosen add screen
 * opens from onRequestPermissionsResult instead.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eshurim.lite.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * onItemClick has an empty body, so row actions are handled only by the button handlers below that
 * take a View.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Alias for this activity, used where a Context is needed for the AdView and the main menu
     * dialog.
     */
    final Context context = this;
    private EshurimApp app;
    private MyDatabaseHelper m_dbHelper = null;
    /**
     * Template for the per-event menu, filled by UpdateLanguage with action ids 1 to 8;
     * DisplayMenu copies entries from it and stamps each with the event's key, so the same objects
     * are reused and re-stamped every time a menu opens.
     */
    private ArrayList<TableActions> m_pActions = new ArrayList<TableActions>();
    /**
     * Entries of m_pActions shown in the current event menu; rebuilt on each DisplayMenu call.
     */
    ArrayList<TableActions> m_pDisplayActions = new ArrayList<TableActions>();
    /**
     * Main-menu entries with ids 101 to 104, rebuilt by UpdateLanguage and shown by
     * onMenuButton_Click.
     */
    private ArrayList<TableActions> m_pMainMenuActions = new ArrayList<TableActions>();
    /**
     * Set while InitData runs, so a second call made during it returns at once.
     */
    private boolean m_bInWork;
    /**
     * Adapter over app.m_pTableEvents; later code casts listView.getAdapter() to ArrayAdapter, so
     * the adapter bound here must be an ArrayAdapter.
     */
    private ListAdapter mAdapter = null;
    private ListView listView = null;
    /**
     * Static handle to the menu dialog last shown, kept so btnAction_Click and the rate buttons
     * can dismiss it; they reset it to null afterwards.
     */
    public static AlertDialog mpAlertMenuDialog;
    /**
     * List inside the most recently built menu dialog; btnAction_Click finds the tapped entry by
     * position in it, so it must belong to the dialog on screen.
     */
    public ListView listView1 = null;
    /**
     * Banner view created in onCreate and loaded again on each onResume with adRequest.
     */
    AdView mAdView = null;
    AdRequest adRequest = null;


    /**
     * Builds the screen in a fixed order: layout direction is set before the content view is
     * inflated, the events header stays hidden until InitData finds events, and the banner is
     * added here but loaded only in onResume. The registration notice appears when the launching
     * intent carries auto or isafterlogin and EshurimApp.AfterRegistration is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        forceRTLIfSupported();
        setContentView(R.layout.activity_main);

        app = (EshurimApp) getApplication();
        m_dbHelper = app.getDatabase();
        // Clears the shared reload flag; onResume calls InitData again only when this flag is set
        // later.
        app.m_bReload = false;

        // A token is requested only while no registration id is stored, so an empty id is the
        // trigger.
        if(app.g_strGoogleRegId.length() == 0)
            app.getToken();

        app.checkAndRequestPermissions(this);
        final TextView textView = (TextView) findViewById(R.id.message);
        final ImageView imageView = findViewById(R.id.message_line1);
        final ImageView imageView2 = findViewById(R.id.message_line2);

        // Header views start hidden; InitData and the result handlers show them only when the
        // event list is non-empty.
        textView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        imageView2.setVisibility(View.INVISIBLE);

        Intent i = getIntent();

        // Statistics are reported only on the launch that follows a login.
        if((i != null) && i.getBooleanExtra("isafterlogin", false)){
            app.ReportStatistics(true);
        }
        listView = (ListView) findViewById(R.id.ListViewId);

        //ad mob **************

        mAdView = new AdView(context);
        mAdView.setAdSize(AdSize.BANNER);
        // The ad unit id is read from stored banner preferences with index 1.
        mAdView.setAdUnitId(EshurimApp.readBannerPrefs(1));

        RelativeLayout adnest = (RelativeLayout) findViewById(R.id.adView123);
        adnest.addView(mAdView);

        // The same request object is reused by every onResume load.
        adRequest = new AdRequest.Builder().build();
        UpdateLanguage();

        boolean auto = false;
        if(i != null) auto = i.getBooleanExtra("auto", false);
        boolean afterLogin = false;
        if(i != null) afterLogin = i.getBooleanExtra("isafterlogin", false);

        if(((i != null) && auto) || (afterLogin)){
            // AfterRegistrationMsg clears the flag, so the notice shows once each time the flag is
            // set.
            if(EshurimApp.AfterRegistration == true) AfterRegistrationMsg();
        }
        InitData();
    }
    /**
     * Applies right-to-left layout for Hebrew and left-to-right otherwise; setLayoutDirection
     * needs API 17 (JELLY_BEAN_MR1), so older devices keep the default direction.
     */
    private void forceRTLIfSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0)
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            else
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Shows a modal notice with one OK button; setCancelable(false) means back and outside taps do
     * not close it, only the button.
     */
    public void DisplayMessageBox(String aTitle, String aMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String yes = getResources().getString(R.string.ok);

        builder.setTitle(aTitle);
        builder.setMessage(aMessage).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Clears AfterRegistration before showing, so a later onCreate with the same extras does not
     * show the notice again. Unlike DisplayMessageBox this dialog is cancelable.
     */
    public void AfterRegistrationMsg(){
        EshurimApp.AfterRegistration = false;
        String yes = getResources().getString(R.string.ok);
        String message = getResources().getString(R.string.registration_completed);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true).setPositiveButton(yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Rebuilds both menu lists from current resources so labels follow the active language. It
     * clears each list first, so repeated calls, as after a language switch, do not duplicate
     * entries.
     */
    public void UpdateLanguage()
    {
        m_pMainMenuActions.clear();

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        final TextView textView = (TextView) findViewById(R.id.message);

        btnAdd.setText(getResources().getString(R.string.computer));
        textView.setText(getResources().getString(R.string.events_title_text));

        // The SIM country decides whether non-Hebrew users are offered the Hebrew switch; with no
        // telephony service the code stays empty and the offer is skipped.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = "";
        if (telephonyManager != null) {
            countryCodeValue =  telephonyManager.getSimCountryIso();
        }

                // Hebrew users always get item 101, the switch to English. Otherwise item 101
                // appears only when the SIM country is il; for example an English user with a us
                // SIM gets just the three items 102 to 104.
                if(EshurimApp.getLanguage().compareToIgnoreCase("he") == 0){

                    m_pMainMenuActions.add(new TableActions(101, R.drawable.img_lang_en,
                            "שינוי שפה לאנגלית "));
                        if(EshurimApp.m_bLiteVersion == false){

                        }
                }
                else
                {
                    if(countryCodeValue.compareToIgnoreCase("il") == 0){
                        m_pMainMenuActions.add(new TableActions(101, R.drawable.img_lang_il,
                                "Change language to Hebrew"));
                    }
                    if(EshurimApp.m_bLiteVersion == false){

                    }
                }

                // Share, rate and help are added in every language; btnAction_Click maps ids 102,
                // 103 and 104 to btnTabShare_Click, btnTabStar_Click and btnTabHelp_Click.
                m_pMainMenuActions.add(new TableActions(102, R.drawable.img_share, getResources().getString(R.string.share_with)));
                m_pMainMenuActions.add(new TableActions(103, R.drawable.img_star, getResources().getString(R.string.app_rating)));
                m_pMainMenuActions.add(new TableActions(104, R.drawable.img_help, getResources().getString(R.string.help)));

        // Per-event actions; the numeric id drives btnAction_Click's switch and DisplayMenu's
        // filter, while list order decides display order, so delete (id 4) is shown last.
        m_pActions.clear();
        m_pActions.add(new TableActions(1, R.drawable.img_table48, getResources().getString(R.string.table_event)));
        m_pActions.add(new TableActions(2, R.drawable.img_edit48, getResources().getString(R.string.edit_event)));
        m_pActions.add(new TableActions(3, R.drawable.img_form48, getResources().getString(R.string.form_event)));
        m_pActions.add(new TableActions(5, R.drawable.img_whatsapp48, getResources().getString(R.string.send_invitation_link)));
        m_pActions.add(new TableActions(6, R.drawable.img_share48, getResources().getString(R.string.share_invitation_link)));
        m_pActions.add(new TableActions(7, R.drawable.img_web48, getResources().getString(R.string.share_summary)));
        m_pActions.add(new TableActions(8, R.drawable.img_add48, getResources().getString(R.string.add_more_phone)));
        m_pActions.add(new TableActions(4, R.drawable.img_delete48, getResources().getString(R.string.delet_event)));


    }

    /**
     * Refreshes events from the server and binds them to the list. It calls
     * app.ReadEventsFromServer with true and then false, then shows the header only when
     * app.m_pTableEvents is non-null and non-empty. The adapter wraps the shared list itself, so
     * sorting it in place and calling notifyDataSetChanged is how the other handlers refresh the
     * view.
     */
    public void InitData()
    {
        // Returns at once if a refresh is already in progress.
        if(m_bInWork == true) return;
        m_bInWork = true;

        app.ReadEventsFromServer(true);
        app.ReadEventsFromServer(false);

        final TextView textView = (TextView) findViewById(R.id.message);
        final ImageView imageView = findViewById(R.id.message_line1);
        final ImageView imageView2 = findViewById(R.id.message_line2);

        textView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
        imageView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
        imageView2.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);

        // A new adapter is created on each call, replacing the one bound before.
        mAdapter = new ListEventsItem(this, R.layout.list_events, app.m_pTableEvents, this);

        listView.setAdapter(mAdapter);


        // Sorted in place so the highest id comes first; ids 3, 7, 5 become 7, 5, 3, then the
        // adapter is told the data changed.
        if(app.m_pTableEvents.size() > 0){
            Collections.sort(app.m_pTableEvents, new CustomComparator());

            ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();

        }

        m_bInWork = false;

        //add process to read banners
        app.GetBannersDetails();
    }

    /**
     * Refreshes the list after a child screen returns RESULT_OK: 100 comes from the add screens,
     * 101 from DoEdit, and 108 is handled the same way. Each branch recomputes header visibility
     * and re-sorts; the 101 branch notifies the adapter even when the list is empty, while 100 and
     * 108 notify only when events remain.
     */
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 100){
            if (resultCode == RESULT_OK) {


                final TextView textView = (TextView) findViewById(R.id.message);
                final ImageView imageView = findViewById(R.id.message_line1);
                final ImageView imageView2 = findViewById(R.id.message_line2);

                textView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView2.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);

                if (app.m_pTableEvents.size() > 0) {
                    Collections.sort(app.m_pTableEvents, new CustomComparator());
                    ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();

                }
            }

        } else if(requestCode == 101){
            if (resultCode == RESULT_OK) {
                final TextView textView = (TextView) findViewById(R.id.message);
                final ImageView imageView = findViewById(R.id.message_line1);
                final ImageView imageView2 = findViewById(R.id.message_line2);

                textView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView2.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);

                // Only the sort depends on a non-empty list here; the notify below runs in every
                // case, so an emptied list still redraws.
                if (app.m_pTableEvents.size() > 0){
                    Collections.sort(app.m_pTableEvents, new CustomComparator());
                }

                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }
        else if(requestCode == 108){
            if (resultCode == RESULT_OK) {

                final TextView textView = (TextView) findViewById(R.id.message);
                final ImageView imageView = findViewById(R.id.message_line1);
                final ImageView imageView2 = findViewById(R.id.message_line2);

                textView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
                imageView2.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);

                if (app.m_pTableEvents.size() > 0){
                    Collections.sort(app.m_pTableEvents, new CustomComparator());

                    ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }


        }
    }

    /**
     * Loads the banner on every resume and re-runs InitData only when EshurimApp.m_bReload is set,
     * clearing it first so one request causes one reload.
     */
    @Override
    protected void onResume()
    {
        mAdView.loadAd(adRequest);
        if (EshurimApp.m_bReload == true) {
            EshurimApp.m_bReload = false;
            InitData();
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back moves the whole task to the background and finishes this activity instead of
        // returning to a previous screen; the key event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            moveTaskToBack(true);
            finish();
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Shows the main menu built by UpdateLanguage in the shared action-menu layout. It sets
     * listView1 and mpAlertMenuDialog, so a tap on an entry reaches btnAction_Click, which finds
     * the entry by position in this list and dismisses this dialog.
     */
    public void onMenuButton_Click(final View view) {

        LayoutInflater factory = LayoutInflater.from(context);
        final View promptsView = factory.inflate(R.layout.action_menu_dlg, null);
        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        alertbuilder.setView(promptsView);

        listView1 = (ListView) promptsView.findViewById(R.id.ListViewId);
        ListActionItem adapter = new ListActionItem(this, R.layout.useractionarraylist, m_pMainMenuActions, app.getOwnerID(), app);
        listView1.setAdapter(adapter);

        TextView tview = (TextView) promptsView.findViewById(R.id.textView1);
        tview.setText(getResources().getString(R.string.define_action));

        tview = (TextView) promptsView.findViewById(R.id.textView2);
        // The second header line is blanked, since the layout is shared with DisplayMenu.
        tview.setText("");


        alertbuilder.setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertbuilder.create();
        if (alertDialog != null) {
            alertDialog.show();
        }
        mpAlertMenuDialog = alertDialog;

    }

    /**
     * Toggles between Hebrew and English. The stored language uses he, while locale calls get iw
     * for Hebrew; for example switching from en stores he and passes iw to both changeLocale and
     * updateResources. recreate then rebuilds the activity so text and layout direction match.
     */
    public void btnTabLang_Click(final View view) {
        if(EshurimApp.getLanguage().compareToIgnoreCase("he") == 0){
            app.changeLocale(this, "en");
            EshurimApp.setLanguage("en");
        }
        else
        {
            app.changeLocale(this, "iw");
            EshurimApp.setLanguage("he");

        }

        String alocale = EshurimApp.getLanguage();

        // Maps the stored he to the iw locale code before updating resources.
        if (alocale.compareToIgnoreCase("he") == 0) alocale = "iw";
        app.updateResources(context, alocale);

        recreate();
        UpdateLanguage();
    }

    /**
     * Resets the shared new-event record, then, only if storage permission is already granted,
     * calls app.getIsUseCustomEvent to offer the quick or custom add screen. When permission must
     * be requested, the later grant opens m_pAddScreen directly.
     */
    public void btnAdd_Click(final View view) {
        // Reuses the static record when it exists, clearing it instead of allocating a new one.
        if(EshurimApp.m_NewEventTable == null)
            EshurimApp.m_NewEventTable = new TableEvent();
        else EshurimApp.m_NewEventTable.Clear();

        //check a permission ***********************************
        if(!DoCheckStoragePermission()) return;

        app.getIsUseCustomEvent(this);
    }

    /**
     * Opens the event's card page in an external viewer. The row position is taken from the tapped
     * view's id, so the list adapter must set each button's id to its row position; a null item is
     * ignored.
     */
    public void btnPlay_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {
            // URL is the cards path plus card.php with the event GUID, its type and the current
            // language as query values.
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(EshurimApp.getCardsPath() + "card.php?id=" + tevent.getGUID() + "&type=" + String.valueOf(tevent.getType()) + "&lang=" + EshurimApp.getLanguage()));
            startActivity(intent1);

        }
    }

    /**
     * Opens the guest table, via DoTable, for the row whose position is the view id.
     */
    public void btnSummary_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {
            DoTable(tevent);

        }
    }

    /**
     * Asks for confirmation before sending the invitation link; the sending happens in
     * onYesButtonClick under enYesNoID_2.
     */
    public void btnWhatsapp_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {

            DoWhatsapp(tevent);

        }
    }

    /**
     * Confirmation for a reminder; on yes, the enYesNoID_5 branch of onYesButtonClick builds the
     * reminder.php link and hands it to app.openWhatsApp.
     */
    public void btnReminder_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {
            String aText = getResources().getString(R.string.send_reminder);
            app.getYesNoWithExecutionStop(tevent.getName(), aText, EshurimApp.enYesNoID_5, tevent, this);
        }

    }

    /**
     * Same action as btnPlay_Click, for a second button in the row.
     */
    public void btnPlay1_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(EshurimApp.getCardsPath() + "card.php?id=" + tevent.getGUID() + "&type=" + String.valueOf(tevent.getType()) + "&lang=" + EshurimApp.getLanguage()));
            startActivity(intent1);

        }
    }

    /**
     * Opens the per-event action menu for the row at the view's id position.
     */
    public void btnMenu_Click(final View view) {

        int position = view.getId();

        ListView list = (ListView) findViewById(R.id.ListViewId);
        TableEvent tevent = (TableEvent) list.getItemAtPosition(position);

        if (tevent != null) {

            DisplayMenu(tevent);

        }
    }

    /**
     * Builds the per-event menu. Each template action gets this event's GUID as its key, so
     * btnAction_Click can find the event again with app.FindEvent. Non-owners do not see delete
     * (4) or add phone (8): an owner gets 8 entries, anyone else 6.
     */
    protected void DisplayMenu(TableEvent pEvent) {

        LayoutInflater factory = LayoutInflater.from(this);
        final View promptsView = factory.inflate(R.layout.action_menu_dlg, null);

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
        alertbuilder.setView(promptsView);

        String key = pEvent.getGUID();

        m_pDisplayActions.clear();
        for (int i = 0; i < m_pActions.size(); i++) {
            TableActions action = m_pActions.get(i);

            if (action != null) {
                // Owners keep every action; others keep all but ids 4 and 8.
                if (pEvent.getIsOwner() || ((action.getID() != 4) && (action.getID() != 8))) {
                    // setKey writes into the shared template object, so the key always holds the
                    // last event whose menu was opened.
                    action.setKey(key);
                    m_pDisplayActions.add(action);
                }
            }
        }

        listView1 = (ListView) promptsView.findViewById(R.id.ListViewId);
        ListActionItem adapter = new ListActionItem(this, R.layout.useractionarraylist, m_pDisplayActions, app.getOwnerID(), app);
        listView1.setAdapter(adapter);

        //set name of event
        TextView tview = (TextView) promptsView.findViewById(R.id.textView1);
        // Header reads the event name, a dash, then the define-action text.
        String text = pEvent.getName() + " - " + getResources().getString(R.string.define_action);
        tview.setText(text);

        tview = (TextView) promptsView.findViewById(R.id.textView2);
        tview.setText("");


        alertbuilder.setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertbuilder.create();
        if (alertDialog != null) {
            alertDialog.show();
        }
        mpAlertMenuDialog = alertDialog;
    }

    /**
     * Runs the menu entry the user tapped, in either menu. The entry's position is its view id,
     * accepted only from ImageButton or TextView views; anything else leaves -1 and returns. Keys
     * shorter than 4 characters count as having no event; event actions (ids under 100) need an
     * event, while main-menu ids 101 to 104 run without one.
     */
    public void btnAction_Click(final View view) {

        int position = -1;

        if(view instanceof ImageButton || view instanceof TextView)
            position = view.getId();

        if (position < 0) return;

        // Dismisses the menu and clears the static handle before acting, so the menu does not stay
        // open once the action starts.
        if (mpAlertMenuDialog != null)
            mpAlertMenuDialog.dismiss();
        mpAlertMenuDialog = null;

        // listView1 belongs to whichever menu was built last, matching the dialog just dismissed.
        ListView list = listView1;
        TableActions action = (TableActions) list.getItemAtPosition(position);
        if (action != null) {

            String key = action.getKey();

            TableEvent tevent = null;
            // Short keys skip the lookup and leave tevent null.
            if (key.length() < 4) {
            } else tevent = app.FindEvent(key);

            int actionid = action.getID();

            // Example: a key of 2 characters with id 2 returns here; the same key with id 103
            // still reaches the switch.
            if ((tevent == null) && (actionid < 100)) {
                return;
            }

            switch (actionid) {
                case 1:
                    DoTable(tevent);

                    break;

                case 2:
                    DoEdit(tevent);
                    break;

                case 3:
                    DoForm(tevent);
                    break;

                case 4:
                    DoDelete(tevent);
                    break;

                case 5:
                    DoWhatsapp(tevent);
                    break;

                case 6:
                    DoShare(tevent);
                    break;

                case 7:
                    DoViewSummeryOnWeb(tevent);
                    break;

                case 8:
                    DoAddPhone(tevent);
                    break;
                case 101:

                    // Main-menu handlers ignore their View argument, so null is passed.
                    btnTabLang_Click(null);

                    break;
                case 102:
                    btnTabShare_Click(null);

                    break;
                case 103:
                    btnTabStar_Click(null);
                    break;
                case 104:
                    btnTabHelp_Click(null);
                    break;
            }
        }
    }

    /**
     * Shares a promotional text through the system chooser; the Hebrew text replaces the English
     * one when the language is he. Soft input is set to stay hidden afterwards.
     */
    public void btnTabShare_Click(final View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        String shareBody = "Need a digital invitation to the event and manage the number of people who confirm?, \n" +
                "Easy to send a digital invitation with Eshurim. \n";

        shareBody += "\nDownload Eshurim at: http://play.google.com/store/search?q=eshurim";
        String lang = EshurimApp.getLanguage();

        if(lang.compareToIgnoreCase("he") == 0) {
            shareBody = "זקוקים להזמנה דיגיטלית לאירוע וניהול מספר המאשרים?\n" +
                    " אישורים זאת האפליקציה בשבילכם \n";

            shareBody += "\nקישור להורדת אישורים: \nhttp://play.google.com/store/search?q=eshurim";
        }

        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_link)));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Opens the help page inside WebActivity; the t value is the current time in milliseconds, so
     * each request URL differs.
     */
    public void btnTabHelp_Click(final View view) {

        Intent intent1 = new Intent(this, WebActivity.class);
        String strt = String.valueOf(System.currentTimeMillis());
        intent1.putExtra("link", EshurimApp.getCardsPath() + "help.php?lang=" + EshurimApp.getLanguage() + "&app=1&t=" + strt);
        startActivity(intent1);
    }

    /**
     * The rating prompt is left to AppRater.
     */
    public void btnTabStar_Click(final View view) {
        AppRater.showRateDialog(this);
    }

    public void btnHelp_Click(final View view) {
    }

    /**
     * Prepares sharing of the summary page with its password. A missing password is fetched from
     * the server and stored on the event, because the enYesNoID_4 branch of onYesButtonClick reads
     * it from the event. If the password is still empty, no confirmation is shown.
     */
    protected void DoViewSummeryOnWeb(TableEvent pEvent) {

        String pwd = pEvent.getPassword();

        if (pwd.isEmpty()) {
            //load password from server.
            pwd = app.ReadPasswordFromServer(pEvent.getGUID());
        }

        if (!pwd.isEmpty()) {
            String title = "";
            String message = "";

            title += pEvent.getName() + "\n";
            title += getResources().getString(R.string.share_summary_title);

            message = getResources().getString(R.string.share_summary_q) + "\n";
            message += getResources().getString(R.string.share_summary_war) + "\n";
            message += "\n";
            message += "(" + getResources().getString(R.string.link_password) + " : ";
            message += pwd;
            message += ")";

            pEvent.setPassword(pwd);

            app.getYesNoWithExecutionStop(title, message, EshurimApp.enYesNoID_4, pEvent, this);
        }
    }

    /**
     * Only asks for confirmation; the link is built and sent in onYesButtonClick.
     */
    protected void DoWhatsapp(TableEvent pEvent) {


        String aText = getResources().getString(R.string.send_whatsapp);
        app.getYesNoWithExecutionStop(pEvent.getName(), aText, EshurimApp.enYesNoID_2, pEvent, this);

    }

    /**
     * Only asks for confirmation; the enYesNoID_3 branch of onYesButtonClick sends the link
     * through the share chooser.
     */
    protected void DoShare(TableEvent pEvent) {


        String aText = getResources().getString(R.string.send_share);
        app.getYesNoWithExecutionStop(pEvent.getName(), aText, EshurimApp.enYesNoID_3, pEvent, this);
    }

    /**
     * Shows the guest table page in WebActivity; extras table=true and guid go with the link, and
     * the t timestamp makes each URL distinct.
     */
    protected void DoTable(TableEvent pEvent) {

            Intent intent1 = new Intent(this, WebActivity.class);
            String strt = String.valueOf(System.currentTimeMillis());
            intent1.putExtra("link", EshurimApp.getCardsPath() + "eventtable.php?id=" + pEvent.getGUID() + "&type=" + String.valueOf(pEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "&app=1&t=" + strt);
            intent1.putExtra("table", true);
            intent1.putExtra("guid", pEvent.getGUID());
            startActivity(intent1);
    }

    /**
     * Starts AddEventActivity in edit mode for this event's GUID with request code 101, which
     * onActivityResult handles by re-sorting and refreshing. The shared new-event record is reset
     * first, as in btnAdd_Click.
     */
    protected void DoEdit(TableEvent pEvent) {
        if(EshurimApp.m_NewEventTable == null)
            EshurimApp.m_NewEventTable = new TableEvent();
        else EshurimApp.m_NewEventTable.Clear();

        Intent intent = new Intent(MainActivity.this, AddEventActivity.class);
        intent.putExtra("edit", true);
        intent.putExtra("uniqueID", pEvent.getGUID());
        startActivityForResult(intent, 101);
    }

    /**
     * Opens the card page as btnPlay_Click does, but with a t timestamp appended.
     */
    protected void DoForm(TableEvent pEvent) {
        String strt = String.valueOf(System.currentTimeMillis());
        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(EshurimApp.getCardsPath() + "card.php?id=" + pEvent.getGUID() + "&type=" + String.valueOf(pEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "&t=" + strt));
        startActivity(intent1);
    }

    /**
     * Confirmation only; the deletion runs in onYesButtonClick under enYesNoID_1.
     */
    protected void DoDelete(TableEvent pEvent) {

        String title = getResources().getString(R.string.delet_event);
        String message = getResources().getString(R.string.delet_event_q);


        app.getYesNoWithExecutionStop(title, message, EshurimApp.enYesNoID_1, pEvent, this);
    }

    //yes no button click
    public void onYesButtonClick(final View view) {

        // Closes the yes/no dialog first, then dispatches on EshurimApp.m_iYesNoID, which is
        // expected to hold the id passed to getYesNoWithExecutionStop: 1 delete, 2 send link, 3
        // share link, 4 share summary, 5 reminder. Each branch acts on EshurimApp.m_MenupEvent.
        app.DoCloseYesNoDlg();

        if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_1) {//delete box

            String aText = getResources().getString(R.string.update_data);
            // A non-cancelable progress dialog is shown around the app.DeleteEvent call and
            // cancelled right after it returns.
            EshurimApp.m_pDialog = new ProgressDialog(this);
            EshurimApp.m_pDialog.setMessage(aText);
            EshurimApp.m_pDialog.setCancelable(false);
            EshurimApp.m_pDialog.show();

            // Deletes by GUID; the shared list is then re-sorted and the adapter notified even if
            // empty, so removing the last event clears the view.
            app.DeleteEvent(EshurimApp.m_MenupEvent.getGUID(), true);

            //ends the dialog
            EshurimApp.m_pDialog.cancel();


            //set the update button status
            final TextView textView = (TextView) findViewById(R.id.message);
            final ImageView imageView = findViewById(R.id.message_line1);
            final ImageView imageView2 = findViewById(R.id.message_line2);

            textView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
            imageView.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
            imageView2.setVisibility(((app.m_pTableEvents != null) && (app.m_pTableEvents.size() > 0)) ? View.VISIBLE : View.INVISIBLE);

            if (app.m_pTableEvents.size() > 0)
                Collections.sort(app.m_pTableEvents, new CustomComparator());

            ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();

        } else if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_2) { //send url over whatsapp


            // The message is the event name, the send text and the card link, each on its own
            // line, passed to app.openWhatsApp with an empty number.
            if (EshurimApp.m_MenupEvent != null){
                String strt = String.valueOf(System.currentTimeMillis());
                String shareBody = EshurimApp.getCardsPath() + "card.php?id=" + EshurimApp.m_MenupEvent.getGUID() + "&type=" + String.valueOf(EshurimApp.m_MenupEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "&t=" + strt;

                String title = EshurimApp.m_MenupEvent.getName() + "\n";
                String message = "";

                message += getResources().getString(R.string.send_text) + "\n";
                shareBody = title + message + shareBody;

                app.openWhatsApp(this, "", EshurimApp.m_MenupEvent, shareBody);//send whatsapp
            }

        } else if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_3) { //send another share option


            if (EshurimApp.m_MenupEvent != null) {

                String strt = String.valueOf(System.currentTimeMillis());
                // Same text as the enYesNoID_2 branch, sent through the system share chooser
                // instead.
                String shareBody = EshurimApp.getCardsPath() + "card.php?id=" + EshurimApp.m_MenupEvent.getGUID() + "&type=" + String.valueOf(EshurimApp.m_MenupEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "&t=" + strt;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                String title = EshurimApp.m_MenupEvent.getName() + "\n";
                String message = "";
                message += getResources().getString(R.string.send_text) + "\n";
                shareBody = title + message + shareBody;

                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_link)));

            }
        } else if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_4) { //share the summary link and password


            if (EshurimApp.m_MenupEvent != null) {

                // Lines are the summary title, event name, link label, event.php link, password
                // label and password; the password is the one DoViewSummeryOnWeb stored on the
                // event.
                String title = getResources().getString(R.string.share_summary_title) + "\n";
                title += EshurimApp.m_MenupEvent.getName() + "\n";
                title += getResources().getString(R.string.link_url) + "\n";
                title += EshurimApp.getCardsPath() + "event.php?id=" + EshurimApp.m_MenupEvent.getGUID() + "&type=" + String.valueOf(EshurimApp.m_MenupEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "\n";
                title += getResources().getString(R.string.link_password) + "\n";
                title += EshurimApp.m_MenupEvent.getPassword();
                String shareBody = title;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_link)));

            }
        }else if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_5) {//send reminder

                // Reminder text uses reminder.php instead of card.php and the reminder title, then
                // goes out through app.openWhatsApp as in branch 2.
                if (EshurimApp.m_MenupEvent != null){
                    String strt = String.valueOf(System.currentTimeMillis());
                    String shareBody = EshurimApp.getCardsPath() + "reminder.php?id=" + EshurimApp.m_MenupEvent.getGUID() + "&type=" + String.valueOf(EshurimApp.m_MenupEvent.getType()) + "&lang=" + EshurimApp.getLanguage() + "&t=" + strt;

                    String title = EshurimApp.m_MenupEvent.getName() + "\n";
                    String message = "";

                    message += getResources().getString(R.string.send_reminder_title) + "\n";
                    shareBody = title + message + shareBody;

                    app.openWhatsApp(this, "", EshurimApp.m_MenupEvent, shareBody);//send whatsapp
                 }

            }

    }

    //yes no button click
    public void onNoButtonClick(final View view) {

        // Closes the dialog without acting; this handler leaves the pending id and event
        // unchanged.
        app.DoCloseYesNoDlg();

    }

    // The add-event screen chosen in the add-type dialog, opened once storage access is granted
    private Class<?> m_pAddScreen = AddEventActivity.class;

    /**
     * Quick add: records the quick screen as the pending choice before the permission check, so if
     * permission must be requested, the grant in onRequestPermissionsResult opens the same screen.
     * When permission is already held it opens now with ID "0" and request code 100.
     */
    public void onQuickButtonClick(final View view) {

        app.DoCloseAddTypeDlg();

        //check a permission ***********************************
        m_pAddScreen = AddQuickEventActivity.class;
        if(!DoCheckStoragePermission()) return;

        Intent intent = new Intent(MainActivity.this, AddQuickEventActivity.class);
        intent.putExtra("ID", "0");
        startActivityForResult(intent, 100);


    }

    /**
     * Custom add, with the same flow as onQuickButtonClick but AddEventActivity as the target.
     */
    public void onCustomButtonClick(final View view) {

        app.DoCloseAddTypeDlg();

        //check a permission ***********************************
        m_pAddScreen = AddEventActivity.class;
        if(!DoCheckStoragePermission()) return;

        Intent intent = new Intent(MainActivity.this, AddEventActivity.class);
        intent.putExtra("ID", "0");
        startActivityForResult(intent, 100);
    }

    /**
     * Closes the add-type dialog without opening a screen.
     */
    public void onCancelButtonClick(final View view) {

        app.DoCloseAddTypeDlg();
    }

    //rate button click
    public void btnRate_Click(final View view) {

        // Opens the store details page for this package and dismisses the dialog held in
        // mpAlertMenuDialog.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.eshurim.lite"));
        startActivity(intent);
        if (mpAlertMenuDialog != null)
            mpAlertMenuDialog.dismiss();
        mpAlertMenuDialog = null;
    }

    //rate button click
    public void btnNoTanks_Click(final View view) {

        // Saves the rate preference as true, then dismisses the stored dialog.
        app.saveRatePrefs(true);

        if (mpAlertMenuDialog != null)
            mpAlertMenuDialog.dismiss();
        mpAlertMenuDialog = null;
    }

    /**
     * Only code 109 leads to an action: when storage access is granted it opens m_pAddScreen with
     * ID "0" and request code 100, as the add buttons do. Codes 107 and 108 only check the
     * location and contacts permissions and take no further step. A cancelled request gives empty
     * arrays, which every case treats as not granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode)
        {
            case 107: {

                //if request is cancelled result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                        return ;
                }

                break;
            }
            case 108: {

                //if request is cancelled result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                        return ;
                }

                break;
            }
            case 109: {

                //if request is cancelled result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // Re-checks the permission before opening the screen; if it is still not
                    // granted, nothing opens.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        return ;

                    // After storage access is granted, the add-event screen the user chose opens
                    // with request code 100, as the add-type dialog's buttons do.
                    Intent intent = new Intent(MainActivity.this, m_pAddScreen);
                    intent.putExtra("ID", "0");
                    startActivityForResult(intent, 100);
                 }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when storage write permission is already held. Otherwise it requests it
     * with code 109, through an explaining dialog when the system says a rationale should be
     * shown, and returns false; the caller must then stop, and the follow-up happens in
     * onRequestPermissionsResult.
     */
    public boolean DoCheckStoragePermission(){

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean showRationale = false;

        if (permission != PackageManager.PERMISSION_GRANTED)
        {

            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(showRationale) {
                AlertDialog.Builder builder  = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(true);
                String sTitle = getResources().getString(R.string.permission_title);
                String sMsg = getResources().getString(R.string.permission_storage);
                builder.setTitle(sTitle);
                builder.setMessage(sMsg);

                // Add the buttons
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the yes button requests the permission; dismissing the dialog
                        // leaves it ungranted and nothing opens.
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 109);
                    }
                });
                AlertDialog mpAlertDialog = builder.create();
                mpAlertDialog.show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE  }, 109);
            }

            return false;
        }else return true;
    }

    //Method to add new phone number
    public void DoAddPhone(TableEvent pEvent) {

        // Shows a dialog to set the event's extra phone, prefilled with getPartner. On OK, input
        // longer than 5 characters is stripped of separators and converted by
        // app.GetIntenationalPhone; a result of 2 to 4 characters is rejected with a toast. Input
        // of 5 characters or fewer leaves the phone empty, and the empty phone is still sent.
        LayoutInflater factory = LayoutInflater.from(this);
        final View promptsView = factory.inflate(R.layout.add_phone_dlg, null);

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);
        alertbuilder.setView(promptsView);

        String txtKey = pEvent.getGUID();

        // txtPhone and ename refer to the same field, so the prefilled partner set below replaces
        // this empty text.
        final EditText txtPhone = (EditText) promptsView.findViewById(R.id.strphone);
        txtPhone.setText("");

        String BACK = getResources().getString(R.string.back);
        String OK = getResources().getString(R.string.ok);

        TextView tview = (TextView) promptsView.findViewById(R.id.textView1);
        tview.setText(getResources().getString(R.string.add_more_phone_title));
        EditText ename =  (EditText)promptsView.findViewById(R.id.strphone);
        ename.setText(pEvent.getPartner());

        alertbuilder.setCancelable(true).setPositiveButton(OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int id) {
                String text = "";

                String strphonetmp = txtPhone.getText().toString();
                String strphone = "";
                if(strphonetmp.length() > 5){
                    // Example: "050-1234567" has 11 characters, so separators are stripped to
                    // "0501234567" before conversion.
                    strphone = app.GetIntenationalPhone(PhoneNumberUtils.stripSeparators(strphonetmp));
                }

                if(strphone.length() > 1 && strphone.length() < 5){
                    text = getResources().getString(R.string.invalid_phone_num);
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                //send the additional phone to the server
                List<NameValuePair> params = new ArrayList<NameValuePair>(5);
                params.add(new BasicNameValuePair("guid", pEvent.getGUID()));
                params.add(new BasicNameValuePair("id", String.valueOf(pEvent.getId())));
                params.add(new BasicNameValuePair("ownerid", String.valueOf(app.getOwnerID())));
                params.add(new BasicNameValuePair("name", pEvent.getName()));
                params.add(new BasicNameValuePair("phone", strphone));

                String urlpath = EshurimApp.getServerPath() + "addownerphone.php?unique=" + String.valueOf(System.currentTimeMillis());
                String jsonStr = Utilities.sendToUrl(urlpath, params, false, EshurimApp.mAppContext, EshurimApp.m_cd);

                // A reply containing "<html" counts as failure; otherwise the partner is set on
                // the event and saved under its GUID with app.UpdateEvent.
                if(!jsonStr.contains("<html")){
                    pEvent.setPartner(strphone);
                    app.UpdateEvent(txtKey, pEvent);

                }


                dialog.cancel();
                // Both buttons post message 1 with a one-second delay, so hideKeybordHandler hides
                // the keyboard after the dialog is cancelled.
                Message message = new Message();
                message.what = 1;
                hideKeybordHandler.sendMessageDelayed(message, 1000);//delay in milliseconds

            }
        }).setNegativeButton(BACK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Message message = new Message();
                message.what = 1;
                hideKeybordHandler.sendMessageDelayed(message, 1000);//delay in milliseconds
            }
        });

        AlertDialog mpAlertDialog = alertbuilder.create();
        mpAlertDialog.show();
    }
    //hide keyboard
    private Handler hideKeybordHandler = new Handler()
    {
        // Hides the soft keyboard for message 1 only; other messages go to the default handling.
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                EshurimApp.hideSoftKeyboard(MainActivity.this);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Orders events by getId() descending, so the highest id is listed first; equal ids compare
     * as 0.
     */
    public class CustomComparator implements Comparator<TableEvent> {


        /**
         * Compares ids directly rather than subtracting them, so large ids cannot overflow the
         * result; for ids 7 and 3 it returns -1, placing 7 first.
         */
        public int compare(TableEvent o1, TableEvent o2)
        {
            if(o1.getId() > o2.getId())
                return -1;
            else if(o1.getId() < o2.getId())
                return 1;
            else
                return 0;
        }



    }


}
