/*
 * Formats messages as JSON text and sends them with UnitySendMessage to the game object
 * SyrevanNativePlugin. Replies to a request go to GeneralCallbackFromNative and unrequested events
 * go to fireEvent; errors are logged and not rethrown.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityCaller {
    private static String UnityGameObjectName = "SyrevanNativePlugin";
    private static String UnityCallbackMethodName = "GeneralCallbackFromNative";
    private static String UnityFireEventMethodName = "fireEvent";

    /**
     * For example FeedbackToUnity("r1", false, "true") sends an object with requestId "r1",
     * hasError false and content "true".
     */
    public static void FeedbackToUnity(String requestId, boolean hasError, String content) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("requestId", requestId);
            obj.put("hasError", hasError);
            obj.put("content", content);
            Log.d("Syrevan", "Calling back to unity: " + obj.toString());

            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityCallbackMethodName, obj.toString());
        }
        catch(Exception ex)
        {
            Log.e("SyrevanNativePlugin", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void fireEventToUnity(String eventName)
    {
        fireEventToUnity(eventName,null);
    }

    public static void fireEventToUnity(String eventName, JSONObject parameter)
    {

        JSONObject obj= new JSONObject();
        try
        {
            obj.put("eventName", eventName);
            // Without a parameter the content key is left out, so the message carries only
            // eventName.
            if (parameter != null) {
                // The parameter is nested as a JSON object rather than as a string, so Unity
                // receives it inside the same JSON text.
                obj.put("content", parameter);
            }

            Log.d("syrevan","firing event: " + eventName + " with para: " + parameter);
            UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFireEventMethodName, obj.toString());
        }
        catch(Exception ex)
        {
            Log.e("SyrevanNativePlugin", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
