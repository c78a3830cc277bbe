/* Stand-in for Google Fit's DataSet (Google Play services). */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
    private final DataType mDataType;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataType dataType) {
        mDataType = dataType;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource.getDataType());
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataType);
    }

    /**
     * Adds with no checks, unlike Google Fit, which rejects a point with wrong or invalid data.
     */
    public void add(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    public DataType getDataType() {
        return mDataType;
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }
}
