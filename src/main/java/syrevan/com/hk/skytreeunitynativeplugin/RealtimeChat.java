/*
 * Connects the game's user to Intercom chat and keeps the game informed of unread conversations.
 * connectIntercom must run first, since it initializes Intercom before any Intercom.client() call;
 * the other static methods then update user attributes, show the messenger or reset the user. One
 * static IntercomPushClient forwards the Firebase token to Intercom both at connect time and,
 * through onTokenRefresh, whenever Firebase issues a new token.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.unity3d.player.UnityPlayer;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeChat extends FirebaseInstanceIdService
{
  private static RealtimeChat instance;

  private static final IntercomPushClient intercomPushClient = new IntercomPushClient();
  /**
   * Static so it outlives a single connect call; it is only set and removed in connectIntercom.
   */
  private static UnreadConversationCountListener unreadCountListener;

  private String androidAPIKey;
  private String appID;
  private String requestId;

  public static void connectIntercom(String requestId, String email,  String userID, String androidAPIKey, String appID, String deviceLanguage)
  {
    Log.d("syrevan", "connect to intercom, appID: " + appID +  " , userID: " + userID);

    Intercom.initialize(UnityPlayer.currentActivity.getApplication(), androidAPIKey, appID);

    Registration registration = Registration.create().withUserId(userID).withEmail(email);
    Intercom.client().registerIdentifiedUser(registration);

    //subscribe to realtime update of chat count, in place of an earlier connect's listener
    if (unreadCountListener != null) {
      Intercom.client().removeUnreadConversationCountListener(unreadCountListener);
    }
    unreadCountListener = new UnreadConversationCountListener() {
      @Override
      public void onCountUpdate(int i) {
        Log.d("syrevan", "alex on chat Count Updated ");
        JSONObject theJSON = new JSONObject();
        try {
          // The count is sent as a string, so a count of 3 reaches Unity as "unreadCount":"3"
          // inside the updateUnreadChatCount event content.
          theJSON.put("unreadCount",String.valueOf(i));
        } catch (JSONException e) {
          Log.d("syrevan","fail to put unread count: " +e.getMessage());
        }
        UnityCaller.fireEventToUnity("updateUnreadChatCount", theJSON);
      }
    };
    Intercom.client().addUnreadConversationCountListener(unreadCountListener);



    // Set the user attributes you wish to update
    UserAttributes userAttributes = new UserAttributes.Builder()
            .withCustomAttribute("deviceLanguage",deviceLanguage)
            .build();

    Intercom.client().updateUser(userAttributes);

    Log.d("syrevan","try init push notification intercom ");
    // getToken can return null when Firebase has not produced a token yet.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    intercomPushClient.sendTokenToIntercom(UnityPlayer.currentActivity.getApplication(), refreshedToken);
    Log.d("syrevan","end init push notification intercom ");
    // The reply content is the unread count at connect time as text, for example "0"; later
    // changes arrive through the listener as events.
    UnityCaller.FeedbackToUnity(requestId, false, String.valueOf(Intercom.client().getUnreadConversationCount()));
  }

  public static void addIntercomDietianTag(String requestId, String dietian)
  {
    Log.d("syrevan","addIntercomDietianTag, dietian: " + dietian);
    UserAttributes userAttributes = new UserAttributes.Builder()
            .withCustomAttribute("dietian",dietian)
            .build();
    Intercom.client().updateUser(userAttributes);
    // Replies "success" right after the updateUser call returns; no outcome from Intercom is
    // checked.
    UnityCaller.FeedbackToUnity(requestId, false, "success");
  }
  public static void updateUserAttributes(String requestId, String attributesJson)
  {
    Log.d("syrevan","updateUserAttributes" + requestId + " attributesJson " + attributesJson);

    JSONObject obj;
    try {
      obj = new JSONObject(attributesJson);
      // Each key becomes its own updateUser call with one custom attribute, so {"a":"1","b":"2"}
      // makes two calls.
      Iterator<String> nameItr = obj.keys();
      while (nameItr.hasNext()) {
        String key = nameItr.next();
        String val = obj.getString(key);
        Log.d("syrevan","updateUserAttributes with keys: " + key + " valu: " + val);
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withCustomAttribute(key,val)
                .build();
        Intercom.client().updateUser(userAttributes);
      }
      // On success the reply echoes the parsed object; on a JSONException the reply has hasError
      // set, and any keys handled before the failure were already sent.
      UnityCaller.FeedbackToUnity(requestId, false, obj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
      UnityCaller.FeedbackToUnity(requestId,true, e.getMessage());
    }
  }

  public static void showMessenger()
  {
    Intercom.client().displayMessenger();
  }

  public static void disconnectIntercom(String requestId)
  {
    // Clears the Intercom user; no reply is sent for requestId.
    Intercom.client().reset();
  }


  /**
   * Called by Firebase when the instance token changes.
   */
  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    // The service's own application: no game activity need be running.
    intercomPushClient.sendTokenToIntercom(getApplication(), refreshedToken);
  }

}
