/*
 * Stand-in for Intercom's unread-count listener (the real SDK needs Intercom's servers).
 */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
