/*
 * Stand-in for Google Play services' ConnectionResult, there only for its callers to compile:
 * the stand-in client never fails to connect, so none is ever made.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    private ConnectionResult() {
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }

    public String getErrorMessage() {
        return null;
    }
}
