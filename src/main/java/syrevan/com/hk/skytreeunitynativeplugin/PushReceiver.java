/*
 * Turns an incoming push broadcast into a shown notification that opens MainActivity, and into a
 * JSON payload for the game. The payload holds the action plus every intent extra. When the game
 * can be reached it is sent to Unity as a pushNotificationReceived event; otherwise it is saved in
 * the pushPrefs preferences, where PushyMe.getPendingPushNotifications reads it later.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("syrevan","android push notification received");
        Log.d("syrevan","native plugin: push notification receiveed with action:"
                + intent.getStringExtra("action") + " message: "
                + intent.getStringExtra("message"));

        // Defaults used when the intent lacks title, message or action.
        String title = "Pushy";
        String message = "Test notification";
        String action = "dummy action";

        if ( intent.getStringExtra("title") != null )
            title =  intent.getStringExtra("title");
        if ( intent.getStringExtra("message") != null )
            message = intent.getStringExtra("message");
        if ( intent.getStringExtra("action") != null )
            action =  intent.getStringExtra("action");
        Log.d("syrevan", "native plugin: push notification receiveed with action:" + action
                + " title: " + title
                + " message: " +  message);


        // The vibration pattern waits 0 ms, vibrates 400 ms, pauses 250 ms and vibrates 400 ms
        // again; the light blinks red 1000 ms on and 1000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setLights(Color.RED, 1000, 1000)
                .setVibrate(new long[]{0, 400, 250, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and show it
        notificationManager.notify(1, notificationBuilder.build());

        JSONObject theJSON = new JSONObject();
        try {
            // Put first so the payload has an action key even when no action extra was sent, in
            // which case it holds the default.
            theJSON.put("action", action);
        } catch (Exception ex) {}

        Bundle bundle = intent.getExtras();
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = bundle.get(key);
            Log.d("syrevan", String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
            try {
                // Extras keep their own names, so an action extra lands on the key set above with
                // the same value it gave there.
                theJSON.put(key, value);
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.d("syrevan",ex.getMessage());
            }
        }

        try {
            Foreground.init(UnityPlayer.currentActivity.getApplication());
            // isForeground is added, as "0", only when Foreground reports the app in the
            // background; in the foreground the key is absent.
            if(Foreground.get().isBackground()) {
                try {
                    theJSON.put("isForeground", "0");

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d("syrevan: isForeground", ex.getMessage());
                }
            }
            UnityCaller.fireEventToUnity("pushNotificationReceived", theJSON);
        }
        catch (Exception ex)
        {
            try {
                // Reached when any step above throws, for example getApplication when no Unity
                // activity is current; the payload is then marked as not in the foreground.
                theJSON.put("isForeground", "0");

            } catch (JSONException ex2) {
                ex.printStackTrace();
                Log.d("syrevan: isForeground", ex2.getMessage());
            }
                //not running in foreground then save it for later pickup
            SharedPreferences prefs = context.getSharedPreferences("pushPrefs",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously before onReceive returns, and each save replaces the
            // last, so only the latest unsent push is kept.
            editor.putString("savedPushJson", theJSON.toString());
            editor.commit();
        }
    }
}
