/*
 * Checks camera permission for a request: when it is missing it asks the system and returns
 * without replying; when present it replies at once with "permissionGranted".
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class TakePhoto {

    public static String LastRequestId = null;

    private static void askForTakePhotoPermission(String requestId)
    {
        //check for camera permission
        LastRequestId = requestId;
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The system's answer goes to the activity's permission callback under
            // REQUEST_CAMERA_PERMISSION, with the id kept in LastRequestId.
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                    new String[]{Manifest.permission.CAMERA},
                    RequestCode.REQUEST_CAMERA_PERMISSION);
            return;
        } else {
            UnityCaller.FeedbackToUnity(LastRequestId,false, "permissionGranted");
        }
    }
}
