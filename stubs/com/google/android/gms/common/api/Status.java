/* Stand-in for Google Play services' Status; the stand-in's calls always succeed. */
package com.google.android.gms.common.api;

public final class Status {
    public boolean isSuccess() {
        return true;
    }

    public String getStatusMessage() {
        return null;
    }
}
