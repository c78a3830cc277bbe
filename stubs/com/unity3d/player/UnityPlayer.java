/*
 * Stand-in for the Unity engine's player (not served by any registry). It holds the activity that
 * Unity runs in and writes each message sent to a Unity GameObject to the log under the tag
 * "Unity", which is where the example and the tests read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
