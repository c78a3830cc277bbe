/*
 * Checks MainActivity's bridges for photo picking, camera permission, photo sharing, push
 * notifications, alert dialogs and the Google Fit activity result. Every answer to Unity is a log
 * line tagged "Unity" of the form "SyrevanNativePlugin.<method>: {json}". unity() waits for the
 * nth such line and parses it; reply() and pushEvent() narrow it to callback replies and push
 * events. BleScaleTest imports unity and reply, so they are static and package-visible. Permission
 * flows grant the permission on the shadow application and then call onRequestPermissionsResult
 * through answer().
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.talberel.fitapp.Statics;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can move the activity's lifecycle, for example pause it.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
    }

    /** The nth message to Unity as JSON, once looper or background work sent it (5 s at most). */
    static JSONObject unity(int n, String method) throws Exception {
        List<ShadowLog.LogItem> l;
        // Polls up to 250 times, 20 ms apart, which is about 5 s. Each round idles the main
        // looper, and background threads may add lines in between. If fewer than n lines exist
        // afterwards, the get below throws.
        for (int i = 0; (l = ShadowLog.getLogsForTag("Unity")).size() < n && i < 250; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // n counts from 1, in the order the lines were logged in this test.
        String m = l.get(n - 1).msg;
        assertTrue(m, m.startsWith("SyrevanNativePlugin." + method + ": {"));
        // Parses from the first '{', dropping the method prefix.
        return new JSONObject(m.substring(m.indexOf('{')));
    }

    /** The content of the nth message, a reply to id. */
    static String reply(int n, String id, boolean error) throws Exception {
        JSONObject r = unity(n, "GeneralCallbackFromNative");
        assertEquals(id, r.getString("requestId"));
        assertEquals(error, r.getBoolean("hasError"));
        return r.getString("content");
    }

    private static JSONObject pushEvent(int n) throws Exception {
        JSONObject e = unity(n, "fireEvent");
        assertEquals("pushNotificationReceived", e.getString("eventName"));
        return e.getJSONObject("content");
    }

    private void answer(String permission, int code, int result) {
        // Fails unless the last permission request included this permission, so a missing prompt
        // is caught.
        assertTrue(List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(permission));
        // Result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        a.onRequestPermissionsResult(code, new String[] {permission}, new int[] {result});
    }

    private void push() {
        // The receiver is called directly with title "T" and message "M", with no broadcast
        // involved.
        new PushReceiver().onReceive(a, new Intent("pushy.me").putExtra("title", "T").putExtra("message", "M"));
    }

    @Test
    public void selectPhotoAsksThenCopiesPickedPhoto() throws Exception {
        PhotoAlbum.selectPhotoFromAlbum("p");
        // Granted on the shadow too, so later permission checks also pass.
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(READ_EXTERNAL_STORAGE, RequestCode.REQUEST_READ_EXTERNAL_STORAGE_PERMISSION, 0);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The started intent is a chooser; the picker action sits inside its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        File photo = new File(a.getFilesDir(), "photo");
        byte[] bytes = {1, 2, 3};
        Files.write(photo.toPath(), bytes);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The reply content is a file path; its bytes must equal the picked file's.
        assertArrayEquals(bytes, Files.readAllBytes(new File(reply(1, "p", false)).toPath()));
        PhotoAlbum.selectPhotoFromAlbum("q");
        // The permission is already held, so the second request goes straight to the picker;
        // cancelling it is answered as error message 2.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        reply(2, "q", true);
    }

    @Test
    public void takePhotoPermissionAnswers() throws Exception {
        // Reached through reflection with setAccessible, so its access level does not block the
        // call.
        Method ask = TakePhoto.class.getDeclaredMethod("askForTakePhotoPermission", String.class);
        ask.setAccessible(true);
        ask.invoke(null, "t");
        answer(CAMERA, RequestCode.REQUEST_CAMERA_PERMISSION, -1);
        assertEquals("permissionDenied", reply(1, "t", true));
        // The same "t" request is answered again, this time as granted.
        answer(CAMERA, RequestCode.REQUEST_CAMERA_PERMISSION, 0);
        assertEquals("permissionGranted", reply(2, "t", false));
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        // With CAMERA already held, asking replies at once without a permission prompt.
        ask.invoke(null, "u");
        assertEquals("permissionGranted", reply(3, "u", false));
    }

    @Test
    public void sharePhotoAsksThenSavesAndShares() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream(), gallery = new ByteArrayOutputStream();
        // A real 4x4 PNG, so decoding the shared bytes succeeds.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Android's own file streams cannot close under this JVM.
        Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // Maps MediaStore image entry 1 to an in-memory stream; the share intent must point at
        // this same entry.
        shadowOf(a.getContentResolver()).registerOutputStream(entry, gallery);
        SocialSharing.sharePhoto("s", png.toByteArray(), "hi");
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(WRITE_EXTERNAL_STORAGE, RequestCode.REQUEST_READWRITE_EXTERNAL_FROM_SOCIALSHARING, 0);
        assertEquals("end sharePhoto android", reply(1, "s", false));
        // Non-empty output shows the image was written to the gallery entry.
        assertTrue(gallery.size() > 0);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(entry, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        // Two bytes are not an image, so the reply is an error.
        SocialSharing.sharePhoto("x", new byte[] {1, 2}, "hi");
        reply(2, "x", true);
    }

    @Test
    public void pushNotifiesAndFiresEvent() throws Exception {
        push();
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        JSONObject e = pushEvent(1);
        assertEquals("M", e.getString("message"));
        // While the activity is resumed, the event carries no isForeground key; after pause it
        // carries "0".
        assertFalse(e.has("isForeground"));
        c.pause();
        push();
        assertEquals("0", pushEvent(2).getString("isForeground"));
    }

    @Test
    public void pushWithoutActivityIsSavedAndHandedOverOnce() throws Exception {
        // With no current activity, the push is kept for later instead of sent as an event.
        UnityPlayer.currentActivity = null;
        push();
        UnityPlayer.currentActivity = a;
        // The kept push is fired as event 1 and also returned as reply 2 with identical JSON.
        PushyMe.getPendingPushNotifications("g");
        JSONObject e = pushEvent(1);
        assertEquals("T", e.getString("title"));
        assertEquals("0", e.getString("isForeground"));
        assertEquals(e.toString(), reply(2, "g", false));
        PushyMe.getPendingPushNotifications("h");
        // Still two lines: the second call finds nothing, so a push is handed over only once.
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void checkNotificationOnAnswersSetting() throws Exception {
        PushyMe.checkNotificationOn("c");
        assertEquals("true", reply(1, "c", false));
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        PushyMe.checkNotificationOn("c");
        // Disabled notifications answer "false" without an error.
        assertEquals("false", reply(2, "c", false));
    }

    @Test
    public void alertAnswersPressedButtonLabel() throws Exception {
        // Arguments are id, title, message, then the negative and positive labels; the reply is
        // the label of the pressed button.
        new Dialog().showAlertBox("d", "T", "M", "No", "Yes");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(d).getTitle());
        assertEquals("M", shadowOf(d).getMessage());
        assertTrue(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("No", reply(1, "d", false));
        new Dialog().showAlertBox("e", "T", "M", null, "Yes");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Passing null for the negative label makes the dialog not cancelable.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Yes", reply(2, "e", false));
        // back or an outside tap answers as the cancel button
        new Dialog().showAlertBox("f", "T", "M", "No", "Yes");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals("No", reply(3, "f", false));
    }

    @Test
    public void googleFitResultNotOkAnswersError() throws Exception {
        // Set directly, since the activity result is answered to this id.
        GoogleFit.LastRequestId = "g";
        shadowOf(a).callOnActivityResult(RequestCode.GoogleFitRequestCode, Activity.RESULT_CANCELED, null);
        assertEquals("googleFitNotConnected", reply(1, "g", true));
    }
}
