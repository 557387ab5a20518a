package com.zalretec.eshurim;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utilities {

	/**
	 * sendToUrl returns this in place of a reply, so callers that parse the reply must treat it as
	 * a failure.
	 */
	public static final String CONNECT_ERROR = "Can't connect to server..";

	// The app language as a Java locale ("he" is Java's "iw")
	private static Locale getLocale() {
		// Every language other than Hebrew formats in English.
		return EshurimApp.getLanguage().compareToIgnoreCase("he") == 0 ? new Locale("iw") : Locale.ENGLISH;
	}

	/**
	 * POSTs the pairs form-encoded (UTF-8) on the calling thread and returns the reply body, or
	 * CONNECT_ERROR when there is no connection or the request fails.
	 */
	public static String sendToUrl(String url, List<? extends NameValuePair> params, boolean bReserved, Context context, ConnectionDetector cd) {
		// With a null detector the check is skipped and the request is tried anyway.
		if (cd != null && !cd.isConnectingToInternet())
			return CONNECT_ERROR;
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0)
					body.append('&');
				// Pairs go out in list order; a null value is sent as an empty one.
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			connection = post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
			// Any status other than 200, other 2xx codes included, counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return CONNECT_ERROR;
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} catch (Exception e) {
			return CONNECT_ERROR;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Uploads the picked picture as the owner's temporary card picture, which the server then
	 * serves as cards/tempcards/IMG_<owner>.jpg.
	 */
	public static boolean uploadTempFile(String strPath, String ownerId) {
		HttpURLConnection connection = null;
		try {
			// The file goes out as the raw body, not as a multipart form; a file that cannot be
			// read returns false.
			connection = post(EshurimApp.getCardsPath() + "uploadtemp.php?id=" + ownerId, "image/jpeg", readAll(new FileInputStream(strPath)));
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	// Sends the body as a POST and returns the connection, for the caller to read and disconnect
	private static HttpURLConnection post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		// The request is sent when the body is written; the caller reads the status.
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		return connection;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4 * 1024];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1)
			out.write(buffer, 0, bytesRead);
		// The given stream is closed once it has been read to the end.
		in.close();
		return out.toByteArray();
	}

	/** The app's file for the owner's picture (MEDIA_TYPE_IMAGE), or null for other types. */
	public static File getOutputMediaFile(int type, String ownerId) {
		if (type != EshurimApp.MEDIA_TYPE_IMAGE)
			return null;
		// External storage may be unavailable; the app's internal files folder is used then.
		File mediaStorageDir = EshurimApp.mAppContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (mediaStorageDir == null)
			mediaStorageDir = EshurimApp.mAppContext.getFilesDir();
		mediaStorageDir.mkdirs();
		// One file per owner, so a new picture replaces the old one.
		return new File(mediaStorageDir, "IMG_" + ownerId + ".jpg");
	}

	public static void storeImage(Bitmap image, File pictureFile) {
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
		}
	}

	/** Scales the bitmap so that its longer side is at most maxSize. */
	public static Bitmap FixImageSize(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxSize && height <= maxSize)
			return bitmap;
		// For example, 4000x3000 with maxSize 1000 gives a ratio of 0.25 and a 1000x750 result.
		float ratio = (float) maxSize / Math.max(width, height);
		// Math.max keeps a very thin image at least one pixel on each side.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
	}

	public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		// month is 0-based as in Calendar, so 0 is January.
		calendar.set(year, month, day, hour, minute, second);
		// getInstance carries the current milliseconds, so they are cleared.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** The weekday's name in the app language. */
	public static String getDay(long lDate) {
		return new SimpleDateFormat("EEEE", getLocale()).format(new Date(lDate));
	}

	/** The short name of month 1..12 in the app language. */
	public static String getMonth(int month) {
		// month 1 gives the first short name; 0 or 13 is out of the array's range and throws.
		return new DateFormatSymbols(getLocale()).getShortMonths()[month - 1];
	}

	/**
	 * Parses the date field's text followed by " 00:00:00 AM", in any of the forms the date field
	 * shows; the current time when none fits.
	 */
	public static Date getDateByString(String strDate) {
		String[] patterns = {"dd/MM/yyyy", "yyyy/MMM/dd", "MM/dd/yyyy", "MMM/dd/yyyy"};
		boolean bHebrew = EshurimApp.getLanguage().compareToIgnoreCase("he") == 0;
		// Hebrew tries the day-first forms first; other languages try only the two month-first
		// forms.
		for (int i = bHebrew ? 0 : 2; i < patterns.length; i++) {
			try {
				// KK is the 0-11 hour, so the appended "00:00:00 AM" means midnight.
				SimpleDateFormat format = new SimpleDateFormat(patterns[i] + " KK:mm:ss a", getLocale());
				DateFormatSymbols symbols = format.getDateFormatSymbols();
				// AM and PM are fixed in English so that the appended suffix also parses under the
				// Hebrew locale.
				symbols.setAmPmStrings(new String[]{"AM", "PM"});
				format.setDateFormatSymbols(symbols);
				// Non-lenient parsing makes a day such as the 31st of a 30-day month fail instead
				// of rolling over.
				format.setLenient(false);
				return format.parse(strDate);
			} catch (ParseException e) {
			}
		}
		// A string that fits no form gives the current time, which callers cannot tell apart from
		// a real date.
		return new Date();
	}

	/** The date and time as the wizard's date button shows them. */
	public static String GetDateAndTime(long lDate, boolean bHebrew) {
		// HH is the 24-hour clock, with no AM or PM.
		return new SimpleDateFormat(bHebrew ? "dd/MM/yyyy HH:mm" : "MM/dd/yyyy HH:mm", getLocale()).format(new Date(lDate));
	}

	/** The asset's text, "" when it is absent. */
	public static String getHTMLFileToString(String strFileName) {
		try {
			return new String(readAll(EshurimApp.mAppContext.getAssets().open(strFileName)), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * A contact's number in the international form of the owner's full phone (+972501234567);
	 * local numbers take the country's dialling code.
	 */
	public static String CheckNumber(String strPhone) {
		String strNumber = PhoneNumberUtils.stripSeparators(strPhone);
		try {
			// The number is read in the region of the app's dialling code, so a number without +
			// takes that country's code.
			Phonenumber.PhoneNumber phone = EshurimApp.m_phoneUtil.parse(strNumber, getRegion());
			return EshurimApp.m_phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			// A number that does not parse comes back with only its separators stripped.
			return strNumber;
		}
	}

	// the region of the app's dialling code ("+972" gives "IL")
	static String getRegion() {
		String strZip = EshurimApp.getZipCode().replace("+", "");
		try {
			return EshurimApp.m_phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(strZip));
		} catch (NumberFormatException e) {
			// "ZZ" is libphonenumber's unknown region; with it only numbers that start with +
			// parse.
			return "ZZ";
		}
	}

	public static boolean isValidMobile(String strPhone) {
		try {
			Phonenumber.PhoneNumber phone = EshurimApp.m_phoneUtil.parse(strPhone, getRegion());
			PhoneNumberUtil.PhoneNumberType type = EshurimApp.m_phoneUtil.getNumberType(phone);
			// FIXED_LINE_OR_MOBILE counts as mobile for regions whose numbers cannot be told
			// apart.
			return EshurimApp.m_phoneUtil.isValidNumber(phone) && (type == PhoneNumberUtil.PhoneNumberType.MOBILE
					|| type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
		} catch (Exception e) {
			return false;
		}
	}

	/** The contact's first phone number in international form, "" when it has none. */
	public static String retrieveContactNumber(String contactID) {
		String contactNumber = "";
		Cursor cursorPhone = EshurimApp.mAppContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);
		if (cursorPhone != null) {
			// Only the first number is used when the contact has several.
			if (cursorPhone.moveToFirst())
				contactNumber = CheckNumber(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			cursorPhone.close();
		}
		return contactNumber;
	}

	public static String retrieveContactName(Cursor cursor) {
		// The cursor must be on a row and must include DISPLAY_NAME.
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	}
}
