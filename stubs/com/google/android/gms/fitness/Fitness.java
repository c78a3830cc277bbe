/*
 * Stand-in for Google Fit's entry point in Google Play services (not to be had here). The
 * History API keeps the step points inserted through one client and answers that client's
 * aggregate reads from them; a new client starts with none.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public final class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final Api SENSORS_API = new Api();
    public static final Api BLE_API = new Api();

    public static final class HistoryApi {
        private static final Map<GoogleApiClient, List<DataPoint>> sPoints = new WeakHashMap<>();

        public static PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            sPoints.computeIfAbsent(client, c -> new ArrayList<>()).addAll(dataSet.getDataPoints());
            return new PendingResult<>(new Status());
        }

        /**
         * One bucket per bucket duration from the range's start (the last one ends at the range's
         * end), holding the sum of the steps of the points that start inside it.
         */
        public static PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
            List<DataPoint> points = sPoints.getOrDefault(client, Collections.emptyList());
            DataSource source = new DataSource.Builder()
                    .setDataType(request.getAggregatedDataType()).build();
            long end = request.getEndTime(MILLISECONDS);
            List<Bucket> buckets = new ArrayList<>();
            for (long from = request.getStartTime(MILLISECONDS); from < end; ) {
                long to = Math.min(from + request.getBucketDuration(MILLISECONDS), end);
                int steps = 0;
                for (DataPoint point : points) {
                    long start = point.getStartTime(MILLISECONDS);
                    if (start >= from && start < to) {
                        steps += point.getValue(Field.FIELD_STEPS).asInt();
                    }
                }
                DataSet dataSet = DataSet.create(source);
                DataPoint sum = dataSet.createDataPoint().setTimeInterval(from, to, MILLISECONDS);
                sum.getValue(Field.FIELD_STEPS).setInt(steps);
                dataSet.add(sum);
                buckets.add(new Bucket(Collections.singletonList(dataSet)));
                from = to;
            }
            return new PendingResult<>(new DataReadResult(buckets));
        }
    }
}
