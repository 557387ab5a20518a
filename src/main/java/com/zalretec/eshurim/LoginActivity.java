/*
 * Validates the registration form in the order name, password, phone, then posts it to login.php
 * and takes a positive integer reply as the new owner id. The owner is saved to the database and
 * set on the app before the splash screen starts with isafterlogin set.
 */
package com.zalretec.eshurim;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.eshurim.lite.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The launcher: with an owner stored it goes straight on to the splash screen, otherwise it
 * registers the owner with the server first.
 */
public class LoginActivity extends BaseActivity {
	private EshurimApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (EshurimApp) getApplication();
		if (app.getOwner() != null) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.login);
	}

	public void btnRegister_Click(View view) {
		String strName = ((EditText) findViewById(R.id.loginname)).getText().toString().trim();
		// stripSeparators drops dashes and spaces, so "050-123 4567" becomes "0501234567"; the
		// name and email are only trimmed.
		String strPhone = PhoneNumberUtils.stripSeparators(((EditText) findViewById(R.id.loginphone)).getText().toString());
		String strEmail = ((EditText) findViewById(R.id.loginemail)).getText().toString().trim();
		String strPassword = ((EditText) findViewById(R.id.loginpassword)).getText().toString();

		if (strName.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.invalid_name), Toast.LENGTH_LONG).show();
			return;
		}
		if (!EshurimApp.isValidPassword(strPassword)) {
			Toast.makeText(this, getResources().getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
			return;
		}
		String strFullPhone = "";
		try {
			// An unparsable number and an empty result both end in the invalid-phone toast.
			strFullPhone = app.GetIntenationalPhone(strPhone);
		} catch (NumberFormatException e) {
		}
		if (strFullPhone.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.invalid_phone_num), Toast.LENGTH_LONG).show();
			return;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("name", strName));
		params.add(new BasicNameValuePair("password", strPassword));
		params.add(new BasicNameValuePair("phone", strFullPhone));
		params.add(new BasicNameValuePair("email", strEmail));
		// The unique value is the current time in milliseconds, so each request URL differs.
		String getUrl = EshurimApp.getServerPath() + "login.php?unique=" + String.valueOf(System.currentTimeMillis());
		// sendToUrl blocks the calling click handler until the reply arrives and returns
		// CONNECT_ERROR on failure, which then fails the integer parse below.
		String strRet = Utilities.sendToUrl(getUrl, params, false, this, EshurimApp.m_cd).trim();

		int iOwnerID = 0;
		try {
			iOwnerID = Integer.parseInt(strRet);
		} catch (NumberFormatException e) {
		}
		// A reply of zero, a negative number or non-numeric text such as CONNECT_ERROR all count
		// as a failed registration.
		if (iOwnerID <= 0) {
			Toast.makeText(this, getResources().getString(R.string.registration_failed), Toast.LENGTH_LONG).show();
			return;
		}

		// The owner keeps both the phone as typed, with separators stripped, and its international
		// form.
		TableOwner owner = new TableOwner(iOwnerID, strName, strPassword, strPhone, strFullPhone, strEmail);
		try {
			// A FileNotFoundException from AddOwner is swallowed, and the owner is still set on
			// the app and the flow continues.
			app.getDatabase().AddOwner(owner);
		} catch (FileNotFoundException e) {
		}
		app.setOwner(owner);

		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("isafterlogin", true);
		startActivity(intent);
		finish();
	}
}
