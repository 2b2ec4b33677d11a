/*
 * Screen that asks for an email address twice and requests a password reset for it. The reset
 * button's listener first checks Wi‑Fi and location state through SystemUtil. On a failing result
 * it shows a dialog that can open the matching system settings, and stops there. Otherwise it
 * validates the email, compares it with the confirmation field and asks the user to confirm.
 * Confirming starts MemberPasswordResetTask with this fragment as listener, so the response comes
 * back through onResetPassTaskCompleted, which closes the progress dialog opened before the task
 * and maps the result code to a message. The userEmail and progress fields carry state from the
 * click to that callback.
 */
package jp.talsafen.famimawifi.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.talsafen.famimawifi.R;
import jp.talsafen.famimawifi.common.FMConst;
import jp.talsafen.famimawifi.task.MemberPasswordResetTask;
import jp.talsafen.famimawifi.util.BusinessUtil;
import jp.talsafen.famimawifi.util.ConfigUtil;
import jp.talsafen.famimawifi.util.SystemUtil;
import jp.talsafen.famimawifi.view.LoadingProgressDialog;
import jp.talsafen.famimawifi.view.MessageDialog;
import jp.talsafen.famimawifi.view.MessageDialog2;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetFragment extends Fragment implements
        MemberPasswordResetTask.OnResetPassTaskCompletedListener {
    /**
     * Set in onCreate. init, the listeners and the task callback all use it, so they rely on
     * onCreate having run before onCreateView.
     */
    private MainActivity activity;
    private TextView emailText;
    private EditText password_reset_mail_confirm;
    private Button passwordReset;
    private Button password_reset__cancel_btn;
    /**
     * Created only when the user confirms the reset, and cancelled at the start of
     * onResetPassTaskCompleted.
     */
    private LoadingProgressDialog progress;

    /**
     * Holds the email read when the reset button was clicked. The confirm dialog's positive
     * listener passes this field to the task rather than reading the text view again.
     */
    private String userEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_reset,
                container, false);
        // init must run before setListener, because setListener attaches listeners to the buttons
        // that init looks up.
        init(view);
        setListener();
        return view;
    }

    private void setListener() {
        passwordReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // One result is compared with six constants in turn. The first match shows its
                // dialog and returns, so the email steps run only when the result equals none of
                // them.
                int result = SystemUtil.getWifiCheckResult(activity);

                if (result == FMConst.WIFI_CHECK_LOCATION_OFF) {
                    // The positive button opens the location source settings. Here and in the
                    // other branches, the dialog is dismissed only after the settings screen has
                    // been started.
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_036));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳入到位置服务
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                // This branch and the coarse-location branch below both open this app's own
                // details page in system settings, addressed with a package: URI.
                if (result == FMConst.WIFI_CHECK_LOCATION_DISABLE) {
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_037));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳转到应用详细设置界面
                            Uri uri = Uri
                                    .parse("package:jp.talsafen.famimawifi");
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    uri);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                if (result == FMConst.WIFI_CHECK_LOCATION_COARSE) {
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_042));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳转到应用详细设置界面
                            Uri uri = Uri
                                    .parse("package:jp.talsafen.famimawifi");
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    uri);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                // The Wi‑Fi-off, wrong-SSID and invalid-IP branches all send the user to Wi‑Fi
                // settings. They differ only in the message shown.
                if (result == FMConst.WIFI_CHECK_WIFI_OFF) {
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_038));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳转到Wifi设置界面
                            Intent intent = new Intent(
                                    Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                if (result == FMConst.WIFI_CHECK_SSID_WRONG) {
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_039));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳转到Wifi设置界面
                            Intent intent = new Intent(
                                    Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
                if (result == FMConst.WIFI_CHECK_IP_INVALID) {
                    final MessageDialog2 dialog = new MessageDialog2(activity,
                            activity.getResources().getString(R.string.MSG_W_040));

                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 跳转到Wifi设置界面
                            Intent intent = new Intent(
                                    Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);

                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                userEmail = emailText.getText().toString();
                // On false nothing is shown here, so any message about a bad address has to come
                // from BusinessUtil.checkEmail itself.
                boolean check_email = BusinessUtil.checkEmail(activity,
                        userEmail);

                if (!check_email)
                    return;

                // The comparison is exact and case-sensitive. For example, a confirmation that
                // differs only in letter case fails and shows MSG_W_010.
                if (!userEmail.equals(password_reset_mail_confirm.getText().toString())){
                    new MessageDialog(activity, activity.getResources()
                            .getString(R.string.MSG_W_010)).show();
                    return;
                }

                // A last confirmation step: nothing is sent until the positive button of this
                // dialog is pressed.
                final MessageDialog dialog = new MessageDialog(activity,
                        activity.getResources().getString(R.string.MSG_I_002));

                dialog.setPositiveClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The progress dialog is created before the task starts, so the callback
                        // always has a dialog to cancel on this path.
                        progress = LoadingProgressDialog
                                .createDialog(activity);
                        progress.initStart(activity.getResources()
                                .getString(R.string.refreshing));
                        // Passes the activity and the saved email as the task's two arguments. The
                        // result arrives in onResetPassTaskCompleted on this fragment.
                        new MemberPasswordResetTask(PasswordResetFragment.this)
                                .execute(activity, userEmail);
                    }
                }).setNegativeClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Declining only closes the dialog. Both text fields keep their
                                // contents for another attempt.
                                dialog.dismiss();
                            }
                        });

                dialog.show();

            }
        });

        password_reset__cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves the screen by calling popBackStack on the activity's fm, without
                // sending any request.
                activity.fm.popBackStack();
            }
        });

    }

    /**
     * Looks up the views, then prefills. emailAutoEdit uses both emailText and passwordReset, so
     * the call has to stay after the lookups.
     */
    private void init(View view) {
        emailText = (TextView) view.findViewById(R.id.password_reset_mail);
        password_reset_mail_confirm = (EditText) view
                .findViewById(R.id.password_reset_mail_confirm);
        passwordReset = (Button) view.findViewById(R.id.password_reset_btn);
        password_reset__cancel_btn = (Button) view
                .findViewById(R.id.password_reset__cancel_btn);

        emailAutoEdit();

    }

    /**
     * Prefills only when the stored login email is non-empty and the stored user type is exactly
     * "0". In that case the email field is locked, and the reset button is focused, enabled and
     * colored dark green. The confirmation field is left empty, so the user still has to type the
     * address. In every other case the views keep their layout defaults.
     */
    private void emailAutoEdit() {

        String email = ConfigUtil.getFmLoginEmail(activity);
        if (!"".equals(email)) {
            if ("0".equals(ConfigUtil.getFmUserType(activity))) {
                emailText.setText(email);
                emailText.setEnabled(false);
                emailText.clearFocus();
                passwordReset.requestFocus();
                passwordReset.setEnabled(true);
                passwordReset
                        .setBackgroundColor(PasswordResetFragment.this
                                .getResources().getColor(R.color.dark_green));

            }
        }

    }

    @Override
    public void onResetPassTaskCompleted(JSONObject jsonObject) {
        try {
            // Closes the loading dialog before any branch shows its message, so the two never
            // overlap.
            progress.cancel();

            if (jsonObject != null) {
                // A missing "result" object or code throws JSONException. The catch then shows
                // MSG_W_016, as for an unknown code.
                JSONObject results = jsonObject.getJSONObject("result");
                String resultCode = results.getString(FMConst.JSON_CODE);
                // Result mapping: "0000" means success; "1010" and "1000" share MSG_W_026. Any
                // other code, a null response or a parse error gives MSG_W_016.
                if ("0000".equals(resultCode)) {
                    // 密码存储空
                    ConfigUtil.saveFmPassword(activity, "");
                    // The fragment leaves the screen only after the user taps the positive button
                    // on the success message.
                    final MessageDialog dialog = new MessageDialog(activity,
                            activity.getResources().getString(R.string.MSG_I_005));
                    dialog.setPositiveClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            activity.fm.popBackStack();
                        }
                    });
                    dialog.show();

                } else if ("1010".equals(resultCode)
                        || "1000".equals(resultCode)) {
                    new MessageDialog(activity, activity.getResources()
                            .getString(R.string.MSG_W_026)).show();
                } else {
                    new MessageDialog(activity, activity.getResources()
                            .getString(R.string.MSG_W_016)).show();
                }

            } else {
                new MessageDialog(activity, activity.getResources()
                        .getString(R.string.MSG_W_016)).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            new MessageDialog(activity, activity.getResources()
                    .getString(R.string.MSG_W_016)).show();
        }

    }
}
