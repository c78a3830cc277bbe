/*
 * Stand-in for Intercom's Android SDK client (the real one needs Intercom's servers), written
 * from its callers in this repo. It keeps what the service would hold for this device: the
 * registered user, their custom attributes, the push token and their unread conversation count.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Intercom {
    private static Intercom instance;

    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private final Map<String, Object> attributes = new HashMap<>();
    private Registration user;
    private String pushToken;
    private int unreadCount;
    private boolean messengerRequested;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (instance == null) {
            instance = new Intercom();
        }
    }

    public static synchronized Intercom client() {
        if (instance == null) {
            throw new IllegalStateException("Intercom.initialize has not been called");
        }
        return instance;
    }

    /** A different user starts with no attributes and no unread conversations. */
    public void registerIdentifiedUser(Registration registration) {
        if (user == null || !Objects.equals(user.getUserId(), registration.getUserId())) {
            attributes.clear();
            setUnreadCount(0);
        }
        user = registration;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.customAttributes);
    }

    public int getUnreadConversationCount() {
        return unreadCount;
    }

    /** The messenger screen is the service's own; this only records that it was asked for. */
    public void displayMessenger() {
        messengerRequested = true;
    }

    public void reset() {
        user = null;
        attributes.clear();
        setUnreadCount(0);
    }

    /** Called by IntercomPushClient. */
    public void setPushToken(String token) {
        pushToken = token;
    }

    /** The service's side: a new conversation for the user arrives unread. */
    public void conversationArrived() {
        setUnreadCount(unreadCount + 1);
    }

    public Map<String, Object> getCustomAttributes() {
        return attributes;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean isMessengerRequested() {
        return messengerRequested;
    }

    private void setUnreadCount(int count) {
        if (count != unreadCount) {
            unreadCount = count;
            for (UnreadConversationCountListener listener : listeners) {
                listener.onCountUpdate(count);
            }
        }
    }
}
