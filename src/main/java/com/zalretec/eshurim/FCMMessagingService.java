/*
 * Receives Firebase Cloud Messaging events and turns data messages into system notifications.
 * onMessageReceived copies every key and value of the data payload into an Intent as string extras
 * and passes it to DoTheJob. DoTheJob reads "type" and, for 1001 or 1002, gathers the fields,
 * builds an optional picture address and calls the full sendNotification. That method chooses what
 * a tap opens, optionally downloads a big picture, creates the channel on Android O and above, and
 * posts the notification with the type as its id. onNewToken stores each new registration token on
 * the application object.
 */
package com.zalretec.eshurim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.eshurim.lite.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService {


	private static final String TAG = "FCMMessagingService";

	/**
	 * Stays null when EshurimApp.mAppContext is not set at construction time; onNewToken then
	 * falls back to the application context.
	 */
	private EshurimApp app = null;
	private MyDatabaseHelper m_dbHelper = null;
	private Context context;


	/**
	 * Takes the app from the static EshurimApp.mAppContext and its database helper; when there is
	 * no app, or getDatabase returns null, it creates a new MyDatabaseHelper with that app value.
	 */
	public FCMMessagingService() {
		app = (EshurimApp) EshurimApp.mAppContext;
		if (app != null)
			m_dbHelper = app.getDatabase();

		if (m_dbHelper == null)
			m_dbHelper = new MyDatabaseHelper(app);
	}

	public void onMessageReceived(String from, Bundle bundle) {
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);

		// Falls back to the application context when the constructor found no app, so setToken
		// always has an object to store the token on.
		if (app == null)
			app = (EshurimApp)getApplicationContext();

		app.setToken(s);

	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
      super.onMessageReceived(remoteMessage);

		Intent intent = null;

		// Only the data payload is handled; a message without data leaves intent null, so nothing
		// is shown.
		if (remoteMessage.getData().size() > 0) {

			Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			try  {
				// The map of strings becomes a JSON object; names() lists its keys, and the size
				// check above guarantees at least one key.
				JSONObject jsonObject = new JSONObject(remoteMessage.getData());
				JSONArray jsonArray = jsonObject.names();
				intent = new Intent();
				for (int j = 0; j < jsonArray.length(); j++) {
					String key = "";
					String value = "";

					// Each key has its own try, so a failure on one key is logged and the
					// remaining keys are still copied.
					try {
						key = jsonArray.getString(j);
						value = jsonObject.getString(key);
						intent.putExtra(key, value);

					} catch (Exception e) {
						String str = "Exception: " + e.getMessage();
						Log.e("exc", str);
					}
				}
			} catch (Exception e) {
				String str = "Exception: " + e.getMessage();
				Log.e("exc", str);
			}
		}

		// The intent is passed on even when the outer try failed after it was created, in which
		// case it holds only the keys copied so far.
		if (intent != null)
			DoTheJob(intent);
	}


	@Override
	public void onDeletedMessages() {
		// The one-argument sendNotification has an empty body, so these callbacks post nothing.
		sendNotification("Deleted messages on server");
	}

	@Override
	public void onMessageSent(String msgId) {
		sendNotification("Upstream message sent. Id=" + msgId);
	}



  	/**
  	 * All extras arrive as strings; "type" is parsed with Integer.valueOf, which throws
  	 * NumberFormatException when it is missing or not a decimal integer, and any type other than
  	 * 1001 or 1002 does nothing.
  	 */
  	public void DoTheJob(Intent packagedIntent) {

		int type = Integer.valueOf(packagedIntent.getExtras().getString("type"));

 		if (type == 1001) {

			// extract extra values from message
  			String id =  packagedIntent.getExtras().getString("id");					// event unique ID
			String name =  packagedIntent.getExtras().getString("name");
 			String num =  packagedIntent.getExtras().getString("num");
			String note =  packagedIntent.getExtras().getString("note");
			String newValue =  packagedIntent.getExtras().getString("new");
			String owner_id =  packagedIntent.getExtras().getString("ownerid");

			String event_type =  packagedIntent.getExtras().getString("eventtype");

			String displaypic =  packagedIntent.getExtras().getString("displaypic");

			// create image name ("1" means the image should be shown)
			String imagename = displaypic;
			// A displaypic of "1", in any case, becomes a picture address built from the encoded
			// owner id and id; any other value becomes an empty string, and an absent one stays
			// null, both of which skip the download in sendNotification.
			if (displaypic != null)	{
				if(displaypic.compareToIgnoreCase("1") == 0)
					imagename = "http://www.cardhost.example/cards/" + Uri.encode(owner_id) + "/" + Uri.encode(id) + ".jpg";
				else
					imagename = "";
			}

			// These five extras must be present, since calling trim on a missing extra (null)
			// throws.
			id = id.trim();
			name = name.trim();
			num = num.trim();
			note = note.trim();
			newValue = newValue.trim();

			// Both strings must be decimal integers or parsing throws and no notification is
			// shown.
			int iNum = Integer.valueOf(num);
			int iNewValue = Integer.valueOf(newValue);


			// send information to notification bar
			String body = "(" + num + ")" + " " + note;

			sendNotification(name, body,  "", type, true, id, imagename, event_type);
		}
		else if (type == 1002) {

			// extract extra values from message
			String guid =  packagedIntent.getExtras().getString("guid");					// event unique ID
			String name =  packagedIntent.getExtras().getString("name");
			String owner_id =  packagedIntent.getExtras().getString("ownerid");

 			String event_type =  packagedIntent.getExtras().getString("eventtype");

			String displaypic =  packagedIntent.getExtras().getString("displaypic");

			// The owner id must be a decimal integer here, or parsing throws before any
			// notification is built.
			int iOwner_id = Integer.valueOf(owner_id);
			if(displaypic != null)	{
				if(displaypic.compareToIgnoreCase("1") == 0) {
					// create image name
					String imagename = "http://www.cardhost.example/cards/" + Uri.encode(owner_id) + "/" + Uri.encode(guid) + ".jpg";
					displaypic = imagename;	
				}
				else
					displaypic = "";
				
			}

  			// send information to notification bar
			String body = getResources().getString(R.string.add_more_phone_accept);

			sendNotification(name, body, "", type, true, guid, displaypic, event_type);
		}

	}


	private void sendNotification(String message) {
	}

  	private void sendNotification(String title, String text, String contentInfo, int type, boolean autoCancel, String strEventGUID, String imagePath, String eventType) {

		Intent intent;

		// app icon used as the large icon
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

		// 1001 - notification that sent by device when new object added
		if (type == 1001) {
			// Adding the current time as the t parameter makes every link distinct.
			String timeStamp = String.valueOf(System.currentTimeMillis());
			intent = new Intent(this, WebActivity.class);
			intent.putExtra("link", EshurimApp.getCardsPath() + "eventtable.php?id=" + Uri.encode(strEventGUID) + "&type=" + Uri.encode(eventType) +  "&lang=" + EshurimApp.getLanguage() + "&app=1" + "&t=" + timeStamp);
		}
		else {
 			 // Every type other than 1001 opens MainActivity.
 			 intent = new Intent(this, MainActivity.class);
		}


		// add pending Intent to the activity
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_UPDATE_CURRENT gives it this
		// message's extras instead of those of an earlier one.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// Must match the id of the channel created below for the notification to appear on Android
		// O and above.
		String NOTIFICATION_CHANNEL_ID = "channel_id";
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendIntent)
				.setContentInfo(contentInfo)
				.setLargeIcon(bitmap).setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)

                .setSmallIcon(R.mipmap.ic_launcher );

		// download image to the icon section
		if (imagePath != null) {
			// The length check rules out empty strings, so only built addresses are fetched; the
			// download runs synchronously before posting, and an IOException leaves the
			// notification without the big picture.
			if (imagePath.length() > 5)
			{
				if (imagePath != null) {
					if (!"".equals(imagePath)) {

						Bitmap bitmapNew = null;
						try {
							InputStream in = new URL(imagePath).openStream();
							bitmapNew = BitmapFactory.decodeStream(in);
							in.close();

							mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
									.bigPicture(bitmapNew)
									.setSummaryText(text));


						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}


// define notification manager - is used to send notification
		NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// notification channel is required from Android O
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not fail, so running this for every
			// message is allowed.
			NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("channel description");
			channel.setShowBadge(true);
			channel.canShowBadge();
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
			NM.createNotificationChannel(channel);
		}

// show notification
 		NM.notify(type, mBuilder.build());
		}
	}
