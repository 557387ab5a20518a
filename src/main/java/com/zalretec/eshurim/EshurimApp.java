/*
 * Acts as the app-wide Application object: it sets up the database helper, owner record, dialling
 * prefix, language and network helpers at startup, then serves as a shared hub that activities
 * reach through its static fields and instance methods. Contacts are read in a background task
 * into m_pTableUsers, and events are fetched from the server as XML and parsed into TableEvent
 * objects in m_pTableEvents. Push registration starts the first time an owner becomes known: the
 * Firebase token callback fills the static id/name/phone/password fields before doRegister posts
 * them. Settings such as language, rate state, banners and notification throttle times are kept in
 * the default SharedPreferences. Static helpers use mAppContext, so they depend on onCreate having
 * run first.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.eshurim.lite.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Application subclass the manifest instantiates; onCreate must set m_dbHelper before getOwner
 * runs, because the owner is loaded through it.
 */
public class EshurimApp extends Application {
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static boolean mbSupperMode = true;
	String m_Version = "";
	/**
	 * Phone contacts as read by GetWhatsappContcats or fetchContacts2; FindContact searches it by
	 * exact phone string.
	 */
	public ArrayList<TableUsers> m_pTableUsers = new ArrayList<TableUsers>();
	/**
	 * Events parsed from the server; FindEvent, UpdateEvent and DeleteEvent match entries by GUID,
	 * ignoring case.
	 */
	public ArrayList<TableEvent> m_pTableEvents = new ArrayList<TableEvent>();
	static ConnectionDetector m_cd;
	 public static boolean m_bLiteVersion = true;
	 public static boolean m_bReload = false;
	 public static TableEvent m_MenupEvent;
	 /**
	  * Guard flag set by GetUsersFromPhone and cleared in PollGetUsersTask.onPostExecute, so only
	  * one contacts scan runs at a time.
	  */
	 public static boolean m_bLookingForContacts = false;
	 public static MyDatabaseHelper m_dbHelper;
	 
	 /**
	  * Progress dialog owned by another screen; the contact readers update its message only while
	  * it is non-null.
	  */
	 public static ProgressDialog m_pDialog;
	 /**
	  * Created in onCreate on the main thread, so runnables posted from the background contacts
	  * scan can touch m_pDialog safely.
	  */
	 public static Handler m_updateBarHandler;
	 public static TableEvent m_NewEventTable;

	 public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

	 public AlertDialog mpAlertMenuDialog = null;
	 public AlertDialog mpAlertAddTypeDialog = null;
	 public static PhoneNumberUtil m_phoneUtil;
	    /**
	     * The static id, password, name and phone fields are filled from the owner by getToken and
	     * setToken just before doRegister; doRegister reads the static password when it builds its
	     * request.
	     */
	    public static int id;
	    public static String password;
	    AsyncTask<Void, Void, Void> mRegisterTask;
	
	    public static String name;
	    public static String phone;
	    public static String email;
	
	    public static String guid;
	    public static String key;
	 
	/**
	 * Holds the dialling prefix in the form "+972" once onCreate resolves it, or "+" alone when
	 * the lookup fails.
	 */
	public static String m_strCountryZipCode = "";
	public static String m_strCountry = "";
	/**
	 * Keeps the app's own language code, using "he" for Hebrew; setLanguage maps it to "iw" only
	 * when it builds a Locale.
	 */
	public static String m_strLanguage = "en";
	public static int enYesNoID_1 = 1;
	public static int enYesNoID_2 = 2;
	public static int enYesNoID_3 = 3;
	public static int enYesNoID_4 = 4;
	public static int enYesNoID_5 = 5;	
	/**
	 * Records which yes/no dialog is open so its result can be told apart through this static
	 * field.
	 */
	public static int m_iYesNoID;
	public static String BroadUsersMess = "com.zalretec.eshurim.ContactsStartActivity";
	public static String BroadReceiverSMSMess = "com.zalretec.eshurim.SMSReceiverActivity";
	Notification myNotification;
	NotificationManager notificationManager;
	public static String BroadEditBitmap = "com.zalretec.eshurim.EditBitmap";
	public final Context AppContext = this;
	public String m_strUniqeID = "";
	public static boolean m_bLocationServiceStarted = false;
	public static boolean AfterRegistration = true;
	/**
	 * Static cached owner record; getOwner loads it lazily from the database, and setOwner
	 * replaces it.
	 */
	private static TableOwner m_pOwner = null;
	public boolean bAfterInit = false;
	private static GoogleApiClient mGoogleApiClient;
	private boolean mResult;
	 public String g_strGoogleRegId = "";
	 public static boolean m_bUseDefaultLanguage  = false;
	 public static int g_iGoogleRegIdLoop = 0; 
	 /**
	  * Set in onCreate and used as the context for every static preference and notification
	  * helper, so those helpers must not run before onCreate.
	  */
	 public static Context mAppContext = null;
	 /**
	  * Cached owner id; zero or below means not yet cached, and getOwnerID then reads it from
	  * m_pOwner.
	  */
	 public int m_iOwnerID = 0; 
	 /**
	  * Simply passes every message to the base Handler.
	  */
	 private static Handler messageStaticHandler = new Handler() {
		 @Override
	        public void handleMessage(Message msg) {
	           super.handleMessage(msg);
	        }
	    };

	    /**
	     * Strips the dots from the package versionName, e.g. "2.1.5" becomes "215";
	     * ReportStatistics sends this as ver.
	     */
	    public String getVersionID()
		{
			String ret = m_Version.replace(".", "");
			return ret;
		}
		
        /**
         * Reads the id from m_pOwner only while the cache is not positive, so an owner must be set
         * whenever no id has been cached yet.
         */
        public int getOwnerID() 
        { 
        	if (m_iOwnerID <= 0)
        		m_iOwnerID = m_pOwner.getID();
        	return m_iOwnerID;
        }
        
        public String GetUniqueIDStr()
    	{
    		return m_strUniqeID;
    	}
        
        /**
         * Owner ids 1 through 8 count as super owners, e.g. id 5 returns true and id 9 returns
         * false; only such owners read the lite/pro flag from preferences.
         */
        public boolean IsSupperOwner()
        {
        	if (getOwnerID() <= 8)
        		return true;
        	return false;
        }
        
        public String getOwnerFullPhone() 
        { 
        	return m_pOwner.getFullPhone();
        } 
       
        public void setOwnerID(int nID) 
        { 
        	m_iOwnerID = nID;
        } 
		
        public boolean IsAfterInit()
 		{
 			return bAfterInit;
 		}
	@Override
	public void onCreate() {
		super.onCreate();
		m_dbHelper = new MyDatabaseHelper(this);
		m_pOwner = getOwner();
		
		mAppContext = this;
		m_phoneUtil =  PhoneNumberUtil.getInstance();
		
		// The network country ISO code is preferred; the configured locale's country is used only
		// when the network gives an empty string.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		m_strCountryZipCode = tm.getNetworkCountryIso();
		if (m_strCountryZipCode.isEmpty())
		{
			String country = getResources().getConfiguration().locale.getCountry();
			if (!country.isEmpty())
			{
				m_strCountryZipCode = m_strCountryZipCode.toUpperCase();
				// Maps the locale country to a dialling prefix through the countrycodes resource.
				m_strCountryZipCode = GetCountryZipCode(country);
			}
		}
		else
		{
			m_strCountryZipCode = m_strCountryZipCode.toUpperCase();
			// For a network ISO of "il" upper-cased to "IL", a table entry of the form "972,IL"
			// yields "+972"; a miss returns "+", which the length test rejects, keeping the
			// upper-cased ISO code.
			String str = GetCountryZipCode(m_strCountryZipCode);
			if (str.length() > 1) // 1 means error
				m_strCountryZipCode = str;
		}
		m_strCountryZipCode = m_strCountryZipCode.toUpperCase();
		// The legacy "iw" code is normalised to "he"; that value only acts as the default, because
		// readLanguagePrefs returns the stored choice if one exists.
		m_strLanguage = Locale.getDefault().getLanguage();
		if (m_strLanguage.equalsIgnoreCase("iw"))
			m_strLanguage = "he";
		
		m_strLanguage = readLanguagePrefs();
		setLanguage(m_strLanguage);
		// The display name of the country is URL-encoded so it can go straight into request
		// parameters, e.g. "United States" becomes "United+States"; on failure the raw name is
		// kept.
		m_strCountry = getResources().getConfiguration().locale.getDisplayCountry();
		try {
			m_strCountry = URLEncoder.encode(m_strCountry, "UTF-8");
		} catch (Exception e) {
		}
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// When the prefix is still shorter than two characters, e.g. the bare "+", it is derived
		// from the country code of the owner's parsed phone number instead.
		if (m_pOwner != null && m_strCountryZipCode.length() < 2)
		{
			Phonenumber.PhoneNumber pPhone =  IsValidOwnerPhone(m_pOwner.getPhone(), m_pOwner.getFullPhone());  
			if (pPhone != null)
			{
	  		     m_strCountryZipCode = "+"+ String.valueOf(pPhone.getCountryCode());
			}
		}
		mbSupperMode = true;
		// The package name picks the edition: one containing "lite" keeps the lite flag set, one
		// containing "pro" clears it, and any other name leaves it unchanged.
		if(getPackageName().toLowerCase().contains("lite"))
			m_bLiteVersion = true;
		else if(getPackageName().toLowerCase().contains("pro"))
			m_bLiteVersion = false;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(),0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		m_Version = info.versionName;
		
		m_cd = new ConnectionDetector(getApplicationContext());
		m_updateBarHandler = new Handler();
		// Registers the receiver for in-app toast messages; onDestroy unregisters it and ignores
		// any failure.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		// With no connection, a warning is shown through CommonUtilities but startup still carries
		// on.
		if (!m_cd.isConnectingToInternet())
        {
			CommonUtilities.displayMessage(this, "Invalid Internet connection. Please check your internet connection and try again", true);
        }
		
		GetFastLocation();
    
	}
	
	
	/**
	 * Each entry of the countrycodes array is split on commas: field 0 is the dialling code and
	 * field 1 the ISO country. The first entry whose ISO field matches after trimming wins, and
	 * the result is returned with a "+" in front.
	 */
	public  String GetCountryZipCode(String strCountryIso)
	{
	       String[] countryCodes = this.getResources().getStringArray(R.array.countrycodes);
	       String[] fields;
	       for(int i=0;i < countryCodes.length;i ++)
	       {
	    	 fields = countryCodes[i].split(",");
	         if (fields[1].trim().equals(strCountryIso.trim()))
	         {
	           return "+" + fields[0];
	         }
	       }
	       return "+";
	}
	
