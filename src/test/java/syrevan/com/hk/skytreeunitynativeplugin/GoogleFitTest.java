package syrevan.com.hk.skytreeunitynativeplugin;

import static java.util.concurrent.TimeUnit.HOURS;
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

import java.util.Calendar;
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
    private static final String PREFIX = "SyrevanNativePlugin.GeneralCallbackFromNative: ";

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void installFit() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.apps.fitness";
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    /** Inserts a one-minute point an hour past the current time of day on that date of 2017. */
    private static void insert(int month, int day, int steps) {
        Calendar cal = Calendar.getInstance();
        cal.set(2017, month, day);
        long start = cal.getTimeInMillis() + HOURS.toMillis(1);
        DataSet set = DataSet.create(
                new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        DataPoint point = set.createDataPoint().setTimeInterval(start, start + 60000, MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(steps);
        set.add(point);
        Fitness.HistoryApi.insertData(GoogleFit.apiClient, set);
    }

    private static void assertReply(String requestId, boolean hasError, String content) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith(PREFIX));
        JSONObject reply = new JSONObject(msg.substring(PREFIX.length()));
        assertEquals(requestId, reply.getString("requestId"));
        assertEquals(hasError, reply.getBoolean("hasError"));
        assertEquals(content, reply.getString("content"));
    }

    @Test
    public void getDataAnswersStepsPerDay() throws Exception {
        GoogleFit.getData("n", "2017-06-05", "2017-06-07");
        assertReply("n", true, "googleFitNotInstalled");

        installFit();
        GoogleFit.getData("g", "2017-06-05", "2017-06-07");
        insert(Calendar.JUNE, 3, 5);
        insert(Calendar.JUNE, 4, 100);
        insert(Calendar.JUNE, 4, 30);
        insert(Calendar.JUNE, 6, 70);
        shadowOf(Looper.getMainLooper()).idle();
        // The query starts a day before startDate, and bucket i is labelled startDate + i.
        assertReply("g", false, "{\"2017-06-05\":130,\"2017-06-06\":0,\"2017-06-07\":70}");
    }

    @Test
    public void isConnectedAndDisconnect() throws Exception {
        GoogleFit.connect("c");
        assertFalse(GoogleFit.isConnected("i"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GoogleFit.isConnected("i"));

        GoogleFit.disconnect("d");
        assertReply("d", false, "true");
        assertFalse(GoogleFit.isConnected("i"));
    }

    @Test
    public void equalDatesNegativeTotalsAndBucketDates() throws Exception {
        installFit();
        GoogleFit.getData("e", "2017-06-05", "2017-06-05");
        insert(Calendar.JUNE, 4, 40);
        insert(Calendar.SEPTEMBER, 29, -5);
        insert(Calendar.SEPTEMBER, 30, 12);
        shadowOf(Looper.getMainLooper()).idle();
        // Equal dates: the end is pushed a second on, which adds a second bucket.
        assertReply("e", false, "{\"2017-06-05\":40,\"2017-06-06\":0}");

        GoogleFit.getData("m", "2017-09-30", "2017-10-01");
        assertReply("m", false, "{\"2017-09-30\":0,\"2017-10-01\":12}");
    }
}
