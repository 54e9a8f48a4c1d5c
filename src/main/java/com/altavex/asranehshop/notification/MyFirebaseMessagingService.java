/*
 * Receives Firebase data messages, copies their fields into this service's instance fields, and
 * posts a notification. Tapping that notification opens FirstPageActivity, which gets those fields
 * as extras. onMessageReceived fills the fields and then calls showNotification, which reads them,
 * so the two must run in that order on the same instance. A shared-preferences flag, checked
 * through isFirstRun, keeps the notification from being shown for the message that finds the flag
 * unset.
 */
package com.altavex.asranehshop.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.ui.FirstPageActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Filled by onMessageReceived and read by showNotification. Each data message overwrites all
     * of them, and an absent key falls back to false, 0 or an empty string.
     */
    boolean isProduct;
    long id;
    long price;
    long regularPrice;
    String url;
    String message;
    String title;
    String notificationTitle;
    String image;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyFirebaseMsgService", "Service created.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // A message with no data payload is only logged; nothing is stored or shown.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            isProduct = data.containsKey("post_type") && data.get("post_type").equals("product");
            // Numeric keys go through Long.parseLong, so a value that is present but not numeric
            // throws NumberFormatException before any notification is built.
            id = data.containsKey("id") ? Long.parseLong(data.get("id")) : 0;
            title = data.containsKey("post_title") ? data.get("post_title") : "";
            notificationTitle = data.containsKey("notification_title") ? data.get("notification_title") : "";
            image = data.containsKey("image") ? data.get("image") : "";
            price = data.containsKey("price") ? Long.parseLong(data.get("price")) : 0;
            regularPrice = data.containsKey("regular_price") ? Long.parseLong(data.get("regular_price")) : 0;
            url = data.containsKey("url") ? data.get("url") : "";
            message = data.containsKey("message") ? data.get("message") : "";

            // The image URL is rewritten by AppConfig.toLocalUrl before it is put into the intent;
            // with no "image" key this call receives an empty string.
            image = AppConfig.toLocalUrl(image);
            // The check runs on every data message and also clears the flag, so the notification
            // is skipped only for the message that finds the flag unset.
            if (!isFirstRun()) {
                showNotification(notificationTitle);
            }
        }
    }

    public boolean isFirstRun() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true applies when the key is missing, and false is then written, so this
        // returns true once and false on every later call until the preferences are cleared.
        boolean firstRun =  preferences.getBoolean("first_run", true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_run", false);
        editor.apply();
        return  firstRun;
    }

    private void showNotification(String body) {
        final Intent intent = new Intent(this, FirstPageActivity.class);
        intent.putExtra("is_product", isProduct);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("image", image);
        intent.putExtra("price", price);
        intent.putExtra("regular_price", regularPrice);
        intent.putExtra("message", message);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);
        final String channelId = getString(R.string.default_notification_channel_id);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setColor(0xfffa8030)
                        .setContentTitle("فروشگاه نمونه")
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        // The sound is played directly through a Ringtone, separately from the notification. Any
        // exception here is printed, and the notification is still posted.
        try {
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need a channel before posting. Creating a channel whose id already
        // exists does not add a second one, so repeating this for every message works.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Channel human readable title";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
        }
        assert notificationManager != null;
        // Id 0 is used for every notification, so each new one replaces the previous one instead
        // of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
