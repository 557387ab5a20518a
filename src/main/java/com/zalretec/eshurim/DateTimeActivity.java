/*
 * Lets the user pick a date and time for the event held in EshurimApp.m_NewEventTable and hands
 * the choice back to the calling activity as a result. onCreate seeds both pickers either from the
 * current local moment, when the stored date is 0, or from the stored millisecond value, and then
 * sets label and button texts through UpdateLanguage. The yes handler packs the picked moment as
 * milliseconds into a result intent, and the no handler returns a cancel result with no data. The
 * layout direction is set before super.onCreate and before the layout is inflated.
 */
package com.zalretec.eshurim;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eshurim.lite.R;

import java.util.Calendar;

public class DateTimeActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	boolean bExit = false;
	private TimePicker time_picker;
	private DatePicker date_picker;
	/**
	 * Set only in the branch where no date is stored yet; month is zero-based, as Calendar.MONTH
	 * returns it.
	 */
	private int year, month, day;
    private EshurimApp app;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        forceRTLIfSupported();
        super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_dlg);

        app = ((EshurimApp)getApplication());
		
        date_picker = (DatePicker)findViewById(R.id.date_picker);
        time_picker = (TimePicker) findViewById(R.id.time_picker);

		// A value of 0 means no date has been chosen yet; any other value is read below as a
		// millisecond timestamp.
		long longDate = EshurimApp.m_NewEventTable.getDate();

        // Get current date
        if (longDate == 0){
            Calendar c = Calendar.getInstance();
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();

            // Time.month and Calendar.MONTH are both zero-based, so a month value of 2 carries
            // through unchanged and no offset is needed.
            c.set(now.year, now.month, now.monthDay, now.hour, now.minute, now.second);

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date_picker.init(year, month, day, null);

            time_picker.setCurrentHour(now.hour);
            time_picker.setCurrentMinute(now.minute);
        }
        else{
            // Time.set(long) splits the milliseconds into local fields for the current timezone,
            // matching how onYesButtonClick builds the value from local fields.
            Time date = new Time(Time.getCurrentTimezone());
            date.set(longDate);

            date_picker.init(date.year, date.month, date.monthDay, null);
            time_picker.setCurrentHour(date.hour);
            time_picker.setCurrentMinute(date.minute);
        }

        // Hides the calendar view so only the date spinners are shown.
        date_picker.setCalendarViewShown(false);
        // Shows hours as 0 to 23, which is the range getCurrentHour returns in onYesButtonClick.
        time_picker.setIs24HourView(true);

        UpdateLanguage();
	}

    /**
     * On API 17 and above, sets the window's layout direction to RTL when the app language equals
     * "he", ignoring case, and to LTR for any other language; below API 17 nothing changes.
     */
    private void forceRTLIfSupported()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (EshurimApp.getLanguage().compareToIgnoreCase("he") == 0)// check if app language is hebrew
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            else
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

	
	/**
	 * Reloads the title, the date and time labels and both button texts from string resources, so
	 * they follow the current resource language.
	 */
	public void UpdateLanguage(){
		TextView tv = (TextView) findViewById(R.id.textView1);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		TextView tv3 = (TextView) findViewById(R.id.textView3);
		Button btnYes = (Button) findViewById(R.id.yesButton);
		Button btnNo = (Button) findViewById(R.id.noButton);
		tv.setText(getResources().getString(R.string.datetime_Title));
		btnYes.setText(getResources().getString(R.string.yes));
		btnNo.setText(getResources().getString(R.string.no));
		tv2.setText(getResources().getString(R.string.date_Title));
		tv3.setText(getResources().getString(R.string.time_Title));
	}
	
	
    /**
     * Calendar.getInstance starts at the current moment and set(year, month, day, hour, minute)
     * leaves seconds and milliseconds as they were, so picking 14:30 at a moment whose clock reads
     * 42.120 seconds yields a value at 14:30:42.120.
     */
    public void onYesButtonClick(View v) {
		int hour = time_picker.getCurrentHour();
        int minute = time_picker.getCurrentMinute();
        int day = date_picker.getDayOfMonth();
        int month = date_picker.getMonth();
        int year = date_picker.getYear();

        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, day , hour, minute);

        Intent returnIntent = new Intent();
        // The caller receives start true, delete false, type 0 and the picked moment in
        // milliseconds under "startdate".
        returnIntent.putExtra("start", true);
        returnIntent.putExtra("delete", false);
        returnIntent.putExtra("startdate", newDate.getTimeInMillis());
        returnIntent.putExtra("type", 0);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK, returnIntent);
        finish();
	}

    /**
     * Closes this screen without a pick.
     */
    public void onNoButtonClick(View v) {
        // Returns no intent data, only the canceled code.
        setResult(RESULT_CANCELED);
        finish();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}




	/**
	 * Required by the listener interface; an item click does nothing on this screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

}
