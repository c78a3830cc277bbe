/* Stand-in for Google Fit's Value (Google Play services); only int values. */
package com.google.android.gms.fitness.data;

public final class Value {
    private int mValue;

    public int asInt() {
        return mValue;
    }

    public void setInt(int value) {
        mValue = value;
    }
}
