/*
 * Runs a multi-page wizard that builds a new event or edits an existing one, then posts it to a
 * server. Each page is a RelativeLayout shown one at a time by index. The Next and Previous
 * handlers move m_iPageID, and app-level yes/no dialogs split the flow into a quick event or one
 * with a full card. Two WebViews render HTML templates whose ESHURIM_* placeholders are filled
 * from the form, and the card editor's JavaScript bridge feeds its HTML back to refresh the
 * preview. Child screens return through onActivityResult, and btnSave_Click copies everything into
 * app.m_NewEventTable and sends it on a background thread.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.eshurim.lite.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * The activity holds the whole wizard state in fields. Several of them are static, so every
 * instance and the static DatePickerFragment read and write the same values.
 */
public class AddEventActivity extends BaseActivity {
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
     * refresh the time and date pickers.
     */
    static final int TIME_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID = 1;
    /**
     * Radius in meters used by meterToLatitude and meterToLongitude to turn a distance along the
     * surface into an angle.
     */
    private static final double EARTHRADIUS = 6366198;

    /**
     * Page ids double as indexes into m_ctrlPage, so page 0 is vert1 and page 6 is vert7; they
     * must stay in step with the order the layouts are added in onCreate.
     */
    public static int enPage_NULL = 0;
    public static int enPage_Name = 1;
    public static int enPage_Picture = 2;
    public static int enPage_Type = 3;
    public static int enPage_Card = 4;
    public static int enPage_Contacts = 5;
    public static int enPage_Display = 6;
    /**
     * Equals the number of pages added to m_ctrlPage (7), one past the last valid page index.
     */
    public static int enPage_End = 7;


    /**
     * The location dialog built by DoSaveLocation is kept here so its button handlers can dismiss
     * it.
     */
    public AlertDialog mpAlerDialog = null;
    boolean bExit = false;
    WebView myWebView;
    WebView myWebViewDisplay;
    boolean m_bEdit = false;
    /**
     * Event kind from 1 to 11. onNextButton_Click sets it from the checked radio button, and
     * InitWebContent uses it to pick the matching card text template.
     */
    int m_iType = 1;
    /**
     * HTML of the detailed card. It is filled from an edited event, from the rich-text screen
     * (request 101) or from the JavaScript bridge, and emptied when the event kind changes.
     */
    String m_strHTMLCard = "";
    String m_strHTMLDisplay = "";
    /**
     * Re-entry guard for onSaveButton_Click, so a second tap is ignored while one is being
     * handled.
     */
    private boolean m_binSaving = false;
    /**
     * True while the user has declined the detailed card. In that case the card HTML is left out
     * of both the preview and the saved event, and the wizard skips the card page.
     */
    private boolean m_bQuickEvent = true;
    private EshurimApp app;
    /**
     * Index of the page currently shown. Every navigation handler changes it, then shows only the
     * layout at that index.
     */
    private int m_iPageID = enPage_NULL;
    /**
     * Page layouts in wizard order. The list position is the page id.
     */
    private ArrayList<RelativeLayout> m_ctrlPage = new ArrayList<RelativeLayout>();
    Button m_btnCtrlNext = null;
    Button m_btnCtrlPrev = null;
    ImageView m_imgPreview = null;

    private ListView listView = null;
    private RadioGroup m_pRadioGroupTypes = null;
    /**
     * Invited people as shown in the contact list. Edit mode fills it with phone-only entries, and
     * request 103 appends picked contacts; btnSave_Click sends one phone per entry.
     */
    private ArrayList<TableUsers> m_pDisplayUsers = new ArrayList<TableUsers>();

    /**
     * Looks up the title for a page id in the pagedetails string array. The array needs at least
     * as many entries as there are pages.
     */
    public String GetTitle(int iPage) {
        return getResources().getStringArray(R.array.pagedetails)[iPage];
    }

    /**
     * Set from the "edit" intent extra. It decides whether saving reuses the stored GUID and id
     * and posts to the edit script instead of the add script.
     */
    static boolean m_bEditMode = false;

    /**
     * Device position from GetFastLocation. DoOpenMap centres on it when no event location has
     * been chosen; it stays 0 until a location arrives.
     */
    double m_dCurrentLatitude = 0;
    double m_dCurrentLongitude = 0;
    /**
     * Coordinates chosen for the event through the place picker. A value of 0 in either one means
     * no location, so the preview drops the map row.
     */
    double m_dLatitude = 0;
    double m_dLongitude = 0;

    LinearLayout m_linpicture = null;
    LinearLayout m_lincontacts = null;
    LinearLayout m_lintext = null;
    LinearLayout m_linname = null;
    LinearLayout m_linorganizers = null;
    LinearLayout m_linlink = null;

    /**
     * Local or remote path of the event picture. When it is non-empty, the preview and the save
     * both refer to the uploaded temporary image for this owner.
     */
    String m_strBitmapPath = "";

    /**
     * Id and GUID of the event being edited. btnSave_Click copies them into the shared event so
     * the server updates the same record.
     */
    int m_iEditID = -1;
    String m_strEditGUID = "";
    /**
     * Card language: 2 selects the Hebrew templates (card_rtl.html, the he/ folder and the fixed
     * Hebrew labels); any other value selects the English ones. Editing a stored 0 under a Hebrew
     * UI turns it into 2.
     */
    int m_iLang = 0;
    /**
     * 1 when guests should be asked about transportation; it adds the bus checkbox to the preview
     * and is sent as the bus field.
     */
    int m_iBus = 0;

    /**
     * Set only when an existing event is loaded. The first arrival at the type page then rebuilds
     * the card from the stored HTML instead of discarding it.
     */
    boolean m_bFirstLoop = false;

    private MyDatabaseHelper m_dbHelper = null;

