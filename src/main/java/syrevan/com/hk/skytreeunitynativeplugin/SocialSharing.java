/*
 * Shares an image with a text message through the Android share sheet. sharePhoto keeps its inputs
 * in public statics, then either requests storage permission and stops, or starts a background
 * task. That task copies the inputs, saves the image to the media store and launches an
 * ACTION_SEND intent, and the outcome is reported to the request with UnityCaller.FeedbackToUnity.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class SocialSharing {

    public static String LastRequestId = null;
    public static byte[] image = null;
    public static String message = null;

    public static void sharePhoto(String requestId, byte[] image, String message)
    {
        LastRequestId = requestId;
        SocialSharing.image = image;
        SocialSharing.message = message;

      // Only WRITE_EXTERNAL_STORAGE decides the branch; when it is missing, no share starts on
      // this call and no reply is sent, while the inputs stay in the statics.
      if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
          askForPermission();
          return;
      }
      new SocialSharingAsync().execute();
    }

    private static void askForPermission() {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RequestCode.REQUEST_READWRITE_EXTERNAL_FROM_SOCIALSHARING);
    }
    private static class SocialSharingAsync extends AsyncTask<Void,Void,Exception> {
        // This share's own inputs, so a later share cannot change them before the task reads them.
        private final String requestId = LastRequestId;
        private final byte[] image = SocialSharing.image;
        private final String message = SocialSharing.message;

        @Override
        protected Exception doInBackground(Void... params) {
            try
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

                // The image is inserted into the device's media store under the title tempShare,
                // and the returned content URI string is what the share intent points at.
                String path = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(), bitmap, "tempShare" , null);

                Uri bmpUri = Uri.parse(path);
                final Intent emailIntent1 = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent1.putExtra(Intent.EXTRA_STREAM, bmpUri);
                emailIntent1.putExtra(android.content.Intent.EXTRA_TEXT, message);
                emailIntent1.setType("image/*");
                UnityPlayer.currentActivity.startActivity(emailIntent1);
            }
            catch(Exception ex)
            {
                // Any failure in decoding, inserting or starting the share is returned and
                // reported in onPostExecute with hasError set and the exception text after "error:
                // ".
                return ex;
            }
            return null;

        }
        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                UnityCaller.FeedbackToUnity(requestId, true, "error: " + exc.toString());
                return;
            }
            UnityCaller.FeedbackToUnity(requestId, false, "end sharePhoto android");
        }
    }

}
