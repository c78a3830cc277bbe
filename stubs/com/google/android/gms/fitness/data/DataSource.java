/* Stand-in for Google Fit's DataSource (Google Play services); it keeps only the data type. */
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_DERIVED = 1;

    private DataType mDataType;

    public static class Builder {
        private final DataSource mSource = new DataSource();

        public Builder setDataType(DataType dataType) {
            mSource.mDataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        public Builder setStreamName(String streamName) {
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            return this;
        }

        /**
         * No checks here; Google Fit's build throws when the data type or source type is unset.
         */
        public DataSource build() {
            return mSource;
        }
    }

    DataType getDataType() {
        return mDataType;
    }
}
