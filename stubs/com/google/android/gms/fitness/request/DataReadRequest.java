/* Stand-in for Google Fit's DataReadRequest (Google Play services): an aggregate read by time. */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private DataType mAggregatedDataType;
    private long mBucketMillis;
    private long mStartMillis;
    private long mEndMillis;

    public static class Builder {
        private final DataReadRequest mRequest = new DataReadRequest();

        /** Every inserted step point is aggregated, whatever the source. */
        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            mRequest.mAggregatedDataType = outputDataType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            mRequest.mBucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mRequest.mStartMillis = unit.toMillis(start);
            mRequest.mEndMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Ignored here; in Google Fit it lets the read also fetch data kept on Google's servers.
         */
        public Builder enableServerQueries() {
            return this;
        }

        /**
         * No checks, unlike Google Fit, which throws without a valid time range or data type.
         */
        public DataReadRequest build() {
            return mRequest;
        }
    }

    public DataType getAggregatedDataType() {
        return mAggregatedDataType;
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }
}
