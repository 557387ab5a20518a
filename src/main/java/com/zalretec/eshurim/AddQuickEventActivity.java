/*
 * Runs a five-page wizard that creates a new event or edits an existing one, collecting its name,
 * date, picture, type, place and link, and previewing the invitation card in a WebView. The page
 * layouts live in m_ctrlPage and are shown one at a time as the Next and Prev buttons move
 * m_iPageID. Stepping onto the page before the preview fills an HTML template with the collected
 * values. Pickers for the date, place, picture, card text and contacts report back through dialogs
 * or onActivityResult, writing into activity fields or into the shared EshurimApp.m_NewEventTable.
 * btnSave_Click copies everything into that shared event, posts it to the server on a worker
 * thread, reads the stored event back into the app list and finishes with RESULT_OK.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

/**
 * Extends FragmentActivity so that DatePickerFragment can be shown through
 * getSupportFragmentManager. The date field itself still uses the older showDialog, onCreateDialog
 * and onPrepareDialog mechanism.
 */
public class AddQuickEventActivity extends FragmentActivity {


    // ============================================
    // member's
    // ============================================

    private MyDatabaseHelper m_dbHelper = null;
    /**
     * Application object that supplies the owner id, event lookup, the event list and the yes/no
     * dialog helpers used across this screen.
     */
    private EshurimApp app;
    /**
     * Set by DoSaveLocation to its confirm dialog so that the button handlers can dismiss it; it
     * stays null until that dialog is first shown.
     */
    public AlertDialog mpAlerDialog = null;

    boolean bExit = false;
    boolean m_bEdit = false;
    /**
     * Event type code from 2 to 11, read from the radio group when the wizard reaches the type
     * page or loaded from the event in edit mode. It starts at 1, which no radio mapping produces,
     * and is sent as the type parameter on save. Code 11 adds company and job inputs to the
     * preview.
     */
    int m_iType = 1;

    /**
     * Card body HTML, inserted unescaped at ESHURIM_CARD_TEXT in the preview. It is filled from
     * the edited event, from RichTextActivity (request 101) or from the page script through
     * JavaScriptInterface.
     */
    String m_strHTMLCard = "";
    String m_strHTMLDisplay="";

    private boolean m_binSaving = false;

    /**
     * Index into m_ctrlPage of the visible page, from 0 to m_ctrlPage.size()-1. The enPage_
     * constants use the same numbering.
     */
    private int m_iPageID = enPage_NULL;
    /**
     * Page layouts in wizard order, vert1 at index 0 through vert5 at index 4; after each
     * navigation step exactly one of them is VISIBLE.
     */
    private ArrayList<RelativeLayout> m_ctrlPage = new ArrayList<RelativeLayout>();
    Button m_btnCtrlNext = null;
    Button m_btnCtrlPrev = null;
    ImageView m_imgPreview = null;

    /**
     * Static so that DatePickerFragment, a static nested class, can write the chosen date into
     * m_CtrlDate. They point at the views of the most recently created instance of this activity.
     */
    static EditText m_CtrlName = null;
    static EditText m_CtrlLink = null;
    static EditText m_CtrlDate = null;
    private RadioGroup m_pRadioGroupTypes =null;
    static EditText m_CtrlPlace = null;

    /**
     * Last device fix from GetFastLocation, used only to centre the place picker when no place has
     * been saved; 0 means no fix.
     */
    double m_dCurrentLatitude = 0;
    double m_dCurrentLongitude = 0;

    /**
     * Coordinates of the chosen place, sent as latitude and longitude on save. Both must be
     * non-zero for the preview to show the map rows, and btnPlace_Click resets them to 0.
     */
    double m_dLatitude = 0;
    double m_dLongitude = 0;
    /**
     * Path of the selected or downloaded picture. An empty value means the event has no picture,
     * which decides whether the preview shows an image and whether save sends a picture URL.
     */
    String m_strBitmapPath = "";


    /**
     * Row id and GUID of the event being edited. On save they are copied onto m_NewEventTable so
     * that the server and the local list replace the same event.
     */
    int m_iEditID = -1;
    String m_strEditGUID = "";
    /**
     * True when the activity was started with the edit extra; it is static and reset in onCreate.
     * It selects editevent.php over addevent.php and the reuse of m_strEditGUID on save.
     */
    static boolean m_bEditMode = false;

    boolean m_bFirstLoop = false;

    /**
     * Page numbers that index m_ctrlPage. The step away from enPage_NULL runs the name check,
     * arriving at enPage_Type reads the radio group, and reaching the page just before
     * enPage_Display builds the preview.
     */
    public static int enPage_NULL = 0;
    public static int enPage_Name = 1;
    public static int enPage_Picture = 2;
    public static int enPage_Type = 3;
    public static int enPage_Display = 4;
    public static int enPage_End = 5;

    /**
     * Content URI of the picture that the chooser returns for request 102.
     */
    private Uri fileUri;

    public static String webContent = "";
    /**
     * Card template loaded by InitWebView from card_rtl.html or card_ltr.html.
     * InitWebContentDisplay writes the width and height into it permanently and fills the other
     * placeholders on a local copy each time.
     */
    public static String webContentDisplay = "";
    /**
     * Earth radius in meters, used by the flat-distance conversions below. For example, 709 m
     * divided by it is about 1.114e-4 radians, or about 0.00638 degrees of latitude.
     */
    private static final double EARTHRADIUS = 6366198;

    public static String typeContent = "";
    WebView myWebViewDisplay = null;
    /**
     * Date and time picked for the event, static so that DatePickerFragment can read and write
     * them. A year of 1970 or less means no date is chosen: the date handlers then start from
     * today, and btnDeleteDate_Click restores that state. m_month is zero-based like
     * Calendar.MONTH. An m_seconds of 0 keeps the stored hour and minute in btnTime_Click; any
     * other value resets them to 19:30.
     */
    static int m_seconds = 1;
    static int m_day = 1;
    static int m_month = 1;
    static int m_year = 1970;
    static int m_hour = 19;
    static int m_minute = 30;

