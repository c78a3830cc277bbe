/*
 * Stand-in for Pushy's SDK registration (the real one needs Pushy's server): the device token is
 * made on the first call and kept in the app's preferences, so later calls return the same one.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Pushy {
    public static synchronized String register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        String token = prefs.getString("deviceToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("deviceToken", token).commit();
        }
        return token;
    }
}
