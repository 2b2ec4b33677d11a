/*
 * Shows the Wi-Fi rules screen, with its accept button gray and disabled until the agreement box
 * is ticked. Ticking or unticking the box switches the button's color and enabled state. A click
 * on the enabled button pushes the registration screen onto the activity's fragment stack and
 * passes on whatever success listener was set here beforehand.
 */
package jp.talsafen.famimawifi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.talsafen.famimawifi.R;

public class WifiAvailableRulesFragment extends Fragment {

    /**
     * Set in onCreate from the host activity, which must be a MainActivity or the cast throws; the
     * click handler uses its fragment helper.
     */
    public MainActivity activity;
    private Button ruleAccept;
    private CheckBox checkBox;
    /**
     * Only stored here and handed to the next registration fragment; it stays null unless the
     * setter is called before the button is clicked.
     */
    private NewVipRegistConfirmFragment.OnRegistSuccessedListener listener;

    public void setOnRegistSuccessedListener(NewVipRegistConfirmFragment.OnRegistSuccessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_available_rules, container, false);

        ruleAccept = (Button) view.findViewById(R.id.button_accept);
        checkBox = (CheckBox) view.findViewById(R.id.agreement_checkbox_wifi);

        // Starts disabled so the rules must be agreed to first; the checkbox listener below is the
        // only code that enables it.
        ruleAccept.setBackgroundColor(getResources().getColor(R.color.fm_setting_gray));
        ruleAccept.setEnabled(false);
        setListener();

        return view;
    }

    private void setListener() {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    ruleAccept.setBackgroundResource(R.color.dark_green);
                    ruleAccept.setEnabled(true);
                } else {
                    ruleAccept.setBackgroundResource(R.color.fm_setting_gray);
                    ruleAccept.setEnabled(false);
                }
            }
        });
        ruleAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new fragment is built on each click, so every tap on the still-enabled button
                // adds another copy on top of the back stack.
                NewVipRegistFragment fragment = new NewVipRegistFragment();
                fragment.setOnRegistSuccessedListener(listener);
                activity.fmFragmentUtil.addFragment(fragment);
            }
        });
    }

}
