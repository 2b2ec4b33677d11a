package jp.quavalor.popinfo.sdk.tracking;

import org.json.JSONObject;

/**
 * One batch of tracked events: the request body, and the highest (firstId) and lowest (lastId)
 * event id it holds.
 */
public class IdRange {
    public JSONObject json = new JSONObject();
    public long firstId;
    public long lastId;
}
