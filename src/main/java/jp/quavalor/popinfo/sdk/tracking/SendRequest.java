package jp.quavalor.popinfo.sdk.tracking;

import java.util.ArrayList;

/**
 * The results of one ssid/send call.
 */
public class SendRequest {
    public final ArrayList<SendResult> results = new ArrayList<SendResult>();
}
