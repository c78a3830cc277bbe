package syrevan.com.hk.skytreeunitynativeplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Shows a native alert and reports the label of the pressed button back to Unity under requestId.
 */
public class Dialog {
    private static String UnityCallbackMethodName = "GeneralCallbackFromNative";

    public void showAlertBox(final String requestId, final String title, String message, final String cancelButton, final String confirmButton) {
        Log.d("SyrevanAndroidPlugin", "native showAlertBox: " + requestId + ", title: " + title);

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setMessage(message)
                .setTitle(title);
        // With a cancel button, back or an outside tap answers as that button does. Without one
        // the dialog cannot be dismissed that way, so an answer comes only through the confirm
        // button, if one was given.
        if (cancelButton != null) {
            builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    UnityCaller.FeedbackToUnity(requestId, false, cancelButton);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    UnityCaller.FeedbackToUnity(requestId, false, cancelButton);
                }
            });
        } else {
            builder.setCancelable(false);
        }
        if (confirmButton != null) {
            builder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    UnityCaller.FeedbackToUnity(requestId, false, confirmButton);
                }
            });
        }

        // Create the AlertDialog and show it
        builder.show();
    }
}
