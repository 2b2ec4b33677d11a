package jp.quavalor.popinfo.sdk;

/**
 * Receives the count of Popinfo.getUnreadMessagesCounts.
 */
public interface Marker {
    void onUnreadMessagesCount(int count);
}
