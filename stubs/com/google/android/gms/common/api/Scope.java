/* Stand-in for Google Play services' OAuth Scope; the stand-in client asks for no permission. */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
