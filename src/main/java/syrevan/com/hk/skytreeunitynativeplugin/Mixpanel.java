/*
 * Wraps one shared MixpanelAPI instance for calls from the game. Init must run first, because
 * track, trackWithEvent and reset each skip their work while the instance is still null.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Mixpanel {

    static String token;
    static MixpanelAPI instance;

    public static void Init(String token)
    {
        Log.d("syrevan", "init mixpanel");
        Mixpanel.token = token;
        // getInstance is handed the game's current activity as its context, so Init needs an
        // activity to exist.
        instance = MixpanelAPI.getInstance(UnityPlayer.currentActivity, Mixpanel.token);
        Log.d("syrevan", "init mixpanel done");
    }

    public static void track(String track) {
        if (instance != null) {
            Log.d("syrevan", "Mixpanel Track event: " + track);
            instance.track(track);
        }
    }
    public static void trackWithEvent(String track, String parameters) {
        if (instance != null)
        {
            try {
                Log.d("syrevan", "Mixpanel Track event: " + track + " with parameter: " + parameters);

                // The parameters string must be a JSON object; if it fails to parse, the error is
                // logged and the event is not sent.
                JSONObject obj = new JSONObject(parameters);
                instance.track(track, obj);
            }
            catch(Exception ex)
            {
                Log.e("syrevan", ex.getMessage() + ", ");
                ex.printStackTrace();
            }
        }
    }

    public static void reset()
    {
        if (instance!= null) {
            instance.reset();
        }
    }
}
