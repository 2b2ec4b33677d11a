package jp.quavalor.popinfo.sdk.tracking;

/**
 * One stored message, as read from the message provider. sent is epoch milliseconds; the other
 * values are the columns as strings.
 */
public class Message2 {
    public String id;
    public String icon;
    public String shop;
    public String title;
    public long sent;
    public String contentType;
    public String content;
    public String url;
    public String category;
    public String read;
}
