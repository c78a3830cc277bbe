/*
 * Bridges the game to Pushy push registration, to notification settings, and to pushes saved while
 * the game could not be reached. Each entry point takes a request id and answers through
 * UnityCaller.FeedbackToUnity; LastRequestId is shared state that each call overwrites.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

public class PushyMe {

    public static String LastRequestId = null;

    public static void PushyInit(String requestId)
    {

        LastRequestId = requestId;
        Log.d("Syrevan", "PushyInit");
        // Registration does network work, so it runs off the main thread; the token or error is
        // reported to this request, whose id the task copies when it is made.
        new RegisterForPushNotificationsAsync().execute();
    }

    public static void getPendingPushNotifications(String requestId)
    {
        LastRequestId = requestId;
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("pushPrefs",Context.MODE_PRIVATE);

        // Nothing is sent back for this request when no push was saved or the saved value was
        // already cleared to an empty string.
        if ( prefs.contains("savedPushJson")) {
            String theJSON =  prefs.getString("savedPushJson", "");
            if (!theJSON.isEmpty()) {
                try {
                    JSONObject obj = new JSONObject(theJSON);

                    UnityCaller.fireEventToUnity("pushNotificationReceived", obj);
                    // The saved push is delivered twice: as an event and as the reply to this
                    // request.
                    UnityCaller.FeedbackToUnity(LastRequestId, false, obj.toString());

                    //clear out the json
                    SharedPreferences.Editor editor = prefs.edit();
                    // Cleared by writing an empty string instead of removing the key, which is why
                    // the empty check above is needed.
                    editor.putString("savedPushJson", "");
                    editor.commit();
                }
                catch(JSONException ex)
                {
                    Log.d("syrevan",ex.getMessage());
                }
            }
        }
    }

    public static void checkNotificationOn(String requestId)
    {
        boolean on = NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
        // The reply content is the text "true" or "false".
        UnityCaller.FeedbackToUnity(requestId, false, String.valueOf(on));
    }

    private static class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        private final String requestId = LastRequestId;

        protected Exception doInBackground(Void... params) {
            try {
                // Register the device for notifications
                String deviceToken = Pushy.register(UnityPlayer.currentActivity.getApplicationContext());

                Log.d("Syrevan", "Pushy device token: " + deviceToken);
                // On success the token is sent as the reply directly from the background thread;
                // onPostExecute then has nothing to do.
                UnityCaller.FeedbackToUnity(requestId, false, deviceToken);
                return null;
            } catch (Exception exc) {
                // Provide exception to onPostExecute()
                return exc;
            }

        }

        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                // Failures are reported on the main thread with hasError set and the exception
                // text prefixed by "pushyError: ".
                UnityCaller.FeedbackToUnity(requestId, true, "pushyError: " + exc.toString());
                return;
            }
        }
    }
}
