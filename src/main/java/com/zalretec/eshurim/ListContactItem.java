/*
 * Binds TableUsers to contact rows with a checkbox. Tapping a row flips that user's selected flag
 * in place and marks it changed, and inside ContactsActivity it also refreshes that screen's
 * total.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eshurim.lite.R;

import java.util.ArrayList;

/**
 * Row of a contacts list: name, phone and a tick that a tap on the row toggles.
 */
public class ListContactItem extends ArrayAdapter<TableUsers> {
	private int m_iLayout;

	public ListContactItem(Context context, int layout, ArrayList<TableUsers> users, int ownerID, EshurimApp app) {
		super(context, layout, users);
		m_iLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = LayoutInflater.from(getContext()).inflate(m_iLayout, parent, false);
		final TableUsers user = getItem(position);

		TextView name = (TextView) row.findViewById(R.id.contactname);
		TextView phone = (TextView) row.findViewById(R.id.contactphone);
		final CheckBox check = (CheckBox) row.findViewById(R.id.contactcheck);
		name.setText(user.getName());
		phone.setText(user.getPhone());
		// Each new row takes its tick from user.selected, so the selection lives in the TableUsers
		// object rather than in the view.
		check.setChecked(user.selected);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user.selected = !user.selected;
				// bSelectedChanged is never cleared here, so tapping twice leaves selected as it
				// began but still marks the user as changed.
				user.bSelectedChanged = true;
				check.setChecked(user.selected);
				if (getContext() instanceof ContactsActivity)
					((ContactsActivity) getContext()).UpdateTotalString();
			}
		});
		return row;
	}
}
