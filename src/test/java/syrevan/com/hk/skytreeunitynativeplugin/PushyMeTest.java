/*
 * Checks PushyMe's registration replies as Unity would see them, reading each reply from the
 * newest line logged under the tag "Unity". setUp gives each test a new activity and runs
 * AsyncTask work inline, while onPostExecute waits for the main looper. init starts registration
 * and reply idles the looper, then parses and checks the reply. The second test holds the
 * AsyncTask work back so that a pending-push request comes in before registration ends.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talberel.fitapp.Statics;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushyMeTest {
    @Before
    public void setUp() throws Exception {
        Statics.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // doInBackground runs on the calling thread, onPostExecute when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static JSONObject init(String requestId) throws Exception {
        PushyMe.PushyInit(requestId);
        return reply(requestId);
    }

    private static JSONObject reply(String requestId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the newest Unity line is read, so the reply under test must be the last message
        // once the looper is idle.
        String msg = logs.get(logs.size() - 1).msg;
        // The line reads "object.method: json", so the JSON is cut from the first brace, e.g.
        // "X.Y: {\"requestId\":\"p1\",...}" parses from "{".
        JSONObject reply = new JSONObject(msg.substring(msg.indexOf('{')));
        assertEquals(requestId, reply.getString("requestId"));
        assertFalse(reply.getBoolean("hasError"));
        return reply;
    }

    @Test
    public void initRepliesTheSameTokenEachTime() throws Exception {
        String token = init("p1").getString("content");
        assertFalse(token.isEmpty());
        // The second call, with a new request id, must carry an equal token.
        assertEquals(token, init("p2").getString("content"));
    }

    @Test
    public void tokenAnswersInitWhenPendingPushesAreAskedWhileRegistering() throws Exception {
        List<Runnable> registering = new ArrayList<>();
        // Tasks are kept in the list instead of run, so registration is still unfinished when the
        // pending-pushes request arrives.
        ShadowPausedAsyncTask.overrideExecutor(registering::add);
        PushyMe.PushyInit("p1");
        PushyMe.getPendingPushNotifications("p2");
        // Running the held tasks ends registration; the reply to p1 must then be the newest
        // message and still hold a token.
        registering.forEach(Runnable::run);
        assertFalse(reply("p1").getString("content").isEmpty());
    }
}
