package jp.quavalor.popinfo.sdk.tracking;

/**
 * One entry of an ssid/send reply: the info id, its status ("sent", "ignored" or "retry") and,
 * for "retry", the delay in seconds.
 */
public class SendResult {
    public String infoId;
    public String status;
    public int retryAfter;
}