    // Closes the progress dialog once the edited card picture has been downloaded
    BroadcastReceiver receiverEditBitmap = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels whichever dialog is currently stored in EshurimApp.m_pDialog. The edit path
            // in onCreate sets that dialog before it starts the picture download. The receiver is
            // registered only between onResume and onPause, so a broadcast sent while the screen
            // is paused does not reach it.
            EshurimApp.m_pDialog.cancel();
        }
    };


    // Shifts a position by the given distances in meters (north, east)
    private static LatLng move(LatLng location, double dNorth, double dEast)
    {
        // The north shift uses a constant scale, but the east shift depends on latitude because a
        // degree of longitude gets shorter away from the equator. For example, 709 m at latitude
        // 60 gives about 0.0128 degrees of longitude but only 0.0064 degrees of latitude.
        double lat_change = dNorth;
        double lng_change = dEast;
        lng_change = meterToLongitude(lng_change, location.latitude);
        lat_change = meterToLatitude(lat_change);

        return new LatLng(location.latitude + lat_change, location.longitude + lng_change);
    }


    private static double meterToLongitude(double meter, double latitudeAt)
    {
        // Divides by the radius of the circle of latitude, R times cos(latitude). At latitude 0
        // this equals meterToLatitude; as latitude approaches 90 degrees the cosine goes to zero
        // and the result grows without bound.
        return Math.toDegrees(meter / (EARTHRADIUS * Math.cos(Math.toRadians(latitudeAt))));
    }

    private static double meterToLatitude(double meter)
    {
        // Converts meters along a meridian to degrees: the arc length over the radius gives
        // radians, which are then turned into degrees.
        return Math.toDegrees(meter / EARTHRADIUS);
    }


    /**
     * Builds the wizard. It applies the layout direction, collects the page layouts, hides every
     * page but the first, labels the views and requests a quick location. In edit mode it also
     * copies the stored event into the fields and starts the picture download again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so the window's layout direction is
        // already set when the layout is inflated.
        forceRTLIfSupported();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addquickevent);

        app = (EshurimApp) getApplication();
        m_dbHelper = app.getDatabase();
        m_binSaving = false;
        m_bEditMode = false;
        m_bFirstLoop = false;

        Intent intent = getIntent();

        InitWebView();

        m_pRadioGroupTypes = (RadioGroup) findViewById(R.id.myTypes);

        RelativeLayout vert1 = (RelativeLayout) findViewById(R.id.vert1);
        m_ctrlPage.add(vert1);

        RelativeLayout vert2 = (RelativeLayout) findViewById(R.id.vert2);
        m_ctrlPage.add(vert2);

        RelativeLayout vert3 = (RelativeLayout) findViewById(R.id.vert3);
        m_ctrlPage.add(vert3);

        RelativeLayout vert4 = (RelativeLayout) findViewById(R.id.vert4);
        m_ctrlPage.add(vert4);

        RelativeLayout vert5 = (RelativeLayout) findViewById(R.id.vert5);
        m_ctrlPage.add(vert5);

        // The loop starts at 1 so the first page stays visible while the other four are hidden,
        // matching m_iPageID's starting value of enPage_NULL.
        for (int i = 1; i < m_ctrlPage.size(); i++)
        {
            RelativeLayout sub = m_ctrlPage.get(i);
            sub.setVisibility(View.GONE);
        }

        m_btnCtrlNext = (Button) findViewById(R.id.nextButton);
        m_btnCtrlPrev = (Button) findViewById(R.id.prevButton);
        // Prev starts disabled because the wizard opens on its first page.
        m_btnCtrlNext.setEnabled(true);
        m_btnCtrlPrev.setEnabled(false);

        m_imgPreview = (ImageView)findViewById(R.id.imgPreview);
        m_imgPreview.setVisibility(View.GONE);

        // UpdateLanguage must run after the Next and Prev buttons are looked up, because it
        // changes their drawables and layout rules.
        UpdateLanguage();
        // Returns at once when no location permission is held; otherwise the fix arrives later
        // through a callback.
        GetFastLocation();


        m_CtrlName =(EditText)findViewById(R.id.strname);
        m_CtrlLink =(EditText)findViewById(R.id.ctrllink);
        m_CtrlDate =(EditText)findViewById(R.id.ctrldate);

        m_CtrlDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Calendar c = Calendar.getInstance();
                // When no date is set (year 1970 or less) the dialog starts from today; otherwise
                // it starts from the stored date. m_year is assigned last, so the day and month
                // lines still test the old year.
                m_day       =   m_year > 1970 ? m_day  : c.get(Calendar.DAY_OF_MONTH);
                m_month     =   m_year > 1970 ? m_month: c.get(Calendar.MONTH);
                m_year      =   m_year > 1970 ? m_year : c.get(Calendar.YEAR);

                // Opens the managed date dialog built in onCreateDialog; onPrepareDialog pushes
                // the current values into it each time it is shown.
                showDialog(DATE_DIALOG_ID);
            }
        });


        m_CtrlPlace =(EditText)findViewById(R.id.ctrlplace);

        if (intent != null)
        {
            // Edit mode: the caller passes the event GUID as uniqueID and app.FindEvent supplies
            // the event. The result is used without a null check, so the GUID must match a loaded
            // event.
            m_bEditMode = intent.getBooleanExtra("edit", false);
            if (m_bEditMode)
            {
                String strGUID = intent.getStringExtra("uniqueID");
                TableEvent pEvent = app.FindEvent(strGUID);

                m_iEditID = pEvent.getId();
                m_strEditGUID = pEvent.getGUID();

                m_strHTMLCard = pEvent.getCard();

                m_CtrlName.setText(pEvent.getName());
                m_CtrlPlace.setText(pEvent.getPlaceName());
                m_CtrlLink.setText(pEvent.getLocationLink());
                m_iType = pEvent.getType();



                m_dLatitude =pEvent.getLatitude();
                m_dLongitude =pEvent.getLongitude();
                String strPicture = pEvent.getPicture();


                // Maps the stored type code to its radio button. Code 1 and any value outside 2 to
                // 11 fall back to typeFriends, the same button as code 3. This is the reverse of
                // the mapping in onNextButton_Click.
                int iCheckButtonID = R.id.typeFriends;
                switch(m_iType) {
                    case 2:
                        iCheckButtonID = R.id.typeWedding;
                        break;

                    case 3:
                        iCheckButtonID = R.id.typeFriends;
                        break;

                    case 4:
                        iCheckButtonID = R.id.typeParty;
                        break;

                    case 5:
                        iCheckButtonID = R.id.typeCompany;
                        break;

                    case 6:
                        iCheckButtonID = R.id.typeBirthday;
                        break;

                    case 7:
                        iCheckButtonID = R.id.typeBarMitzva;
                        break;

                    case 8:
                        iCheckButtonID = R.id.typeBatMitzva;
                        break;

                    case 9:
                        iCheckButtonID = R.id.typeBrit;
                        break;

                    case 10:
                        iCheckButtonID = R.id.typeHina;
                        break;

                    case 11:
                        iCheckButtonID = R.id.typeKennes;
                        break;


                }


                m_pRadioGroupTypes.check(iCheckButtonID);

                // A stored picture name is resolved against the cards path, and the owner's
                // temporary image file is deleted and recreated. A non-cancelable progress dialog
                // then stays up until receiverEditBitmap cancels it.
                if (!strPicture.isEmpty())
                {
                    m_strBitmapPath = EshurimApp.getCardsPath() + strPicture;
                    m_imgPreview.setVisibility(View.VISIBLE);

                    Utilities.getOutputMediaFile(1,String.valueOf(app.getOwnerID())).delete();
                    File localFile = Utilities.getOutputMediaFile(1,String.valueOf(app.getOwnerID()));

                    EshurimApp.m_pDialog = new ProgressDialog(this);
                    EshurimApp.m_pDialog.setMessage(this.getResources().getString(R.string.update_data));
                    EshurimApp.m_pDialog.setCancelable(false);
                    EshurimApp.m_pDialog.show();
                    ImageDownloaderClass imageDownloaderClass = new ImageDownloaderClass(m_strBitmapPath,localFile,"AddEventActivity",this);
                    new ImageDownloaderTask(m_imgPreview).execute(imageDownloaderClass);


                }

                m_bFirstLoop = true;

                // Splits the stored millisecond timestamp into the static date and time fields in
                // local time, so the pickers and btnSave_Click start from the saved value.
                long lnDate = pEvent.getDate();
                Calendar mcurrentTime = Calendar.getInstance();
                mcurrentTime.setTimeInMillis(lnDate);
                m_day       =   mcurrentTime.get(Calendar.DAY_OF_MONTH);
                m_month     =   mcurrentTime.get(Calendar.MONTH);
                m_year      =   mcurrentTime.get(Calendar.YEAR);

                m_hour      =   mcurrentTime.get(Calendar.HOUR_OF_DAY);
                m_minute    =   mcurrentTime.get(Calendar.MINUTE);
                m_seconds   =   mcurrentTime.get(Calendar.SECOND);

                // A year of 1970 or less is the no-date marker, so such a timestamp leaves the
                // date field empty.
                if (m_year > 1970)
                {
                    String strGeneralLanguage = EshurimApp.getLanguage();
                    // Same format as mDateSetListener. In Hebrew, a day above 12 shows as
                    // day/month/year and any other day as year, Utilities.getMonth text, day.
                    // Other languages use month/day/year, or getMonth text/day/year. For example,
                    // day 25 with m_month 2 in Hebrew gives 25/03/ followed by the year.
                    if (strGeneralLanguage.compareToIgnoreCase("he") == 0)
                    {
                        if (m_day > 12)
                        {
                            m_CtrlDate.setText(pad(m_day) + "/" + pad(m_month + 1) + "/" + pad(m_year));
                        }
                        else
                        {
                            m_CtrlDate.setText(pad(m_year) + "/" + Utilities.getMonth(m_month + 1) + "/" + pad(m_day));
                        }
                    }
                    else
                    {
                        if (m_day > 12)
                        {
                            m_CtrlDate.setText(pad(m_month + 1) + "/" + pad(m_day) + "/" +  pad(m_year));
                        }
                        else
                        {
                            m_CtrlDate.setText(Utilities.getMonth(m_month + 1) + "/" + pad(m_day) +"/" + pad(m_year));
                        }
                    }
                }
            }
        }

        m_CtrlPlace.setClickable(true);
        // Tapping the place field opens the place picker only when location permission is already
        // held. Otherwise DoCheckLocationPermission starts a permission request, and
        // onRequestPermissionsResult opens the map after a grant.
        m_CtrlPlace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (DoCheckLocationPermission()) {
                    DoOpenMap();
                }
            }
        });

    }


    /**
     * Looks up the page title in the pagedetails string array. From page 3 on, the index shifts by
     * two: page 2 reads entry 2, page 3 reads entry 5 and page 4 reads entry 6, so the array must
     * hold at least seven entries. The shift tests the m_iPageID field, which equals iPageID at
     * both call sites.
     */
    public String GetTitle(int iPageID)
    {
        if (m_iPageID >= 3) iPageID+=2;
        String[] arrayStyle = getResources().getStringArray(R.array.pagedetails);
        return arrayStyle[iPageID];
    }


    // ============================================
    // forceRTLIfSupported
    // ============================================
    @SuppressLint("NewApi")
    private void forceRTLIfSupported()
    {
        // setLayoutDirection exists from API 17, the JELLY_BEAN_MR1 check; on older devices the
        // layout keeps its default direction.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            String strGeneralLanguage = EshurimApp.getLanguage();
            if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            else
            {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            }
        }
    }

    /**
     * Registers the receiver each time the screen resumes; onPause removes it, so the two calls
     * stay paired.
     */
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EshurimApp.BroadEditBitmap);
        registerReceiver(receiverEditBitmap, intentFilter);
    }


    protected void onPause() {
        // Unregisters before super.onPause, matching the registration made in onResume.
        unregisterReceiver(receiverEditBitmap);
        super.onPause();
    }

    // ============================================
    // Initialize methods
    // ============================================

    public void InitWebView()
    {
        // Enables JavaScript and exposes JavaScriptInterface to the page under the name Android,
        // so the card page can call showToast. Only the template text is loaded here;
        // InitWebContentDisplay fills the WebView later.
        myWebViewDisplay = (WebView) findViewById(R.id.webviewdisplay);
        myWebViewDisplay.getSettings().setJavaScriptEnabled(true);
        myWebViewDisplay.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        myWebViewDisplay.setWebViewClient(new MyWebViewClient());

        String strGeneralLanguage = EshurimApp.getLanguage();
        String strFileName =  strGeneralLanguage.compareToIgnoreCase("he") == 0 ? "card_rtl.html" : "card_ltr.html";

        String strFile = Utilities.getHTMLFileToString(strFileName);
        webContentDisplay = strFile;
    }


    /**
     * Sets the label texts from string resources and places the Next and Prev buttons for the
     * reading direction.
     */
    public void UpdateLanguage()
    {
        TextView pText2 = (TextView) findViewById(R.id.Logo_TitleMain);

        TextView pText3 = (TextView) findViewById(R.id.texttitle);



        TextView pTitle1 = (TextView) findViewById(R.id.catname);
        TextView pTitle2 = (TextView) findViewById(R.id.catdate);
        TextView pTitle3 = (TextView) findViewById(R.id.catplace);
        TextView pTitle4 = (TextView) findViewById(R.id.catlink);

        Button pButton1 = (Button) findViewById(R.id.btnPicture);


        String strLine = getResources().getString(R.string.event_pic_btn);
        pButton1.setText(strLine);

        strLine = getResources().getString(R.string.add_event);
        pText2.setText(strLine);

        strLine = getResources().getString(R.string.add_title);
        pText3.setText(strLine);

        strLine = getResources().getString(R.string.event_name);
        pTitle1.setText(strLine);

        strLine = getResources().getString(R.string.event_date);
        pTitle2.setText(strLine);

        strLine = getResources().getString(R.string.event_place);
        pTitle3.setText(strLine);

        strLine = getResources().getString(R.string.event_link);
        pTitle4.setText(strLine);

        // In Hebrew the buttons are mirrored: Next moves to the left edge with the prev drawable,
        // and Prev moves to the right with nextg. A verb of 0 first removes the opposite rule. Any
        // non-zero value, here the button's own id, acts as true for a parent-alignment rule.
        if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0)
        {
            m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
            m_btnCtrlNext.setBackgroundResource(R.drawable.prev);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_btnCtrlNext.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, m_btnCtrlNext.getId());
            m_btnCtrlNext.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) m_btnCtrlPrev.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, m_btnCtrlPrev.getId());
            m_btnCtrlPrev.setLayoutParams(params);

        }
        else
        {
            // Left-to-right layout: Next sits on the right and Prev on the left, keeping the
            // drawables the buttons already have.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_btnCtrlNext.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, m_btnCtrlNext.getId());
            m_btnCtrlNext.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) m_btnCtrlPrev.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, m_btnCtrlPrev.getId());
            m_btnCtrlPrev.setLayoutParams(params);
        }
    }



    /**
     * Builds the preview HTML from the template and the current field values, then loads it into
     * the display WebView. The work is posted to the vert4 layout's message queue, so it runs on
     * the UI thread even when the JavaScript bridge thread calls this method.
     */
    public void InitWebContentDisplay()
    {
        RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.vert4);
        myLayout.post(new Runnable() {
            public void run() {

                final int iWidth = 335;
                final int iHeight = 350;

                // These replacements write back into the static template, so only the first call
                // finds the size placeholders; later calls start from a template that already
                // holds 335 and 350.
                webContentDisplay = webContentDisplay.replace("ESHURIM_WIDTH",String.valueOf(iWidth));
                webContentDisplay = webContentDisplay.replace("ESHURIM_HEIGHT", String.valueOf(iHeight));

                // Every other placeholder is filled on this local copy, which leaves the template
                // reusable for the next rebuild.
                String strContent = webContentDisplay;
                String name = m_CtrlName.getText().toString();
                String strURL = m_CtrlLink.getText().toString().trim();


                if (strURL.length() > 5)
                {
                    String strPrefix = strURL.substring(0,4);
                    if (!strPrefix.contains("http"))
                    {
                        strURL = "http://" + strURL;
                    }

                    if (!URLUtil.isValidUrl(strURL))
                    {
                        strURL = "";
                    }

                } else strURL = "";

                // The name is HTML-escaped before insertion, while the card text at
                // ESHURIM_CARD_TEXT is inserted as HTML.
                strContent = strContent.replace("ESHURIM_NAME", TextUtils.htmlEncode(name));
                String strCardImage = "";

                // A picture is shown from the server copy of the owner's temporary image, not from
                // the local file. The timestamp parameters give each rebuild a different URL.
                if (!m_strBitmapPath.isEmpty())
                {
                    strCardImage = "http://www.invitations.example/cards/tempcards/IMG_" + String.valueOf(app.getOwnerID()) + ".jpg";
                    strCardImage += "?unique=" + String.valueOf(System.currentTimeMillis());
                }

                if (!strCardImage.isEmpty()) {
                    strCardImage = strCardImage + "?id=" + String.valueOf(System.currentTimeMillis());
                    strCardImage = "<tr><td align=\"center\" > <img src=\"" + strCardImage + "\" style=\"width:100%; height:auto;\"/> </td></tr>";
                }

                strContent = strContent.replace("ESHURIM_CARD_IMAGE",strCardImage);
                strContent = strContent.replace("ESHURIM_CARD_TEXT", m_strHTMLCard);

                String strLocationInfo = "";
                // The map rows appear only when both coordinates are non-zero, so a coordinate of
                // exactly 0 counts as no place. The CRLF that the place-picker result puts between
                // name and address becomes a line break.
                if ((m_dLatitude != 0) && (m_dLongitude != 0)) {

                    String strPlace = TextUtils.htmlEncode(m_CtrlPlace.getText().toString());
                    strPlace = strPlace.replace("\r\n","<br>");

                    // One link opens a map query with lat,lng and the other uses the waze: scheme;
                    // MyWebViewClient intercepts both when they are tapped.
                    String strLink = "<a href=\"http://maps.google.com/?q=" + String.valueOf(m_dLatitude) + "," + String.valueOf(m_dLongitude) + "\">";
                    String strWaze = "<a href=\"waze://?ll=" + String.valueOf(m_dLatitude) + "," + String.valueOf(m_dLongitude) + "&navigate=yes\">";
                    strLocationInfo = "<tr><td align=\"center\" ></td></tr>";
                    strLocationInfo += "<tr><td align=\"center\" >" + strWaze + "<img src=\"file:///android_asset/waze.png\"/> </a>" + "</td></tr>";
                    strLocationInfo += "<tr><td align=\"center\" >" +  strLink + strPlace + "</a>" + "</td></tr>";
                    strLocationInfo += "<tr><td align=\"center\" height=\"20\"></td></tr>";
                }
                strContent = strContent.replace("ESHURIM_LOCATION", strLocationInfo);

                String strLink = "";
                // The link row is added only for a URL that survived normalisation, and the
                // escaped URL is used for both the href and the visible text.
                if (!strURL.isEmpty())
                {
                    String strEncodedURL = TextUtils.htmlEncode(strURL);
                    String strSubLink = "<a href=\"" + strEncodedURL + "\">" + strEncodedURL;

                    strLink = "<tr><td align=\"center\" ></td></tr>";
                    strLink += "<tr><td align=\"center\" >" +  strSubLink + "</a>" + "</td></tr>";
                    strLink += "<tr><td align=\"center\" height=\"20\"></td></tr>";
                }

                strContent = strContent.replace("ESHURIM_LINK", strLink);
                // The form labels come from string resources, so the page follows the app
                // language.
                strContent = strContent.replace("ESHURIM_INSERT_TITLE", getResources().getString(R.string.insert_name_title));
                strContent = strContent.replace("ESHURIM_CARD_SUBMIT", getResources().getString(R.string.insert_submit_title));
                strContent = strContent.replace("ESHURIM_INSERT_NAME", getResources().getString(R.string.insert_name));
                strContent = strContent.replace("ESHURIM_INSERT_PHONE", getResources().getString(R.string.insert_name_phone));
                strContent = strContent.replace("ESHURIM_INSERT_NOTE", getResources().getString(R.string.insert_name_note));
                strContent = strContent.replace("ESHURIM_INSERT_ARRIVALE", getResources().getString(R.string.insert_name_arivale));

                // Conference events ask for company and job as well
                String strCompanyAdd = "";
                String strJobAdd = "";
                // Type 11 is the only code that adds these inputs; for every other type both
                // placeholders become empty.
                if (m_iType == 11)
                {
                    strCompanyAdd = "<div class=\"input-group\">";
                    strCompanyAdd += "<input type=\"text\" id=\"company\" onblur=\"checkInput(this)\">";
                    strCompanyAdd += "<label for=\"name\">";
                    strCompanyAdd += getResources().getString(R.string.insert_name_company);
                    strCompanyAdd += "</label>";
                    strCompanyAdd += "</div>";

                    strJobAdd ="<div class=\"input-group\">";
                    strJobAdd +="<input type=\"text\" id=\"job\" onblur=\"checkInput(this)\">";
                    strJobAdd +="<label for=\"name\">";
                    strJobAdd += getResources().getString(R.string.insert_name_job);
                    strJobAdd +="</label>";
                    strJobAdd +="</div>";
                }
                strContent = strContent.replace("ESHURIM_COMPANY",strCompanyAdd);
                strContent = strContent.replace("ESHURIM_JOB", strJobAdd);
                // This placeholder is always cleared.
                strContent = strContent.replace("ESHURIM_TRANSPOTATION", "");

                // The page is loaded as data with no base URL; the asset image uses an absolute
                // asset address, so it does not depend on one.
                myWebViewDisplay.loadDataWithBaseURL(null, strContent, "text/html", "utf-8", null);
            }
        });
    }



    /**
     * Sends every link tapped in the preview to an external app and always returns true, so the
     * WebView itself never navigates away from the card.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            // Links whose parsed host is the maps host used in the preview are opened with
            // ACTION_VIEW.
            Boolean bMapLink = uri.getHost().equals("maps.google.com");
            if (bMapLink) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else
            {
                // Any URL containing waze: is treated as a navigation link and opened directly.
                if(url.contains("waze:"))
                {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Waze is not installed, open its store page instead
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        startActivity(intent);
                        return true;
                    }

                    return true;
                }
                else {
                    // All other links, such as the event's own link row, go to whatever app
                    // handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }

        }

    }


    public class JavaScriptInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Receives the card HTML from the web page and refreshes the preview */
        @JavascriptInterface
        public void showToast(String strContent) {

            // Runs on a WebView background thread. It updates the field and the shared event, and
            // InitWebContentDisplay then posts the page rebuild to the UI thread.
            m_strHTMLCard = strContent;
            EshurimApp.m_NewEventTable.setCard(m_strHTMLCard);
            InitWebContentDisplay();
        }



    }

    // ============================================
    // onKeyDown
    // ============================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super.onKeyDown. On the first or last page it asks through
        // the app's yes/no dialog with enYesNoID_2, which onYesButtonClick turns into a cancelled
        // result. On the middle pages back is ignored, and every other key gets default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            if ((m_iPageID == enPage_NULL) || (m_iPageID == m_ctrlPage.size() -1))
            {
                String strTitle = getResources().getString(R.string.back);
                String strMessage = getResources().getString(R.string.exit_wizard_q);
                app.getYesNoWithExecutionStop(strTitle,strMessage,EshurimApp.enYesNoID_2,this);
                return false;
            }
            else {
                return false;
            }

        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }


    // ============================================
    // onYesButtonClick
    // ============================================
    public void onYesButtonClick(View view)
    {
        // m_iYesNoID tells which question was answered. enYesNoID_1 comes from onDeleteButtonClick
        // and returns RESULT_OK with delete set to true. enYesNoID_2 comes from the back key and
        // returns RESULT_CANCELED. Both finish the activity; any other id only closes the dialog.
        app.DoCloseYesNoDlg();

        if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_1)
        {
            Intent intent = new Intent();
            intent.putExtra("delete", true);
            intent.putExtra("name", "");
            intent.putExtra("password", "");
            intent.putExtra("description", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_OK, intent);
            finish();
        } else
        if (EshurimApp.m_iYesNoID == EshurimApp.enYesNoID_2)
        {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_CANCELED,intent);
            finish();
        }

    }

    // ============================================
    // onNoButtonClick
    // ============================================
    public void onNoButtonClick(View view)
    {
        // Only closes the dialog; the wizard stays on its current page.
        app.DoCloseYesNoDlg();
    }

    // ============================================
    // onDeleteButtonClick
    // ============================================
    public void onDeleteButtonClick(View view)
    {
        String strTitle = getResources().getString(R.string.delete_comp_key);
        String strMessage = getResources().getString(R.string.delete_comp_key_text);
        // Asks with enYesNoID_1, so a Yes reaches the delete branch of onYesButtonClick.
        app.getYesNoWithExecutionStop(strTitle,strMessage,EshurimApp.enYesNoID_1,this);
    }



    /**
     * Both branches call ExitNow, which finishes the activity, so m_bEdit does not change the
     * outcome.
     */
    public void DoExit(int keyCode, KeyEvent event)
    {
        if (!m_bEdit)
        {
            ExitNow(keyCode,event);

            return;
        }

        ExitNow(keyCode,event);
    }

    public void ExitNow(int keyCode, KeyEvent event)
    {
        finish();
    }


    /**
     * Resolves a drawable by name in this app's package; getIdentifier returns 0 when no such
     * drawable exists.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }



    // ============================================
    // DoSaveLocation
    // ============================================
    public void DoSaveLocation(String strTitle, String strQuestion, String strOldUserName,final double dLatitude,final double dLongitude,Context myContext)
    {
        // Shows a confirm dialog with the picked place text in an editable field. Yes with
        // non-empty text commits both the coordinates and the edited text; Yes with empty text, or
        // No, keeps the previous place. The coordinates are final parameters so the listener can
        // use them.
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.yesno_editdlg, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);

        TextView myTitle1 = (TextView) promptsView.findViewById(R.id.textView1);
        TextView myTitle2 = (TextView) promptsView.findViewById(R.id.textView2);
        final EditText txtTitle3 = (EditText) promptsView.findViewById(R.id.edit_text);

        myTitle1.setText(strTitle);
        myTitle2.setText(strQuestion);
        txtTitle3.setText(strOldUserName);

        String strYes = this.getResources().getString(R.string.yes);
        String strNo = this.getResources().getString(R.string.no);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(strYes,
                        new DialogInterface.OnClickListener() {
                    @Override
                            public void onClick(DialogInterface dialog, int which)
                    {
                        // The user's edited text, not the picker's original, becomes the place
                        // name.
                        final String strLocation = txtTitle3.getText().toString();
                        if (!strLocation.isEmpty())
                        {
                            m_dLatitude = dLatitude;
                            m_dLongitude = dLongitude;

                            try
                            {
                                AddQuickEventActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        m_CtrlPlace.setText(strLocation);
                                    }
                                });
                                Thread.sleep(300);
                            }
                            catch(InterruptedException e){
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            if (mpAlerDialog != null) {
                                mpAlerDialog.dismiss();
                            }

                        }
                    }
                })
                .setNegativeButton(strNo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (mpAlerDialog != null) {
                                    mpAlerDialog.dismiss();
                                }

                            }
                        });

        // create alert dialog
        mpAlerDialog = alertDialogBuilder.create();
        // show it
        mpAlerDialog.show();


        return;

    }


    /**
     * Dispatches on the request code: 100 date, 101 card text, 102 picture, 103 contacts, 104
     * place. Each branch ignores results other than RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if(requestCode == 100)
        {
            if(resultCode== RESULT_OK)
            {

                final Intent intentHeader = data;

                if (intentHeader != null) {
                    // A start date of 0, or a missing one, leaves everything unchanged. Otherwise
                    // the date goes into the shared event and into the text of the btnEventDate
                    // button.
                    long lnStartDate = intentHeader.getLongExtra("startdate", 0);
                    if (lnStartDate > 0) {
                        String strGeneralLanguage = EshurimApp.getLanguage();
                        boolean bHebrew = false;
                        if (strGeneralLanguage.compareToIgnoreCase("he") == 0) bHebrew = true;

                        EshurimApp.m_NewEventTable.SetDate(lnStartDate);
                        String strDateAndTime = "";
                        strDateAndTime = Utilities.GetDateAndTime(lnStartDate, bHebrew);
                        Button ctrlDate = (Button) findViewById(R.id.btnEventDate);
                        ctrlDate.setText(strDateAndTime);
                    }
                }
            }

        } else
        if(requestCode == 101)
        {
            if(resultCode== RESULT_OK)
            {

                Intent intentHeader = data;
                if (intentHeader != null) {
                    // Only a non-empty card replaces m_strHTMLCard; the preview shows it the next
                    // time it is rebuilt.
                    final String strCard = intentHeader.getStringExtra("card");

                    if (strCard.length() > 0) {

                        m_strHTMLCard = strCard;

                    }

                }
            }

        } else
        if(requestCode == 104)
        {
            if(resultCode== RESULT_OK && data != null)
            {
                // Builds the place text from the trimmed name, then CRLF and the address. When the
                // name is empty the address is not added and the text stays empty. DoSaveLocation
                // then lets the user confirm or edit it before the coordinates are stored.
                Place place = PlacePicker.getPlace(data, this);
                String strPosition = place.getName().toString().trim();
                if (!strPosition.isEmpty())
                {
                    strPosition += "\r\n";

                    strPosition += place.getAddress().toString();
                }


                LatLng myPosition = place.getLatLng();

                DoSaveLocation( getResources().getString(R.string.location_title),  getResources().getString(R.string.location_text), strPosition, myPosition.latitude,myPosition.longitude, this);
            }
        } else
        if(requestCode == 102)
        {
            if(resultCode== RESULT_OK && data != null)
            {


                // A non-cancelable progress dialog stays up until the upload thread reports back
                // through messageHandler, or until the IOException path cancels it.
                EshurimApp.m_pDialog = new ProgressDialog(this);
                EshurimApp.m_pDialog.setMessage(this.getResources().getString(R.string.update_data));
                EshurimApp.m_pDialog.setCancelable(false);
                EshurimApp.m_pDialog.show();

                try {


                    fileUri = data.getData();

                    // The URI path goes into the shared event now; btnSave_Click later overwrites
                    // the picture with either the server URL or an empty string.
                    String strPicturePath = fileUri.getPath();
                    EshurimApp.m_NewEventTable.setPicture(strPicturePath);

                    Bitmap pBitmap =  MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileUri);

                    // The image is resized through Utilities.FixImageSize with 450 as the size
                    // argument. It is stored in the owner's temporary file, deleted first so that
                    // it is replaced, and that file path becomes m_strBitmapPath.
                    pBitmap = Utilities.FixImageSize(pBitmap,450);

                    Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID())).delete();
                    File tempFile = Utilities.getOutputMediaFile(1, String.valueOf(app.getOwnerID()));


                    m_strBitmapPath = tempFile.getPath();
                    Utilities.storeImage(pBitmap,tempFile);
                    ImageEffects.roundCorner(pBitmap,45);


                    // Upload the picture in the background; the handler closes the progress dialog
                    Thread myThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AddQuickEventActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            Message msg = Message.obtain();
                            // Runs on the worker thread. The result becomes message 120 on success
                            // or 121 on failure, handled by messageHandler on the UI thread.
                            boolean bOrgUpload = Utilities.uploadTempFile(m_strBitmapPath, String.valueOf(app.getOwnerID()));

                            if (bOrgUpload)
                                msg.what = 120;
                            else
                                msg.what = 121;
                            messageHandler.sendMessage(msg);
                        }
                    });

                    myThread.start();

                    // The preview shows the resized bitmap right away, without waiting for the
                    // upload.
                    m_imgPreview.setVisibility(View.VISIBLE);
                    m_imgPreview.setImageBitmap(pBitmap);
                } catch (IOException e) {
                    EshurimApp.m_pDialog.cancel();
                    Toast.makeText(this, getResources().getString(R.string.invalid_picture), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == 103)
        {
            if(resultCode== RESULT_OK && data != null)
            {

                final Intent intent = data;
                // The contacts screen returns a count and numbered extras phoneadd1 to phoneaddN.
                // A count of 2 reads phoneadd1 and phoneadd2, and each phone is added to the
                // shared event's invited list.
                int iContacts = intent.getIntExtra("contacts", 0);

                if (iContacts > 0) {
                    for (int i = 0; i < iContacts; i++) {
                        int index = i + 1;
                        String strPhone = intent.getStringExtra("phoneadd" + String.valueOf(index));
                        EshurimApp.m_NewEventTable.addInvitedToList(strPhone);

                    }
                }
            }
        }

    }
    /**
     * Created while the activity is being constructed on the main thread, so this Handler uses the
     * main looper and its callbacks can touch dialogs. Codes other than 120 and 121 are ignored.
     */
    private Handler messageHandler = new Handler() {

        @Override  public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 120:
                    DoneUploadTempFile(true);
                    break;

                case 121:

                    DoneUploadTempFile(false);
                    break;

                default:
                    break;
            }
        }

    };


    /**
     * Both upload outcomes only close the progress dialog; the flag does not change what happens.
     */
    public void DoneUploadTempFile(boolean bDone)
    {
        EshurimApp.m_pDialog.cancel();
    }

    // ============================================
    // btnTime_Click
    // ============================================
    public void btnTime_Click(View view) {

        // A non-zero m_seconds resets the start values to 19:30, while 0 keeps the current hour
        // and minute. m_seconds starts at 1, and edit mode loads it from the event's timestamp.
        m_hour      =   m_seconds == 0   ? m_hour   : 19;
        m_minute    =   m_seconds == 0   ? m_minute : 30;

        showDialog(TIME_DIALOG_ID);
    }


    // ============================================
    // btnDate_Click
    // ============================================
    public void btnDate_Click(View view) {

        // Seeds the date the same way as the date field's click listener.
        final Calendar c = Calendar.getInstance();
        m_day       =   m_year > 1970 ? m_day  : c.get(Calendar.DAY_OF_MONTH);
        m_month     =   m_year > 1970 ? m_month: c.get(Calendar.MONTH);
        m_year      =   m_year > 1970 ? m_year : c.get(Calendar.YEAR);

        showDialog(DATE_DIALOG_ID);
    }


    // ============================================
    // btnText_Click
    // ============================================
    public void btnText_Click(View view) {
        // Opens the rich text editor; its card comes back as request 101.
        Intent intent = new Intent(this, RichTextActivity.class);
        intent.putExtra("ID", "0");
        startActivityForResult(intent, 101);
    }

    /**
     * Returns a file URI for the owner's output media file of the given type.
     */
    public  Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(Utilities.getOutputMediaFile(type,String.valueOf(app.getOwnerID())));
    }

    // ============================================
    // btnPicture_Click
    // ============================================
    public void btnPicture_Click(View view) {

        // With storage permission, opens the system chooser for any image, and the result arrives
        // as request 102. Without it, the grant handler for code 109 opens the same chooser.
        if (DoCheckStoragePermission()) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"),102);
        }
    }

    // ============================================
    // btnContacts_Click
    // ============================================
    public void btnContacts_Click(View view) {

        // Marks each known contact as selected exactly when its phone is already in the shared
        // event's invited list, so ContactsActivity opens showing the current choice; the picks
        // come back as request 103.
        ArrayList<TableUsers> pArray = app.getContactsUsers();
        if (pArray != null) {
            for (int i = 0; i < pArray.size(); i++) {

                TableUsers user = pArray.get(i);
                boolean bInList = EshurimApp.m_NewEventTable.isContactInList(user.getPhone());
                if (bInList) {
                    user.selected = true;
                } else {
                    user.selected = false;
                }
            }
        }
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("ID", "0");
        startActivityForResult(intent, 103);
    }


    // ============================================
    // onSaveButton_Click
    // ============================================
    public void onSaveButton_Click(View view) {

        // Disables btnEnd before the re-entry check, so a repeated click finds the button already
        // off. The date text is parsed with a midnight time suffix appended.
        Button pButton = (Button)findViewById(R.id.btnEnd);
        pButton.setEnabled(false);

        if (m_binSaving) return;
        m_binSaving = true;

        String strDate = m_CtrlDate.getText().toString() + " 00:00:00 AM";
        Date date = Utilities.getDateByString(strDate);
        long lnDate = date.getTime();

        m_binSaving = false;
    }


    // ============================================
    // onPrevButton_Click
    // ============================================
    public void onPrevButton_Click(View view) {

        // On the first page nothing moves; the buttons are reset to their starting look, with Prev
        // disabled.
        if (m_iPageID == enPage_NULL) {

            String strGeneralLanguage = EshurimApp.getLanguage();
            if (strGeneralLanguage.compareToIgnoreCase("he") != 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prevg);
                m_btnCtrlNext.setBackgroundResource(R.drawable.next);
            } else {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
                m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
            }



            m_btnCtrlPrev.invalidate();
            m_btnCtrlNext.invalidate();

            m_btnCtrlNext.setEnabled(true);
            m_btnCtrlPrev.setEnabled(false);

        } else
            {
            // Steps back one page, updates the title and shows only that page's layout.
            m_iPageID--;


            String strTitle = GetTitle(m_iPageID);

            TextView myTitle = (TextView) findViewById(R.id.texttitle);
            myTitle.setText(strTitle);

            for (int i = 0; i < m_ctrlPage.size(); i++) {
                RelativeLayout sub = m_ctrlPage.get(i);
                if (i == m_iPageID)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                else {
                    sub.setVisibility(View.GONE);
                }
            }

        }


        // After any back step Next is enabled again with its normal drawable, because the last
        // page is no longer current.
        String strGeneralLanguage = EshurimApp.getLanguage();
        if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
            m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
        }else
        {
            m_btnCtrlNext.setBackgroundResource(R.drawable.next);
        }

        m_btnCtrlNext.invalidate();
        m_btnCtrlNext.setEnabled(true);

        // Back on the first page, Prev gets its first-page drawable and is disabled.
        if (m_iPageID == enPage_NULL) {

            strGeneralLanguage = EshurimApp.getLanguage();
            if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
                m_btnCtrlNext.setBackgroundResource(R.drawable.prev);
                m_btnCtrlPrev.setBackgroundResource(R.drawable.nextg);
            }else
            {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prevg);
            }

            m_btnCtrlPrev.invalidate();
            m_btnCtrlPrev.setEnabled(false);
        }
    }

   // ============================================
   // onNextButton_Click
   // ============================================
    public void onNextButton_Click(View view) {

        // On the last page nothing moves: Next gets nextg (prevg in Hebrew) and is disabled, and
        // Prev is enabled.
        if (m_iPageID == m_ctrlPage.size() -1 )
        {
            String strGeneralLanguage = EshurimApp.getLanguage();
            if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
                m_btnCtrlNext.setBackgroundResource(R.drawable.prevg);
            }else
            {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.prev);
                m_btnCtrlNext.setBackgroundResource(R.drawable.nextg);
            }

            m_btnCtrlPrev.invalidate();
            m_btnCtrlNext.invalidate();
            m_btnCtrlNext.setEnabled(false);
            m_btnCtrlPrev.setEnabled(true);

            return;
        }

        // The page index is raised first and lowered again if the name check fails, so a rejected
        // step leaves m_iPageID unchanged. The name check runs on the step away from the first
        // page.
        m_iPageID++;
        if (m_iPageID == enPage_Name)
        {
            String strName = m_CtrlName.getText().toString().trim();
            if (strName.isEmpty())
            {
                Toast.makeText(this, getResources().getString(R.string.invalid_name), Toast.LENGTH_SHORT).show();

                m_iPageID--;
                return;
            }
        }
        else if (m_iPageID == enPage_Type)
        {
            // Reads the checked radio button into m_iType on arrival at the type page. If none of
            // the listed buttons is checked, m_iType keeps its previous value.
            int iCheckButtonID = m_pRadioGroupTypes.getCheckedRadioButtonId();

            if (iCheckButtonID == R.id.typeWedding)
                m_iType = 2;
            else if (iCheckButtonID == R.id.typeFriends)
                m_iType = 3;
            else if (iCheckButtonID == R.id.typeParty)
                m_iType = 4;
            else if (iCheckButtonID == R.id.typeCompany)
                m_iType = 5;
            else if (iCheckButtonID == R.id.typeBirthday)
                m_iType = 6;
            else if (iCheckButtonID == R.id.typeBarMitzva)
                m_iType = 7;
            else if (iCheckButtonID == R.id.typeBatMitzva)
                m_iType = 8;
            else if (iCheckButtonID == R.id.typeBrit)
                m_iType = 9;
            else if (iCheckButtonID == R.id.typeHina)
                m_iType = 10;
            else if (iCheckButtonID == R.id.typeKennes)
                m_iType = 11;

        }

        // Prepare the card preview when the page before the display page is reached
        if (m_iPageID + 1 == enPage_Display) {
            // Runs after the type has been read in this same step, so the preview uses the chosen
            // type.
            InitWebContentDisplay();
        }

        String strTitle = GetTitle(m_iPageID);

        TextView pText1 = (TextView) findViewById(R.id.texttitle);
        pText1.setText(strTitle);

        // Arriving at the last page disables Next.
        if(m_iPageID == m_ctrlPage.size() -1) {


            String strGeneralLanguage = EshurimApp.getLanguage();
            if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
                m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
                m_btnCtrlNext.setBackgroundResource(R.drawable.prevg);
            }else
            {
                 m_btnCtrlNext.setBackgroundResource(R.drawable.nextg);
            }


            m_btnCtrlNext.invalidate();
            m_btnCtrlNext.setEnabled(false);
        }

        for (int i = 0; i < m_ctrlPage.size(); i++) {
            RelativeLayout sub = m_ctrlPage.get(i);
            if (i == m_iPageID) {
                sub.setVisibility(View.VISIBLE);
            } else {
                sub.setVisibility(View.GONE);
            }
        }

        // Any forward step leaves a page behind, so Prev is enabled here.
        String strGeneralLanguage = EshurimApp.getLanguage();
        if (strGeneralLanguage.compareToIgnoreCase("he") == 0) {
            m_btnCtrlPrev.setBackgroundResource(R.drawable.next);
        }else
        {
            m_btnCtrlPrev.setBackgroundResource(R.drawable.prev);
        }

        m_btnCtrlPrev.invalidate();
        m_btnCtrlPrev.setEnabled(true);

    }

    /**
     * Another way to enter the date, through DatePickerFragment. It writes day/month/year without
     * zero padding, so day 5 with month index 2 gives 5/3/ followed by the year.
     */
    public void showTruitonDatePickerDialog(View v) {

        DatePickerFragment dpFragment = new DatePickerFragment();
        dpFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Restores the no-date marker, empty text and year 1970, so the pickers start from today next
     * time.
     */
    public void btnDeleteDate_Click(View view) {

        m_CtrlDate.setText("");
        m_day = 1;
        m_month = 1;
        m_year = 1970;


    }


    /**
     * Static nested fragment, so the fragment manager can recreate it. It reaches the activity's
     * date only through the static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the stored date, or today when no date is set
            final Calendar c = Calendar.getInstance();

            int year      =   m_year > 1970 ? m_year : c.get(Calendar.YEAR);
            int month     =   m_year > 1970 ? m_month : c.get(Calendar.MONTH);
            int day       =   m_year > 1970 ? m_day   : c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Stores the picked values. iMonth is zero-based, so the +1 appears only in the displayed
         * text.
         */
        public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay) {
            m_CtrlDate.setText(iDay + "/" + (iMonth + 1) + "/" + iYear);

            m_day       =   iDay;
            m_month     =   iMonth;
            m_year      =   iYear;
        }

    }


    /**
     * Ids for the managed dialogs opened by showDialog; onCreateDialog builds only the date
     * dialog.
     */
    static final int TIME_DIALOG_ID = 0;
    static final int DATE_DIALOG_ID = 1;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Stores the picked date in the static fields and writes it in the same
                // language-dependent format that edit mode uses when it loads a date.
                public void onDateSet(DatePicker view, int iYear,
                                      int monthOfYear, int dayOfMonth) {
                    m_year = iYear;
                    m_month = monthOfYear;
                    m_day = dayOfMonth;

                    String strGeneralLanguage = EshurimApp.getLanguage();
                    if (strGeneralLanguage.compareToIgnoreCase("he") == 0)
                    {
                        if (m_day > 12)
                        {
                            m_CtrlDate.setText(pad(m_day) + "/" + pad(m_month + 1) + "/" + pad(m_year));
                        }
                        else
                        {
                            m_CtrlDate.setText(pad(m_year) + "/" + Utilities.getMonth(m_month + 1) + "/" + pad(m_day));
                        }
                    }
                    else
                    {
                        if (m_day > 12)
                        {
                            m_CtrlDate.setText(pad(m_month + 1) + "/" + pad(m_day) + "/" +  pad(m_year));
                        }
                        else
                        {
                            m_CtrlDate.setText(Utilities.getMonth(m_month + 1) + "/" + pad(m_day) +"/" + pad(m_year));
                        }
                    }

                }
            };

    /**
     * Left-pads with one zero below 10: 7 gives 07, 12 stays 12, and a four-digit year is
     * unchanged.
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * showDialog calls this once per id and caches the created dialog, so the values passed here
     * apply only the first time.
     */
    protected Dialog onCreateDialog(int id) {

        switch(id) {
            case DATE_DIALOG_ID:

                return new DatePickerDialog(this,
                        mDateSetListener,
                        m_year, m_month, m_day);
        }
        return null;
    }

    /**
     * Runs on every showDialog, refreshing the cached dialog with the current values.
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


    // ============================================
    // btnSave_Click
    // ============================================
    public void btnSave_Click(View view) {

        // Copies the form into EshurimApp.m_NewEventTable and posts it to the server. The progress
        // dialog opened here is cancelled by the worker thread's result path.
        EshurimApp.m_pDialog = new ProgressDialog(this);
        EshurimApp.m_pDialog.setMessage(this.getResources().getString(R.string.update_data));
        EshurimApp.m_pDialog.setCancelable(false);
        EshurimApp.m_pDialog.show();


        String strName = m_CtrlName.getText().toString();
        String strPlace = m_CtrlPlace.getText().toString();
        String strYoutube = "";
        String strLink = m_CtrlLink.getText().toString();

        // Combines the static date and time fields as they stand; with no date chosen the year is
        // 1970.
        Date date =  Utilities.getDate(m_year,m_month,m_day,m_hour,m_minute,m_seconds);

        // A chosen picture is sent as the fixed server address of the owner's temporary image;
        // without one, the picture is an empty string.
        String strPicture = m_strBitmapPath;
        if (strPicture.isEmpty())
        {

        }
        else
        {
            strPicture = "http://www.invitations.example/cards/tempcards/IMG_" + String.valueOf(app.getOwnerID()) + ".jpg";
        }

        // New events get a random UUID, while edit mode reuses the stored GUID and row id.
        String strGUID = UUID.randomUUID().toString();
        if (m_bEditMode)
        {
            strGUID = m_strEditGUID;
        }

        if (m_bEditMode)
        {
            EshurimApp.m_NewEventTable.SetId(m_iEditID);
        }


        EshurimApp.m_NewEventTable.setGUID(strGUID);

        EshurimApp.m_NewEventTable.SetType(m_iType);
        EshurimApp.m_NewEventTable.setName(strName);
        EshurimApp.m_NewEventTable.setOrginazer("");
        EshurimApp.m_NewEventTable.SetDate(date.getTime());

        EshurimApp.m_NewEventTable.setCard(m_strHTMLCard);

        EshurimApp.m_NewEventTable.setPicture(strPicture);
        EshurimApp.m_NewEventTable.setPassword("");
        EshurimApp.m_NewEventTable.setPlaceName(strPlace);
        EshurimApp.m_NewEventTable.setLatitude(m_dLatitude);
        EshurimApp.m_NewEventTable.setLongitude(m_dLongitude);
        EshurimApp.m_NewEventTable.setYoutubeLink(strYoutube);

        EshurimApp.m_NewEventTable.setLocationLink(strLink);

        // The invited list is cleared, and invitedsize is sent as 0.
        EshurimApp.m_NewEventTable.ClearInvited();
        // Fifteen parameters in this order: owner, type, guid, name, organizers, date, card,
        // picture, password, place, latitude, longitude, youtube, link, invitedsize. Text values
        // are URL-encoded as UTF-8 first; every JVM supports UTF-8, so the encoding exceptions
        // cannot occur.
        final ArrayList<BasicNameValuePair> pNameValuePairs = new ArrayList<BasicNameValuePair>(15);
        pNameValuePairs.add(new BasicNameValuePair("ownerid", String.valueOf(app.getOwnerID())));
        pNameValuePairs.add(new BasicNameValuePair("type", String.valueOf(m_iType)));
        pNameValuePairs.add(new BasicNameValuePair("guid", strGUID));


        try {
            strName = URLEncoder.encode(strName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pNameValuePairs.add(new BasicNameValuePair("name", strName));
        String strOrginazers = "";

        try {
            strOrginazers = URLEncoder.encode(strOrginazers, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pNameValuePairs.add(new BasicNameValuePair("organizers", strOrginazers));
        // The date is sent as epoch milliseconds.
        pNameValuePairs.add(new BasicNameValuePair("date", String.valueOf(date.getTime())) );

        String strEncodeCard = "";
        try {
            strEncodeCard = URLEncoder.encode(m_strHTMLCard, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        strEncodeCard = strEncodeCard.trim();
        pNameValuePairs.add(new BasicNameValuePair("card", strEncodeCard));

        pNameValuePairs.add(new BasicNameValuePair("picture", strPicture) );

        String strPayCode = "";
        try {
            strPayCode = URLEncoder.encode("", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pNameValuePairs.add(new BasicNameValuePair("password", strPayCode));

        try {
            strPlace = URLEncoder.encode(strPlace, "utf-8");
            strPlace = strPlace.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            strLink = URLEncoder.encode(strLink, "utf-8");
            strLink = strLink.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        pNameValuePairs.add(new BasicNameValuePair("place", strPlace));

        pNameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(m_dLatitude) ));
        pNameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(m_dLongitude)));
        pNameValuePairs.add(new BasicNameValuePair("youtube", strYoutube));
        pNameValuePairs.add(new BasicNameValuePair("link", strLink));

        int sizeInvited = 0;
        pNameValuePairs.add(new BasicNameValuePair("invitedsize", String.valueOf(sizeInvited)));

        // The script name follows edit mode, and the current time is appended as a unique
        // parameter so that each request URL differs.
        String functionName = EshurimApp.getCardsPath();
        if (m_bEditMode)
        {
            functionName = functionName + "editevent.php" + "?unique=" + String.valueOf(System.currentTimeMillis());
        }
        else
        {
            functionName = functionName + "addevent.php" + "?unique=" + String.valueOf(System.currentTimeMillis());
        }

        // The upload and the read-back run in the background; the screen closes on the UI thread
        final String strFunction = functionName;
        final String strEventGUID = strGUID;
        new Thread(new Runnable() {
            public void run() {
        // Runs off the UI thread. An empty reply or CONNECT_ERROR counts as failure: the dialog is
        // cancelled and the screen stays open for another attempt.
        String strResponse = Utilities.sendToUrl(strFunction, pNameValuePairs, false, AddQuickEventActivity.this, EshurimApp.m_cd);
        if (!strResponse.isEmpty() && !strResponse.equals(Utilities.CONNECT_ERROR))
        {
            // For a new event, the server copy read back by GUID is added to the app list, or the
            // local shared event when that read fails. When editing, the old entry is deleted and
            // the fresh copy added only when the read succeeds.
            if (!m_bEditMode) {
                final TableEvent pEvent = app.ReadEventFromServer(strEventGUID);
                if (pEvent != null) {
                    app.m_pTableEvents.add(pEvent);
                } else {
                    app.m_pTableEvents.add(EshurimApp.m_NewEventTable);
                }
            }
            else
            {
                final TableEvent pEvent = app.ReadEventFromServer(strEventGUID);
                if (pEvent != null) {
                    app.DeleteEvent(strEventGUID,false);
                    app.m_pTableEvents.add(pEvent);
                }
            }

            // Closing the dialog and finishing with RESULT_OK happen on the UI thread.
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
        }
        else{
            EshurimApp.m_pDialog.cancel();
        }
            }
        }).start();



    }

    /**
     * Centres the place picker on the saved place, else on the last device fix, else on 0,0; each
     * coordinate falls back separately. The initial view is limited to a box 709 m from the centre
     * in each direction, about 1418 m across. Without Play Services the builder throws, the intent
     * stays null and nothing opens.
     */
    public void DoOpenMap()
    {
        double dLatitude = 0f;
        double dLongitude = 0f;

        dLatitude = m_dLatitude;
        if (m_dLatitude == 0) dLatitude = m_dCurrentLatitude;

        dLongitude = m_dLongitude;
        if (m_dLongitude == 0) dLongitude = m_dCurrentLongitude;

        // A builder holding one point yields bounds centred on that point. The same builder then
        // takes the two corners, so the final bounds span the whole box.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng test = new LatLng(dLatitude,dLongitude);
        builder.include(test);
        LatLng center = builder.build().getCenter();

        LatLng northEast = move(center, 709, 709);
        LatLng southWest = move(center, -709, -709);

        builder.include(southWest);
        builder.include(northEast);
        LatLngBounds bounds = builder.build();

        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
        intentBuilder.setLatLngBounds(bounds);
        Intent intent = null;
        try {
            intent = intentBuilder.build(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        if (intent != null)
            startActivityForResult(intent, 104);
    }

    // ============================================
    // btnMap_Click
    // ============================================
    public void btnMap_Click(View view) {

        // Follows the same permission-gated path as tapping the place field.
        if (DoCheckLocationPermission()) {
          DoOpenMap();
        }
    }

    // ============================================
    // btnLink_Click
    // ============================================
    public void btnLink_Click(View view) {

        String strURL = m_CtrlLink.getText().toString().trim();
        if (strURL.length() > 5)
        {
            String strPrefix = strURL.substring(0,4);
            if (!strPrefix.contains("http"))
            {
                strURL = "http://" + strURL;
            }

            if (URLUtil.isValidUrl(strURL))
            {
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( strURL ) );
                startActivity( browse );
            }
            else {
                DisplayMessageBox(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.invalid_link));
            }
        }else
        {
            DisplayMessageBox(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.invalid_link));
        }


    }

    // ============================================
    // btnLinkDelete_Click
    // ============================================
    public void btnLinkDelete_Click(View view) {
        m_CtrlLink.setText("www.");
        m_CtrlLink.invalidate();
    }


    // ============================================
    // btnPlace_Click
    // ============================================
    public void btnPlace_Click(View view) {
        m_CtrlPlace.setText("");
        m_CtrlPlace.invalidate();

        // Clearing the coordinates removes the map rows from the preview, since those rows need
        // non-zero values.
        m_dLatitude = 0;
        m_dLongitude = 0;

    }

    // ============================================
    // btnAddress_Click
    // ============================================
    public void btnAddress_Click(View view) {
        // Clears only the text; the saved coordinates remain.
        m_CtrlPlace.setText("");
        m_CtrlPlace.invalidate();
    }


    /**
     * Asks SingleShotLocationProvider for one fix when fine or coarse location is granted. The
     * callback stores the fix for DoOpenMap; a null fix stores 0, 0, which DoOpenMap treats as no
     * fix.
     */
    public void GetFastLocation()
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        SingleShotLocationProvider.requestSingleUpdate(this,
                new SingleShotLocationProvider.LocationCallback() {
                    @Override public void onNewLocationAvailable(GPSCoordinates location) {

                        if (location == null)
                        {
                            m_dCurrentLatitude = 0;
                            m_dCurrentLongitude = 0;

                            return;
                        }

                        m_dCurrentLatitude = location.m_location.getLatitude();
                        m_dCurrentLongitude = location.m_location.getLongitude();
                    }
                });
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through LocaleManager before anything else uses it, so the
        // resources this activity loads follow the locale that LocaleManager sets.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }



    // ============================================
    // DoCheckLocationPermission
    // ============================================
    public boolean DoCheckLocationPermission() {

        // Returns true only when fine location is already granted. Otherwise it shows the
        // rationale dialog, whose Yes button requests the permission, or requests it directly,
        // then returns false. The answer arrives in onRequestPermissionsResult under code 107.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain first; the permission is requested when the user confirms.

                final Context context = this;
                AlertDialog.Builder lastTry = new AlertDialog.Builder(this);
                lastTry.setCancelable(true);
                final String title = getResources().getString(R.string.permission_title);
                final String strString = getResources().getString(R.string.permission_location);
                lastTry.setTitle(title);
                lastTry.setMessage(strString);
                lastTry.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                107);
                    }
                });

                AlertDialog alert = lastTry.create();
                alert.show();



            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        107);
            }

            return false;

        } else {

            // Permission has already been granted
            return true;


        }
    }


    // ============================================
    // DoCheckContactsPermission
    // ============================================
    public boolean DoCheckContactsPermission() {

        // Same flow for contacts under code 108; a grant triggers nothing further in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // Explain first; the permission is requested when the user confirms.

                final Context context = this;
                AlertDialog.Builder lastTry = new AlertDialog.Builder(this);
                lastTry.setCancelable(true);
                final String title = getResources().getString(R.string.permission_title);
                final String strString = getResources().getString(R.string.permission_contacts);
                lastTry.setTitle(title);
                lastTry.setMessage(strString);
                lastTry.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                108);
                    }
                });

                AlertDialog alert = lastTry.create();
                alert.show();



            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        108);
            }

            return false;

        } else {

            // Permission has already been granted
            return true;


        }
    }

    // ============================================
    // DoCheckStoragePermission
    // ============================================
    public boolean DoCheckStoragePermission() {

        // Same flow for storage under code 109; a grant then opens the picture chooser.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested when the user confirms.

                final Context context = this;
                AlertDialog.Builder lastTry = new AlertDialog.Builder(this);
                lastTry.setCancelable(true);
                final String title = getResources().getString(R.string.permission_title);
                final String strString = getResources().getString(R.string.permission_storage);
                lastTry.setTitle(title);
                lastTry.setMessage(strString);
                lastTry.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity)context,

                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                109);
                    }
                });

                AlertDialog alert = lastTry.create();
                alert.show();



            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        109);
            }

            return false;

        } else {

            // Permission has already been granted
            return true;
        }


    }



    // ============================================
    // onRequestPermissionsResult
    // ============================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Code 107 re-checks the permission, takes a location fix and opens the place picker; 108
        // does nothing; 109 opens the picture chooser as btnPicture_Click does.
        switch (requestCode) {
            case 107: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    // After a grant, DoCheckLocationPermission takes its granted branch and
                    // returns true without prompting again.
                    boolean bGranted = DoCheckLocationPermission();

                    if (bGranted) {
                        GetFastLocation();
                        DoOpenMap();
                    }

                }
                return;
            }

            case 108: {
                return;
            }

            case 109: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),102);

                }
                return;
            }
        }
    }



    // ============================================
    // DisplayMessageBox
    // ============================================
    public void DisplayMessageBox(final String strTitle,final String title) {
        // The first argument is the dialog title and the second, named title, is the message body.
        // The dialog is not cancelable, so only OK closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String strOk = this.getResources().getString(R.string.ok);

        alert.setTitle(strTitle);

        alert.setMessage(title).setCancelable(false)
                .setPositiveButton(strOk,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.cancel();

                            }
                        });
        alert.create().show();
    }


    public void btnDummy_Click(View view)
    {

    }

    public void btnHelp_Click(View view)
    {

    }



    /**
     * Orders contacts by a sort key made of a selected flag, then an index flag, then the user
     * name. Selected gives ____0 and unselected ____1, so selected contacts sort first; likewise
     * getIndex() above 0 sorts before 0 or less. For example, selected B gets ____0____1B and
     * unselected A gets ____1____0A, so B comes first.
     */
    public class CustomComparator implements Comparator<TableUsers> {
        @Override
        public int compare(TableUsers o1, TableUsers o2) {

            String first    =   o1.selected     ?   "____0":"____1";
            String second   =   o1.getIndex()  > 0 ?   "____0" : "____1";

            String strFirst =   first + second + o1._user_name;

            first    =   o2.selected     ?   "____0":"____1";
            second   =   o2.getIndex()  > 0 ?   "____0" : "____1";

            String strSecond = first + second + o2._user_name;

            //ascending order
            return strFirst.compareTo(strSecond);
        }
    }


}
