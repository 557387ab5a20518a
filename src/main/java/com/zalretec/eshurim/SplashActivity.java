/*
 * Shows a remote splash page in a WebView and then opens MainActivity. The splash ends on the
 * first of four triggers: a 20-second timer, a script timeout, a load error reported by the
 * WebViewClient, or an EshurimApp.BroadUsersMess broadcast received while the activity is resumed.
 * Each trigger posts STOPSPLASH to splashHandler, and m_bDone lets only the first of them start
 * MainActivity. The page URL is the app's splash path plus query parameters built from app
 * settings, and the back key is blocked for the whole time.
 */
package com.zalretec.eshurim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eshurim.lite.R;

public class SplashActivity extends BaseActivity {

	/**
	 * Lets the anonymous WebChromeClient below reach the activity to set its title and progress.
	 */
	final Activity activity=this;
	boolean m_bDone=false;
	Intent data;
	private WebView webView;
	/**
	 * Stays true only when there is no intent or the intent carries isafterlogin=true; a missing
	 * extra reads as false.
	 */
	public boolean mbAfterLogin= true;
	private EshurimApp app;

	private static final int STOPSPLASH = 0;
	// time in milliseconds
	private static final long SPLASHTIMETOTAL = 20000;
	private static final long SPLASHTIME = 32000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.splashscreen);
		m_bDone=false;
		app = (EshurimApp) getApplication();
		data = getIntent();
		if(data != null) {
			boolean isafterLogin = data.getBooleanExtra("isafterlogin", false);
			if(!isafterLogin) mbAfterLogin = false;
		}
		app.GetUsersFromPhone(true);

		// leave the splash after SPLASHTIMETOTAL at the latest
		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The splash leaves after 20000 ms at the latest, even if the page never loads.
		splashHandler.sendMessageDelayed(msg, SPLASHTIMETOTAL);

		webView = (WebView) findViewById(R.id.webview);
		// The page stays hidden until onProgressChanged reports 100.
		webView.setVisibility(View.INVISIBLE);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				activity.setTitle("Loading...");
				// The activity's progress bar runs from 0 to 10000 and the WebView reports 0 to
				// 100, so 50 becomes 5000.
				activity.setProgress(progress * 100);
				if(progress == 100) {
					webView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if(title.equalsIgnoreCase("acme")) {
					title.equalsIgnoreCase("eshurim");
				}
			}

			@Override
			public boolean onJsTimeout() {
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessage(msg);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessage(msg);
			}

			public void onPageFinished(WebView view, String url) {
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this same WebView.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessage(msg);
			}
		});

		int nLite = 0;
		if(EshurimApp.m_bLiteVersion) nLite = 1;
		int nLogin = 0;
		if(mbAfterLogin) nLogin=1;
		// The query sends the splash id, owner id, version, language, login 0 or 1 and lite 0 or
		// 1. unique is the current time in milliseconds, so each request URL differs from earlier
		// ones.
		String strParams = "?id="+String.valueOf(app.getSplashID())+"&owner="+String.valueOf(app.getOwnerID())+"&ver="+app.getVersionID()+
				"&lang="+EshurimApp.getLanguage()+ "&login="+String.valueOf(nLogin)+"&lite="+ nLite +"&unique="+String.valueOf(System.currentTimeMillis());

		String strpath=app.getSplashPath();
		// Any path shorter than 4 characters, including an empty one, is replaced by the default
		// splash address.
		if(strpath.length()<4)
			strpath="http://www.cards-site.example/cards/splash.php";
		strpath = strpath+strParams;

		webView.loadUrl(strpath);
	}

	// Handler to receive messages from threads
	@SuppressLint("HandlerLeak")
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the splash id is 3 every message is ignored and m_bDone stays false, so none
			// of the triggers leaves the screen.
			if(app.getSplashID() == 3)
				return; // skip
			if(m_bDone) return;
			// Set before acting, so a second trigger, such as the timer after a broadcast, finds
			// it true and does nothing.
			m_bDone = true;
			if (msg.what == STOPSPLASH) {
				Intent data = new Intent(SplashActivity.this, MainActivity.class);
				if (mbAfterLogin) data.putExtra("isafterlogin", true);
				data.putExtra("aftersplash", true);
				// CLEAR_TOP removes any activities above an existing MainActivity in the task.
				data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(data);
				finish();
			}
			super.handleMessage(msg);
		}
	};

	// Block back Key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back, so the user cannot leave the splash with it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume(){
		IntentFilter filters = new IntentFilter();
		filters.addAction(EshurimApp.BroadUsersMess);
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// activity is in the foreground; the two calls must stay paired, or unregister throws.
		registerReceiver(receiverUsers, filters);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiverUsers);
		super.onPause();
	}

	// The BroadcastReceiver that listens for broadcast
	BroadcastReceiver receiverUsers = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action ends the splash at once.
			Message msg = new Message();
			msg.what = STOPSPLASH;
			splashHandler.sendMessage(msg);
		}

	};

}
