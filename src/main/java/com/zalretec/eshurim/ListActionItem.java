/*
 * Adapts a list of TableActions to menu rows and gives each row's image and text that row's
 * position as their view id, so a click handler can look the action up from the clicked view.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eshurim.lite.R;

import java.util.ArrayList;

/**
 * Row of an action menu: the action's image and text, both calling btnAction_Click with the row
 * position as their id.
 */
public class ListActionItem extends ArrayAdapter<TableActions> {
	private int m_iLayout;

	public ListActionItem(Context context, int layout, ArrayList<TableActions> actions, int ownerID, EshurimApp app) {
		super(context, layout, actions);
		m_iLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a new row rather than recycling one.
		View row = LayoutInflater.from(getContext()).inflate(m_iLayout, parent, false);
		TableActions action = getItem(position);

		ImageButton image = (ImageButton) row.findViewById(R.id.actionimage);
		TextView text = (TextView) row.findViewById(R.id.actiontext);
		image.setImageResource(action.getImage());
		text.setText(action.getText());

		// After these ids are overwritten, findViewById on this row can no longer find these two
		// views by their R.id values.
		image.setId(position);
		text.setId(position);
		return row;
	}
}
