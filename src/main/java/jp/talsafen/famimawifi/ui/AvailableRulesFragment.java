package jp.talsafen.famimawifi.ui;

/**
 * Shows the terms of use (利用規約) bundled in the app's assets, the same page as the first-start
 * agreement screen, in the privacy policy page's screen.
 */
public class AvailableRulesFragment extends PrivacyPolicyFragment {

    public AvailableRulesFragment() {
        page = "agree.html";
    }
}
