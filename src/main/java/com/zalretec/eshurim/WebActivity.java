/*
 * Shows server pages in a WebView and turns links that carry special markers into native actions:
 * opening an edit page, sending a reminder or card link through WhatsApp, reloading, or handing
 * the link to another app. onCreate reads the start URL, a table flag and a guid from the
 * launching intent, adds a banner ad and loads the start page. myWebClient then records loading
 * state and back/forward availability and, after one retry, shows an inline error page. In table
 * mode an add panel leads through a READ_CONTACTS permission check to ContactsActivity (request
 * 103). The chosen contacts are reduced to national-format numbers, posted to the server on a
 * background thread, and the start page is reloaded afterwards.
 */
package com.zalretec.eshurim;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eshurim.lite.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class WebActivity extends Activity implements View.OnClickListener {
	WebView web;
	final Activity activity = this;
	final Context context = this;
	/**
	 * Static, so it is set once when the class loads and shared by every instance of this screen.
	 */
	static String m_strTime = String.valueOf(System.currentTimeMillis());

	public static ConnectionDetector m_cd = null;

	/**
	 * Refreshed by onPageFinished and read by btnBack_Click, so the button acts on the history of
	 * the last finished page.
	 */
	boolean	m_bCanBack = false;
	// widgets
	public static ProgressDialog m_pProgressDialog;
	/**
	 * Allows exactly one reload of a failing URL; it is cleared after that reload or when a page
	 * other than about:blank finishes, so later failures go straight to the error page.
	 */
	boolean	m_bRetry = true;
	boolean	m_bCanForward = false;
	static Context	m_context = null;
	/**
	 * m_strCurrentURL is compared with m_strStartURL in onKeyDown to tell whether the start page
	 * is showing.
	 */
	String m_strStartURL = "", m_strCurrentURL = ""    ;
	public static String 	strUrlRtn = null;
	AdView mAdView = null;
	AdRequest adRequest = null;
    /**
     * Becomes true when m_context was already set, which only happens if an earlier instance of
     * this screen ran onCreate.
     */
    public static boolean	m_bExist = false;
	private EshurimApp app;
	Intent m_data = null;
	/**
	 * In table mode the addView panel is shown; otherwise it is removed from the layout.
	 */
	boolean	m_bTable = false;
	String m_sGUID = "";

	public static boolean	m_bInLoading = false;
	private ProgressDialog simpleWaitDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView or Android throws; it enables the
		// title-bar progress that onProgressChanged updates.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_web);
		app = (EshurimApp) this.getApplication();

		//*** bundle extras
		m_data = getIntent();
		//*** just another screen open
		if (m_context != null)
			m_bExist = true;
		m_strStartURL = "http://www.cards.example";
		if (m_data != null) {
			// When the intent carries no "link" extra, the fallback URL above stays.
			if (m_data.hasExtra("link"))
				m_strStartURL = m_data.getStringExtra("link");
			// Defaults to false when the intent has no "table" extra.
			m_bTable = m_data.getBooleanExtra("table",false);
			// Stays null when the "guid" extra is absent; the value is later sent as the "guid"
			// server parameter.
			m_sGUID = m_data.getStringExtra("guid");
		}
		m_strCurrentURL = m_strStartURL;
		LinearLayout li = (LinearLayout) findViewById(R.id.addView);
		// GONE frees the panel's space, unlike the INVISIBLE used when an edit link is followed.
		if (!m_bTable) {
			li.setVisibility(View.GONE);
		}
		// Assigned after the m_bExist check, so that check only sees an earlier instance.
		m_context = this;
		m_cd = new ConnectionDetector(this);
		mAdView = new AdView(context);
		mAdView.setAdSize(AdSize.BANNER);
		String s = EshurimApp.readBannerPrefs(2);
		mAdView.setAdUnitId(s);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.adView123);
		layout.addView(mAdView);
		// Built once and reused by each onResume.
		adRequest = new AdRequest.Builder().build();
		web = (WebView)findViewById(R.id.webview01);
		// Kept hidden until onPageFinished makes it visible, so a half-loaded page is not shown.
		web.setVisibility(View.INVISIBLE);
		web.setWebViewClient(new myWebClient());
  		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		web.getSettings().setJavaScriptEnabled(true);
		// File access and file-URL cross-access are turned off for pages in this WebView.
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setAllowFileAccessFromFileURLs(false);
		web.getSettings().setAllowUniversalAccessFromFileURLs(false);
		web.loadUrl(m_strStartURL);
		web.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only a long press on an image inside a link asks for the link details; every
				// long press is consumed by returning true.
				if (web.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					// if the long pressed item was a linked image
					Message m = mHandler.obtainMessage(); // creating a Handler to process the request.
					web.requestFocusNodeHref(m); // the link details are delivered to mHandler
				}
				return true;
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// show loading title and progress
				activity.setTitle("Loading...");
				// Window progress runs from 0 to 10000, so WebView's 0–100 is multiplied by 100;
				// for example 45 becomes 4500.
				activity.setProgress(progress * 100);
				//*** Return the app name after finish loading
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}

			@Override
			public boolean onJsTimeout() {
				return true;
			}

			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {

			}

			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (m_cd != null && !m_cd.isConnectingToInternet())
				return;
		}
	};
	//*****************************************
	@Override
	protected void onResume() {
		// Loads a new ad each time the screen resumes, including the first time after onCreate.
		mAdView.loadAd(adRequest);
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	//*****************************************
	
	public class myWebClient extends WebViewClient
	{
	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Static, so it reflects the most recent page event of any instance.
	    	m_bInLoading = true;
	        super.onPageStarted(view, url, favicon);
	    }

	    @Override
		public void onPageFinished(WebView view, String url) {
	    	//--------------------------------------
	    	//*** remember if can go back for later
	    	//--------------------------------------
			if (web.canGoBack()) 
				m_bCanBack = true;
			else
				m_bCanBack = false;
			if (web.canGoForward())
				m_bCanForward = true;
			else
				m_bCanForward = false;
			m_bInLoading = false;
			// A blank page is shown without the title checks or the retry logic.
			if (url.contains("about:blank")) {
				view.clearView();
				web.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
			else {
			    String strTitle = view.getTitle();
			    //**********************************************
			    //   no connection  - network error page
			    //**********************************************
			    if (strTitle != null && strTitle.equalsIgnoreCase("zalretec") &&
						strTitle.equalsIgnoreCase("eshurim") &&
						strTitle.equalsIgnoreCase("נטבוקס")) {
			    	view.clearView();
			    	if (m_bRetry) {
			    		m_bRetry = false;
				    	web.stopLoading();
				    	web.loadUrl(url);
						super.onPageFinished(view, url);
			    		return;
			    	}
					String strErr =
							"<html><title>eshurim</title><body bgcolor=\"#DCE6F4\"><center>" +
									"<TABLE  dir=rtl width=\"100%\" cellpadding=0 border=0 align=center valign=middle bgcolor=\"#DCE6F4\" >" +
							"<tr><td align=center><font style=\"display: inline; font-family:Tahoma; color:red;font-weight: bold;font-size: 24px;\">  Connection failed! </font></td></tr>" +
							"<tr><td align=center><font style=\"display: inline; font-family:Tahoma; color:black;font-weight: bold;font-size: 22px;\">  No connection </font></td></tr>" +
					"</table></body></html>";
					view.loadDataWithBaseURL(null, strErr, "text/html", "utf-8", null);
			    	web.setVisibility(View.VISIBLE);
		    		m_bCanBack = false;
			    }
				// The view is shown whatever the title check decided.
				web.setVisibility(View.VISIBLE);
			    m_bRetry = false;
		        super.onPageFinished(view, url);
			}
	    }

	    @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// A failed load never reaches onPageFinished's cleanup in this path, so the loading
	    	// flag is cleared here.
	    	m_bInLoading = false;
	    	view.clearView();
	    	// First failure: reload the same URL once and return. Second failure: m_bRetry is
	    	// already false, so the inline error page is shown.
	    	if (m_bRetry) {
	    		m_bRetry = false;
		    	web.stopLoading();
		    	web.loadUrl(failingUrl);
		    	return;
			}
			String strErr =
					"<html><title>eshurim</title><body bgcolor=\"#DCE6F4\"><center>" +
							"<TABLE  dir=rtl width=\"100%\" cellpadding=0 border=0 align=center valign=middle bgcolor=\"#DCE6F4\" >" +
					"<tr><td align=center><font style=\"display: inline; font-family:Tahoma; color:red;font-weight: bold;font-size: 24px;\">  החיבור לנטבוקס נכשל! </font></td></tr>" +
					"<tr><td align=center><font style=\"display: inline; font-family:Tahoma; color:black;font-weight: bold;font-size: 22px;\">  No connection </font></td></tr>" +
			"</table></body></html>";
			view.loadDataWithBaseURL(null, strErr, "text/html", "utf-8", null);
	    }

	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Returning true means this code handled the URL and the WebView will not load it;
	    	// false lets the WebView load it. The marker tests are substring checks made in order,
	    	// so a URL with several markers takes the first matching branch.
	    	LinearLayout li = (LinearLayout) findViewById(R.id.addView);
	 		// Every intercepted navigation shows the add panel again in table mode; the edit
	 		// branch may hide it again.
	 		if (m_bTable)
	 			li.setVisibility(View.VISIBLE);
	    	//***************************************
	    	//*** do my own activities
	    	// reminder, edit, continue, stop
	    	//***************************************
			if (url.contains("eshurim_stop"))  {
				return true;
			}
			else if (url.contains("eshurim_edit")) {
				//*** remove the add button from layout
				if (m_bTable) {
					// INVISIBLE keeps the panel's space in the layout while it is hidden.
					li.setVisibility(View.INVISIBLE);
				}
				try {
					Map<String, String> map = getUrlParameters1(url);
					String strId = map.get("id");
					String strPhone = map.get("phone");
					String strType = map.get("type");
					String strLang = map.get("lang");
					// Without an id and a phone the link is still consumed but nothing is loaded.
					if (strId != null && strPhone != null) {
						//*** timestamp to avoid cached pages
						String strTime = String.valueOf(System.currentTimeMillis());
						// m_strCurrentURL is updated so that a back press from the edit page
						// returns toward the start page.
						String p = EshurimApp.getCardsPath() + "eshurim_edit.php?id=" + strId + "&type=" + strType + "&lang=" + strLang + "&phone=" +
								strPhone + "&app=1" + "&t=" + strTime;
						m_strCurrentURL = p;
						web.stopLoading();
						web.loadUrl(p);
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	return true;
			}
			else if (url.contains("eshurim_sms")) {
				try {
					Map<String, String> map = getUrlParameters1(url);
					String strId = map.get("id");
					String strPhone = map.get("phone");
					String strType = map.get("type");
					String strLang = map.get("lang");
					if (strId != null && strPhone != null) {
						//*** timestamp to avoid cached pages
						String strTime = String.valueOf(System.currentTimeMillis());
						web.stopLoading();
						// If no event matches the id, nothing is sent even though the link was
						// consumed.
						TableEvent event = app.FindEvent(strId);
						if (event != null) {
							// The message is the event name, a newline, the reminder title string,
							// a newline and the reminder link; it goes to strPhone through
							// openWhatsApp.
							String p = EshurimApp.getCardsPath() + "reminder.php?id=" + strId + "&type=" + strType + "&lang=" + strLang + "&t=" + strTime;
							String strMsg = event.getName() + "\n";
							strMsg += getResources().getString(R.string.send_reminder_title);
							strMsg += "\n";
							strMsg += p;
							app.openWhatsApp(activity, strPhone, event, strMsg);
						}
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	return true;
			}
			else if (url.contains("eshurim_card"))  {
				try {
					Map<String, String> map = getUrlParameters1(url);
					String strId = map.get("id");
					String strPhone = map.get("phone");
					String strType = map.get("type");
					String strLang = map.get("lang");
					if (strId != null && strPhone != null) {
						//*** timestamp to avoid cached pages
						String strTime = String.valueOf(System.currentTimeMillis());
						web.stopLoading();
						TableEvent event = app.FindEvent(strId);
						if (event != null) {
							// Same as the reminder branch, but the link points to card.php.
							String p = EshurimApp.getCardsPath() + "card.php?id=" + strId + "&type=" + strType + "&lang=" + strLang + "&t=" + strTime;
							String strMsg = event.getName() + "\n";
							strMsg += getResources().getString(R.string.send_reminder_title);
							strMsg += "\n";
							strMsg += p;
							app.openWhatsApp(activity, strPhone, event, strMsg);
						}
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	return true;
			}
			else if (url.contains("eshurim_re"))  {
				// The URL is reloaded directly and then reaches the final return true, so the
				// WebView does not load it a second time.
				web.stopLoading();
				m_strCurrentURL = url;
				web.loadUrl(url);
			}
			else if (url.contains("eshurim_ext"))  {
				// The link is handed to whichever app handles ACTION_VIEW for it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			else {
				// Any other URL is recorded as current and loaded by the WebView itself.
				m_strCurrentURL = url;
				return false;
			}
	    	return true;
	    }
	}

	/**
	 * Builds an HTML iframe that embeds the given YouTube video id with HD, modest branding and no
	 * fullscreen button.
	 */
	public String getHTML(String videoId) {
		return "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/"
				+ videoId + "?&hd=1&modestbranding=1&fs=0\" frameborder=\"0\">\n</iframe>\n";
	}

	/**
	 * Returns the query parameters of url as a map; with no '?' the map is empty. Only the text
	 * between the first and second '?' is read, each pair keeps only its first two '='-separated
	 * parts, and a later duplicate key overwrites an earlier one. For example "x?id=7&lang=&type"
	 * gives id "7", lang "" and type "". URLDecoder throws IllegalArgumentException on a malformed
	 * %-escape.
	 */
	public Map<String, String> getUrlParameters1(String url)
			throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();

		String[] urlParts = url.split("\\?");
		if (urlParts.length > 1) {
			String query = urlParts[1];
			for (String param : query.split("&")) {
				String[] pair = param.split("=");
				String key = URLDecoder.decode(pair[0], "UTF-8");
				String value = "";
				if (pair.length > 1) {
					value = URLDecoder.decode(pair[1], "UTF-8");
				}
				params.put(key, value);
			}
		}
		return params;
	}
	public void btnBack_Click(View view) {
		if (m_bCanBack)
			web.goBack();
	}
	public void btnForward_Click(View view) {
		if (m_bCanForward)
			web.goForward();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes one step back only while the current URL is not contained in the start URL.
	    // After that m_strCurrentURL is reset to the start URL, so the next back press falls
	    // through to the default handling even if more history remains.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
	    	//*** if not the first page, just go back
	    	if (!m_strStartURL.contains(m_strCurrentURL)) {
    			m_strCurrentURL = m_strStartURL;
 				web.goBack();
	 			LinearLayout li = (LinearLayout) findViewById(R.id.addView);
		 		if (m_bTable)
		 			li.setVisibility(View.VISIBLE);
    			return false;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * Stops if contacts permission is missing; in that case the permission flow calls this method
	 * again once permission is granted. It loads the phone's users, then opens ContactsActivity
	 * with ID "0" under request 103, which onActivityResult handles.
	 */
	public void DoAdd() {
		if (!DoCheckContactsPermission())
			return;
		app.GetUsersFromPhone(false);
		final Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("ID", "0");
		startActivityForResult(intent, 103);
	}
	/**
	 * Runs the same permission check as DoAdd before calling it.
	 */
	public void btnAdd_Click(View view) {
		if (!DoCheckContactsPermission())
			return;
		DoAdd();
	}
	/**
	 * For request 103 with a positive "contacts" count, shows a non-cancelable dialog, normalizes
	 * the chosen numbers, sends them to the server and reloads the start page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 103) {
			if (resultCode == RESULT_OK) {
			    if (data != null) {
			    	int iCount = data.getIntExtra("contacts", 0);
				 	if (iCount > 0) {
						EshurimApp.m_pDialog = new ProgressDialog(this);
						EshurimApp.m_pDialog.setMessage(getResources().getString(R.string.update_data));
						EshurimApp.m_pDialog.setCancelable(false);
						EshurimApp.m_pDialog.show();

						String strName, strPhone, strPhoneFormat, strEnNumber;
						strPhone = "";
						strPhoneFormat = "";
						ArrayList<TableUsers> arr = new ArrayList<TableUsers>();
						//*** format numbers to national format
						for (int i = 0; i < iCount; i++) {
							// Extras are numbered from 1: phoneadd1/nameadd1, phoneadd2/nameadd2,
							// and so on.
							String sPhone = "phoneadd" + String.valueOf(i + 1);
							String sName = "nameadd" + String.valueOf(i + 1);
							strPhone = data.getStringExtra(sPhone);
							strName = data.getStringExtra(sName);
							Phonenumber.PhoneNumber p = null;
							// With a country code longer than two characters, the owner's number
							// prefixed by that code is passed as the second argument; otherwise an
							// empty string is passed.
							if (EshurimApp.m_strCountryZipCode.length() > 2)
								p = EshurimApp.IsValidOwnerPhone(strPhone, EshurimApp.m_strCountryZipCode +
										Long.valueOf(EshurimApp.phone));
							else
								p = EshurimApp.IsValidOwnerPhone(strPhone,"");
							// Contacts whose number is empty or not accepted are skipped. Accepted
							// ones are formatted nationally and stripped of hyphens and spaces, so
							// "03-123 4567" becomes "031234567".
							if (p != null && strPhone.length() > 0) {
								strPhoneFormat = EshurimApp.m_phoneUtil.format(p, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
								strEnNumber = strPhoneFormat.replace("-", "").replace(" ", "");
								TableUsers u = new TableUsers(strName, strEnNumber, null);
								arr.add(u);
							}
						}
						//*** update on server
						int iSize = arr.size();
						// Two entries per contact plus four header entries; for three contacts the
						// capacity is 10.
						ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(iSize * 2 + 4);
						params.add(new BasicNameValuePair("ownerid", String.valueOf(app.getOwnerID())));
						params.add(new BasicNameValuePair("guid", m_sGUID));
						String strOwnerPhone = app.getOwnerFullPhone();
						params.add(new BasicNameValuePair("phone", strOwnerPhone));
						params.add(new BasicNameValuePair("size", String.valueOf(iSize)));
						for (int x = 0; x < iSize; x++) {
							TableUsers u = arr.get(x);
							String strName2 = u.getName();
							String strPhone2 = u.getPhone();
							try {
								// Only names are URL-encoded; if encoding fails the raw name is
								// sent.
								strName2 = URLEncoder.encode(strName2, "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Keys are 1-based, matching the "size" value: name1/phone1 through
							// nameN/phoneN.
							String strCurName = "name" + String.valueOf(x + 1);
							String strCurPhone = "phone" + String.valueOf(x + 1);
							params.add(new BasicNameValuePair(strCurName, strName2));
							params.add(new BasicNameValuePair(strCurPhone, strPhone2));
						}
						// The request uses only params, so the list of users is no longer needed.
						arr.clear();
						// The request is made on a background thread while a non-cancelable
						// dialog is shown. The unique parameter is a timestamp that makes each URL
						// different.
						new Thread(new Runnable() {
							public void run() {
						String strEvents = Utilities.sendToUrl(EshurimApp.getServerPath() +
								"addcontacts.php?unique=" +
										String.valueOf(System.currentTimeMillis()),
								params, false, WebActivity.this, EshurimApp.m_cd);
						if (strEvents.isEmpty()) {
						}
						// WebView calls must run on the UI thread, so the reload and the closing
						// of the dialog are posted there; both happen whatever the server
						// returned.
						runOnUiThread(new Runnable() {
							public void run() {
						web.loadUrl(m_strStartURL);
						EshurimApp.m_pDialog.cancel();
							}
						});
							}
						}).start();
					}
				}
			}
		}
	}

	/**
	 * Calls DoAdd only after request 108 is granted and a recheck confirms READ_CONTACTS is held;
	 * a cancelled request gives empty arrays and does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requestCode is the code given when calling requestPermissions().
		// Check whether the request for READ_CONTACTS is granted or not.
		switch (requestCode) {
			case 108:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, continue adding contacts
					if (ContextCompat.checkSelfPermission(context,
							Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED)
						return;
					DoAdd();
				}
		}
	}
	/**
	 * Returns true only when READ_CONTACTS is already granted. Otherwise it requests the
	 * permission with code 108, either directly or once the user confirms a rationale dialog, and
	 * returns false so callers stop. onRequestPermissionsResult then resumes through DoAdd.
	 */
	public boolean DoCheckContactsPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_CONTACTS)) {

				// Show an explanation to the user; the permission is requested when the user confirms.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Dismissing the dialog without pressing yes makes no permission request.
				builder.setCancelable(true);
				String strTitle = getResources().getString(R.string.permission_title);
				String strTmp = getResources().getString(R.string.permission_storage);
				builder.setTitle(strTitle);
				builder.setMessage(strTmp);

				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((Activity)context,
								new String[]{Manifest.permission.READ_CONTACTS},
								108);
					}
				});

				// create and show the alert dialog
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS},
						108);
			}
			// Returned at once, before the user answers any prompt.
			return false;
		}
		return true;
	}
}
