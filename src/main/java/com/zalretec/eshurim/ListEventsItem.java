/*
 * Builds each event-list row from a TableEvent: the name, the date in the app language's day and
 * month order, and the picture. The picture is fetched in the background from the cards path, or a
 * placeholder is used when the event names none.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.eshurim.lite.R;

import java.util.ArrayList;

/**
 * Row of MainActivity's event list. The row's clickable views carry the row position as their
 * id, which MainActivity's handlers read back.
 */
public class ListEventsItem extends ArrayAdapter<TableEvent> {
	private int m_iLayout;
	private MainActivity m_pActivity;

	public ListEventsItem(Context context, int layout, ArrayList<TableEvent> events, MainActivity activity) {
		super(context, layout, events);
		m_iLayout = layout;
		m_pActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated from the activity and convertView is never reused, so every call for
		// a row with a picture starts a new download.
		View row = LayoutInflater.from(m_pActivity).inflate(m_iLayout, parent, false);
		TableEvent event = getItem(position);

		TextView name = (TextView) row.findViewById(R.id.eventname);
		TextView date = (TextView) row.findViewById(R.id.eventdate);
		ImageView picture = (ImageView) row.findViewById(R.id.eventpicture);
		ImageView summary = (ImageView) row.findViewById(R.id.eventsummary);
		ImageView whatsapp = (ImageView) row.findViewById(R.id.eventwhatsapp);
		ImageView reminder = (ImageView) row.findViewById(R.id.eventreminder);
		ImageButton menu = (ImageButton) row.findViewById(R.id.eventmenu);

		name.setText(event.getName());
		// Hebrew selects the day-first format in Utilities.GetDateAndTime; every other language
		// gets month-first.
		boolean bHebrew = EshurimApp.getLanguage().compareToIgnoreCase("he") == 0;
		// A date of 0 or less leaves the field empty instead of showing the epoch.
		date.setText(event.getDate() > 0 ? Utilities.GetDateAndTime(event.getDate(), bHebrew) : "");

		if (event.getPicture().isEmpty()) {
			picture.setImageResource(R.drawable.img_event64);
		} else {
			// The picture field is appended to EshurimApp.getCardsPath() to form the download
			// address, and the task is given the ImageView to fill.
			ImageDownloaderClass theDown = new ImageDownloaderClass(EshurimApp.getCardsPath() + event.getPicture(), null, "", m_pActivity);
			new ImageDownloaderTask(picture).execute(theDown);
		}

		name.setId(position);
		picture.setId(position);
		summary.setId(position);
		whatsapp.setId(position);
		reminder.setId(position);
		menu.setId(position);
		return row;
	}
}
