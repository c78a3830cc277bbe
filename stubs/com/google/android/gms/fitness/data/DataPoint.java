/*
 * Stand-in for Google Fit's DataPoint (Google Play services). Step types have the steps field
 * alone, so a point holds one value.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType mDataType;
    private final Value mValue = new Value();
    private long mStartMillis;
    private long mEndMillis;

    DataPoint(DataType dataType) {
        mDataType = dataType;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        mStartMillis = unit.toMillis(startTime);
        mEndMillis = unit.toMillis(endTime);
        return this;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        return mValue;
    }
}
