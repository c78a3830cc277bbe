/*
 * Puts the listed static fields back to a fixed value by reflection, so that singletons and flags
 * set by one Robolectric test do not carry into the next. Each row names a class, a field and a
 * value. A null value clears a reference, and any other string is turned into a Boolean.
 */
package com.talberel.fitapp;

import java.lang.reflect.Field;

/** Static singletons outlive a Robolectric test; each test starts from none of them. */
public final class Statics {
    private static final String[][] FIELDS = {
            {"quarero.redo.ble8.readwrite2.LefuBluetoothController", "mLefuBluetoothController", null},
            {"quarero.redo.ble8.readwrite2.LefuBluetoothController", "receiverReleased", "true"},
            {"com.lefuc.es.ble.BlueSingleton", "instance", null},
            {"syrevan.com.hk.skytreeunitynativeplugin.BleScale", "instance", null},
            {"syrevan.com.hk.skytreeunitynativeplugin.Mixpanel", "instance", null},
            {"syrevan.com.hk.skytreeunitynativeplugin.GoogleFit", "apiClient", null},
            {"syrevan.com.hk.skytreeunitynativeplugin.Foreground", "instance", null},
            {"com.unity3d.player.UnityPlayer", "currentActivity", null},
            {"io.intercom.android.sdk.Intercom", "instance", null},
            {"com.google.firebase.iid.FirebaseInstanceId", "instance", null},
    };

    public static void reset() throws Exception {
        for (String[] f : FIELDS) {
            // getDeclaredField finds only fields declared on that class itself; a missing class or
            // field throws and fails the calling setUp.
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // Boolean.valueOf yields true only for "true", ignoring case.
            field.set(null, f[2] == null ? null : Boolean.valueOf(f[2]));
        }
    }
}