	public void changeLocale(Context context, String lang) {
	    // An empty language code leaves the current locale untouched.
	    if (lang.equalsIgnoreCase("")) return;
	    updateResources(context, lang);
	}
	/**
	 * The process-wide default locale is set in every case; on API 17 and up the new configuration
	 * applies only to the returned context, while older versions update res in place.
	 */
	public Context updateResources(Context context, String lang) {
	    Locale locale = new Locale(lang);
	    Locale.setDefault(locale);
	    Resources res = context.getResources();
	    Configuration configuration = new Configuration(res.getConfiguration());
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	        configuration.setLocale(locale);
	        context = context.createConfigurationContext(configuration);
	    } else {
	        configuration.locale = locale;
	        res.updateConfiguration(configuration, res.getDisplayMetrics());
	    }
	    return context;
	}
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(updateBaseContextLocale(base));
	}
	private Context updateBaseContextLocale(Context context) {
	    String language = getLanguage();
	    if (language.compareToIgnoreCase("he") == 0)
	    	language = "iw";
	    Locale locale = new Locale(language);
	    Locale.setDefault(locale);

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        return updateResourcesLocale(context, locale);
	    }

	    return updateResourcesLocaleLegacy(context, locale);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private Context updateResourcesLocale(Context context, Locale locale) {
	    // The configuration object from getResources is changed in place before a new context is
	    // built from it.
	    Configuration configuration = context.getResources().getConfiguration();
	    configuration.setLocale(locale);
	    return context.createConfigurationContext(configuration);
	}

	@SuppressWarnings("deprecation")
	private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
	    Resources resources = context.getResources();
	    Configuration configuration = resources.getConfiguration();
	    configuration.locale = locale;
	    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	    return context;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Reapplies the app's chosen locale through LocaleManager, since a system configuration
	    // change would otherwise restore the device locale.
	    LocaleManager.setLocale(this);
	}
	 
	  /**
	   * Returns true when the PackageManager finds the given package, and false when
	   * getPackageInfo throws NameNotFoundException.
	   */
	  private boolean appInstalledOrNot(String uri) {
		    PackageManager pm = getPackageManager();
		    boolean app_installed = false;
		    try
		    {
		        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		        app_installed = true;
		    }
		    catch (NameNotFoundException e)
		    {
		        app_installed = false;
		    }
		    return app_installed ;

		}
	  /**
	   * Accepts 1 to 20 characters made only of ASCII letters and digits, e.g. "abc123" passes
	   * while "abc_1" and "" fail.
	   */
	  public static boolean isValidPassword(String password){
		    
		 if(password.length() < 1 || password.length() > 20)
		   return false;

		 Pattern nonLettersOrDigits = Pattern.compile("[^a-zA-Z0-9]");
		 Matcher m = nonLettersOrDigits.matcher(password);
		    
		    return !(m.find());
		}
	  
	/**
	 * When a real prefix is known, e.g. "+972", the number is also tried as prefix plus its
	 * numeric value, so "0541234567" becomes "+972541234567" because Long.valueOf drops the
	 * leading zero; strPhone must therefore be all digits in that case. A number that parses and
	 * validates is formatted internationally, with spaces, dashes and parentheses removed.
	 */
	public String GetIntenationalPhone(String strPhone)
	{
		Phonenumber.PhoneNumber phone = null;
		if (m_strCountryZipCode.length() > 2)
		     phone = IsValidOwnerPhone(strPhone, m_strCountryZipCode + Long.valueOf(strPhone)); 
		else
			phone = IsValidOwnerPhone(strPhone, ""); 
        if (phone != null && strPhone.length() > 0)
		{
		 String nationalNumber2 = m_phoneUtil.format(phone, PhoneNumberFormat.INTERNATIONAL);
		     nationalNumber2 = nationalNumber2.replace("-", "");
		     nationalNumber2 = nationalNumber2.replace("(", "");
		     nationalNumber2 = nationalNumber2.replace(")", "");
		     nationalNumber2 = nationalNumber2.replace(" ", "");
		     return nationalNumber2;
		}
		else
			return "";
	}
	
	/**
	 * Only inputs longer than four characters are parsed; a valid number is returned in national
	 * format with spaces, dashes and parentheses removed, and anything else yields "".
	 */
	public String GetLocalPhone(String strPhone)
	{
		Phonenumber.PhoneNumber phone = null;
        if (strPhone.length() > 4)
         phone = IsValidPhone(strPhone); 
        if (phone != null && strPhone.length() > 0)
		{
		   String ss = m_phoneUtil.format(phone, PhoneNumberFormat.NATIONAL);
		       ss = ss.replace("-", "");
		       ss = ss.replace("(", "");
		       ss = ss.replace(")", "");
		       ss = ss.replace(" ", "");
		 return ss;
		}
		else
			return "";
	}
	
	/**
	 * Hebrew is applied as the legacy "iw" locale, while the "he" code is kept in m_strLanguage
	 * and saved to preferences, so later reads see "he".
	 */
	public static void setLanguage(String strLang) {
		if (strLang.compareToIgnoreCase("he") == 0)
		{
			((EshurimApp)mAppContext).changeLocale(mAppContext, "iw");
		}
		else
			((EshurimApp)mAppContext).changeLocale(mAppContext, strLang);
		m_strLanguage = strLang;
	   saveLanguagePrefs(strLang);
	}	

	/**
	 * m_bUseDefaultLanguage forces "en" without touching the stored language.
	 */
	public static String getLanguage() {
		if (m_bUseDefaultLanguage)
			return "en";
		return m_strLanguage;
	}	
	
	public static String getZipCode() {
		return m_strCountryZipCode;
	}	

	public static String getCountry() {
		return m_strCountry;
	}	
	
	/**
	 * Parses against the region from Utilities.getRegion. A parse failure leaves phone null, and
	 * the second catch turns any failure during validation, such as a null number, into a null
	 * result.
	 */
	public Phonenumber.PhoneNumber IsValidPhone(String strPhone)
	{
		Phonenumber.PhoneNumber phone = null;
		try {
		   phone = m_phoneUtil.parse(strPhone, Utilities.getRegion());
		} catch (NumberParseException e) {
		}
		try {
        if (m_phoneUtil.isValidNumber(phone))
		{
		      return phone;
		}  
		} catch (Exception e) {
		}

		return null;
	}
	
	/**
	 * Inputs of four characters or fewer are rejected before the platform's loose phone pattern is
	 * applied.
	 */
	private static boolean isValidPhoneNumber(CharSequence target) {
	    if (target.length() > 4)
		return Patterns.PHONE.matcher(target).matches();
		return false;
	}
	
	/**
	 * At least one of the two strings must first pass the loose pattern check, or null is
	 * returned. The number is then parsed from strPhone with the device region and, failing that,
	 * from strFullPhone with an empty region, which libphonenumber accepts only for numbers
	 * starting with "+". A result is returned only if it is a valid number.
	 */
	public static Phonenumber.PhoneNumber IsValidOwnerPhone(String strPhone, String strFullPhone)
	{
		boolean bValid = false;
		if (strPhone.length() > 4)
			bValid = isValidPhoneNumber(strPhone);
		    if (!bValid && strFullPhone.length() > 4)
		        bValid = isValidPhoneNumber(strFullPhone);
	    if (!bValid)
	    	 return null;
		Phonenumber.PhoneNumber phone = null;
		try {
		   phone = m_phoneUtil.parse(strPhone, Utilities.getRegion());
		   if (phone == null && strFullPhone.length() > 5)
		     phone = m_phoneUtil.parse(strFullPhone, "");
		   
		} catch (NumberParseException e) {
		}
		// It could also find a phone number with the full phone.
		if (phone == null && strFullPhone.length() > 5)
		{
			try {
				   phone = PhoneNumberUtil.getInstance().parse(strFullPhone, "");
				   
				} catch (NumberParseException e) {
				}
		}
		try {
        if (m_phoneUtil.isValidNumber(phone))
		{
		      return phone;
		}  
		} catch (Exception e) {
		}

		return null;
	}
	
	public void onDestroy()
	{
	    // Disconnects the Play services client if one was connected and cancels any registration
	    // task still running.
	    if (mGoogleApiClient != null) {
	        if (mGoogleApiClient.isConnected()) 
	        {
	        	mGoogleApiClient.disconnect();
	        }
	    }
	    if (mRegisterTask != null)
	    {
	    	mRegisterTask.cancel(true);
	    }
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Loads the owner lazily from the database; the first successful load also starts push-token
	 * registration, and a super owner has the stored lite/pro flag applied each time.
	 */
	public TableOwner getOwner() 
	{
		if (m_pOwner == null)
		{
			m_pOwner = m_dbHelper.getOwner();
			if (m_pOwner != null)
			{
				getToken();
			}
		}
		if (m_pOwner != null)
		{
			if (IsSupperOwner())
			   m_bLiteVersion = readVersionTypePrefs();
		}
		return m_pOwner;
	}

	/**
	 * The token is requested only when the owner changes from none to some owner, so replacing an
	 * existing owner does not register again.
	 */
	public void setOwner(TableOwner owner) 
	{
		boolean bResetToken = false;
		if (EshurimApp.m_pOwner == null)
			bResetToken = true;
		EshurimApp.m_pOwner = owner;
		if (m_pOwner != null)
		{
			if (IsSupperOwner())
			  m_bLiteVersion = readVersionTypePrefs();
		}
		// Register the token only when an owner is set for the first time.
		if (bResetToken && m_pOwner != null)
		{
				getToken();
		}
	}
	
	public MyDatabaseHelper getDatabase() {
		return m_dbHelper;
	}

	public void setDatabase(MyDatabaseHelper dbHelper) {
		EshurimApp.m_dbHelper = dbHelper;
	}
	
	
	@SuppressLint({ "NewApi", "Wakelock" })
	public void ShowNotificationDebug(String strTitle, String strText,  String strSubText, int nID, boolean bSounds, boolean bIsEvent)
	{
		WakeLocker.acquire(getApplicationContext());
		
		long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(this, MainActivity.class);
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		if (bSounds)
		     myNotification = new Notification.Builder(this).setContentTitle(strTitle) .setContentText(strText)
		.setTicker("Eshurim!") .setWhen(when)
		.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		 .setSubText(strSubText)
		.setContentIntent(contentIntent) .setDefaults(Notification.DEFAULT_SOUND)
		.setAutoCancel(true)
		.build();
		else
			 myNotification = new Notification.Builder(this).setContentTitle(strTitle) .setContentText(strText)
						.setTicker("Eshurim!") .setWhen(when)
						.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
						 .setSubText(strSubText)
						.setContentIntent(contentIntent) 
						.setAutoCancel(true)
						.build();

		{
	          notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	          notificationManager.notify(nID, myNotification);
		}
		WakeLocker.release();

	}
	    
	    @SuppressLint({ "NewApi", "Wakelock" })
		public void ShowNotification(String strTitle, String strText, String strSubText, int nID, boolean bSounds, String strEventGUID, TableEvent pEvent)
		{
			WakeLocker.acquire(getApplicationContext());
			
			long when = System.currentTimeMillis();
			String strEventType = "1000";
			if (pEvent != null)
				strEventType = String.valueOf(pEvent.getType());
			String currentDateandTime = String.valueOf(System.currentTimeMillis());
			Intent notificationIntent;
			if (nID == 1001)
			{
			    notificationIntent = new Intent(this, WebActivity.class);
	            String strLink = getCardsPath() + "eventtable.php?id=" + strEventGUID + "&type=" + strEventType + "&lang=" + getLanguage() + "&app=1&t=" + currentDateandTime;

		        notificationIntent.putExtra("link", strLink );
			}
			else
			{
				notificationIntent = new Intent(this, MainActivity.class);
				m_bReload = true;
			}
	         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	// Every call uses request code 0, so FLAG_UPDATE_CURRENT is what replaces the extras
	    	// of the shared PendingIntent with this call's link.
	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (bSounds)
			     myNotification = new Notification.Builder(this).setContentTitle(strTitle) .setContentText(strText)
			.setTicker("Eshurim!") .setWhen(when).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)) 
			 .setSubText(strSubText)
			.setContentIntent(contentIntent) .setDefaults(Notification.DEFAULT_SOUND)
			.setAutoCancel(true)
			.build();
			else
				 myNotification = new Notification.Builder(this).setContentTitle(strTitle) .setContentText(strText)
							.setTicker("Eshurim!") .setWhen(when).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)) 
							 .setSubText(strSubText)
							.setContentIntent(contentIntent) 
							.setAutoCancel(true)
							.build();
			{
		          notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		          notificationManager.notify(nID, myNotification);
			}
			WakeLocker.release();
		}
	
	/**
	 * Unless bDoNotCHeckLastTime is set, each nID is throttled to one notification per 30 seconds,
	 * with the time stored under preference key "key_" plus (nID + 2000), e.g. nID 5 uses
	 * "key_2005". A call at 1,020,000 ms after a stored 1,000,000 is dropped, and the stored time
	 * moves only when a notification is let through. The throttle is keyed by nID, but the
	 * notification is posted under iNotID.
	 */
	public static void ShowNotificationDebug11(String strTitle, String strText, int nID, boolean bSounds, boolean bSetRingerNormal, int iNotID, boolean bDoNotCHeckLastTime) {
		
		// Show at most one notification per ID every 30 seconds.
		long lastTime = System.currentTimeMillis();
		if (!bDoNotCHeckLastTime)
		{
			boolean bShowNotofications = false;
			long  last = readLastValuePrefs(nID + 2000);
		    if (last > 0)
		    {
 		       if ((lastTime < ( last + 30000)))
				{
					bShowNotofications = false;
				}
				else
				{
			        writeLastValuePrefs(nID + 2000, lastTime);
					bShowNotofications = true;
				}
		    }
		    else
		    {
		    	writeLastValuePrefs(nID + 2000, lastTime);
				bShowNotofications = true;
		    }
			if (!bShowNotofications)
	 		   return;
		}
		
		if (bSetRingerNormal)
		{
	    	// Switching the ringer to normal makes the notification sound audible even if the
	    	// device was silenced or on vibrate.
	    	AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
	    	audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	    Intent intent = new Intent(mAppContext, MainActivity.class);
	    PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setContentTitle(strTitle)
	    .setContentText(strText);
	if (bSounds)
	{
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(sound);
	}
	 builder.setContentIntent(pendingIntent);
	    NotificationManager nm = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.notify(iNotID, builder.build());

}

	/**
	 * The group id defaults to -1 when none has been saved or reading fails; every preference
	 * helper here swallows exceptions and uses commit, which writes synchronously.
	 */
	public int readGroupPrefs() {
		int iRet = -1;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			iRet = sp.getInt("groupid", -1);
		} catch (Exception ex) {
		}
		return iRet;
	}


	public void saveGroupPrefs(int iValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("groupid", iValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Reads the "suppermode" integer, with -1 meaning unset.
	 */
	public int readOwnerPrefs() {
		int iRet = -1;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			iRet = sp.getInt("suppermode", -1);
		} catch (Exception ex) {
		}
		return iRet;
	}

	
	public void saveVersionTypePrefs(boolean bValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("litevertype", bValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}


	/**
	 * Defaults to true, i.e. lite, when nothing is stored; getOwner and setOwner apply this value
	 * only for super owners.
	 */
	public boolean readVersionTypePrefs() {
		boolean bRet = true;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			bRet = sp.getBoolean("litevertype", true);
		} catch (Exception ex) {
		}
		return bRet;
	}
	

	public void saveOwnerPrefs(int iValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("suppermode", iValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Falls back to the current m_strLanguage when nothing is stored, and to "en" if reading
	 * throws.
	 */
	public static String readLanguagePrefs() {
		String strRet = "en";
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			strRet = sp.getString("language", m_strLanguage);
		} catch (Exception ex) {
		}
		return strRet;
	}


	public static void saveLanguagePrefs(String strValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("language", strValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}	


	/**
	 * Keys are "key_" followed by nDiff; 0 means no time recorded, which ShowNotificationDebug11
	 * treats as permission to show.
	 */
	public  static long readLastValuePrefs(int nDiff) {
		long iRet = 0;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			iRet = sp.getLong("key_" + String.valueOf(nDiff), 0);                
		} catch (Exception ex) {
		}
		return iRet;
	}
	/**
	 * Takes the key suffix first and the value second, the reverse of writeLastTypePrefs.
	 */
	public  static  void writeLastValuePrefs(int nDiff, long iValue) {
		try {       
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("key_" + String.valueOf(nDiff), iValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Keys are "type_time_" followed by nDiff, with 0 returned when nothing is stored.
	 */
	public  long readLastTypePrefs(int nDiff) {
		long iRet = 0;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			iRet = sp.getLong("type_time_" + String.valueOf(nDiff), 0);                
		} catch (Exception ex) {
		}
		return iRet;
	}
	/**
	 * The value comes first and the key suffix second here, unlike writeLastValuePrefs.
	 */
	public  void writeLastTypePrefs(long iValue, int nDiff) {
		try {       
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("type_time_" + String.valueOf(nDiff), iValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	public static void hideSoftKeyboard(Activity activity) {

		// Does nothing when there is no activity or no focused view, since the window token comes
		// from the focused view.
		if (activity == null)
			return;
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && activity.getCurrentFocus()!=null)
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

/**
 * Builds the same AlarmReceiver intent and request code nId as ActivateAlarm, so the PendingIntent
 * matches and the alarm set under that id is cancelled.
 */
public void CancelAlarm(int nId)
{
    Intent intent = new Intent(this, AlarmReceiver.class);
    intent.putExtra("id", nId);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this ,nId , intent, 
            PendingIntent.FLAG_CANCEL_CURRENT); 
    AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    manager.cancel(pendingIntent);
}

/**
 * The calendar is set to the current local time, so the alarm fires about lDelayInMillis from now
 * and wakes the device through RTC_WAKEUP; e.g. a delay of 60000 schedules it one minute ahead.
 * FLAG_CANCEL_CURRENT replaces any earlier alarm with the same nId, and the absolute trigger time
 * is returned.
 */
public long ActivateAlarm(long lDelayInMillis , int nId){
	 Calendar calendar = Calendar.getInstance();
		Time t = new Time(Time.getCurrentTimezone());
		t.setToNow(); // get system time
		calendar.set(t.year, t.month, t.monthDay, t.hour, t.minute, t.second);// assign it
	         
	 Intent intent = new Intent(this, AlarmReceiver.class);
	 intent.putExtra("id", nId);
	 PendingIntent pendingIntent = PendingIntent.getBroadcast(this ,nId, intent, 
	         PendingIntent.FLAG_CANCEL_CURRENT);
	 AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
	 long lTime = calendar.getTimeInMillis() + lDelayInMillis;
	 alarmManager.set(AlarmManager.RTC_WAKEUP, lTime, pendingIntent);
	 return  lTime;
}

/**
 * Returns quietly when offline. Otherwise it sends owner, lite flag, country and language as
 * parameters, plus a query string with splash id, owner, version, a 1/0 login flag and a
 * millisecond timestamp that makes each URL distinct.
 */
public void ReportStatistics(Boolean bLogIn)
{
	if (!m_cd.isConnectingToInternet())
	{
		return;
	}
	  String getUrl;
	  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(4);
	  	  params.add(new BasicNameValuePair("ownerid", String.valueOf(getOwnerID())));
	 	  params.add(new BasicNameValuePair("lite", String.valueOf(EshurimApp.m_bLiteVersion)));
	 	  params.add(new BasicNameValuePair("country", getCountry()));
	 	  params.add(new BasicNameValuePair("lang", getLanguage()));
	      int iLogin = 0;
	       if (bLogIn)
	    	   iLogin = 1;
	     	  getUrl = getStatisticPath() + "?id=" + String.valueOf(getSplashID()) + "&owner=" + String.valueOf(getOwnerID()) + "&ver=" + getVersionID() + "&login=" + String.valueOf(iLogin) + "&unique=" + String.valueOf(System.currentTimeMillis());
	 	  if (getStatisticPath().length() < 4)
	 		 return;
	 	 Utilities.sendToUrl(getUrl, params, false, this, m_cd);
}

/**
 * Dismisses the yes/no dialog if one is showing and clears the reference so a later dialog starts
 * fresh.
 */
public void  DoCloseYesNoDlg()
{
	if (mpAlertMenuDialog != null)
	 {
		 mpAlertMenuDialog.dismiss();
	 }
	 mpAlertMenuDialog	= null;
}

public void  DoCloseAddTypeDlg()
{
	if (mpAlertAddTypeDialog != null)
	 {
		mpAlertAddTypeDialog.dismiss();
	 }
	 mpAlertAddTypeDialog	= null;
}


/**
 * Stores the dialog id and the event in static fields before showing, so they can be read when the
 * user answers. The dialog cannot be cancelled with back or an outside touch, so DoCloseYesNoDlg
 * is the way to close it.
 */
public void getYesNoWithExecutionStop(String strTitle, String strBody, 
		 Integer dialogId, TableEvent pEvent, Context pContext )
{
	 m_iYesNoID = dialogId;
	m_MenupEvent = pEvent;
 	 LayoutInflater li = LayoutInflater.from(pContext);
	    View promptsView = li.inflate(R.layout.yesno_dlg, null);

	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContext);

	    alertDialogBuilder.setView(promptsView);

	     TextView textView1 = (TextView) promptsView.findViewById(R.id.textView1);
	     	textView1.setText(strTitle);
         TextView textView2 = (TextView) promptsView.findViewById(R.id.textView2);
      	textView2.setText(strBody);
      	
		String strButtonYes = getResources().getString(R.string.yes);
		String strButtonNo = getResources().getString(R.string.no);
          Button yesButton = (Button) promptsView.findViewById(R.id.yesButton);
          yesButton.setText(strButtonYes);
          Button noButton = (Button) promptsView.findViewById(R.id.noButton);
          noButton.setText(strButtonNo);
     alertDialogBuilder
             .setCancelable(false);
     
     mpAlertMenuDialog = alertDialogBuilder.create();
     // show it
     mpAlertMenuDialog.show();
     
}

/**
 * Same as the overload above, but m_MenupEvent is left unchanged.
 */
public void getYesNoWithExecutionStop(String strTitle, String strBody, 
				 Integer dialogId,  Context pContext )
{
	 m_iYesNoID = dialogId;
 
 	 LayoutInflater li = LayoutInflater.from(pContext);
	    View promptsView = li.inflate(R.layout.yesno_dlg, null);

	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContext);

	    alertDialogBuilder.setView(promptsView);

	     TextView textView1 = (TextView) promptsView.findViewById(R.id.textView1);
	     	textView1.setText(strTitle);
         TextView textView2 = (TextView) promptsView.findViewById(R.id.textView2);
      	textView2.setText(strBody);
      	
		String strButtonYes = getResources().getString(R.string.yes);
		String strButtonNo = getResources().getString(R.string.no);
          Button yesButton = (Button) promptsView.findViewById(R.id.yesButton);
          yesButton.setText(strButtonYes);
          Button noButton = (Button) promptsView.findViewById(R.id.noButton);
          noButton.setText(strButtonNo);
     alertDialogBuilder
             .setCancelable(false);
     
     mpAlertMenuDialog = alertDialogBuilder.create();
     // show it
     mpAlertMenuDialog.show();
     
}

/**
 * Builds a UUID whose high 64 bits are the hash of the platform ANDROID_ID string and whose low
 * bits are zero; the "" + prefix turns a null id into the text "null" rather than throwing.
 */
String GetUniqueID1() {
    final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    final long lDevice = 0;
    final UUID deviceUuid = new UUID(androidId.hashCode(), (lDevice << 32) | lDevice);
    String  deviceId = deviceUuid.toString();
    deviceId = deviceId.replace("?", "|");
    deviceId = deviceId.replace("&", "|");
   
    return deviceId;
}

public ArrayList<TableUsers> getContactsUsers() 
{
	return m_pTableUsers;
}

  /**
   * Matches on the exact phone string, ignoring case. When pContact is given, the matching slot is
   * replaced by it and pContact is returned; otherwise the stored entry is returned, and null
   * means no match or an empty phone.
   */
  public TableUsers FindContact(String strPhone, TableUsers pContact)
  {
  	for (int i=0;i<m_pTableUsers.size(); i++)
 {
	 TableUsers pInfo = m_pTableUsers.get(i);
	 if (pInfo == null)
		 continue;
	 if (strPhone.length() > 0 && 
			 strPhone.equalsIgnoreCase(pInfo.getPhone()))
	 {
		 if (pContact != null)
		 {
			 m_pTableUsers.set(i, pContact);
			 return pContact;
		 }
		 else
		   return pInfo;
	 }
 }
 return null;
  }
  
@SuppressLint("DefaultLocale")
public Integer  GetWhatsappContcats(boolean bUpdateTime)
{
	if (bUpdateTime)
		m_pTableUsers.clear();
	Cursor cur = null;
       ContentResolver cr = getContentResolver();
       cur = cr.query( ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID }, ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?",
        		new String[] {"com.whatsapp"}, null);
       int iCurrent = 0;
       int total = cur.getCount();
    if (cur != null)
     if (cur.getCount() > 0) {
          if (cur.moveToFirst()) {
              do {
            	  ++iCurrent;
            	  if (!bUpdateTime)
            	  {
	                  final int finalCount = iCurrent;
	                  final int finalTotal = total;
	                  m_updateBarHandler.post(new Runnable() {
	                      public void run() {
	                       	 // Integer division truncates the percentage, e.g. 3 of 8 contacts
	                       	 // gives 300 / 8 = 37.
	                       	 float dPercent = (100 * finalCount) / finalTotal;
	                       	int iPercent = (int) dPercent;
	                       	if (m_pDialog == null)
	                       		return;
	                       	// The progress text is shown in Hebrew when the app language is "he"
	                       	// and in English otherwise.
	                       	if (EshurimApp.m_strLanguage.compareToIgnoreCase("he") == 0)
	                       	{
	                           m_pDialog.setMessage(" מחפש אנשי קשר " + String.valueOf(iPercent) +"%");
	                       	}
	                       	else
	                            m_pDialog.setMessage("Reading contacts "  + String.valueOf(iPercent) +"%");
	                      }
	                  });
            	  }
            		  String id = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID ));
                    if (id != null) {
                    	Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    			new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME},
                    			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    	if (pCur != null) {
                  	       // A contact with no phone row is skipped, and its cursor is closed
                  	       // first.
                  	       if (!pCur.moveToFirst()) { pCur.close(); continue; }
                		   String name = pCur.getString(pCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                		   String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                		   pCur.close();
                           phone = Utilities.CheckNumber(phone);
                           String strOwnerPhone = getOwnerFullPhone();
                           if (strOwnerPhone.compareToIgnoreCase(phone) != 0)
                           {
                        	   TableUsers pTableUsers = new TableUsers(name, phone, "");
                        	   if (!bUpdateTime)
                        	   {
                        		   TableUsers pFind = FindContact(phone, pTableUsers);
                        		   if (pFind == null)
                          			  m_pTableUsers.add(pTableUsers);
                        		   else
                        		   {
                        			   // pFind is the new pTableUsers that FindContact has just
                        			   // put in place, so its picture path is reset to empty.
                        			   pFind.setPicturePath("");
                        		   }
                        	   }
                        	   else
                        	   {
                        		   m_pTableUsers.add(pTableUsers);
                         	   }
                           } 
                    	}
                    }
            } while (cur.moveToNext());
        }
        cur.close();
    }
    
    return total;
}
  
/**
 * Reads the messaging-app contacts first; only if that leaves the list empty does it scan the full
 * contacts table, keeping numbers longer than six characters that Utilities.isValidMobile accepts.
 */
public void fetchContacts2(boolean bUpdateTime) {
	GetWhatsappContcats(bUpdateTime);
if (m_pTableUsers.size() > 0)
return;
	if (bUpdateTime)
	m_pTableUsers.clear();
	 ContentResolver contentResolver = getContentResolver();
	 Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	 boolean bFirst = true;
	 int iCurrent = 0;
	 int total = cursor.getCount();

    while (cursor.moveToNext()) 
    {
  	  if (bFirst == true)
  	  {
  		  cursor.moveToFirst();
  		  bFirst = false;
  	  }
  	  ++iCurrent;
  	  if (!bUpdateTime)
  	  {
              final int finalCount = iCurrent;
              final int finalTotal = total;
              m_updateBarHandler.post(new Runnable() {
                  public void run() {
                   	 float dPercent = (100 * finalCount) / finalTotal;
                   	int iPercent = (int) dPercent;
                   	if (m_pDialog == null)
                   		return;
                   	if (EshurimApp.m_strLanguage.compareToIgnoreCase("he") == 0)
                   	{
                       m_pDialog.setMessage(" מחפש אנשי קשר " + String.valueOf(iPercent) +"%");
                   	}
                   	else
                        m_pDialog.setMessage("Reading contacts "  + String.valueOf(iPercent) +"%");
                  }
              });
  	  }
        String phone = Utilities.retrieveContactNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
        if (phone.length() > 6)
        {
        	if (Utilities.isValidMobile(phone))
        	{
         		// Numbers with the 972 prefix are kept only when the next digit is 5, e.g.
         		// "+972541234567" stays while "+97231234567" is blanked and skipped.
         		String strNoPlus = phone.replace("+", "");
        		String strProvider = strNoPlus.substring(0, 3);
        		if (strProvider.equalsIgnoreCase("972"))
        		{
        			strProvider = strNoPlus.substring(0, 4);
        			if (!strProvider.equalsIgnoreCase("9725"))
        			{
        				phone = "";
        			}
        		}
        	}
        	else
        		phone = "";
        }
        if (phone.length() > 6)
        {
  	  String strName = Utilities.retrieveContactName(cursor);
  	  String strOwnerPhone = getOwnerFullPhone();

      // The owner's own number is never added to the contacts list.
      if(strOwnerPhone.compareToIgnoreCase(phone) != 0)
      {
            TableUsers pTableUsers = new TableUsers(strName, phone, "");
            if (!bUpdateTime)
     	    {
            	TableUsers pFind = FindContact(phone, pTableUsers);
       		   if (pFind == null)
         			  m_pTableUsers.add(pTableUsers);
       		   else
       			   pFind.setPicturePath("");
     	    }
            else
            {
         	   m_pTableUsers.add(pTableUsers);
           }
      }
        }
    }
    cursor.close();
}

/**
 * Returns at once if a scan is already running or READ_CONTACTS has not been granted; otherwise it
 * sets the guard before starting the task, so a second call in the meantime is ignored.
 */
public void GetUsersFromPhone(boolean bUpdateTime)
{
	if (m_bLookingForContacts)
		return;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission
			.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
	{
		return;
	}
	m_bLookingForContacts = true;
	new PollGetUsersTask().execute(bUpdateTime);
}
				
	   private class PollGetUsersTask extends AsyncTask<Boolean, Void, Void> 
	   {
	         @Override
	         protected Void doInBackground (Boolean ...param)
	         {
	         	// Exceptions from the scan are swallowed so onPostExecute still runs and clears
	         	// the guard flag.
	         	try {
					boolean bUpdateTime = param[0];
	           	  fetchContacts2( bUpdateTime);
	         	} 
	         	catch (Exception e) {
				}
	         	return null;
	         }
	   
	@Override
	protected void onPostExecute(Void result)
	{
	      // Broadcasts BroadUsersMess with id "1" to announce that the scan finished, then clears
	      // m_bLookingForContacts so a new scan can start.
	      WakeLocker.acquire(getApplicationContext());
	      Intent sendIntent  = new Intent("SplashActivity");
	      String strID = "1";
	      sendIntent.putExtra("id", strID); 
	       sendIntent.setAction(BroadUsersMess);
	       sendBroadcast(sendIntent);
	        WakeLocker.release();
	        m_bLookingForContacts = false;

}
	   }

	
	/**
	 * Posts owner id, phone and the GUID to the server's getevent endpoint. A reply containing
	 * "<html" or shorter than 10 characters is treated as no data and gives null. With several
	 * event elements, the last one builds the result.
	 */
	public  TableEvent ReadEventFromServer(String strGUID)
	{
		TableEvent pRet = null;
		
			  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
		 	  params.add(new BasicNameValuePair("id", String.valueOf(m_pOwner.getID())));
		 	  params.add(new BasicNameValuePair("phone", m_pOwner.getFullPhone()));
		 	  params.add(new BasicNameValuePair("guid", strGUID));
		 	  String getUrl = getServerPath() + "getevent.php?unique=" + String.valueOf(System.currentTimeMillis());
				String strRet = Utilities.sendToUrl(getUrl, params, false, this, m_cd);
						
				if (!strRet.contains("<html"))
				{
					if (strRet.length() >= 10)
					{
						
						try {
						  
							
					    Document doc = XMLfunctions.XMLfromString(strRet);
					    if (doc == null)
					         	 return null;
					      NodeList nodes = doc.getElementsByTagName("event");
				     	 String strID;
				      	 String strOwner;
				      	 String strEventType;
				      	 String strEventName;
				      	 String strEventOrginaizer;
				      	 String strEventCard;
				      	 String strEventPWD;
				      	 String strEventPlace;
				      	 String strEventIsImage;
				      	 String strEventDate;
				      	String strEventLongitude;
				      	String strEventLatitude;
				      	String strLocationLink;
				      	String strUseBus;
				      	String strInvited;
				      	String strLang;
				      	String strPartner;
				      	String strPartner2;
		            	 for( int i=0; i < nodes.getLength();i++)
		            	 {
		   					Element element1 = (Element) nodes.item(i);
		   					

		   					   strID =  XMLfunctions.getValue(element1, "id"); 
		   					   strOwner =  XMLfunctions.getValue(element1, "ownerid"); 
		  					   strEventType =  XMLfunctions.getValue(element1, "eventType"); 
		  					   strEventName =  XMLfunctions.getValue(element1, "eventname");
		  					 try {
		  			  			int sLength = strEventName.length();
		  			  			 // A trailing '%' is cut from values longer than 10 characters
		  			  			 // before URL decoding, e.g. "Party%20at%" becomes "Party%20at"
		  			  			 // and then "Party at".
		  			  			 if (sLength > 10 && strEventName.charAt(sLength -1) == '%')
		  			  				 strEventName = strEventName.substring(0, strEventName.length() - 1);
		  			  			strEventName = URLDecoder.decode(strEventName,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}
		        			 
		  					   strEventOrginaizer =  XMLfunctions.getValue(element1, "eventorganizers"); 
		  					 try {
		  			  			int sLength = strEventOrginaizer.length();
		  			  			 if (sLength > 10 && strEventOrginaizer.charAt(sLength -1) == '%')
		  			  				strEventOrginaizer = strEventOrginaizer.substring(0, strEventOrginaizer.length() - 1);
		  						strEventOrginaizer = URLDecoder.decode(strEventOrginaizer,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}
		  					 
		  					   strEventDate = XMLfunctions.getValue(element1, "eventdate");
		  					   strEventCard =  XMLfunctions.getValue(element1, "eventcard"); 
		  					   try {
		  						 int sLength = strEventCard.length();
		  						 if (sLength > 10 && strEventCard.charAt(sLength -1) == '%')
		  							strEventCard = strEventCard.substring(0, strEventCard.length() - 1);
		  						strEventCard = URLDecoder.decode(strEventCard,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					  strEventIsImage =  XMLfunctions.getValue(element1, "isimage"); 
		  					   strEventPWD =  URLDecoder.decode(XMLfunctions.getValue(element1, "eventpassword")); 
		  					   strEventPlace =  XMLfunctions.getValue(element1, "eventplace");
		  					 try {
		  			  			int sLength = strEventPlace.length();
		  			  			 if (sLength > 10 && strEventPlace.charAt(sLength -1) == '%')
		  			  				strEventPlace = strEventPlace.substring(0, strEventPlace.length() - 1);
		  						strEventPlace = URLDecoder.decode(strEventPlace,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					   strEventLatitude =  XMLfunctions.getValue(element1, "Latitude"); 
		  					   strEventLongitude =  XMLfunctions.getValue(element1, "Longitude"); 
		  					   strLocationLink =  XMLfunctions.getValue(element1, "placelink");
		  					   strInvited =  XMLfunctions.getValue(element1, "invitedlist"); 
		  					 try {
		  			  			int sLength = strLocationLink.length();
		  			  			 if (sLength > 10 && strLocationLink.charAt(sLength -1) == '%')
		  			  				strLocationLink = strLocationLink.substring(0, strLocationLink.length() - 1);
		  						strLocationLink = URLDecoder.decode(strLocationLink,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					   strLang  =  XMLfunctions.getValue(element1, "lang"); 
		  					   strUseBus  =  XMLfunctions.getValue(element1, "bus"); 
		  					   strPartner  =  XMLfunctions.getValue(element1, "partner"); 
		  					   strPartner2  =  XMLfunctions.getValue(element1, "partner2"); 
		  					
		  					int nLanguage = 0;
		  					if (strLang.length() > 0)
		  						nLanguage = Integer.parseInt(strLang);
		  					int iBus = 0;
		  					if (strUseBus.length() > 0)
		  					    iBus = Integer.parseInt(strUseBus);
		  					      int nID = 0;  
		  					      if (strID.length() > 0)
		  						  nID = Integer.parseInt(strID);
		  					      // An event without a positive id or owner id ends the whole read
		  					      // with null.
		  					      if (nID < 1)
		  					    	  return null;
		  					      int nOwner = 0; 
		  					      if (strOwner.length() > 0)
		  						  nOwner = Integer.parseInt(strOwner);
		  					      if (nOwner < 1)
		  					    	  return null;
		  					 int iType = 0;
		  					 if (strEventType.length() > 0)
		  					 iType = Integer.parseInt(strEventType);
		  					 double dLatitude = 0;
		  					if (strEventLatitude.length() > 0)
		  					  dLatitude = Double.parseDouble(strEventLatitude);
		  					 double dLongitude = 0;
		  					if (strEventLongitude.length() > 0)
		  					  dLongitude = Double.parseDouble(strEventLongitude);
		  					long lDate = 0;
		  					if (strEventDate.length() > 0)
		  					   lDate = Long.parseLong(strEventDate);
		  					   String strPath =  "";
		  					   // An isimage value of 1 sets the picture path to ownerid/GUID.jpg.
		  					   if (strEventIsImage.length() > 0)
		  					    if (Integer.parseInt(strEventIsImage) == 1)
		  					    	strPath = strOwner + "/" +  strGUID +".jpg";
		  						pRet = new TableEvent();
		  					   pRet.SetId(nID);
		  					   pRet.setGUID(strGUID);
		  					   pRet.SetType(iType);
		  					   pRet.setName(strEventName);
		  					   pRet.setOrginazer(strEventOrginaizer);
		  					   pRet.SetDate(lDate);
		  					   pRet.setCard(strEventCard);
		  					   pRet.setPicture(strPath);
		  					   pRet.setPassword(strEventPWD);
		  					   pRet.setPlaceName(strEventPlace);
		  					   pRet.setLatitude(dLatitude);
		  					   pRet.setLongitude(dLongitude);
		  					   pRet.setYoutubeLink("");
		  					   pRet.setLocationLink(strLocationLink);
		  					   pRet.setLanguage(nLanguage);
		  					   pRet.setUseBus(iBus);
		  					   pRet.setPartner(strPartner);
		  					   pRet.setPartner2(strPartner2);
		  					   // The invited list is split on commas and empty items are skipped,
		  					   // so "a,,b" adds a and b.
		  					   for (String strPhone : strInvited.split(","))
		  						   if (!strPhone.isEmpty())
		  							   pRet.addInvitedToList(strPhone);
		            	 } 
							} catch (NumberFormatException e) {
							}
					}
				}
				return pRet;
	}
	

	/**
	 * Returns the decoded password of the last event element in the reply, or "" when the reply is
	 * HTML, shorter than 4 characters or unparsable.
	 */
	public  String ReadPasswordFromServer(String strGUID)
	{
		String strRet = "";
		
			  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
		 	  params.add(new BasicNameValuePair("id", String.valueOf(m_pOwner.getID())));
		 	  params.add(new BasicNameValuePair("phone", m_pOwner.getFullPhone()));
		 	  params.add(new BasicNameValuePair("guid", strGUID));
		 	  String getUrl = getServerPath() + "getpassword.php?unique=" + String.valueOf(System.currentTimeMillis());
				String strR2 = Utilities.sendToUrl(getUrl, params, false, this, m_cd);
						
				if (!strR2.contains("<html"))
				{
					if (strR2.length() >= 4)
					{
						
						try {
						  
							
					    Document doc = XMLfunctions.XMLfromString(strR2);
					    if (doc == null)
					         	 return "";
					      NodeList nodes = doc.getElementsByTagName("event");
				      	 String strEventPWD;
		            	 for( int i=0; i < nodes.getLength();i++)
		            	 {
		   					Element element1 = (Element) nodes.item(i);
		   					 
		   					   strEventPWD =  XMLfunctions.getValue(element1, "eventpassword");
		   					 try {
		   						strEventPWD = URLDecoder.decode(strEventPWD,"UTF-8");
		   					 } catch (UnsupportedEncodingException e1) {
		   						e1.printStackTrace();
		   					 }
		  					 strRet = strEventPWD;
		            	 }
							} catch (NumberFormatException e) {
							}
					}
				}
				return strRet;
	}
	

	/**
	 * bAddToDB chooses between the endpoint for the owner's own events and the one for events
	 * shared with the owner, and it also sets each event's isOwner flag. Only the owner's-events
	 * path clears m_pTableEvents first, so shared events are appended to what is already there.
	 */
	public void ReadEventsFromServer( boolean bAddToDB)
	{
			  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		 	  params.add(new BasicNameValuePair("id", String.valueOf(m_pOwner.getID())));
		 	  params.add(new BasicNameValuePair("phone", m_pOwner.getFullPhone()));
		 	  String getUrl;
		 	  if  (bAddToDB)
		 	    getUrl = getServerPath() + "getallevents.php?unique=" +String.valueOf(System.currentTimeMillis());
		 	 else
		 	   getUrl = getServerPath() + "getallparentsevents.php?unique=" +String.valueOf(System.currentTimeMillis());	
				String strRet = Utilities.sendToUrl(getUrl, params, false, this, m_cd);
						
				if (!strRet.contains("<html"))
				{
					if (strRet.length() >= 10)
					{
						
         				try {

						  if (bAddToDB && m_pTableEvents != null && m_pTableEvents.size() > 0)
						      m_pTableEvents.clear();
					    Document doc = XMLfunctions.XMLfromString(strRet);
					    if (doc == null)
					         	 return;
					      NodeList nodes = doc.getElementsByTagName("event");
				     	 String strID;
				     	String strGUID;
				      	 String strOwner;
				      	 String strEventType;
				      	 String strEventName;
				      	 String strEventOrginaizer;
				      	 String strEventCard;
				      	 String strEventPWD;
				      	 String strEventPlace;
				      	 String strEventIsImage;
				      	 String strEventDate;
				      	String strEventLongitude;
				      	String strEventLatitude;
				      	String strLocationLink;
				      	String strUseBus;
				      	String strInvited;
				      	String strLang;
				      	String strPartner;
				      	String strPartner2;
		            	 for( int i=0; i < nodes.getLength();i++)
		            	 {
		   					Element element1 = (Element) nodes.item(i);
		   					

		   					   strID =  XMLfunctions.getValue(element1, "id"); 
		   					   strOwner =  XMLfunctions.getValue(element1, "ownerid"); 
		  					   strGUID =  XMLfunctions.getValue(element1, "eventuniqid");
		  					   strEventType =  XMLfunctions.getValue(element1, "eventType"); 
		  					   strEventName =  XMLfunctions.getValue(element1, "eventname");
		  					 try {
		  			  			int sLength = strEventName.length();
		  			  			 if (sLength > 10 && strEventName.charAt(sLength -1) == '%')
		  			  				 strEventName = strEventName.substring(0, strEventName.length() - 1);
		  						strEventName = URLDecoder.decode(strEventName,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}
		        			 
		  					   strEventOrginaizer =  XMLfunctions.getValue(element1, "eventorganizers"); 
		  					   if (strEventOrginaizer.length() > 10 && strEventOrginaizer.charAt(strEventOrginaizer.length() -1) == '%')
		  						   strEventOrginaizer = strEventOrginaizer.substring(0, strEventOrginaizer.length() - 1);
		  					   strEventOrginaizer =  URLDecoder.decode(strEventOrginaizer); 
		  					 
		  					   strEventDate = XMLfunctions.getValue(element1, "eventdate");
		  					   strEventCard =  XMLfunctions.getValue(element1, "eventcard"); 
		  					   try {
		  						 int sLength = strEventCard.length();
		  						 if (sLength > 10 && strEventCard.charAt(sLength -1) == '%')
		  							strEventCard = strEventCard.substring(0, strEventCard.length() - 1);
		  						strEventCard = URLDecoder.decode(strEventCard,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					  strEventIsImage =  XMLfunctions.getValue(element1, "isimage"); 
		  					   strEventPWD =  XMLfunctions.getValue(element1, "eventpassword");
		  					 try {
		  						strEventPWD = URLDecoder.decode(strEventPWD,"UTF-8");
		  					}catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					   strEventPlace =  XMLfunctions.getValue(element1, "eventplace");
		  					 try {
		  			  			int sLength = strEventPlace.length();
		  			  			 if (sLength > 10 && strEventPlace.charAt(sLength -1) == '%')
		  			  				strEventPlace = strEventPlace.substring(0, strEventPlace.length() - 1);
		  						strEventPlace = URLDecoder.decode(strEventPlace,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.getMessage();
		  			  		}

		  					   strEventLatitude =  XMLfunctions.getValue(element1, "Latitude"); 
		  					   strEventLongitude =  XMLfunctions.getValue(element1, "Longitude"); 
		  					   strLocationLink =  XMLfunctions.getValue(element1, "placelink");
		  					 try {
		  			  			int sLength = strLocationLink.length();
		  			  			 if (sLength > 10 && strLocationLink.charAt(sLength -1) == '%')
		  			  				strLocationLink = strLocationLink.substring(0, strLocationLink.length() - 1);
		  						strLocationLink = URLDecoder.decode(strLocationLink,"UTF-8");
		  			  		} catch (UnsupportedEncodingException e1) {
		  			  			e1.printStackTrace();
		  			  		}

		  					   strInvited =  XMLfunctions.getValue(element1, "invitedlist"); 
		  					      int nID = 0;  
		  					      if (strID.length() > 0)
		  						  nID = Integer.parseInt(strID);
		  					      // An element without a positive id or owner ends the read,
		  					      // keeping any events already added in this call.
		  					      if (nID < 1)
		  					    	  return;
		  					      int nOwner = 0; 
		  					      if (strOwner.length() > 0)
		  						  nOwner = Integer.parseInt(strOwner);
		  					      if (nOwner < 1)
		  					    	  return;
		  					   strLang  =  XMLfunctions.getValue(element1, "lang"); 
		  					   strUseBus  =  XMLfunctions.getValue(element1, "bus"); 
		  					   strPartner  =  XMLfunctions.getValue(element1, "partner"); 
		  					   strPartner2  =  XMLfunctions.getValue(element1, "partner2"); 
		  					int nLanguage = 0;
		  					if (strLang.length() > 0)
		  						nLanguage = Integer.parseInt(strLang);
		  					int iBus = 0;
		  					if (strUseBus.length() > 0)
		  					    iBus = Integer.parseInt(strUseBus);
		  					 int iType = 0;
		  					 if (strEventType.length() > 0)
		  					 iType = Integer.parseInt(strEventType);
		  					 double dLatitude = 0;
		  					if (strEventLatitude.length() > 0)
		  					  dLatitude = Double.parseDouble(strEventLatitude);
		  					 double dLongitude = 0;
		  					if (strEventLongitude.length() > 0)
		  					  dLongitude = Double.parseDouble(strEventLongitude);
		  					long lDate = 0;
		  					if (strEventDate.length() > 0)
		  					   lDate = Long.parseLong(strEventDate);
		  					   String strPath =  "";
		  					   if (strEventIsImage.length() > 0)
		  					    if (Integer.parseInt(strEventIsImage) == 1)
		  					    	strPath = strOwner + "/" +  strGUID  +".jpg";
		  					   
		  					 TableEvent pEvent = new TableEvent();
		  					   pEvent.SetId(nID);
		  					   pEvent.setGUID(strGUID);
		  					   pEvent.SetType(iType);
		  					   pEvent.setName(strEventName);
		  					   pEvent.setOrginazer(strEventOrginaizer);
		  					   pEvent.SetDate(lDate);
		  					   pEvent.setCard(strEventCard);
		  					   pEvent.setPicture(strPath);
		  					   pEvent.setPassword(strEventPWD);
		  					   pEvent.setPlaceName(strEventPlace);
		  					   pEvent.setLatitude(dLatitude);
		  					   pEvent.setLongitude(dLongitude);
		  					   pEvent.setYoutubeLink("");
		  					   pEvent.setLocationLink(strLocationLink);
		  					   pEvent.setLanguage(nLanguage);
		  					   pEvent.setUseBus(iBus);
		  					   pEvent.setPartner(strPartner);
		  					   pEvent.setPartner2(strPartner2);
		  					   for (String strPhone : strInvited.split(","))
		  						   if (!strPhone.isEmpty())
		  							   pEvent.addInvitedToList(strPhone);
		  					 if  (bAddToDB)
		  						 pEvent.setIsOwner(true);
		  					 else
		  						pEvent.setIsOwner(false);
		  					 m_pTableEvents.add(pEvent);
		            	 } 
							} catch (NumberFormatException e) {
							}
					}
				}
	}
	
	/**
	 * Success requires a reply that is exactly the single character "0"; any other reply,
	 * including HTML, returns false.
	 */
	public boolean RemoveEventFromServer(String GUID)
	{
		
			  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
		 	  params.add(new BasicNameValuePair("id", String.valueOf(m_pOwner.getID())));
		 	  params.add(new BasicNameValuePair("phone", m_pOwner.getFullPhone()));
		 	  params.add(new BasicNameValuePair("key", GUID));
		 	  String getUrl = getServerPath() + "deleteevent.php?unique=" + String.valueOf(System.currentTimeMillis());
				String strRet = Utilities.sendToUrl(getUrl, params, false, this, m_cd);
						
				if (!strRet.contains("<html"))
				{
					if (strRet.length() == 1)
					{
								int iRet = Integer.valueOf(strRet);
								if (iRet == 0)
									return true;
					}
				}
	      return false;
	      
	}

	/**
	 * Linear search on GUID ignoring case; each stored event must have a non-null GUID.
	 */
	public TableEvent FindEvent(String pKey) 
	{
		int iSize = m_pTableEvents.size();
		for(int i=0;i<iSize;i++)
    	 {
    		TableEvent pInfo = m_pTableEvents.get(i);
    		String keyInfo = pInfo.getGUID();
    		if (keyInfo.compareToIgnoreCase(pKey) == 0)
    		{
    			return pInfo;
    		}
    	}
		return null;
	}
	/**
	 * Replaces only the first event whose GUID matches; the return value is null in every case.
	 */
	public TableEvent UpdateEvent(String pKey, TableEvent pEvent) 
	{
		for (int i=0;i<m_pTableEvents.size(); i++)
		 {
			 TableEvent pInfo = m_pTableEvents.get(i);
			 if (pInfo.getGUID().compareToIgnoreCase(pKey) == 0)
			 {
					m_pTableEvents.set(i, pEvent);
			          break;
			 }
		 }
			
        return null;
	}
	/**
	 * Removes the first matching event from the list; with bRemoveFromServer set, the server
	 * delete is sent first and its result is ignored.
	 */
	public void DeleteEvent(String pKey, boolean bRemoveFromServer) 
	{
		for (int i=0;i<m_pTableEvents.size(); i++)
		 {
			TableEvent pInfo = m_pTableEvents.get(i);
			 if (pInfo.getGUID().compareToIgnoreCase(pKey) == 0)
			 {
				  if (bRemoveFromServer)
				     RemoveEventFromServer(pKey);
					m_pTableEvents.remove(i);
			          break;
			 }
		 }
		
	}
	
//Load the "don't show again" rate flag
	public boolean readRatePrefs() {
		boolean bRet = false;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			bRet = sp.getBoolean("rate_dontshowagain", false);
		} catch (Exception ex) {
		}
		return bRet;
	}

//Save the rate flag
	public void saveRatePrefs(boolean bValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("rate_dontshowagain", bValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	//Load the rate launch count
	public long readRateCountPrefs() {
		long iRet = 0;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			iRet = sp.getLong("rate_launch_count", 0);
		} catch (Exception ex) {
		}
		return iRet;
	}

//Save the rate launch count
	public void saveRateCountPrefs(long lValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("rate_launch_count", lValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	//Load the rate date
	public long readRateDatePrefs() {
		long iRet = 0;
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			iRet = sp.getLong("rate_date", 0);
		} catch (Exception ex) {
		}
		return iRet;
	}

//Save the rate date
	public void saveRateDatePrefs(long lValue) {
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("rate_date", lValue);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	//Load the banner id
	public static String readBannerPrefs(int nNumber) {
		// When the stored value is missing or empty, the built-in default string is returned
		// instead.
		String strRet = "ca-app-pub-0000000000000000/0000000000";
		String strRet2 = "ca-app-pub-0000000000000000/0000000000";
		try {  
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			strRet2 = sp.getString("banner" + String.valueOf(nNumber), strRet);
		} catch (Exception ex) {
		}
		if (strRet2 != null && !strRet2.isEmpty())
			return strRet2;
		return strRet;
	}

//Save the banner ids
							   public static  void saveBannerPrefs(String strValue, String strValue2) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("banner1", strValue);
			edit.putString("banner2", strValue2);
			edit.commit();
		} catch (Exception ex) {
		}
	}
	
	  /**
	   * Runs the request on a new thread, retrying once if the reply contains
	   * Utilities.CONNECT_ERROR. Only non-HTML replies containing "xml" are parsed, and each
	   * banner element overwrites the values that readBannerPrefs(1) and readBannerPrefs(2) read.
	   */
	  public void GetBannersDetails()
	  {
		  final EshurimApp app = this;
		  	 Thread socketThread = new Thread(){  
		  		public void run(){
		  			  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
		  		 	  params.add(new BasicNameValuePair("ownerid", String.valueOf(m_pOwner.getID())));
		  		 	  String getUrl = getServerPath() + "getbanners.php?unique=" + String.valueOf(System.currentTimeMillis());
		  				String strRet = Utilities.sendToUrl(getUrl, params, false, app, m_cd);
		  				if (strRet.length() > 0 && strRet.contains(Utilities.CONNECT_ERROR))
		  					strRet = Utilities.sendToUrl(getUrl, params, false, app, m_cd);
		  				if (strRet.length() > 0 && !strRet.contains("<html"))
		  				{
		  			    	if (strRet.contains("xml"))
		  			    	{
		  			    		try {
		  				     Document doc = XMLfunctions.XMLfromString(strRet);
		  				     if (doc != null)
		  				     {
		  				      NodeList nodes = doc.getElementsByTagName("banner");
			            	   for( int i=0; i < nodes.getLength();i++)
				               {
			   				      Element element = (Element) nodes.item(i);
			   				      String strBanner1 = XMLfunctions.getValue(element, "banner1");
			   				      String strBanner2 = XMLfunctions.getValue(element, "banner2");
			   				      EshurimApp.saveBannerPrefs(strBanner1, strBanner2);
				               }
		  				     } // if (doc != null)
		  		    		} catch (Exception e) {
							}
		  			    	}
		  				}

		  	}
		  	   };
		  			    	
		  	   socketThread.start(); 

	  }
	  
	  /**
	   * Normalises the phone before sending: separators are stripped and the international form is
	   * tried first. Failing that, with a known prefix the '+' is dropped, and a number not
	   * already starting with the prefix loses its leading zeros and gets the prefix in front,
	   * e.g. prefix "+972" and "054-1234567" give "972541234567".
	   */
	  public void openWhatsApp(Activity pActivity, String strPhone, TableEvent pEvent, String strLink)
	  {
		  strPhone = PhoneNumberUtils.stripSeparators(strPhone);
		  String strTemp = "";
		  if (!strPhone.isEmpty())
			strTemp = GetIntenationalPhone(strPhone); 
		  if (strTemp.isEmpty() && !strPhone.isEmpty() && !m_strCountryZipCode.isEmpty())
		  {
			  String strZip = m_strCountryZipCode.replace("+", "");
			  strTemp = strPhone.replace("+", "");
			  if (!strTemp.startsWith(strZip))
			  {
				  while (strTemp.length() > 0 && strTemp.charAt(0) == '0')
					  strTemp = strTemp.substring(1);
				  strTemp = strZip + strTemp;
			  }
		  }
		  strPhone = strTemp;
	    strPhone = strPhone.trim();
	    if (strPhone.isEmpty())
	    {
	     
	        // With no usable phone, the link is shared through the messaging app without a
	        // recipient, but only when an event is given; the getPackageInfo call throws if that
	        // app is missing, which leads to the toast.
	        if (pEvent != null)
	        {
	            PackageManager pm = getPackageManager();
	            try {

	                Intent waIntent = new Intent(Intent.ACTION_MAIN);

	                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
	                //Check if package exists or not. If not then code 
	                //in catch block will be called
	                waIntent.setAction(Intent.ACTION_SEND);
	                waIntent.setType("text/plain");
	                waIntent.putExtra(Intent.EXTRA_TEXT, strLink);
	            	waIntent.putExtra("jid", "@s.whatsapp.net");
	                waIntent.setPackage("com.whatsapp");
	                pActivity.startActivity(waIntent);

	            } catch (NameNotFoundException e) {
	                Toast.makeText(pActivity, "WhatsApp not Installed",
	                        Toast.LENGTH_SHORT).show();
	            }
	        }

	    }
	    else
	    {
		    strPhone = strPhone.trim().replace("+", "");
	        try {
	             Intent sendIntent = new Intent(Intent.ACTION_MAIN); 
	             sendIntent.setAction(Intent.ACTION_SEND);
                 sendIntent.setType("text/plain");
                 sendIntent.putExtra(Intent.EXTRA_TEXT, strLink);
	            String strTo = strPhone + "@s.whatsapp.net";
		            sendIntent.putExtra("jid", strTo);
	            sendIntent.setPackage("com.whatsapp");
	            pActivity.startActivity(sendIntent);                   

	        }catch(Exception e)
	        {

				 Intent intent = new Intent(Intent.ACTION_SEND);
				  intent.setType("text/plain");
				  intent.putExtra(Intent.EXTRA_TEXT, strLink); 
				  pActivity.startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_link)));

	        }
	    }
	    
	    
	  }
	  
	
	/**
	 * Any earlier add-type dialog is dismissed before the new one is built; Hebrew sets
	 * right-aligned body text, and other languages left-aligned.
	 */
	public void getIsUseCustomEvent(Context pContext)
	{
		if (mpAlertAddTypeDialog != null)
		 {
			 mpAlertAddTypeDialog.dismiss();
			 mpAlertAddTypeDialog	= null;
		 }
 	 LayoutInflater li = LayoutInflater.from(pContext);
														
	View promptsView = li.inflate(R.layout.add_type_dlg, null);

	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(pContext);

	alertDialogBuilder.setView(promptsView);

	String strTitle1 = getResources().getString(R.string.add_type_quick);
	String strTBody1 = getResources().getString(R.string.add_type_quick2);
	TextView textViewQ1 = (TextView) promptsView.findViewById(R.id.textQuick1);
	 textViewQ1.setText(strTitle1);
	 TextView textViewQ2 = (TextView) promptsView.findViewById(R.id.textQuick2);
	 textViewQ2.setText(strTBody1);
     
	String strTitle2 = getResources().getString(R.string.add_type_custom);
	String strTBody2 = getResources().getString(R.string.add_type_custom2);
	TextView textViewC1 = (TextView) promptsView.findViewById(R.id.textCustom1);
	textViewC1.setText(strTitle2);
	 TextView textViewC2 = (TextView) promptsView.findViewById(R.id.textCustom2);
	 textViewC2.setText(strTBody2);

	 if (m_strLanguage.compareToIgnoreCase("he") == 0)
	 {
		 textViewQ2.setGravity(Gravity.RIGHT);
		 textViewC2.setGravity(Gravity.RIGHT);
	 }
	 else
	 {
		 textViewQ2.setGravity(Gravity.LEFT);
		 textViewC2.setGravity(Gravity.LEFT);
	 }
	 
	String strButton1 = getResources().getString(R.string.add_type_quick_btn);
	String strButton2 = getResources().getString(R.string.add_type_custom_btn);
	 
	Button quickButton1 = (Button) promptsView.findViewById(R.id.quickButton1);
	quickButton1.setText(strButton1);
       Button customButton = (Button) promptsView.findViewById(R.id.customButton);
       customButton.setText(strButton2);
  
  mpAlertAddTypeDialog = alertDialogBuilder.create();
  // show it
  mpAlertAddTypeDialog.show();
	}
	
	/**
	 * Asks Firebase for the instance id asynchronously; a failed task or empty token is ignored.
	 * The owner is read again inside the callback, so registration happens only if one still
	 * exists then.
	 */
	public void getToken()
	{
		FirebaseInstanceId.getInstance().getInstanceId()
               .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                   @Override
                   public void onComplete(@NonNull Task<InstanceIdResult> task) {
                       if (!task.isSuccessful()) {
                            return;
                       }

                       // Get new Instance ID token
                       String token = task.getResult().getToken();

                	   if (token.length() > 0 && m_pOwner != null)
                	   {
                		   id = m_pOwner.getID();
                		   name = m_pOwner.getName();
		              	   phone = m_pOwner.getFullPhone();
		             	   password = m_pOwner.getPassword();
                		   doRegister(mAppContext, Integer.toString(m_pOwner.getID()), m_pOwner.getName(), m_pOwner.getFullPhone(), m_pOwner.getEmail(), m_pOwner.getPassword(), token);
                	   }

                   }
               });
	  }


	/**
	 * Registers a token supplied by the caller right away, using the same owner checks and static
	 * field updates as getToken.
	 */
	public void setToken(String token)
	{
		if (token.length() > 0 && m_pOwner != null)
		{
			id = m_pOwner.getID();
			name = m_pOwner.getName();
        	phone = m_pOwner.getFullPhone();
          	password = m_pOwner.getPassword();
			doRegister(this,  Integer.toString(m_pOwner.getID()), m_pOwner.getName(), m_pOwner.getFullPhone(), m_pOwner.getEmail(), m_pOwner.getPassword(), token);
		}
	}
	
	   /**
	    * The '+' is removed from the phone before posting. The password sent is the static
	    * password field, which callers fill before calling. The token is recorded in
	    * g_strGoogleRegId only when the server reply is empty.
	    */
	   public  void doRegister(final Context context, final String ownerid, final String name, final String phone, final String strEmail, final String strPassword, String regId) 
	    {

		   String strPhone = phone;
			strPhone = strPhone.replace("+", "");
   			String getUrl = getServerPath() + "register.php?unique=" + String.valueOf(System.currentTimeMillis());
		 	  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(6);
		 	  params.add(new BasicNameValuePair("regId", regId));
		 	  params.add(new BasicNameValuePair("ownerid", ownerid));
		 	  params.add(new BasicNameValuePair("name", name));
		 	  params.add(new BasicNameValuePair("password", password));
		 	  params.add(new BasicNameValuePair("phone", strPhone));
			  params.add(new BasicNameValuePair("email", strEmail));
				String strRet = Utilities.sendToUrl(getUrl, params, false, context, m_cd);
				if (strRet.length() == 0)
				     g_strGoogleRegId = regId;
				
	    }
	   
	   /**
	    * Posts the token to the unregister endpoint; the reply is not checked.
	    */
	   public  void doUnregister(final Context context, String regId) 
	    {	
		  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
		 	  params.add(new BasicNameValuePair("regId", regId));

	    		 	  String getUrl = getServerPath() + "unregister.php?unique=" + String.valueOf(System.currentTimeMillis());
				Utilities.sendToUrl(getUrl, params, false, context, m_cd);
			
	    }
	   
		private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The intent must carry extras. Messages marked "all" are always shown, and others
				// only while mbSupperMode is on; a wake lock is held while the toast is raised.
				boolean bIsSupper = intent.getExtras().getBoolean("all");
				if (!bIsSupper && !mbSupperMode)
					return;
				String message = intent.getExtras().getString("message");
				WakeLocker.acquire(getApplicationContext());
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				WakeLocker.release();
			}

		};
		
		public void GetFastLocation()
		{
			// Requests one location fix; the callback here does nothing with the result.
			SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {
			    @Override public void onNewLocationAvailable(GPSCoordinates loc) {}
			});
		}
		
	       /**
	        * Checks storage, both location permissions and boot-completed. Any that are missing
	        * are requested together under REQUEST_ID_MULTIPLE_PERMISSIONS and false is returned,
	        * with the answer arriving in the activity's permission callback; true means all four
	        * were already granted.
	        */
	       public boolean checkAndRequestPermissions(Activity pActivity) {
	    	   
	    	    int writeExternalStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	    int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
	    	    int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
	    	    int bootFinished = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED);

	    	    List<String> listPermissionsNeeded = new ArrayList<>();

	    	    if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
	    	        listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	    }
	    	    if (fineLocation != PackageManager.PERMISSION_GRANTED) {
	    	        listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
	    	    }
	    	    if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
	    	        listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	    	    }
	    	    if (bootFinished != PackageManager.PERMISSION_GRANTED) {
	    	        listPermissionsNeeded.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
	    	    }
	    	    if (!listPermissionsNeeded.isEmpty()) {
	    	        ActivityCompat.requestPermissions(pActivity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
		    	        return false;
	    	    }

	    	    return true;
	    	}
		  
		  
		  /**
		   * Base URL for card pages; ShowNotification appends eventtable.php and its query
		   * parameters to it.
		   */
		  public static String getCardsPath() 
			 {
			     return "http://www.app-server.example/cards/";  
			 }
		  
		  public static String getLicensePath() 
			 {
			     return "http://www.app-server.example/license/";  
			 }
		  
		  /**
		   * Base URL of the service scripts, such as register.php, getevent.php and
		   * getbanners.php, that the request methods here call.
		   */
		  public static String getServerPath()
			 {
				 return "https://www.app-server.example/service/";
			 }
		  
		  public String getProversionURL() 
			 {
				return "https://play.google.com/store/apps/details?id=com.eshurim.lite"; 
			 }
		  
		  /**
		   * Fixed splash id that ReportStatistics sends as the id parameter.
		   */
		  public int getSplashID() 
			 {
				  return 1;
			 }
		  
		  public String getSplashPath()
		  {
			  return "http://www.app-server.example/cards/splash.php";
		  }
		  
		  /**
		   * Statistics endpoint; ReportStatistics sends nothing if this path is shorter than four
		   * characters.
		   */
		  public String getStatisticPath()
		  {
			  return "http://www.app-server.example/cards/stats.php";
		  }
}
