/* Stand-in for Google Fit's DataReadResult (Google Play services); reads always succeed. */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public final class DataReadResult {
    private final List<Bucket> mBuckets;

    public DataReadResult(List<Bucket> buckets) {
        mBuckets = buckets;
    }

    public Status getStatus() {
        return new Status();
    }

    public List<Bucket> getBuckets() {
        return mBuckets;
    }
}
