/*
 * Drives the plug-in from the Unity side under Robolectric: it creates MainActivity, then calls
 * the static entry points of Dialog, PushyMe, Mixpanel and GoogleFit with request ids. After a
 * call it prints the Unity-tagged log lines added since the last print. The printed field is the
 * shared cursor into that log, so waitForMessages has to follow each call whose answers should be
 * shown.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part, not a test: starts MainActivity as Unity does, calls the plug-in's static methods
 * the way Unity scripts do, and prints each message that reaches UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Number of Unity-tagged log entries already printed; entries past this index are new.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // Created first, so that an activity exists and its onCreate has registered Foreground
        // before any plug-in call.
        Robolectric.buildActivity(MainActivity.class).setup();

        System.out.println("> Dialog.showAlertBox, then the user presses OK");
        new Dialog().showAlertBox("1", "Hello", "From Unity", "Cancel", "OK");
        // Clicking the latest dialog's positive button plays the user's OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessages();

        System.out.println("> PushyMe.PushyInit");
        PushyMe.PushyInit("2");
        waitForMessages();

        System.out.println("> Mixpanel.Init and track (Mixpanel answers Unity nothing)");
        Mixpanel.Init("example-token");
        Mixpanel.track("example started");

        System.out.println("> GoogleFit.isConnected returns " + GoogleFit.isConnected("3"));
        System.out.println("> PushyMe.checkNotificationOn");
        PushyMe.checkNotificationOn("4");
        waitForMessages();
    }

    private void waitForMessages() throws InterruptedException {
        // Polls at most 50 times, 20 ms apart, running the main looper between polls, so it waits
        // about one second at most. It stops as soon as the log grows past printed; if nothing
        // arrives, nothing is printed.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Unity").size() == printed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(printed, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("Unity <- " + item.msg);
        }
        printed = ShadowLog.getLogsForTag("Unity").size();
    }
}
