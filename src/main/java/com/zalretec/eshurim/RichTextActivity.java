/*
 * Shows a WebView editor for an event's card text and hands the edited text back as the activity
 * result. onCreate copies the editor page from the assets into the cache directory and reads it
 * back as a string. It then fills in two placeholders, a language-specific save image and the
 * current card text from EshurimApp.m_NewEventTable, and loads the result. The save button runs
 * the page's savevalue() script, and the object registered under the name Android takes the text
 * from the page, sets it as the result and finishes the activity. The layout turns right-to-left
 * when the app language is Hebrew.
 */
package com.zalretec.eshurim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.eshurim.lite.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class RichTextActivity extends Activity {
	WebView myWebView;
	/**
	 * Holds the page after the save image is filled in but before the card text is inserted.
	 */
	String m_strGlobalHTML="";

	private EshurimApp app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate and setContentView, so the window's direction is set before
		// the layout is inflated.
		forceRTLIfSupported();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.richtext_activity);

		app = (EshurimApp) getApplication();
		// Must follow setContentView, since it looks up views in the inflated layout.
		UpdateLanguage();

		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts can call the public @JavascriptInterface methods of this object as
		// Android.showToast(...); they need JavaScript enabled on the line above.
		myWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

		myWebView.setWebViewClient(new MyWebViewClient());

		// copy the editor page from the assets into the cache directory
		InputStream inputStream;
		// Stays null when the asset cannot be opened, which skips the page loading below.
		File outputFile = null;
		try {
			inputStream = getAssets().open("richedit.html");
			if (inputStream != null) {
				outputFile = new File(getCacheDir(), "eshurim.html");
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(outputFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				int bytesRead;
				// The loop copies in 4 KB pieces until read returns -1: a 10,000-byte page takes
				// reads of 4096, 4096 and 1808 bytes.
				byte[] buffer = new byte[4 * 1024];
				try {
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The copy is read back line by line and each line gets a '\n', so a page without a final
		// newline gains one.
		if(outputFile != null && outputFile.exists()) {
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(outputFile));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
				}
				br.close();
			} catch (IOException ex) {
			}
			String strHtml = text.toString();
			// load html
			String strLang="_en.png";
			// compareToIgnoreCase returns 0 only for an equal string, so "he" or "HE" selects the
			// Hebrew image and any other language selects the English one.
			int curVersionLanguageCodeInt = EshurimApp.getLanguage().compareToIgnoreCase("he");
			if (curVersionLanguageCodeInt == 0) { // is "he"
				strLang="_he.png";
			}
			// Every ESHURIM_SAVE becomes "save_he.png" or "save_en.png".
			strHtml = strHtml.replace("ESHURIM_SAVE", "save"+strLang);
			m_strGlobalHTML=strHtml;
			// The card text is inserted as it is, so any markup in it becomes part of the page.
			strHtml = strHtml.replace("ESHURIM_TEXT", EshurimApp.m_NewEventTable.getCard());
			// The page is loaded from this string, not from the cache file.
			myWebView.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);

		}

		// Lookup the AdView in the layout
		AdView adView = (AdView) findViewById(R.id.adView);

		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest.Builder().build();

		// Load ads into the AdView
		adView.loadAd(request);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)  // Tell lint we're checking the version inline
	private void forceRTLIfSupported() {
		// setLayoutDirection exists from API 17, so older versions keep their default direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Check the language is RTL here
			int curVersionLanguageCodeInt = EshurimApp.getLanguage().compareToIgnoreCase("he");
			if (curVersionLanguageCodeInt == 0) { // is "he"
				this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			} else {
				this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			if("www.google.com".equals(host)) {
				return false;
			}

			// open any other link outside the WebView
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
			return true;
		}
	}

	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Return the edited text from the web page as the activity result */
		@JavascriptInterface
		public void showToast(String strEventText) {

			Intent intent = new Intent();
			intent.putExtra("start", true);
			intent.putExtra("type", 0);
			intent.putExtra("card", strEventText);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void UpdateLanguage() {
		TextView logoMessage = (TextView) findViewById(R.id.Logo_TitleMain);
		TextView texttitle = (TextView) findViewById(R.id.texttitle);
		logoMessage.setText(getResources().getString(R.string.add_event));
		texttitle.setText(getResources().getString(R.string.add_title));
	}

    public void btnSave_Click(View view) {
		// Only asks the page to run savevalue(); it returns at once and does not wait for the
		// page.
		myWebView.loadUrl("javascript:savevalue()");
    }

}
