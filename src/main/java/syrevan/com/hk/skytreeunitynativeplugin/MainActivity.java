/*
 * Hosts Unity and routes asynchronous answers back to plug-in requests: activity results for photo
 * picking, Google Fit consent and the Bluetooth enable prompt, and permission results for camera,
 * album and sharing. Each branch reads the request id the plug-in stored before starting the
 * request, mostly in a static LastRequestId, and for BleScale on its instance. So that id has to
 * be set before the request starts. A branch either carries the request on or sends Unity an error
 * flag with a short reason through UnityCaller.FeedbackToUnity. Unknown request codes are ignored.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity Unity runs in. It answers the plug-in's requests that wait for an activity result
 * or a permission answer.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Foreground.init registers only on its first call, so a recreated activity adds no second
        // lifecycle callback.
        Foreground.init(getApplication());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.SELECT_PICTURE) {
            // Any other outcome, such as a cancelled picker or an intent without a uri, is
            // answered with noPhotoSelected.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The picked image is copied into the cache folder, whose path Unity can read.
                try {
                    // The same file name is used each time, so a new pick overwrites the previous
                    // copy.
                    File file = new File(getCacheDir(), "selectedPhoto");
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                    UnityCaller.FeedbackToUnity(PhotoAlbum.LastRequestId, false, file.getAbsolutePath());
                } catch (Exception ex) {
                    // A failure to open, read or write is reported as an error carrying the
                    // exception text.
                    UnityCaller.FeedbackToUnity(PhotoAlbum.LastRequestId, true, ex.toString());
                }
            } else {
                UnityCaller.FeedbackToUnity(PhotoAlbum.LastRequestId, true, "noPhotoSelected");
            }
        } else if (requestCode == RequestCode.GoogleFitRequestCode) {
            if (resultCode == RESULT_OK) {
                // On consent the stored request is carried on by connecting with the same id.
                GoogleFit.connect(GoogleFit.LastRequestId);
            } else {
                UnityCaller.FeedbackToUnity(GoogleFit.LastRequestId, true, "googleFitNotConnected");
            }
        } else if (requestCode == RequestCode.BleScaleRequestCode && resultCode != RESULT_OK) {
            // Turned on, BleScale's receiver goes on at STATE_ON; declined, the request is answered.
            UnityCaller.FeedbackToUnity(BleScale.instance.requestId, true, "ble_not_turned_on");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted starts false for an empty result array and then ANDs in each result. It ends
        // true only when at least one permission was asked and every one was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == RequestCode.REQUEST_CAMERA_PERMISSION) {
            // The camera request only reports the outcome; the error flag is the negation of
            // granted.
            UnityCaller.FeedbackToUnity(TakePhoto.LastRequestId, !granted, granted ? "permissionGranted" : "permissionDenied");
        } else if (requestCode == RequestCode.REQUEST_READ_EXTERNAL_STORAGE_PERMISSION) {
            if (granted) {
                PhotoAlbum.selectPhotoFromAlbum(PhotoAlbum.LastRequestId);
            } else {
                UnityCaller.FeedbackToUnity(PhotoAlbum.LastRequestId, true, "permissionDenied");
            }
        } else if (requestCode == RequestCode.REQUEST_READWRITE_EXTERNAL_FROM_SOCIALSHARING) {
            if (granted) {
                // The image and message kept on SocialSharing before asking are handed back to
                // sharePhoto.
                SocialSharing.sharePhoto(SocialSharing.LastRequestId, SocialSharing.image, SocialSharing.message);
            } else {
                UnityCaller.FeedbackToUnity(SocialSharing.LastRequestId, true, "permissionDenied");
            }
        }
    }
}
