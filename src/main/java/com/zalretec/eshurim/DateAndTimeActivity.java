/*
 * Lets the user pick a date and time through two dialogs and shows the choice. On OK it returns
 * the choice as milliseconds from now, in the "result" extra as a string. The fields start at the
 * current time. Each dialog callback updates them and calls updateDisplay, which refreshes the
 * text and recomputes lTime. onCreateDialog builds each dialog once, and onPrepareDialog loads the
 * current fields into it before every showing.
 */
package com.zalretec.eshurim;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eshurim.lite.R;

import java.util.Calendar;

public class DateAndTimeActivity extends Activity
{
	/**
	 * The ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	private TextView mDateDisplay;
	private int mHour;
	private int mMinute;
	private int mYear;
	private int mMonth;
	private int mDay;
    /**
     * The chosen moment minus the clock at the last updateDisplay. It is negative when the pick is
     * in the past.
     */
    private long lTime;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date);

		// capture our View elements
		mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
		Button pickDate = (Button) findViewById(R.id.pickDate);
		Button pickTime = (Button) findViewById(R.id.pickTime);
		Button pickOk = (Button) findViewById(R.id.pickOk);

		// add a click listener to the button
		pickDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DATE_DIALOG_ID);
			}
		});

		pickTime.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(TIME_DIALOG_ID);
			}
		});

		pickOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				 Intent intent = new Intent();
				 // Sends the offset computed at the last change, not at this tap. For example, a
				 // pick 10 minutes ahead still sends 600000 however long the user waits before
				 // pressing OK.
				 intent.putExtra("result", String.valueOf(lTime));
				 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 setResult(RESULT_OK, intent);
				 finish();
			}
		});

		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		// display the current date
		updateDisplay();
	}

	// updates the date in the TextView
	private void updateDisplay()
	{
		// Shows month-day-year and a 24-hour time with zero-padded hours and minutes.
		mDateDisplay.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(mMonth + 1)
				.append("-").append(mDay).append("-").append(mYear).append(" ")
				.append(pad(mHour)).append(":").append(pad(mMinute)));
		
		Calendar cal = Calendar.getInstance();        
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		cal.set(Calendar.HOUR_OF_DAY,mHour);
		cal.set(Calendar.MINUTE,mMinute);
		// Zeroing seconds and milliseconds makes the chosen moment a whole minute. Without it, the
		// current clock's seconds would leak into the offset.
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		
		lTime = cal.getTimeInMillis();

		// keep the offset from now
		long cTime = System.currentTimeMillis();
		lTime-=cTime;
	}
	
	
	private static String pad(int c)
	{
		// For example, 7 gives "07" and 12 gives "12".
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	 // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };

     
     // the callback received when the user "sets" the time in the dialog
     private TimePickerDialog.OnTimeSetListener mTimeSetListener =
             new TimePickerDialog.OnTimeSetListener() {

                 public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                     mHour = hourOfDay;
                     mMinute = minute;
                     updateDisplay();
                 }
             };

    @Override
     protected Dialog onCreateDialog(int id) {
         switch (id) {
         case DATE_DIALOG_ID:
             return new DatePickerDialog(this,
                     mDateSetListener,
                     mYear, mMonth, mDay);
         case TIME_DIALOG_ID:
             // The false argument asks for a 12-hour picker, while the callback still receives a
             // 0..23 hour.
             return new TimePickerDialog(this,
                     mTimeSetListener, mHour, mMinute, false);
         }
         return null;
     }

     @Override
     protected void onPrepareDialog(int id, Dialog dialog) {
         // The dialogs are reused between showings, so they are refreshed here with the current
         // fields.
         switch (id) {
         case DATE_DIALOG_ID:
             ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
             break;
         case TIME_DIALOG_ID:
             ((TimePickerDialog) dialog).updateTime(mHour, mMinute);
             break;
         }
     }
}
