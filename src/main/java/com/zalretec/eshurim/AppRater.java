package com.zalretec.eshurim;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.eshurim.lite.R;

public class AppRater {

	/**
	 * Shows the rate dialog; its buttons call MainActivity's btnRate_Click and btnNoTanks_Click,
	 * which dismiss it through MainActivity.mpAlertMenuDialog.
	 */
	public static void showRateDialog(Activity activity) {
		// Inflated without a parent, since the dialog supplies the window the view is placed in.
		View view = LayoutInflater.from(activity).inflate(R.layout.rate_dlg, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Kept so MainActivity's button handlers can dismiss this dialog.
		MainActivity.mpAlertMenuDialog = dialog;
	}
}
