package jp.quavalor.popinfo.sdk.tracking;

/**
 * One Wi-Fi rule from the ssid list while it is stored: the info id, one ssid entry and one
 * period, each overwritten per row.
 */
public class InfoRecord {
    public String id;
    public final Ssid ssid = new Ssid();
    public final Period period = new Period();

    public static class Ssid {
        public String bssid;
        public String essid;
        public int level;
    }

    public static class Period {
        public Long start;
        public Long end;
    }
}
