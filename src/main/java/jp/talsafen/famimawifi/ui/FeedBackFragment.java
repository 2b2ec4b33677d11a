/*
 * Shows the feedback screen with a phone number and a web address as underlined text; tapping the
 * number opens the dialer with it filled in, and tapping the address opens it in a viewer app.
 * Both actions use the displayed text directly, so the layout text must be a dialable number and a
 * parseable URL.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;

public class FeedBackFragment extends Fragment {
	private TextView feedBackCall;
	private TextView turnToWeb;
	public MainActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails unless this fragment is hosted by MainActivity.
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_feedback, container, false);

		feedBackCall = (TextView) v.findViewById(R.id.feedBack_call);
		// 電話番号を自動リンクにする。
		feedBackCall.setAutoLinkMask(Linkify.PHONE_NUMBERS);
		feedBackCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the number in the dialer; the user still places the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + feedBackCall.getText()));
				startActivity(intent);
			}
		});

		feedBackCall.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		turnToWeb = (TextView) v.findViewById(R.id.feedback_regist_text_6);
		turnToWeb.setAutoLinkMask(Linkify.WEB_URLS);
		turnToWeb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		turnToWeb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(turnToWeb.getText().toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(it);
			}
		});

		return v;
	}
}
