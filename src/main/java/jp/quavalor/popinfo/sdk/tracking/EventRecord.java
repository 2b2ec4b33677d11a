package jp.quavalor.popinfo.sdk.tracking;

/**
 * One failure reported by the event log API.
 */
public class EventRecord {
    public int id;
    public boolean toRetry;
    public String ecode;
}