    /**
     * Finds the views, builds the page list, loads the templates and, in edit mode, copies the
     * stored event into the form. The WebView content builders are posted to run later, so they
     * see the field values set further down in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout direction is set on the window before super.onCreate and setContentView
        // inflate the views.
        forceRTLIfSupported();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addevent);


        // The application object supplies the database helper, the shared event being built, the
        // event list and the yes/no dialogs used throughout.
        app = (EshurimApp) this.getApplication();
        m_dbHelper = app.getDatabase();

        // Reset per creation because m_bEditMode is static and could still hold a value from an
        // earlier instance.
        m_binSaving = false;
        m_bEditMode = false;
        m_bFirstLoop = false;

        Intent intent = getIntent();

        listView = (ListView) findViewById(R.id.ListViewId);

        // InitWebView runs before the EditText fields below are found. Its content builder only
        // reads them later, from a posted Runnable.
        InitWebView();

        m_pRadioGroupTypes = (RadioGroup) findViewById(R.id.myTypes);

        // Fill the pages
        RelativeLayout theCtrl = (RelativeLayout) findViewById(R.id.vert1);
        // Adding vert1 through vert7 in this order makes each list index equal its page id.
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert2);
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert3);
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert4);
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert5);
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert6);
        m_ctrlPage.add(theCtrl);
        theCtrl = (RelativeLayout) findViewById(R.id.vert7);
        m_ctrlPage.add(theCtrl);
        // Only page 0 stays visible at start, matching m_iPageID = enPage_NULL.
        for (int iCtrl = 1; iCtrl < m_ctrlPage.size(); iCtrl++)
            m_ctrlPage.get(iCtrl).setVisibility(View.GONE);

        m_btnCtrlNext = (Button) findViewById(R.id.nextButton);
        m_btnCtrlPrev = (Button) findViewById(R.id.prevButton);

        // On the first page only Next is usable.
        m_btnCtrlNext.setEnabled(true);
        m_btnCtrlPrev.setEnabled(false);

        m_imgPreview = (ImageView) findViewById(R.id.imgPreview);
        m_imgPreview.setVisibility(View.GONE);

        // UpdateLanguage needs m_btnCtrlNext and m_btnCtrlPrev, so it must come after they are
        // found.
        UpdateLanguage();
        // Starts a one-shot location request if permission is already held; the result lands in
        // m_dCurrentLatitude and m_dCurrentLongitude.
        GetFastLocation();

        m_CtrlName = (EditText) findViewById(R.id.strname);
        m_CtrlOrganizers = (EditText) findViewById(R.id.strorganizers);

        m_CtrlLink = (EditText) findViewById(R.id.ctrllink);

        m_CtrlDate = (EditText) findViewById(R.id.ctrldate);
        m_CtrlDate.setClickable(true);
        // The picker opens on the stored date when one is set (year after 1970), otherwise on
        // today.
        m_CtrlDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                m_day = m_year > 1970 ? m_day : c.get(Calendar.DAY_OF_MONTH);
                m_month = m_year > 1970 ? m_month : c.get(Calendar.MONTH);
                m_year = m_year > 1970 ? m_year : c.get(Calendar.YEAR);
                showDialog(DATE_DIALOG_ID);
            }
        });

        m_CtrlTime = (EditText) findViewById(R.id.ctrltime);
        m_CtrlTime.setClickable(true);
        // A seconds value of 0 marks a time the user picked; any other value means no time yet, so
        // the picker opens at 19:30.
        m_CtrlTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_hour = m_seconds == 0 ? m_hour : 19;
                m_minute = m_seconds == 0 ? m_minute : 30;
                showDialog(TIME_DIALOG_ID);
            }
        });

        ImageButton btnLang = (ImageButton) findViewById(R.id.btnlang);

        m_CtrlPlace = (EditText) findViewById(R.id.ctrlplace);


        // In edit mode the event found by uniqueID is copied into the form; otherwise the date and
        // time are reset to their "not set" sentinels.
        if (intent != null) {
            m_bEditMode = intent.getBooleanExtra("edit", false);
            if (m_bEditMode) {
                String strID = intent.getStringExtra("uniqueID");
                TableEvent theEvent = app.FindEvent(strID);
                // Kept so the save can target the same record instead of creating a new GUID.
                m_iEditID = theEvent.getId();
                m_strEditGUID = theEvent.getGUID();
                m_iBus = theEvent.getUseBus();
                ((CheckBox)findViewById(R.id.btnbus)).setChecked(m_iBus==1);
                // A stored language of 0 becomes Hebrew (2) only when the UI language is "he"; 2
                // only updates the flag icon.
                m_iLang = theEvent.getLanguage();
                if (m_iLang == 0) {
                    if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                        btnLang.setImageResource(R.drawable.img_lang_heb24);
                        m_iLang = 2;
                    }
                } else if (m_iLang == 2) {
                    btnLang.setImageResource(R.drawable.img_lang_heb24);
                }
                // Reloaded here because InitWebView loaded a template while m_iLang was still 0.
                webContentDisplay = Utilities.getHTMLFileToString(m_iLang == 2 ? "card_rtl.html" : "card_ltr.html");

                // Edit... fill in the controls...
                m_strHTMLCard = theEvent.getCard();
                m_CtrlName.setText(theEvent.getName());
                m_CtrlOrganizers.setText(theEvent.getOrginazer());
                m_CtrlPlace.setText(theEvent.getPlaceName());
                m_CtrlLink.setText(theEvent.getLocationLink());
                m_iType = theEvent.getType();
                m_dLatitude = theEvent.getLatitude();
                m_dLongitude = theEvent.getLongitude();

                String strPicture = theEvent.getPicture();
                // Maps the stored kind to a radio button. Kinds 1 and 3, and any unlisted value,
                // fall back to typeFriends. For example, kind 1 checks Friends and becomes 3 on
                // the next visit to the type page.
                int iCheck = R.id.typeFriends;
                if (m_iType == 2)
                    iCheck = R.id.typeWedding;
                else if (m_iType == 4)
                    iCheck = R.id.typeParty;
                else if (m_iType == 5)
                    iCheck = R.id.typeCompany;
                else if (m_iType == 6)
                    iCheck = R.id.typeBirthday;
                else if (m_iType == 7)
                    iCheck = R.id.typeBarMitzva;
                else if (m_iType == 8)
                    iCheck = R.id.typeBatMitzva;
                else if (m_iType == 9)
                    iCheck = R.id.typeBrit;
                else if (m_iType == 10)
                    iCheck = R.id.typeHina;
                else if (m_iType == 11)
                    iCheck = R.id.typeKennes;
                m_pRadioGroupTypes.check(iCheck);

                // Stored invitees carry only a phone value, so each display entry gets an empty
                // name and picture.
                m_pDisplayUsers.clear();
                int iUsersSize = theEvent.getInvitedList().size();
                for (int iIndex = 0; iIndex < iUsersSize; iIndex++) {
                    String strString = theEvent.getInvitedList().get(iIndex).toString();
                    TableUsers newUser = new TableUsers("", strString, "");
                    m_pDisplayUsers.add(newUser);
                }

                // Stored pictures live under the cards path. The remote copy is fetched into the
                // owner's local media file and shown in the preview.
                if (!strPicture.isEmpty()) {
                    m_strBitmapPath = EshurimApp.getCardsPath() + strPicture;
                    m_imgPreview.setVisibility(View.VISIBLE);

                    // The owner's media file is deleted and requested again, so the download
                    // writes into a fresh file.
                    File mediaFile = Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID()));
                    mediaFile.delete();
                    mediaFile = Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID()));
                    EshurimApp.m_pDialog = new ProgressDialog(this);
                    EshurimApp.m_pDialog.setMessage(getResources().getString(R.string.update_data));
                    EshurimApp.m_pDialog.setCancelable(false);
                    EshurimApp.m_pDialog.show();

                    String strPicPath = m_strBitmapPath;
                    // The progress dialog shown above is cancelled by receiverEditBitmap when the
                    // EshurimApp.BroadEditBitmap broadcast arrives.
                    ImageDownloaderClass theDown = new ImageDownloaderClass(strPicPath, mediaFile, "AddEventActivity", this);
                    ImageDownloaderTask picTask = new ImageDownloaderTask(m_imgPreview);
                    picTask.execute(theDown);
                }

                // The first visit to the type page rebuilds the card without clearing it
                m_bFirstLoop = true;
                InitWebContent(m_iType);

                // The stored milliseconds are split into the static date and time fields. A stored
                // second of 0 means a time was picked.
                long lInDate = theEvent.getDate();
                java.util.Calendar calDate = Calendar.getInstance();
                calDate.setTimeInMillis(lInDate);
                m_day = calDate.get(Calendar.DAY_OF_MONTH);
                m_month = calDate.get(Calendar.MONTH);
                m_year = calDate.get(Calendar.YEAR);
                m_hour = calDate.get(Calendar.HOUR_OF_DAY);
                m_minute = calDate.get(Calendar.MINUTE);
                m_seconds = calDate.get(Calendar.SECOND);
                // The time text is shown only for picked times (seconds 0); otherwise the field
                // stays empty.
                if (m_seconds == 0)
                   m_CtrlTime.setText(new StringBuilder().append(pad(m_hour)).append(":").append(pad(m_minute)));

                // A year of 1970 or earlier means no date, so nothing is shown. When the day is 12
                // or less the month goes through Utilities.getMonth, otherwise it is a padded
                // number. For example, in Hebrew day 25 and month index 2 become "25/03/" followed
                // by the year.
                if (m_year > 1970) {
                    if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                        if (m_day > 12)
                            m_CtrlDate.setText(new StringBuilder().append(pad(m_day)).append("/").append(pad(m_month + 1)).append("/").append(pad(m_year)));
                        else
                            m_CtrlDate.setText(new StringBuilder().append(pad(m_year)).append("/").append(Utilities.getMonth(m_month + 1)).append("/").append(pad(m_day)));
                    } else {
                        if (m_day > 12)
                            m_CtrlDate.setText(new StringBuilder().append(pad(m_month + 1)).append("/").append(pad(m_day)).append("/").append(pad(m_year)));
                        else
                            m_CtrlDate.setText(new StringBuilder().append(Utilities.getMonth(m_month + 1)).append("/").append(pad(m_day)).append("/").append(pad(m_year)));
                    }
                }
            } else {
                // A new event starts with no date (year 1970) and no time (seconds 1), so the
                // first picker opens on today and 19:30.
                btnDeleteDate_Click(null);
                btnDeleteTime_Click(null);
                if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                    btnLang.setImageResource(R.drawable.img_lang_heb24);
                    m_iLang = 2;
                    webContentDisplay = Utilities.getHTMLFileToString("card_rtl.html");
                }
            }
        } else {
            // Without an intent, only the language default is applied.
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                btnLang.setImageResource(R.drawable.img_lang_heb24);
                m_iLang = 2;
            }
        }

        m_CtrlPlace.setClickable(true);
        // The map opens only when fine location permission is already granted. Otherwise the
        // permission request is made, and case 107 of onRequestPermissionsResult opens the map
        // after a grant.
        m_CtrlPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DoCheckLocationPermission())
                    DoOpenMap();
            }
        });
    }

    /**
     * On API 17 and later the decor view is forced right-to-left for a "he" UI and left-to-right
     * otherwise. Older versions keep the default.
     */
    private void forceRTLIfSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0)
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            else
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * The bitmap broadcast receiver is registered only while the screen is in the foreground and
     * is paired with the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EshurimApp.BroadEditBitmap);
        registerReceiver(receiverEditBitmap, filter);
    }

    /**
     * Unregisters the receiver that onResume registered. Dropping either call would leak the
     * receiver or fail on unregister.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(receiverEditBitmap);
        super.onPause();
    }

    /**
     * Static so the static DatePickerFragment can write the date text; the references are replaced
     * by every onCreate.
     */
    static EditText m_CtrlName;
    static EditText m_CtrlOrganizers;
    static EditText m_CtrlDate;
    static EditText m_CtrlTime;
    static EditText m_CtrlPlace;
    static EditText m_CtrlLink;

    /**
     * Template strings shared across instances. webContent and webContentDisplay keep their size
     * placeholders filled in after the first build.
     */
    public static String typeContent = "";
    public static String webContent = "";
    public static String webContentDisplay = "";

    /**
     * Both WebViews run JavaScript, expose a JavaScriptInterface as "Android" and send link clicks
     * through MyWebViewClient. The editor loads richedit.html, and the preview template is chosen
     * by m_iLang.
     */
    public void InitWebView() {
        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        myWebView.setWebViewClient(new MyWebViewClient());
        webContent = Utilities.getHTMLFileToString("richedit.html");
        // A kind of -1 adds no kind file, so the editor starts with an empty text section.
        InitWebContent(-1);

        myWebViewDisplay = (WebView) findViewById(R.id.webviewdisplay);
        myWebViewDisplay.getSettings().setJavaScriptEnabled(true);
        myWebViewDisplay.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        myWebViewDisplay.setWebViewClient(new MyWebViewClient());
        // m_iLang is still 0 here on a fresh create, so this loads card_ltr.html; onCreate reloads
        // it for Hebrew.
        webContentDisplay = Utilities.getHTMLFileToString(m_iLang == 2 ? "card_rtl.html" : "card_ltr.html");
    }

    /**
     * Sets the visible labels from string resources and mirrors the Next and Previous buttons for
     * a right-to-left UI.
     */
    public void UpdateLanguage() {
        TextView txtMainTitle = (TextView) findViewById(R.id.Logo_TitleMain);
        TextView txtMainText = (TextView) findViewById(R.id.texttitle);
        TextView txtName = (TextView) findViewById(R.id.catname);
        TextView txtOrganizers = (TextView) findViewById(R.id.catorganizers);
        TextView txtDate = (TextView) findViewById(R.id.catdate);
        TextView txtTime = (TextView) findViewById(R.id.cattime);
        TextView txtPlace = (TextView) findViewById(R.id.catplace);
        TextView txtLink = (TextView) findViewById(R.id.catlink);
        Button btnPic = (Button) findViewById(R.id.btnPicture);
        btnPic.setText(getResources().getString(R.string.event_pic_btn));
        Button btnContacts = (Button) findViewById(R.id.btnContacts);
        btnContacts.setText(getResources().getString(R.string.invited_btn));

        txtMainTitle.setText(getResources().getString(R.string.add_event));
        txtMainText.setText(getResources().getString(R.string.add_title));
        txtName.setText(getResources().getString(R.string.event_name));
        txtOrganizers.setText(getResources().getString(R.string.event_organizers));
        txtDate.setText(getResources().getString(R.string.event_date));
        txtTime.setText(getResources().getString(R.string.event_time));
        txtPlace.setText(getResources().getString(R.string.event_place));
        txtLink.setText(getResources().getString(R.string.event_link));

        m_btnCtrlNext.setText(getResources().getString(R.string.next));
        m_btnCtrlPrev.setText(getResources().getString(R.string.prev));

        // Under Hebrew, Next moves to the left edge and Previous to the right, and their
        // backgrounds are swapped. A subject of 0 in addRule removes the opposite alignment so the
        // two parent rules do not both apply.
        if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
            m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
            m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) m_btnCtrlNext.getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, m_btnCtrlNext.getId());
            m_btnCtrlNext.setLayoutParams(p);
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) m_btnCtrlPrev.getLayoutParams();
            p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, m_btnCtrlPrev.getId());
            m_btnCtrlPrev.setLayoutParams(p1);
        } else {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) m_btnCtrlNext.getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, m_btnCtrlNext.getId());
            m_btnCtrlNext.setLayoutParams(p);
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) m_btnCtrlPrev.getLayoutParams();
            p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, m_btnCtrlPrev.getId());
            m_btnCtrlPrev.setLayoutParams(p1);
        }
    }

    /**
     * Builds the card editor HTML for the given kind and loads it into myWebView. Because the work
     * is posted to vert4, it runs after the current UI work, such as the rest of onCreate, has
     * finished.
     */
    public void InitWebContent(final int iType) {
        RelativeLayout relImage = (RelativeLayout) findViewById(R.id.vert4);
        // Posting also means a call made from InitWebView runs after the form fields are assigned.
        relImage.post(new Runnable() {
            @Override
            public void run() {
                // replace returns a new string that is stored back into webContent, so only the
                // first build finds these placeholders; later builds leave the size unchanged.
                webContent = webContent.replace("ESHURIM_WIDTH", String.valueOf(335));
                webContent = webContent.replace("ESHURIM_HEIGHT", String.valueOf(350));

                // The folder comes from the language, and the kind adds a file name. For example,
                // Hebrew with kind 2 gives "he/typewedding", while kind -1 leaves just "he/".
                String strFileName = (m_iLang == 2 ? "he/" : "en/");
                if (iType == 1)
                    strFileName += "typeclass";
                else if (iType == 2)
                    strFileName += "typewedding";
                else if (iType == 3)
                    strFileName += "typefriends";
                else if (iType == 4)
                    strFileName += "typeparty";
                else if (iType == 5)
                    strFileName += "typecompany";
                else if (iType == 6)
                    strFileName += "typebirthday";
                else if (iType == 7)
                    strFileName += "typebarmitzva";
                else if (iType == 8)
                    strFileName += "typebatmitzva";
                else if (iType == 9)
                    strFileName += "typebrit";
                else if (iType == 10)
                    strFileName += "typehina";
                else if (iType == 11)
                    strFileName += "typekennes";

                String strContent;
                // With no stored card, the template is filled from the kind file and the current
                // form values; otherwise the stored card HTML is used as the text and no other
                // placeholder is replaced.
                if (m_strHTMLCard.length() == 0) {

                    String strEventName = TextUtils.htmlEncode(m_CtrlName.getText().toString());
                    String strEventOrganizers = TextUtils.htmlEncode(m_CtrlOrganizers.getText().toString());
                    // The day name is included only when a date is set (year after 1970).
                    Date theDate = Utilities.getDate(m_year, m_month, m_day, m_hour, m_minute, m_seconds);
                    String strDate = m_year > 1970 ? Utilities.getDay(theDate.getTime()) : "";

                    // Hebrew orders day/month/year and English month/day/year, both zero-padded.
                    // For example, day 5 and month index 0 give "05/01/" or "01/05/" followed by
                    // the year.
                    String strDateInsert = "";
                    if (m_iLang == 2)
                        strDateInsert = pad(m_day) + "/" + pad(m_month + 1) + "/" + pad(m_year);
                    else
                        strDateInsert = pad(m_month + 1) + "/" + pad(m_day) + "/" + pad(m_year);

                    String strPlace = TextUtils.htmlEncode(m_CtrlPlace.getText().toString());

                    String strLink = m_CtrlLink.getText().toString().trim();
                    if (strLink.length() <= 5)
                        strLink = "";
                    if (!strLink.isEmpty()) {
                        // Safe to take four characters here because the link is longer than 5 at
                        // this point.
                        String strStartLink = strLink.substring(0, 4);
                        boolean bValidStart = strStartLink.contains("http");
                        if (!bValidStart)
                            strLink = "http://" + strLink;
                        if (!URLUtil.isValidUrl(strLink))
                            strLink = "";
                        // A link that survives validation becomes an anchor around the place text,
                        // or around itself when no place was typed. A rejected link blanks the
                        // place as well.
                        if (strLink.length() > 8) {
                            String strHtmlLink = TextUtils.htmlEncode(strLink);
                            if (strPlace.length() > 0)
                                strPlace = "<a href=\"" + strHtmlLink + "\">" + strPlace + "</a>";
                            else
                                strPlace = "<a href=\"" + strHtmlLink + "\">" + strHtmlLink + "</a>";
                        } else
                            strPlace = "";
                    }

                    String htmlText = "";
                    // A bare folder name of three characters ("he/" or "en/") means no kind was
                    // matched, so no text file is read.
                    if (strFileName.length() > 3)
                        htmlText = Utilities.getHTMLFileToString(strFileName + ".html");
                    strContent = webContent.replace("ESHURIM_TEXT", htmlText);
                    strContent = strContent.replace("ESHURIM_DAY", strDate);
                    strContent = strContent.replace("ESHURIM_DATE", m_year > 1970 ? strDateInsert : "");
                    strContent = strContent.replace("ESHURIM_PLACE", strPlace);
                    strContent = strContent.replace("ESHURIM_NAME", strEventName);
                    strContent = strContent.replace("ESHURIM_ORGANIZER", strEventOrganizers);
                } else {
                    // A stored card replaces only the text slot; the date, place and name
                    // placeholders in the template stay as they are.
                    strContent = webContent.replace("ESHURIM_TEXT", m_strHTMLCard);
                }

                // A null base URL makes the HTML load as data with no origin of its own.
                myWebView.loadDataWithBaseURL(null, strContent, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Builds the guest-facing preview from the language template (card_rtl or card_ltr). It is
     * called by the JavaScript bridge after the editor hands over the card HTML. Like
     * InitWebContent, it is posted to vert4.
     */
    public void InitWebContentDisplay() {
        RelativeLayout relImage = (RelativeLayout) findViewById(R.id.vert4);
        relImage.post(new Runnable() {
            @Override
            public void run() {
                // Size placeholders are written back into the shared template, while the other
                // placeholders are filled in a local copy. That keeps the template reusable for
                // the next rebuild.
                webContentDisplay = webContentDisplay.replace("ESHURIM_WIDTH", String.valueOf(335));
                webContentDisplay = webContentDisplay.replace("ESHURIM_HEIGHT", String.valueOf(350));

                String strCard = webContentDisplay;
                String strEventName = m_CtrlName.getText().toString();

                String strLink = m_CtrlLink.getText().toString().trim();
                if (strLink.length() > 5) {
                    String strStartLink = strLink.substring(0, 4);
                    boolean bValidStart = strStartLink.contains("http");
                    if (!bValidStart)
                        strLink = "http://" + strLink;
                    if (!URLUtil.isValidUrl(strLink))
                        strLink = "";
                } else
                    strLink = "";

                strCard = strCard.replace("ESHURIM_NAME", TextUtils.htmlEncode(strEventName));

                String strImage = "";
                // A picture is shown from the owner's uploaded temporary image. The current time
                // is appended to the address, which changes it on each build.
                if (!m_strBitmapPath.isEmpty()) {
                    strImage = "http://www.invitation-cards.example/cards/tempcards/IMG_" + String.valueOf(app.getOwnerID()) + ".jpg" + "?unique=" + String.valueOf(System.currentTimeMillis());
                }
                if (!strImage.isEmpty()) {
                    String strImagePath = strImage + "?id=" + String.valueOf(System.currentTimeMillis());
                    strImage = "<tr><td align=\"center\" > <img src=\"" + strImagePath + "\" style=\"width:100%; height:auto;\"/> </td></tr>";
                }
                strCard = strCard.replace("ESHURIM_CARD_IMAGE", strImage);

                // A quick event shows no card text in the preview.
                strCard = strCard.replace("ESHURIM_CARD_TEXT", m_bQuickEvent ? "" : m_strHTMLCard);

                // The location block appears only when both coordinates are non-zero. The place
                // text is HTML-encoded, with CRLF turned into <br>, and wrapped in a map link with
                // the coordinates as the query.
                String strLocation = m_dLatitude != 0 && m_dLongitude != 0 ? TextUtils.htmlEncode(m_CtrlPlace.getText().toString()).replace("\r\n", "<br>") : "";
                if (m_dLatitude != 0 && m_dLongitude != 0) {
                    String strLocLink = "<a href=\"http://maps.google.com/?q=" + String.valueOf(m_dLatitude) + "," + String.valueOf(m_dLongitude) + "\">";
                    // A second row offers the same coordinates through the waze: scheme, which
                    // MyWebViewClient hands to an external app.
                    String strWazeLink = "<a href=\"" + "waze://?ll=" + String.valueOf(m_dLatitude) + "," + String.valueOf(m_dLongitude) + "&navigate=yes\">";
                    
                    String strWazeLogo = "<tr><td align=\"center\" ></td></tr><tr><td align=\"center\" >" + strWazeLink +
                    		"<img src=\"file:///android_asset/waze.png\"/> " + 
                    		"</a>" + 
                    		"</td></tr>" ; 
                    
                    strLocation = strWazeLogo + "<tr><td align=\"center\" >" + strLocLink + strLocation + "</a></td></tr>";
                    strLocation += "<tr><td align=\"center\" height=\"20\"></td></tr>";
                }
                strCard = strCard.replace("ESHURIM_LOCATION", strLocation);

                // The anchor is closed below only when the link is non-empty, together with its
                // table row and spacer.
                String strLinkToSend = strLink.isEmpty() ? "" : "<a href=\"" + TextUtils.htmlEncode(strLink) + "\">" + TextUtils.htmlEncode(strLink);
                if (!strLinkToSend.isEmpty()) {
                    strLinkToSend = "<tr><td align=\"center\" ></td></tr><tr><td align=\"center\" >" + strLinkToSend;
                    strLinkToSend += "</a></td></tr>";
                    strLinkToSend += "<tr><td align=\"center\" height=\"20\"></td></tr>";
                }
                strCard = strCard.replace("ESHURIM_LINK", strLinkToSend);

                // Each reply-form label is a fixed Hebrew string when m_iLang is 2 and a string
                // resource otherwise.
                String strTitle = "";
                if (m_iLang == 2)
                    strTitle = "אנא אשרו הגעתכם";
                else
                    strTitle = getResources().getString(R.string.insert_name_title);
                strCard = strCard.replace("ESHURIM_INSERT_TITLE", strTitle);

                strTitle = "";
                if (m_iLang == 2)
                    strTitle = "אישור";
                else
                    strTitle = getResources().getString(R.string.insert_submit_title);
                strCard = strCard.replace("ESHURIM_CARD_SUBMIT", strTitle);

                strTitle = "";
                if (m_iLang == 2)
                    strTitle = "שם פרטי + משפחה:";
                else
                    strTitle = getResources().getString(R.string.insert_name);
                strCard = strCard.replace("ESHURIM_INSERT_NAME", strTitle);

                strTitle = "";
                if (m_iLang == 2)
                    strTitle = "טלפון:";
                else
                    strTitle = getResources().getString(R.string.insert_name_phone);
                strCard = strCard.replace("ESHURIM_INSERT_PHONE", strTitle);

                strTitle = "";
                if (m_iLang == 2)
                    strTitle = "הערה:";
                else
                    strTitle = getResources().getString(R.string.insert_name_note);
                strCard = strCard.replace("ESHURIM_INSERT_NOTE", strTitle);

                strTitle = "";
                if (m_iLang == 2)
                    strTitle = "מספר המגיעים לאירוע:";
                else
                    strTitle = getResources().getString(R.string.insert_name_arivale);
                strCard = strCard.replace("ESHURIM_INSERT_ARRIVALE", strTitle);

                String strCompany = "";
                String strJob = "";
                // Kind 11 adds company and job inputs to the reply form. Every other kind replaces
                // these placeholders with empty strings.
                if (m_iType == 11) {
                    strCompany += "<div class=\"input-group\">";
                    strCompany += "<input type=\"text\" id=\"company\" onblur=\"checkInput(this)\">";
                    strCompany += "<label for=\"name\">";
                    strTitle = "";
                    if (m_iLang == 2)
                        strTitle = "שם החברה:";
                    else
                        strTitle = getResources().getString(R.string.insert_name_company);
                    strCompany += strTitle;
                    strCompany += "</label>";
                    strCompany += "</div>";

                    strJob += "<div class=\"input-group\">";
                    strJob += "<input type=\"text\" id=\"job\" onblur=\"checkInput(this)\">";
                    strJob += "<label for=\"name\">";
                    strTitle = "";
                    if (m_iLang == 2)
                        strTitle = "תפקיד בחברה:";
                    else
                        strTitle = getResources().getString(R.string.insert_name_job);
                    strJob += strTitle;
                    strJob += "</label>";
                    strJob += "</div>";
                }
                strCard = strCard.replace("ESHURIM_COMPANY", strCompany);
                strCard = strCard.replace("ESHURIM_JOB", strJob);
                
                String strTransportation = "";
                // The transportation checkbox is added only when m_iBus is 1.
                if (m_iBus == 1) {
                    strTransportation += "<div class=\"input-group\">";
                    strTransportation += "<input type=\"checkbox\" id=\"bus\" onblur=\"checkInput(this)\">";
                    strTransportation += "<label for=\"name\">";
                    strTitle = "";
                    if (m_iLang == 2)
                        strTitle = "זקוקים להסעה?";
                    else
                        strTitle = getResources().getString(R.string.bus_question);
                    strTransportation += strTitle;
                    strTransportation += "</label>";
                    strTransportation += "</div>";
                }
                strCard = strCard.replace("ESHURIM_TRANSPOTATION", strTransportation);

                // Replaces the preview content on each call; the template's own placeholders were
                // filled in the copy only.
                myWebViewDisplay.loadDataWithBaseURL(null, strCard, "text/html", "utf-8", null);
            }
        });
    }

    /**
     * Closes the progress dialog shown while an edited event's picture is being fetched. It
     * receives broadcasts only between onResume and onPause.
     */
    BroadcastReceiver receiverEditBitmap = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            EshurimApp.m_pDialog.cancel();
        }
    };

    /**
     * Shared handler for the app's yes/no dialog. app.m_iYesNoID tells which question was
     * answered: delete (ID_1), leave the wizard (ID_2) or use a detailed card (ID_3).
     */
    public void onYesButtonClick(View view) {

        app.DoCloseYesNoDlg();

        // A delete confirmation returns RESULT_OK with delete=true, and the caller acts on it.
        if (app.m_iYesNoID == app.enYesNoID_1) {

            Intent intent = new Intent();
            intent.putExtra("delete", true);
            intent.putExtra("name", "");
            intent.putExtra("password", "");
            intent.putExtra("description", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_OK, intent);
            finish();

        } else if (app.m_iYesNoID == app.enYesNoID_2) {

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_CANCELED, intent);
            finish();

        } else if (app.m_iYesNoID == app.enYesNoID_3) {
            // Choosing the detailed card shows the page already stored in m_iPageID, which
            // onNextButton_Click advanced before asking.
            m_bQuickEvent = false;
            String strTitle = GetTitle(m_iPageID);
            ((TextView) findViewById(R.id.texttitle)).setText(strTitle);

            for (int iPage = 0; iPage < m_ctrlPage.size(); iPage++) {
                RelativeLayout theCtrl = m_ctrlPage.get(iPage);
                if (iPage == m_iPageID)
                    theCtrl.setVisibility(View.VISIBLE);
                else
                    theCtrl.setVisibility(View.GONE);
            }
            m_btnCtrlPrev.invalidate();
            m_btnCtrlPrev.setEnabled(true);
        }
    }

    /**
     * Only the card question (ID_3) is handled here. Declining makes the event quick, asks the
     * editor page to run its savevalue() script and jumps straight to the contacts page.
     */
    public void onNoButtonClick(View view) {

        app.DoCloseYesNoDlg();

        if (app.m_iYesNoID == app.enYesNoID_3) {
            m_bQuickEvent = true;
            // Runs in the editor WebView's page. Any card HTML it sends back arrives through
            // JavaScriptInterface.showToast.
            myWebView.loadUrl("javascript:savevalue()");
            m_iPageID = enPage_Contacts;
            String strTitle = GetTitle(m_iPageID);
            ((TextView) findViewById(R.id.texttitle)).setText(strTitle);

            for (int iPage = 0; iPage < m_ctrlPage.size(); iPage++) {
                RelativeLayout theCtrl = m_ctrlPage.get(iPage);
                if (iPage == m_iPageID)
                    theCtrl.setVisibility(View.VISIBLE);
                else
                    theCtrl.setVisibility(View.GONE);
            }

            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
            } else
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prev);

            m_btnCtrlPrev.invalidate();
            m_btnCtrlPrev.setEnabled(true);
        }
    }

    /**
     * Asks through the app's yes/no dialog with ID_1; the answer arrives in onYesButtonClick.
     */
    public void onDeleteButtonClick(View view) {
        String strTitle = getResources().getString(R.string.delete_comp_key);
        String strText = getResources().getString(R.string.delete_comp_key_text);
        app.getYesNoWithExecutionStop(strTitle, strText, app.enYesNoID_1, this);
    }

    /**
     * Both branches end in ExitNow, which only finishes the activity.
     */
    public void DoExit(int keyCode, KeyEvent event) {

        if (!m_bEdit) {
            ExitNow(keyCode, event);
        } else {
            ExitNow(keyCode, event);
        }
    }

    public void ExitNow(int keyCode, KeyEvent event) {
        finish();
    }


    /**
     * Back never leaves directly. On the first or last page it asks through the ID_2 dialog; on
     * the other pages it does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (m_iPageID == enPage_NULL || m_iPageID == m_ctrlPage.size() - 1) {
                String strTitle = getResources().getString(R.string.back);
                String strText = getResources().getString(R.string.exit_wizard_q);
                app.getYesNoWithExecutionStop(strTitle, strText, app.enYesNoID_2, this);
            }
            // Returning false without calling the superclass keeps the default back handling from
            // running.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves a drawable by name in this package; getIdentifier gives 0 when there is no such
     * resource.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }

    /**
     * Dispatches child-screen results by request code: 100 date, 101 card text, 102 picture, 103
     * contacts and 104 place picker. Each case acts only on RESULT_OK with non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A start date of 0 or less is ignored. Otherwise it is stored on the shared event and
        // shown on the btnEventDate button.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    long lDate = data.getLongExtra("startdate", 0);
                    if (lDate > 0) {
                        boolean bHebrew = EshurimApp.getLanguage().compareToIgnoreCase("he") == 0;
                        app.m_NewEventTable.SetDate(lDate);
                        String strDate = Utilities.GetDateAndTime(lDate, bHebrew);

                        Button btnDate = (Button) findViewById(R.id.btnEventDate);
                        btnDate.setText(strDate);
                    }
                }
            }

        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // An empty card from the rich-text screen keeps the current card; a non-empty
                    // one replaces it and rebuilds the editor.
                    String strText = data.getStringExtra("card");
                    if (strText.length() > 0) {
                        m_strHTMLCard = strText;
                        InitWebContent(m_iType);
                    }
                }
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // When the place has a name, the address follows on a new line. Nothing is
                    // stored until the user confirms in DoSaveLocation.
                    Place place = PlacePicker.getPlace(data, this);
                    String strPlace = place.getName().toString().trim();
                    if (!strPlace.isEmpty())
                        strPlace = strPlace + "\r\n" + place.getAddress().toString();
                    LatLng theLatLng = place.getLatLng();
                    DoSaveLocation(getResources().getString(R.string.location_title), getResources().getString(R.string.location_text), strPlace,
                            theLatLng.latitude, theLatLng.longitude, this);
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The dialog stays up until the upload result reaches messageHandler, or until
                    // decoding fails below.
                    EshurimApp.m_pDialog = new ProgressDialog(this);
                    EshurimApp.m_pDialog.setMessage(getResources().getString(R.string.update_data));
                    EshurimApp.m_pDialog.setCancelable(false);
                    EshurimApp.m_pDialog.show();

                    // The content path is recorded on the shared event, but btnSave_Click later
                    // overwrites it with the server address.
                    fileUri = data.getData();
                    String strUriPicture = fileUri.getPath();
                    app.m_NewEventTable.setPicture(strUriPicture);

                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
                        // The picture is resized to a limit of 450 before it is stored and
                        // uploaded.
                        bitmap = Utilities.FixImageSize(bitmap, 450);

                        // The old owner file is deleted and a fresh one requested, so
                        // m_strBitmapPath points at the newly written image.
                        File mediaFile = Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID()));
                        mediaFile.delete();
                        mediaFile = Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID()));
                        m_strBitmapPath = mediaFile.getPath();
                        Utilities.storeImage(bitmap, mediaFile);
                        ImageEffects.roundCorner(bitmap, 45);

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                                // The upload runs off the UI thread. Its outcome goes to
                                // messageHandler as 120 on success and 121 on failure, and both
                                // close the progress dialog.
                                Message message = Message.obtain();
                                boolean bSend = Utilities.uploadTempFile(m_strBitmapPath, String.valueOf(app.getOwnerID()));
                                if (bSend) {
                                    message.what = 120;
                                } else {
                                    message.what = 121;
                                }
                                messageHandler.sendMessage(message);
                            }
                        })).start();

                        // The preview shows the resized bitmap right away, while the upload is
                        // still running.
                        m_imgPreview.setVisibility(View.VISIBLE);
                        m_imgPreview.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        // A picture that cannot be read closes the dialog and shows a message; the
                        // upload thread is not started.
                        EshurimApp.m_pDialog.cancel();
                        Toast.makeText(this, getResources().getString(R.string.invalid_picture), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Contacts arrive as numbered extras starting at 1 ("phoneadd1", "nameadd1",
                    // "picadd1"). Each phone is added to the shared event's invited list and to
                    // the display list.
                    int iNewContacts = data.getIntExtra("contacts", 0);
                    if (iNewContacts > 0) {
                        for (int iIndex = 0; iIndex < iNewContacts; iIndex++) {
                            String phone = data.getStringExtra("phoneadd" + String.valueOf(iIndex + 1));
                            app.m_NewEventTable.addInvitedToList(phone);
                            String name = data.getStringExtra("nameadd" + String.valueOf(iIndex + 1));
                            String pic = data.getStringExtra("picadd" + String.valueOf(iIndex + 1));
                            TableUsers newUser = new TableUsers(name, phone, pic);
                            m_pDisplayUsers.add(newUser);
                        }

                        // A new adapter is set over the display list. The list is then sorted and
                        // notifyDataSetChanged redraws it in the new order.
                        listView.setAdapter(new ListContactItem(this, R.layout.contactsarraylist, m_pDisplayUsers, app.getOwnerID(), app));
                        if (m_pDisplayUsers.size() > 0) {
                            Collections.sort(m_pDisplayUsers, new CustomComparator());
                        }

                        ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Content Uri of the last picked picture, assigned in the request 102 branch.
     */
    private Uri fileUri;

    /**
     * Created while the activity is constructed on the main thread, so upload results handled here
     * run on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 120: {
                    DoneUploadTempFile(true);
                    break;
                }
                case 121: {
                    DoneUploadTempFile(false);
                    break;
                }
            }
        }
    };

    /**
     * Wraps the owner's media file of the given type in a file Uri.
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(Utilities.getOutputMediaFile(type, String.valueOf(app.getOwnerID())));
    }

    /**
     * Success and failure are handled alike: the progress dialog is closed.
     */
    public void DoneUploadTempFile(boolean bResult) {
        EshurimApp.m_pDialog.cancel();
    }

    /**
     * Uses the same defaults as the time field's click listener: 19:30 unless a time was picked
     * (seconds 0).
     */
    public void btnTime_Click(View v) {
        m_hour = m_seconds == 0 ? m_hour : 19;
        m_minute = m_seconds == 0 ? m_minute : 30;
        showDialog(TIME_DIALOG_ID);
    }

    /**
     * Mirrors the checkbox into m_iBus (1 or 0), which controls the preview's bus question and the
     * saved bus field.
     */
    public void btnInvitationBus_Click(View v) {
        CheckBox btnBus = (CheckBox) findViewById(R.id.btnbus);
        m_iBus = btnBus.isChecked() ? 1 : 0;
    }

    
    /**
     * Toggles between Hebrew (2) and English (1). Any value other than 2, including 0, switches to
     * Hebrew. The preview template is reloaded to match.
     */
    public void btnInvitationLang_Click(View v) {
        ImageButton btnLang = (ImageButton) findViewById(R.id.btnlang);
        if (m_iLang == 2) {
            btnLang.setImageResource(R.drawable.img_lang_en24);
            m_iLang = 1;
        } else {
            btnLang.setImageResource(R.drawable.img_lang_heb24);
            m_iLang = 2;
        }
        webContentDisplay = Utilities.getHTMLFileToString(m_iLang == 2 ? "card_rtl.html" : "card_ltr.html");
    }
    

    /**
     * Uses the same link rules as the card builders. A link that passes opens in an external
     * viewer; otherwise an invalid-link message is shown.
     */
    public void btnLink_Click(View v) {
        String strLink = m_CtrlLink.getText().toString().trim();
        if (strLink.length() > 5) {
            String strStartLink = strLink.substring(0, 4);
            boolean bValidStart = strStartLink.contains("http");
            if (!bValidStart)
                strLink = "http://" + strLink;
            if (URLUtil.isValidUrl(strLink)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(strLink));
                startActivity(intent);
            } else
                DisplayMessageBox(getResources().getString(R.string.app_name), getResources().getString(R.string.invalid_link));
        } else
            DisplayMessageBox(getResources().getString(R.string.app_name), getResources().getString(R.string.invalid_link));
    }

    public void btnLinkDelete_Click(View v) {
        m_CtrlLink.setText("www.");
        m_CtrlLink.invalidate();
    }

    /**
     * Same date defaults as the date field's click listener: the stored date if set, otherwise
     * today.
     */
    public void btnDate_Click(View v) {
        final Calendar c = Calendar.getInstance();
        m_day = m_year > 1970 ? m_day : c.get(Calendar.DAY_OF_MONTH);
        m_month = m_year > 1970 ? m_month : c.get(Calendar.MONTH);
        m_year = m_year > 1970 ? m_year : c.get(Calendar.YEAR);
        showDialog(DATE_DIALOG_ID);
    }

    /**
     * The current card is put on the shared event before the rich-text screen opens; its result
     * comes back as request 101.
     */
    public void btnText_Click(View v) {
        app.m_NewEventTable.setCard(m_strHTMLCard);
        Intent i = new Intent(this, RichTextActivity.class);
        i.putExtra("ID", "0");
        startActivityForResult(i, 101);
    }

    /**
     * Opens a chooser for any image; the pick returns as request 102.
     */
    public void btnPicture_Click(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), 102);
    }

    /**
     * Marks each known contact as selected when its phone is already invited, so the contacts
     * screen opens with those checked. Its result returns as request 103.
     */
    public void btnContacts_Click(View v) {

        ArrayList<TableUsers> theContacts = app.getContactsUsers();
        if (theContacts != null) {
            for (int iUser = 0; iUser < theContacts.size(); iUser++) {
                TableUsers theUser = theContacts.get(iUser);
                if (app.m_NewEventTable.isContactInList(theUser.getPhone()))
                    theUser.selected = true;
                else
                    theUser.selected = false;
            }
        }

        Intent i = new Intent(this, ContactsActivity.class);
        i.putExtra("ID", "0");
        startActivityForResult(i, 103);
    }


    /**
     * The End button is disabled before the guard, and this method does not enable it again. The
     * date text gets a midnight time appended before it is parsed by Utilities.getDateByString.
     */
    public void onSaveButton_Click(View view) {
        Button btnEnd = (Button) findViewById(R.id.btnEnd);
        btnEnd.setEnabled(false);
        if (m_binSaving)
            return;
        m_binSaving = true;

        String strDate = m_CtrlDate.getText().toString() + " 00:00:00 AM";
        Date theDate = Utilities.getDateByString(strDate);
        long lDate = theDate.getTime();

        m_binSaving = false;
    }


    /**
     * Moves one page back, skipping the card page (index 4) in both flows. For example, from
     * contacts (5) a quick event lands on 2 and a detailed one on 3.
     */
    public void onPrevButton_Click(View view) {
        if (m_iPageID == enPage_NULL) {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
                m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
            } else {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prevg);
                m_btnCtrlNext.setBackgroundResource(R.drawable.next);
            }

            m_btnCtrlPrev.invalidate();
            m_btnCtrlNext.invalidate();
            m_btnCtrlNext.setEnabled(true);
            m_btnCtrlPrev.setEnabled(false);

        } else {
            // Stepping back from the page after the card reaches index 4, which is the card page.
            m_iPageID--;

            // A quick event goes two further back, from 4 to 2.
            if (m_iPageID == enPage_Card && m_bQuickEvent) {
                m_iPageID -= 2;
            }

            // A detailed event also never shows page 4 going back, so it moves one more step, to
            // 3.
            if (m_iPageID == enPage_Contacts - 1) {
                m_iPageID--;
            }

            String strTitle = GetTitle(m_iPageID);
            ((TextView) findViewById(R.id.texttitle)).setText(strTitle);

            for (int iPage = 0; iPage < m_ctrlPage.size(); iPage++) {
                RelativeLayout theCtrl = m_ctrlPage.get(iPage);
                if (iPage == m_iPageID)
                    theCtrl.setVisibility(View.VISIBLE);
                else
                    theCtrl.setVisibility(View.GONE);
            }

        }

        if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
            m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
        } else
            m_btnCtrlNext.setBackgroundResource(R.drawable.next);

        m_btnCtrlNext.invalidate();

        m_btnCtrlNext.setEnabled(true);

        // Arriving at page 0 disables Previous again and gives it the background paired with the
        // disabled state.
        if (m_iPageID == enPage_NULL) {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
                m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
            } else
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prevg);
            m_btnCtrlPrev.invalidate();
            m_btnCtrlPrev.setEnabled(false);
        }
    }

    /**
     * Advances one page and validates the target. Reaching the type page asks the card question
     * and returns; the yes/no handlers then show the page. The card page is passed over forward as
     * well.
     */
    public void onNextButton_Click(View view) {
        // On the last page Next is disabled and nothing moves.
        if (m_iPageID == m_ctrlPage.size() - 1) {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
                m_btnCtrlNext.setBackgroundResource(R.drawable.prevg);
            } else {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prev);
                m_btnCtrlNext.setBackgroundResource(R.drawable.nextg);
            }

            m_btnCtrlPrev.invalidate();
            m_btnCtrlNext.invalidate();
            m_btnCtrlNext.setEnabled(false);
            m_btnCtrlPrev.setEnabled(true);

        } else {
            m_iPageID++;

            // Reading the radio group happens on arrival at page 3. The editor is rebuilt when the
            // kind changed or when this is the first loop for an edited event.
            if (m_iPageID == enPage_Type) {

                int iOldType = m_iType;
                int checkedId = m_pRadioGroupTypes.getCheckedRadioButtonId();
                if (checkedId == R.id.typeWedding)
                    m_iType = 2;
                else if (checkedId == R.id.typeFriends)
                    m_iType = 3;
                else if (checkedId == R.id.typeParty)
                    m_iType = 4;
                else if (checkedId == R.id.typeCompany)
                    m_iType = 5;
                else if (checkedId == R.id.typeBirthday)
                    m_iType = 6;
                else if (checkedId == R.id.typeBarMitzva)
                    m_iType = 7;
                else if (checkedId == R.id.typeBatMitzva)
                    m_iType = 8;
                else if (checkedId == R.id.typeBrit)
                    m_iType = 9;
                else if (checkedId == R.id.typeHina)
                    m_iType = 10;
                else if (checkedId == R.id.typeKennes)
                    m_iType = 11;

                // A changed kind drops the old card HTML so the new kind's template is used. On
                // the first loop the stored card is kept.
                if (iOldType != m_iType || m_bFirstLoop) {
                    if (!m_bFirstLoop)
                        m_strHTMLCard = "";
                    m_bFirstLoop = false;
                    InitWebContent(m_iType);
                }

                String strTitle = getResources().getString(R.string.event_type_title);
                String strText = getResources().getString(R.string.event_type_text);
                // Visibility is not updated here: onYesButtonClick shows page 3, and
                // onNoButtonClick jumps to contacts.
                app.getYesNoWithExecutionStop(strTitle, strText, app.enYesNoID_3, this);
                return;
            }

            // Leaving page 0 needs a non-blank name. If it is blank, the page id is rolled back
            // and the same page stays visible.
            if (m_iPageID == enPage_Name) {
                String strName = m_CtrlName.getText().toString().trim();
                if (strName.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.invalid_name), Toast.LENGTH_SHORT).show();
                    m_iPageID--;
                    return;
                }

            } else if (m_iPageID == enPage_Picture) {

            } else if (m_iPageID == enPage_Type) {
                int iOldType = m_iType;
                int checkedId = m_pRadioGroupTypes.getCheckedRadioButtonId();
                if (checkedId == R.id.typeWedding)
                    m_iType = 2;
                else if (checkedId == R.id.typeFriends)
                    m_iType = 3;
                else if (checkedId == R.id.typeParty)
                    m_iType = 4;
                else if (checkedId == R.id.typeCompany)
                    m_iType = 5;
                else if (checkedId == R.id.typeBirthday)
                    m_iType = 6;
                else if (checkedId == R.id.typeBarMitzva)
                    m_iType = 7;
                else if (checkedId == R.id.typeBatMitzva)
                    m_iType = 8;
                else if (checkedId == R.id.typeBrit)
                    m_iType = 9;
                else if (checkedId == R.id.typeHina)
                    m_iType = 10;
                else if (checkedId == R.id.typeKennes)
                    m_iType = 11;

                if (iOldType != m_iType || m_bFirstLoop) {
                    if (!m_bFirstLoop)
                        m_strHTMLCard = "";
                    m_bFirstLoop = false;
                    InitWebContent(m_iType);
                }
            } else if (m_iPageID == enPage_Card) {
                // Arriving at the card page asks the editor for its HTML, then moves one more step
                // to contacts.
                myWebView.loadUrl("javascript:savevalue()");
                m_iPageID++;
            } else if (m_iPageID == enPage_Contacts) {

            } else if (m_iPageID == enPage_Display) {
            }

            String strTitle = GetTitle(m_iPageID);
            ((TextView) findViewById(R.id.texttitle)).setText(strTitle);

            // On the last page Next is disabled. Previous keeps its normal background, which is
            // set at the end of this method.
            if (m_iPageID == m_ctrlPage.size() - 1) {
                if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                    m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
                    m_btnCtrlNext.setBackgroundResource(R.drawable.prevg);
                } else {
                    m_btnCtrlNext.setBackgroundResource(R.drawable.nextg);
                }

                m_btnCtrlNext.invalidate();
                m_btnCtrlNext.setEnabled(false);
            }

            for (int iPage = 0; iPage < m_ctrlPage.size(); iPage++) {
                RelativeLayout theCtrl = m_ctrlPage.get(iPage);
                if (iPage == m_iPageID)
                    theCtrl.setVisibility(View.VISIBLE);
                else
                    theCtrl.setVisibility(View.GONE);
            }
        }

        // After any forward step Previous is enabled, with its background mirrored for Hebrew.
        if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
            m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
        } else
            m_btnCtrlPrev.setBackgroundResource(R.drawable.prev);

        m_btnCtrlPrev.invalidate();

        m_btnCtrlPrev.setEnabled(true);
    }

    /**
     * A year of 1970 is the "no date" sentinel that the pickers and the card builders test for.
     */
    public void btnDeleteDate_Click(View v) {
        m_CtrlDate.setText("");
        m_day = 1;
        m_month = 1;
        m_year = 1970;
    }

    /**
     * A seconds value of 1 marks "no time"; only the time picker sets it to 0.
     */
    public void btnDeleteTime_Click(View v) {
        m_CtrlTime.setText("");
        m_hour = 19;
        m_minute = 30;
        m_seconds = 1;
    }


    /**
     * Sends every link clicked in either WebView to another app, so neither WebView navigates away
     * from its card.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent;
            // The maps host opens in a viewer. A waze: link falls back to the store page for that
            // app when nothing can handle it. Any other address opens in a viewer.
            String urlHost = Uri.parse(url).getHost();
            if ("maps.google.com".equals(urlHost)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.contains("waze:")) {
                try {
                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	startActivity(intent);
                }catch(ActivityNotFoundException e){
                	Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                	startActivity(intent1);
                }
                return true;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return true;
        }
    }


    /**
     * Picker dialog built from the static date fields, with today as the default when no date is
     * set. It sets the date text as unpadded day/month/year.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = m_year > 1970 ? m_year : c.get(Calendar.YEAR);
            int month = m_year > 1970 ? m_month : c.get(Calendar.MONTH);
            int day = m_year > 1970 ? m_day : c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The picker's month is 0-based, so 1 is added for display; for example, month 0 and day 7
         * show "7/1/" followed by the year.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            m_CtrlDate.setText(day + "/" + (month + 1) + "/" + year);
            m_day = day;
            m_month = month;
            m_year = year;
        }
    }

    /**
     * Shared date and time state. The defaults mean 19:30 with no time picked (seconds 1) and no
     * date (year 1970).
     */
    static int m_hour = 19;
    static int m_minute = 30;
    static int m_seconds = 1;
    static int m_day = 1;
    static int m_month = 1;
    static int m_year = 1970;

    // method to complete with 0's if needed
    private static String pad(int c) {
        // Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    
    // Picker dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Stores the picked date and formats it the same way as edit mode: a padded numeric month
        // when the day is above 12, and Utilities.getMonth otherwise. Hebrew and English use
        // different field orders.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            m_year = year;
            m_month = monthOfYear;
            m_day = dayOfMonth;
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0) {
                if (m_day > 12)
                    m_CtrlDate.setText(new StringBuilder().append(pad(m_day)).append("/").append(pad(m_month + 1)).append("/").append(pad(m_year)));
                else
                    m_CtrlDate.setText(new StringBuilder().append(pad(m_year)).append("/").append(Utilities.getMonth(m_month + 1)).append("/").append(pad(m_day)));
            } else {
                if (m_day > 12)
                    m_CtrlDate.setText(new StringBuilder().append(pad(m_month + 1)).append("/").append(pad(m_day)).append("/").append(pad(m_year)));
                else
                    m_CtrlDate.setText(new StringBuilder().append(Utilities.getMonth(m_month + 1)).append("/").append(pad(m_day)).append("/").append(pad(m_year)));
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        // Picking a time sets seconds to 0, which marks the time as chosen for later picker
        // openings and for the edit-mode display.
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            m_hour = hourOfDay;
            m_minute = minuteOfHour;
            m_seconds = 0;
            m_CtrlTime.setText(new StringBuilder().append(pad(m_hour)).append(":").append(pad(m_minute)));
        }
    };

    /**
     * Builds the managed dialogs for showDialog. Unknown ids get null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, mTimeSetListener, m_hour, m_minute, true);
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, m_year, m_month, m_day);
        }
        return null;
    }

    /**
     * A managed dialog is created once and then reused, so each showing is refreshed here from the
     * current static fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(m_hour, m_minute);
                break;
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(m_year, m_month, m_day);
                break;
        }
    }

    /**
     * Shows a progress dialog, copies the form into app.m_NewEventTable and builds the form fields
     * for the server. It then posts them on a background thread and, on a non-empty reply that is
     * not CONNECT_ERROR, closes the wizard with RESULT_OK.
     */
    public void btnSave_Click(View v) {
        EshurimApp.m_pDialog = new ProgressDialog(this);
        EshurimApp.m_pDialog.setMessage(getResources().getString(R.string.update_data));
        EshurimApp.m_pDialog.setCancelable(false);
        EshurimApp.m_pDialog.show();

        String strName = m_CtrlName.getText().toString();
        String strOrganizers = m_CtrlOrganizers.getText().toString();

        String strPlace = m_CtrlPlace.getText().toString();
        String strLink = m_CtrlLink.getText().toString();
        // Same link rules as the card builders, except that the text is not trimmed first.
        if (strLink.length() <= 5)
            strLink = "";
        if (!strLink.isEmpty()) {
            String strStartLink = strLink.substring(0, 4);
            boolean bValidStart = strStartLink.contains("http");
            if (!bValidStart)
                strLink = "http://" + strLink;
            if (!URLUtil.isValidUrl(strLink))
                strLink = "";
        }
       
        // Combines the static date and time fields, sentinels included, into the event time.
        Date theDate = Utilities.getDate(m_year, m_month, m_day, m_hour, m_minute, m_seconds);
        String strPicture = "";
        // Any picture is saved as the server address of the owner's temporary upload, not as a
        // local path.
        if (!m_strBitmapPath.isEmpty()) {
            strPicture = "http://www.invitation-cards.example/cards/tempcards/IMG_" + String.valueOf(app.getOwnerID()) + ".jpg";
        }

        // Edit mode keeps the stored GUID and id; a new event gets a random UUID.
        String strGUID = m_bEditMode ? m_strEditGUID : UUID.randomUUID().toString();
        if (m_bEditMode)
            app.m_NewEventTable.SetId(m_iEditID);
        app.m_NewEventTable.setGUID(strGUID);
        app.m_NewEventTable.SetType(m_iType);
        app.m_NewEventTable.setName(strName);
        app.m_NewEventTable.setOrginazer(strOrganizers);
        
        app.m_NewEventTable.SetDate(theDate.getTime());
        app.m_NewEventTable.setCard(m_bQuickEvent ? "" : m_strHTMLCard);
        app.m_NewEventTable.setPicture(strPicture);
        app.m_NewEventTable.setPassword("");
        app.m_NewEventTable.setPlaceName(strPlace);
        app.m_NewEventTable.setLatitude(m_dLatitude);
        app.m_NewEventTable.setLongitude(m_dLongitude);
        app.m_NewEventTable.setYoutubeLink("");
        app.m_NewEventTable.setLocationLink(strLink);
        app.m_NewEventTable.setLanguage(m_iLang);
        app.m_NewEventTable.setUseBus(m_iBus);
        // The invited list is cleared, then rebuilt from the display list, so earlier additions
        // are not doubled.
        app.m_NewEventTable.ClearInvited();

        int iUsersSize = m_pDisplayUsers.size();
        for (int iIndex = 0; iIndex < iUsersSize; iIndex++) {
            TableUsers theUser = m_pDisplayUsers.get(iIndex);
            app.m_NewEventTable.addInvitedToList(theUser.getPhone());
        }

        // Sized for the 17 fixed fields added below, from ownerid through invitedsize, plus one
        // "userN" entry per invitee.
        ArrayList nameValuePairs = new ArrayList<>(17 + iUsersSize);
        nameValuePairs.add(new BasicNameValuePair("ownerid", String.valueOf(app.getOwnerID())));
        nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(m_iType)));
        nameValuePairs.add(new BasicNameValuePair("guid", strGUID));

        // Text fields are URL-encoded as UTF-8 before they are added. If encoding throws, the raw
        // value is kept and the trace printed.
        try {
            strName = URLEncoder.encode(strName, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        nameValuePairs.add(new BasicNameValuePair("name", strName));
        try {
            strOrganizers = URLEncoder.encode(strOrganizers, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        nameValuePairs.add(new BasicNameValuePair("organizers", strOrganizers));
        nameValuePairs.add(new BasicNameValuePair("date", String.valueOf(theDate.getTime())));
        String htmlCard = "";
        try {
            // A quick event sends an empty card.
            htmlCard = URLEncoder.encode(m_bQuickEvent ? "" : m_strHTMLCard, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        htmlCard = htmlCard.trim();
        nameValuePairs.add(new BasicNameValuePair("card", htmlCard));
        nameValuePairs.add(new BasicNameValuePair("picture", strPicture));
        String strPassword = "";
        try {
            strPassword = URLEncoder.encode("", "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        nameValuePairs.add(new BasicNameValuePair("password", strPassword));

        try {
            strPlace = URLEncoder.encode(strPlace, "utf-8");
            strPlace = strPlace.trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            strLink = URLEncoder.encode(strLink, "utf-8");
            strLink = strLink.trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        nameValuePairs.add(new BasicNameValuePair("place", strPlace));
        nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(m_dLatitude)));
        nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(m_dLongitude)));
        nameValuePairs.add(new BasicNameValuePair("youtube", ""));
        nameValuePairs.add(new BasicNameValuePair("link", strLink));
        nameValuePairs.add(new BasicNameValuePair("lang", String.valueOf(m_iLang)));
        nameValuePairs.add(new BasicNameValuePair("bus", String.valueOf(m_iBus)));

        // Invitees are sent as invitedsize followed by user1 to userN, each holding the phone.
        nameValuePairs.add(new BasicNameValuePair("invitedsize", String.valueOf(iUsersSize)));
        for (int iIndex = 0; iIndex < iUsersSize; iIndex++) {
            TableUsers theUser = m_pDisplayUsers.get(iIndex);
            String strSendUser = theUser.getPhone();
            nameValuePairs.add(new BasicNameValuePair("user" + String.valueOf(iIndex + 1), strSendUser));
        }

        // Read before the thread starts, because the Runnable uses it.
        String str = EshurimApp.getCardsPath();
        // The upload and the read-back run in the background; the screen closes on the UI thread
        new Thread(new Runnable() {
            public void run() {
        // Edit mode posts to editevent.php and new events to addevent.php, each with a time-based
        // unique parameter.
        String strResult = Utilities.sendToUrl(m_bEditMode ? str + "editevent.php?unique=" + String.valueOf(System.currentTimeMillis())
                : str + "addevent.php?unique=" + String.valueOf(System.currentTimeMillis()),
                nameValuePairs, false, AddEventActivity.this, app.m_cd);
        // An empty reply or CONNECT_ERROR counts as failure; the dialog is closed and the wizard
        // stays open.
        if (!strResult.isEmpty() && !strResult.equals(Utilities.CONNECT_ERROR)) {
            // For a new event, the server's copy is added to the app list. When it cannot be read
            // back, the locally built event is added instead.
            if (!m_bEditMode) {
                // Read from the server!
                TableEvent theReadEvent = app.ReadEventFromServer(strGUID);
                if (theReadEvent != null)
                    app.m_pTableEvents.add(theReadEvent);
                else
                    app.m_pTableEvents.add(app.m_NewEventTable);
            } else {
                // Read from the server!
                TableEvent theReadEvent = app.ReadEventFromServer(strGUID);
                // For an edit, the local copy is replaced only if the server's version was read
                // back.
                if (theReadEvent != null) {
                    app.DeleteEvent(strGUID, false);
                    app.m_pTableEvents.add(theReadEvent);
                }
            }

            // The result and finish run on the UI thread. The extras mirror the delete result,
            // with delete set to false.
            runOnUiThread(new Runnable() {
                public void run() {
            EshurimApp.m_pDialog.cancel();

            Intent intent = new Intent();
            intent.putExtra("delete", false);
            intent.putExtra("name", "");
            intent.putExtra("password", "");
            intent.putExtra("description", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_OK, intent);
            finish();
                }
            });
        } else {
            EshurimApp.m_pDialog.cancel();
        }
            }
        }).start();
    }

    /**
     * Opens the place picker around the event location, or around the device location when the
     * event has none. A start of 0,0 is used if neither is known. Request 104 receives the pick.
     */
    public void DoOpenMap() {

        // Each coordinate falls back on its own, so a latitude of 0 takes the device latitude even
        // when a longitude is set.
        double dLatitude = m_dLatitude == 0 ? m_dCurrentLatitude : m_dLatitude;
        double dLongitude = m_dLongitude == 0 ? m_dCurrentLongitude : m_dLongitude;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(dLatitude, dLongitude));
        // The bounds hold one point here, so their centre is that point.
        LatLng startPoint = builder.build().getCenter();

        // Bounds around the start point, moved NE and SW
        LatLng p1 = move(startPoint, 709, 709);
        // Widens the same builder by 709 m north and east and 709 m south and west. At the equator
        // that is about 0.0064 degrees each way.
        builder.include(move(startPoint, -709, -709));
        builder.include(p1);

        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
        intentBuilder.setLatLngBounds(builder.build());

        Intent intent = null;
        try {
            intent = intentBuilder.build(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        // The intent stays null when Play services are missing or need repair; then no picker
        // opens.
        if (intent != null)
            startActivityForResult(intent, 104);
    }

    /**
     * Same guard as tapping the place field: the map opens only when permission is already
     * granted.
     */
    public void btnMap_Click(View v) {
        if (DoCheckLocationPermission()) {
            DoOpenMap();
        }
    }

    /**
     * Clears the place text and the chosen coordinates, which also removes the location block from
     * the preview.
     */
    public void btnPlace_Click(View v) {
        m_CtrlPlace.setText("");
        m_CtrlPlace.invalidate();

        m_dLatitude = 0;
        m_dLongitude = 0;
    }


    /**
     * Clears only the text; any chosen coordinates stay set.
     */
    public void btnAddress_Click(View v) {
        m_CtrlPlace.setText("");
        m_CtrlPlace.invalidate();
    }


    /**
     * Shifts a point by meters north and east on a sphere of EARTHRADIUS, converting each distance
     * into degrees at the start latitude.
     */
    private static LatLng move(LatLng startPoint, double distanceLatMeters, double distanceLngMeters) {
        double newLongitude = startPoint.longitude + meterToLongitude(distanceLngMeters, startPoint.latitude);
        double newLatitude = startPoint.latitude + meterToLatitude(distanceLatMeters);
        return new LatLng(newLatitude, newLongitude);
    }

    /**
     * Longitude degrees per meter grow as cos(latitude) shrinks. For example, 709 m at latitude 60
     * gives 709 / (0.5 × 6366198) rad, about 0.0128 degrees.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * For example, 709 m gives 709 / 6366198 ≈ 1.114e-4 rad, about 0.0064 degrees.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    /**
     * Orders users by a string key: selected users first, then those with a positive index, then
     * by user name.
     */
    public class CustomComparator implements Comparator<TableUsers> {   // Sorting method
        @Override
        public int compare(TableUsers lhs, TableUsers rhs) {
            // "____0" sorts before "____1", so a selected user with index 3 named "Dan" gets
            // "____0____0Dan" and comes before any unselected user.
            String str1 = lhs.selected ? "____0" : "____1";
            str1 = str1 + (lhs.getIndex() > 0 ? "____0" : "____1");
            str1 += lhs._user_name;

            String str2 = rhs.selected ? "____0" : "____1";
            str2 = str2 + (rhs.getIndex() <= 0 ? "____1" : "____0");
            str2 += rhs._user_name;

            return str1.compareTo(str2);
        }
    }

    /**
     * Quietly does nothing when neither fine nor coarse location permission is held. Otherwise it
     * asks for one location update.
     */
    public void GetFastLocation() {
        if (ActivityCompat.checkSelfPermission(AddEventActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AddEventActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null location resets the device position to 0, which DoOpenMap treats as unknown.
        SingleShotLocationProvider.requestSingleUpdate(AddEventActivity.this,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(GPSCoordinates location) {
                        if (location == null) {
                            m_dCurrentLatitude = 0;
                            m_dCurrentLongitude = 0;
                        } else {
                            m_dCurrentLatitude = location.m_location.getLatitude();
                            m_dCurrentLongitude = location.m_location.getLongitude();
                        }
                    }
                });
    }

    /**
     * The base context is wrapped by LocaleManager.setLocale, which applies the app's chosen
     * locale to this activity.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Lets the user edit the place text before it is stored. The coordinates from the picker are
     * kept only when Yes is pressed with non-empty text.
     */
    public void DoSaveLocation(String strTitle, String strText, String strDefault, final double dLatitude, final double dLongitude, final Context context) {
        LayoutInflater li = LayoutInflater.from(this);
        final View theView = li.inflate(R.layout.yesno_editdlg, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(theView);
        TextView title = (TextView) theView.findViewById(R.id.textView1);
        title.setText(strTitle);
        TextView text = (TextView) theView.findViewById(R.id.textView2);
        text.setText(strText);
        final EditText txtTitle3 = (EditText) theView.findViewById(R.id.edit_text);
        txtTitle3.setText(strDefault);
        String strYes = getResources().getString(R.string.yes);
        String strNo = getResources().getString(R.string.no);
        // The dialog cannot be dismissed by touching outside it, so one of the two buttons must be
        // pressed.
        alertDialogBuilder.setCancelable(false).setPositiveButton(strYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String strLocation = txtTitle3.getText().toString();
                // Non-empty text stores the coordinates and sets the place field. Empty text
                // dismisses the dialog without storing anything.
                if (!strLocation.isEmpty()) {
                    m_dLatitude = dLatitude;
                    m_dLongitude = dLongitude;
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                m_CtrlPlace.setText(strLocation);
                            }
                        });

                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else
                    if (mpAlerDialog != null)
                        mpAlerDialog.dismiss();
            }
        }).setNegativeButton(strNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (mpAlerDialog != null)
                    mpAlerDialog.dismiss();
            }
        });

        // create alert dialog
        mpAlerDialog = alertDialogBuilder.create();
        // show it
        mpAlerDialog.show();
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests it with code
     * 107, after a rationale dialog when the platform asks for one, and returns false.
     */
    public boolean DoCheckLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                {
                    final Context context = this;
                    AlertDialog.Builder theDlg = new AlertDialog.Builder(this);
                    theDlg.setCancelable(true);
                    String strTitle = getResources().getString(R.string.permission_title);
                    String strText = getResources().getString(R.string.permission_location);
                    theDlg.setTitle(strTitle);
                    theDlg.setMessage(strText);
                    theDlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    107);
                        }
                    });
                    theDlg.create().show();
                }

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        107);
            }

            // The caller must not open the map yet; case 107 of onRequestPermissionsResult
            // continues after a grant.
            return false;
        } else
            return true;
    }

    /**
     * Same pattern for reading contacts, with request code 108.
     */
    public boolean DoCheckContactsPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                final AddEventActivity context = this;
                AlertDialog.Builder theDlg = new AlertDialog.Builder(this);
                theDlg.setCancelable(true);
                String strTitle = getResources().getString(R.string.permission_title);
                String strText = getResources().getString(R.string.permission_contacts);
                theDlg.setTitle(strTitle);
                theDlg.setMessage(strText);
                theDlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                108);
                    }
                });
                theDlg.create().show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        108);
            }

            return false;
        } else
            return true;
    }

    /**
     * Same pattern for external storage, with request code 109; case 109 of
     * onRequestPermissionsResult opens the picture chooser after a grant.
     */
    public boolean DoCheckStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                final AddEventActivity context = this;
                AlertDialog.Builder theDlg = new AlertDialog.Builder(this);
                theDlg.setCancelable(true);
                String strTitle = getResources().getString(R.string.permission_title);
                String strText = getResources().getString(R.string.permission_storage);
                theDlg.setTitle(strTitle);
                theDlg.setMessage(strText);
                theDlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                109);
                    }
                });
                theDlg.create().show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        109);
            }

            return false;
        } else
            return true;
    }

    /**
     * Continues the action each granted permission was requested for. Denials and empty result
     * arrays, which come from a cancelled request, do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 107: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Returns early when neither location permission is held.
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // After a grant, the device location is refreshed and the map opened.
                    if (DoCheckLocationPermission()) {
                        GetFastLocation();
                        DoOpenMap();
                    }
                }
                break;
            }
            // A contacts grant needs no follow-up here.
            case 108: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                return;
            }
            // A storage grant reopens the image chooser, whose result arrives as request 102.
            case 109: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,
                            "Select Picture"), 102);
                }
                return;
            }
        }
    }

    /**
     * Shows a non-cancelable alert with a single OK button that closes it.
     */
    public void DisplayMessageBox(String strTitle, String strMsg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String ok = getResources().getString(R.string.ok);
        builder.setTitle(strTitle);
        builder.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // The page's string becomes the card HTML, both here and on the shared event. The
            // preview is then rebuilt with it.
            m_strHTMLCard = toast;
            app.m_NewEventTable.setCard(toast);

            InitWebContentDisplay();
        }
    }

    public void btnHelp_Click(View v) {
    }

    public void btnDummy_Click(View v) {
    }

}
