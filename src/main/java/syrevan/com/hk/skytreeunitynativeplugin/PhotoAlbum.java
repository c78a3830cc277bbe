/*
 * Opens the system picker for an image on behalf of the game. It first checks read permission on
 * external storage and requests that permission instead when it is missing.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PhotoAlbum {

    public static String LastRequestId = null;



    public static void selectPhotoFromAlbum(String requestId)
    {
        //check read external permission
        Log.d("Syrevan", "check if read permission exist");
        // Stored before the permission check, so the id is kept even when the call ends in a
        // permission request.
        LastRequestId = requestId;
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The picker is not opened on this call; the permission answer goes to the activity's
            // permission callback under REQUEST_READ_EXTERNAL_STORAGE_PERMISSION.
            askForPermission();
            return;
        }

        Log.d("Syrevan", "selectPhotoFromAlbum");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen image comes back to the current activity's onActivityResult with request code
        // SELECT_PICTURE.
        UnityPlayer.currentActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), RequestCode.SELECT_PICTURE);
        return;
    }

    private static void askForPermission() {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                RequestCode.REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
    }

}
