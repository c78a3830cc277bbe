/*
 * Tests GoogleFit's static entry points getData, connect, isConnected and disconnect, reading each
 * answer from the newest log line tagged "Unity". setUp clears Statics, empties
 * GoogleFit.startDate and installs a fresh activity as UnityPlayer.currentActivity. That
 * activity's package manager is where installFit registers the fitness app. insert writes step
 * points through GoogleFit.apiClient, so each test calls getData or connect before inserting. Step
 * totals arrive only after the main looper is idled.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.talberel.fitapp.Statics;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitTest {
    /**
     * Prefix of each reply line, stripped before the rest is parsed as JSON.
     */
    private static final String PREFIX = "SyrevanNativePlugin.GeneralCallbackFromNative: ";

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        // Clears any date range left by an earlier test, so connect has nothing to replay.
        GoogleFit.startDate = "";
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void installFit() {
        PackageInfo info = new PackageInfo();
        // The package name whose presence getData checks before answering.
        info.packageName = "com.google.android.apps.fitness";
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    /** Inserts a one-minute point starting at that local time ("yyyy-MM-dd HH:mm:ss"). */
    private static void insert(String time, int steps) throws Exception {
        // Parsed in the JVM's local time zone; the point spans start to start + 60000 ms.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        DataSet set = DataSet.create(
                new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        DataPoint point = set.createDataPoint().setTimeInterval(start, start + 60000, MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(steps);
        set.add(point);
        Fitness.HistoryApi.insertData(GoogleFit.apiClient, set);
    }

    private static void assertReply(String requestId, boolean hasError, String content) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the newest line is read, so each assertion must come right after the call it
        // checks.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith(PREFIX));
        JSONObject reply = new JSONObject(msg.substring(PREFIX.length()));
        assertEquals(requestId, reply.getString("requestId"));
        assertEquals(hasError, reply.getBoolean("hasError"));
        assertEquals(content, reply.getString("content"));
    }

    @Test
    public void getDataAnswersStepsPerDay() throws Exception {
        GoogleFit.getData("n", "2024-05-14", "2024-05-16");
        // Without the fitness package, the reply is an immediate error.
        assertReply("n", true, "googleFitNotInstalled");

        installFit();
        GoogleFit.getData("g", "2024-05-14", "2024-05-16");
        // Inserted after getData but before the looper runs, so the data is present when the
        // totals are computed.
        insert("2024-05-13 10:00:00", 700);
        insert("2024-05-14 00:00:00", 1200);
        insert("2024-05-14 18:45:00", 2300);
        insert("2024-05-14 23:59:59", 60);
        insert("2024-05-15 09:10:00", 4000);
        insert("2024-05-16 12:00:00", 800);
        shadowOf(Looper.getMainLooper()).idle();
        // Each date holds its own calendar day's steps.
        assertReply("g", false, "{\"2024-05-14\":3560,\"2024-05-15\":4000,\"2024-05-16\":800}");

        // Equal dates: one key.
        GoogleFit.getData("o", "2024-05-16", "2024-05-16");
        // Already connected, so this reply arrives without idling the looper.
        assertReply("o", false, "{\"2024-05-16\":800}");
    }

    @Test
    public void connectIsConnectedAndDisconnect() throws Exception {
        // Connect before any getData: no range to replay, the connect is answered.
        GoogleFit.connect("c");
        // The connection completes only when the looper runs, so isConnected is still false here.
        assertFalse(GoogleFit.isConnected("i"));
        shadowOf(Looper.getMainLooper()).idle();
        assertReply("c", false, "true");
        assertTrue(GoogleFit.isConnected("i"));

        GoogleFit.disconnect("d");
        // Disconnect is answered at once, and isConnected turns false.
        assertReply("d", false, "true");
        assertFalse(GoogleFit.isConnected("i"));
    }

    @Test
    public void negativeTotalsAndBucketDates() throws Exception {
        installFit();
        GoogleFit.connect("c");
        shadowOf(Looper.getMainLooper()).idle();
        // A negative delta makes a day's total negative, which the reply reports as 0.
        insert("2017-09-30 08:00:00", -5);
        insert("2017-10-01 08:00:00", 12);

        GoogleFit.getData("m", "2017-09-30", "2017-10-01");
        // Worked example: -5 on 2017-09-30 is answered as 0, and 12 on 2017-10-01 as 12, across
        // the month boundary.
        assertReply("m", false, "{\"2017-09-30\":0,\"2017-10-01\":12}");
    }
}
