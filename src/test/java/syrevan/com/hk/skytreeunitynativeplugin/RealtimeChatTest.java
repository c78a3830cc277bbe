/*
 * Drives RealtimeChat's static calls and its instance-id service under Robolectric and checks what
 * reaches Unity and Intercom. Each test but the last connects first with request id r1.
 * lastToUnity and reply read the newest line logged under "Unity", where replies go to
 * GeneralCallbackFromNative as JSON with requestId, hasError and content, and events go to
 * fireEvent. Intercom's client is then asked for its custom attributes, push token and messenger
 * state.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talberel.fitapp.Statics;
import com.unity3d.player.UnityPlayer;

import io.intercom.android.sdk.Intercom;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RealtimeChatTest {
    @Before
    public void setUp() throws Exception {
        Statics.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * UnityPlayer logs each message as "object.method: message", so the last entry is the last
     * thing sent to Unity.
     */
    private static String lastToUnity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    private static JSONObject reply() throws JSONException {
        String msg = lastToUnity();
        // The message is passed along so that a failure shows what was sent instead.
        assertTrue(msg, msg.startsWith("SyrevanNativePlugin.GeneralCallbackFromNative: "));
        return new JSONObject(msg.substring(msg.indexOf('{')));
    }

    private static Map<String, Object> attributes() {
        return Intercom.client().getCustomAttributes();
    }

    private static void connect() {
        // The first argument is the request id echoed in the connect reply, and "en" comes back as
        // the deviceLanguage attribute.
        RealtimeChat.connectIntercom("r1", "a@b.c", "u1", "key", "app", "en");
    }

    @Test
    public void connectRepliesUnreadCountAndSetsLanguageAndPushToken() throws Exception {
        connect();
        // Compared as whole text, so the key order and the count given as the string "0" are both
        // fixed.
        assertEquals("{\"requestId\":\"r1\",\"hasError\":false,\"content\":\"0\"}", reply().toString());
        assertEquals("en", attributes().get("deviceLanguage"));
        // The push token handed to Intercom must equal the Firebase instance-id token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Intercom.client().getPushToken());
    }

    @Test
    public void dietianTagRepliesSuccess() throws Exception {
        connect();
        RealtimeChat.addIntercomDietianTag("r2", "Ann");
        assertEquals("success", reply().getString("content"));
        assertEquals("Ann", attributes().get("dietian"));
    }

    @Test
    public void updateUserAttributesSetsEachKeyAndEchoesJson() throws Exception {
        connect();
        RealtimeChat.updateUserAttributes("r3", "{\"a\":\"1\",\"b\":\"2\"}");
        // The content echoes the input JSON text, and each key becomes an attribute holding its
        // string value.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", reply().getString("content"));
        assertEquals("1", attributes().get("a"));
        assertEquals("2", attributes().get("b"));
    }

    @Test
    public void updateUserAttributesWithBadJsonRepliesParseError() throws Exception {
        connect();
        RealtimeChat.updateUserAttributes("r4", "{bad");
        JSONObject reply = reply();
        assertTrue(reply.getBoolean("hasError"));
        // The expected text is whatever org.json throws for the same input, so the test does not
        // depend on the parser's wording.
        assertEquals(assertThrows(JSONException.class, () -> new JSONObject("{bad")).getMessage(),
                reply.getString("content"));
    }

    @Test
    public void showMessengerAndDisconnectReachIntercom() {
        connect();
        RealtimeChat.showMessenger();
        assertTrue(Intercom.client().isMessengerRequested());
        RealtimeChat.disconnectIntercom("r5");
        // After disconnecting, no custom attribute is left.
        assertTrue(attributes().isEmpty());
    }

    @Test
    public void unreadCountChangeFiresEventWithCountAsText() {
        connect();
        // One arriving conversation raises the unread count to 1, which must be fired as
        // updateUnreadChatCount with the count as a string.
        Intercom.client().conversationArrived();
        assertEquals("SyrevanNativePlugin.fireEvent: "
                + "{\"eventName\":\"updateUnreadChatCount\",\"content\":{\"unreadCount\":\"1\"}}", lastToUnity());
    }

    @Test
    public void instanceIdEventSendsTokenToIntercomWithoutGameActivity() {
        Intercom.initialize(UnityPlayer.currentActivity.getApplication(), "key", "app");
        // Intercom is set up by hand and the activity cleared, so the token must reach Intercom
        // with no Unity activity present.
        UnityPlayer.currentActivity = null;
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // Starting the service with this action makes the instance-id base class call
        // onTokenRefresh.
        Robolectric.buildService(RealtimeChat.class, event).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Intercom.client().getPushToken());
    }
}
