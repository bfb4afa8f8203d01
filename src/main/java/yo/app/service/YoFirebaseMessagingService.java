/*
 * Turns each incoming Firebase message into a status bar notification that opens MainActivity when
 * tapped. A message whose b() part is null is ignored. Otherwise the title and text come from that
 * part, every pair in the map from a() is copied into the launch Intent as an extra, and an
 * optional sound name is looked up among the raw resources. All notifications share one id, so a
 * new one replaces the one still showing.
 */
package yo.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.lib.D;

import yo.app.R;
import yo.app.activity.MainActivity;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
	private static final int NOTIFICATION_ID = 20;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		D.p("YoFirebaseMessagingService.onMessageReceived()");
		Map<String, String> data = message.a();

		// Returns before anything is built, so entries in the data map are dropped when b() yields
		// null.
		if (message.b() == null) {
			return;
		}
		String title = message.b().a();
		String text = message.b().b();

		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Each key becomes a String extra that MainActivity can read from its launch Intent; keys
		// never repeat because they come from a Map.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		// Request code 0 is reused for every message, and FLAG_ONE_SHOT lets this PendingIntent be
		// sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_yowindow_transparent)
				.setLargeIcon(bitmap)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		// DEFAULT_SOUND is left out, so sound comes only from setSound below; a message with no
		// sound value gives a notification without sound.
		notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

		String soundValue = message.b().c();
		if(soundValue != null){
			// getIdentifier returns 0 when no raw resource has that name. In that case
			// chimes_notification is tried, and if that is also absent no sound is set.
			int soundResId = getResources().getIdentifier(soundValue, "raw", getPackageName());
			if(soundResId == 0){
				soundResId = getResources().getIdentifier("chimes_notification", "raw", getPackageName());
			}
			if (soundResId != 0) {
				Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResId);
				notificationBuilder.setSound(soundUri);
			}
		}



		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}
}
