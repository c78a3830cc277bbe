/*
 * Reads daily step totals from the Google Fit history for a date range and reports them to Unity
 * as JSON keyed by "yyyy-MM-dd". All state is static: one lazily built GoogleApiClient, the
 * request id waiting on a connection, and the last requested range. getData checks that the Fit
 * app is installed and that the client exists and is connected. If not, it connects, and the
 * onConnected callback calls getData again with the stored id and range. connect, isConnected and
 * disconnect share the same client, and every answer goes through UnityCaller with an error flag.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFit {
    /**
     * Package of the Fit app. fitInstalled looks it up to decide whether getData goes on.
     */
    private static final String PACKAGE_NAME = "com.google.android.apps.fitness";

    /**
     * The request that the connection callbacks answer. connect sets it, and the failure and
     * suspension paths clear it, except when the resolution UI fails to open.
     */
    public static String LastRequestId = null;
    /**
     * Built once by initClient and reused. Its callbacks are registered only at that moment.
     */
    public static GoogleApiClient apiClient = null;

    /**
     * Last range passed to getData, kept so that onConnected can replay it. While it is empty,
     * onConnected answers a plain connect with "true". Once set it is never cleared, so every
     * later connect replays this range.
     */
    public static String startDate = "";
    public static String endDate = "";

    /**
     * Returns before the connection is made. The outcome arrives through the callbacks registered
     * in initClient and is answered under this requestId.
     */
    public static void connect(String requestId) {
        LastRequestId = requestId;

        Log.d("Syrevan", "trying to connect to google fit");

        initClient();
        apiClient.connect();
    }

    /**
     * On the first call the client has only just been built and is not connected, so this returns
     * false.
     */
    public static boolean isConnected(String requestId) {
        initClient();
        Log.d("Syrevan", "Native google fit isConnected? " + apiClient.isConnected());
        return apiClient.isConnected();
    }

    /**
     * Answers "true" right after asking the client to disconnect, without waiting for the
     * disconnect to finish.
     */
    public static void disconnect(String requestId) {
        initClient();
        apiClient.disconnect();
        Log.d("Syrevan", "Native google fit disconnect");
        UnityCaller.FeedbackToUnity(requestId, false, "true");
    }

    /**
     * The parameters shadow the static fields of the same names. They are copied into those fields
     * first, so that a connect started below can replay this range.
     */
    public static void getData(final String requestId, final String startDate, final String endDate) {
        GoogleFit.startDate = startDate;
        GoogleFit.endDate = endDate;

        if (!fitInstalled()) {
            Log.d("Syrevan", "google fit not installed");
            UnityCaller.FeedbackToUnity(requestId, true, "googleFitNotInstalled");
        } else if (initClient() && isConnected(requestId)) {

            // The range runs from startDate's midnight to the midnight after endDate: one bucket
            // per date.
            Calendar cal = dateString2Cal(endDate);
            // Adding one day makes the end exclusive. If startDate equals endDate, the span is one
            // day and one bucket comes back; a range of three dates gives three buckets.
            cal.add(Calendar.DATE, 1);
            long endTime = cal.getTimeInMillis();
            long startTime = dateString2Cal(startDate).getTimeInMillis();

            // Aggregates the derived "estimated_steps" stream from Google Play services into step
            // totals.
            DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setType(DataSource.TYPE_DERIVED)
                    .setStreamName("estimated_steps")
                    .setAppPackageName("com.google.android.gms")
                    .build();

            // bucketByTime with one day gives one bucket per day of the range. enableServerQueries
            // lets the read include data held on the server, not only on the device.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(ESTIMATED_STEP_DELTAS, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build();

            // The read is asynchronous. The callback below answers Unity, so getData itself
            // returns before any result exists.
            PendingResult<DataReadResult> pr =
                    Fitness.HistoryApi.readData(apiClient, readRequest);

            Log.d("Syrevan", "request read");

            pr.setResultCallback(new ResultCallback<DataReadResult>() {

                        @Override
                        public void onResult(@NonNull DataReadResult historyDataResult) {
                            if (historyDataResult.getStatus().isSuccess()) {
                                Log.d("Syrevan", "buckets: " + String.valueOf(historyDataResult.getBuckets().size()));

                                List<Bucket> buckets = historyDataResult.getBuckets();

                                JSONObject obj = new JSONObject();

                                // Each bucket's key is built from startDate plus the bucket's
                                // index, not from the bucket's own times, so bucket 2 is labeled
                                // two days after startDate. This relies on the buckets coming back
                                // in order, one per day.
                                for (int i = 0; i < buckets.size(); i++) {
                                    Log.d("Syrevan", "bucket: " + i);

                                    Calendar cal = dateString2Cal(startDate);
                                    cal.add(Calendar.DATE, i);
                                    Log.d("Syrevan", "cal: " + cal.toString());

                                    String jsonStringDate = cal2StringDate(cal);

                                    int stepsCount = 0;

                                    Bucket bucketNow = buckets.get(i);
                                    // A bucket with no data sets gives its date no key. With
                                    // several data sets, each pass puts the same total under the
                                    // same key, so the last put stands.
                                    for (int j = 0; j < bucketNow.getDataSets().size(); j++) {
                                        // Each pass sums the whole bucket again, so it starts at 0.
                                        stepsCount = 0;
                                        Log.d("Syrevan", "getDataSet: " + j);
                                        dumpDataSet(bucketNow.getDataSets().get(j));

                                        // An exception while summing, such as a point without a
                                        // steps field, is logged, and the sum reached so far is
                                        // kept for that date.
                                        try {
                                            for (int k = 0; k < bucketNow.getDataSets().size(); k++) {
                                                for (int l = 0; l < bucketNow.getDataSets().get(k).getDataPoints().size(); l++) {
                                                    stepsCount += bucketNow.getDataSets().get(k).getDataPoints().get(l).getValue(Field.FIELD_STEPS).asInt();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.d("Syrevan", "no steps on " + jsonStringDate);
                                        }

                                        // A negative total is stored as 0.
                                        if (stepsCount < 0)
                                            stepsCount = 0;

                                        try {
                                            obj.put(jsonStringDate, stepsCount);
                                        } catch (JSONException e) {
                                            Log.d("Syrevan", "Exception: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }

                                }
                                // Sends flag false with a JSON object mapping each date to its
                                // step count. The object is empty if no bucket had data sets.
                                UnityCaller.FeedbackToUnity(requestId, false, obj.toString());
                            } else {
                                // A failed read is answered with the error flag and the status
                                // message.
                                UnityCaller.FeedbackToUnity(requestId, true, historyDataResult.getStatus().getStatusMessage());
                                Log.d("Syrevan", "google fit result fail 1: " + historyDataResult.getStatus().getStatusMessage());
                            }
                        }
                    }
            );
        } else {
            // Reached when initClient has just built the client (returning false) or the client is
            // not connected. connect stores this requestId, and onConnected then calls getData
            // again with the stored range.
            Log.d("Syrevan", "getData no apiClient");
            connect(requestId);
        }
    }

    /**
     * Logs one data point's type, its start and end in milliseconds, and every field value.
     */
    private static void dumpDataPoint(DataPoint dp) {
        Log.i("Syrevan", "dumpDataPoint");
        Log.i("Syrevan", "Data point:");
        Log.i("Syrevan", "\tType: " + dp.getDataType().getName());
        Log.i("Syrevan", "\tStart: " + dp.getStartTime(TimeUnit.MILLISECONDS));
        Log.i("Syrevan", "\tEnd: " + dp.getEndTime(TimeUnit.MILLISECONDS));
        for (Field field : dp.getDataType().getFields()) {
            Log.i("Syrevan", "\tField: " + field.getName() +
                    " Value: " + dp.getValue(field));
        }
    }

    /**
     * Logs every point in a set in the same way. getData calls it for each data set before
     * summing.
     */
    private static void dumpDataSet(DataSet dataSet) {
        Log.i("Syrevan", "Data returned for Data type: " + dataSet.getDataType().getName());
        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i("Syrevan", "Data point:");
            Log.i("Syrevan", "\tType: " + dp.getDataType().getName());
            Log.i("Syrevan", "\tStart: " + dp.getStartTime(TimeUnit.MILLISECONDS));
            Log.i("Syrevan", "\tEnd: " + dp.getEndTime(TimeUnit.MILLISECONDS));
            for (Field field : dp.getDataType().getFields()) {
                Log.i("Syrevan", "\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Returns false when it has just built the client, which cannot be connected yet, and true
     * when a client already exists. getData uses the false result to go straight to connect.
     */
    private static boolean initClient() {
        Log.i("Syrevan", "init api Client");

        if (apiClient == null) {
            // Requests the History, Sensors and BLE APIs with read scopes for activity and body
            // data. Missing grants can surface as a resolvable connection failure, handled below.
            apiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.BLE_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
                    .build();

            apiClient.registerConnectionCallbacks(
                    new GoogleApiClient.ConnectionCallbacks() {

                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            Log.d("syrevan", "onConnected to google fit : " + bundle);
                            // Replays a pending date range now that the client is connected;
                            // a plain connect is answered "true". After a suspension no request
                            // is pending.
                            if (LastRequestId == null) {
                                return;
                            }
                            if (startDate.isEmpty()) {
                                UnityCaller.FeedbackToUnity(LastRequestId, false, "true");
                            } else {
                                // getData may now find the client connected and read the steps, or
                                // report an error if the Fit app is missing.
                                getData(LastRequestId, startDate, endDate);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            Log.d("syrevan", "onConnectionSuspended " + i);
                            // Answers the pending request with the error flag and
                            // "onConnectionSuspended".
                            UnityCaller.FeedbackToUnity(LastRequestId, true, "onConnectionSuspended");
                            LastRequestId = null;
                        }
                    }
            );

            apiClient.registerConnectionFailedListener(
                    new GoogleApiClient.OnConnectionFailedListener() {
                        // Called whenever the API client fails to connect.
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.d("syrevan", "onConnectionFailed google fit: " + result);
                            try {
                                // A resolvable failure opens the resolution UI under request code
                                // 10002; the answer comes from its result, or at once when it
                                // cannot be opened.
                                if (result.hasResolution()) {
                                    // let the user resolve the connection problem.
                                    result.getResolution();
                                    // LastRequestId stays set, so a later successful connection
                                    // answers it in onConnected.
                                    result.startResolutionForResult(UnityPlayer.currentActivity, RequestCode.GoogleFitRequestCode);
                                } else {
                                    // With no resolution, the error message goes to Unity and the
                                    // pending request is dropped.
                                    UnityCaller.FeedbackToUnity(LastRequestId, true, result.getErrorMessage());
                                    LastRequestId = null;
                                }

                            } catch (IntentSender.SendIntentException e) {
                                Log.e("syrevan", "startResolutionForResult exception: " + e.getMessage());
                                e.printStackTrace();
                                // Unlike the branch above, this one does not clear LastRequestId,
                                // so a later successful connection still answers it.
                                UnityCaller.FeedbackToUnity(LastRequestId, true, "googleFitNotConnected");
                            }
                        }
                    }
            );
            return false;
        } else {
            return true;
        }
    }

    @CheckResult
    public static boolean fitInstalled() {
        // GET_ACTIVITIES only affects what the returned info holds. The presence check rests only
        // on whether the lookup throws NameNotFoundException.
        boolean installed = true;
        try {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            Log.d("syrevan", "google fit Installed");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("syrevan", "google fit NOT Installed");
            installed = false;
        }
        return installed;
    }


    /**
     * Expects "yyyy-MM-dd". The month is made zero-based for Calendar, so "2017-03-05" becomes
     * year 2017, month 2, day 5, at local midnight. Other formats throw.
     */
    private static Calendar dateString2Cal(String date) {
        Calendar cal = Calendar.getInstance();
        // clear resets every field, including the time of day, so the result is at midnight.
        // Without it, the current hour and minute would shift the range bounds.
        cal.clear();
        String[] dateYYYYMMDD = date.split("-");
        int year = Integer.valueOf(dateYYYYMMDD[0]);
        int month = Integer.valueOf(dateYYYYMMDD[1]) - 1;
        int day = Integer.valueOf(dateYYYYMMDD[2]);
        cal.set(year, month, day);
        return cal;
    }

    private static String cal2StringDate(Calendar cal) {
        // Date.getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1. The
        // Date is read in the default time zone, which matches the local midnight set by
        // dateString2Cal.
        String year = String.valueOf(cal.getTime().getYear() + 1900);

        int monthVal = cal.getTime().getMonth() + 1;
        String month;
        // Month and day are padded to two digits: month 3 becomes "03" and 12 stays "12", so each
        // key has the same yyyy-MM-dd form that getData takes as input.
        if (monthVal <= 9)
            month = "0" + String.valueOf(monthVal);
        else
            month = String.valueOf(monthVal);


        int dateVal = cal.getTime().getDate();
        String date;
        if (dateVal <= 9)
            date = "0" + String.valueOf(dateVal);
        else
            date = String.valueOf(dateVal);

        String jsonStringDate = year + "-" + month + "-" + date;
        return jsonStringDate;
    }

    /**
     * Formats epoch milliseconds as a local yyyy-MM-dd string through cal2StringDate.
     */
    private static String long2StringDate(long longDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longDate);
        return cal2StringDate(cal);
    }


}
