package jp.quavalor.popinfo.sdk.tracking;

import java.util.ArrayList;

/**
 * The results of one ssid/send call.
 */
public class SendResponse {
    public final ArrayList<SendResult> results = new ArrayList<SendResult>();
}
