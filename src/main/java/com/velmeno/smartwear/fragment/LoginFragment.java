/*
 * Runs the email-and-password sign-in screen: the form is bound and titled in onCreateView,
 * prefilled from shared preferences once the activity exists, and its login button checks both
 * fields before asking the shared RequestManager to log in. The fragment registers itself with
 * that manager while resumed and also as its logged callback, so request progress drives a
 * progress dialog and a completed login lands in onLogged. onLogged stores the email, clears any
 * stored password, records the login expiry and chooses the next activity from the logged flag.
 * The forgotten-password link hands control back to the host through the FragmentChangeCallback
 * given to setCallback.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.login.AccessTokenKeeper;
import com.velmeno.smartwear.login.FragmentChangeCallback;
import com.velmeno.smartwear.net.CustomTextHttpResponseHandler;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.EmailAutoCompleteTextView;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

public class LoginFragment extends Fragment implements View.OnClickListener, NetResultCallback,
        CustomTextHttpResponseHandler.OnLoggedCallback {

    private static final String TAG = "LoginFragment";

    /**
     * Error and prompt texts are loaded once in init, so the click and progress handlers need no
     * Resources lookups.
     */
    private String mStrErrorInvalidEmail;
    private String mStrErrorInvalidCharacter;
    private String mStrLogin;

    /**
     * The Activity passed to onAttach; jumpToMainUiActivity casts it back to Activity to finish
     * it, which holds because only onAttach assigns it.
     */
    private Context mContext;

    private RequestManager mRequestManager;

    private EmailAutoCompleteTextView mEdtEmail;
    private EditText mEdtPwd;
    private ImageView mImgPwdVisible;

    private ProgressDialogUtils mProgressDialog;

    /**
     * Must be set through setCallback before the forgotten-password link is tapped, since onClick
     * calls it without a null check.
     */
    private FragmentChangeCallback mCallback;

    /**
     * False until the eye icon is first tapped, matching a field that starts with its password
     * hidden.
     */
    private boolean mIsPwdVisible;
    private String mEmail;

    public void setCallback(FragmentChangeCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEdtEmail.requestFocus();
        Utils.showSoftInputWindow(mEdtEmail);

        // Both stored values default to the empty string, so on a first run the isEmpty checks
        // skip them and the fields stay blank.
        mEmail = Utils.getValueFromSharedpreference(mContext, "email", "");
        String password = Utils.getValueFromSharedpreference(mContext, "password", "");
        if (!TextUtils.isEmpty(mEmail)) {
            mEdtEmail.setText(mEmail);
            int length = mEmail.length();
            // Puts the cursor after the last character so typing continues the prefilled text; a
            // 12-character address puts it at position 12.
            mEdtEmail.setSelection(length);
            mEdtEmail.dismissDropDown();
        }
        if (!TextUtils.isEmpty(password)) {
            mEdtPwd.setText(password);
            int length = password.length();
            mEdtPwd.setSelection(length);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, null);
        bindWidgets(view);
        init();

        // setLoggedCallback is what routes a finished login to onLogged, separate from the
        // registerCallback done in onResume.
        mRequestManager = RequestManager.getInstance();
        mRequestManager.setLoggedCallback(this);

        // Created here, after onAttach has set mContext, which the dialog is given.
        mProgressDialog = new ProgressDialogUtils(mContext);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView.");
        Utils.hideSoftInputWindow(mEdtEmail);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with registerCallback in onResume, so the fragment is registered with the manager
        // only while it is resumed.
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        mRequestManager.registerCallback(this);
    }

    private void bindWidgets(View view) {
        TextView txt = (TextView) view.findViewById(R.id.txt_forget_pwd);
        txt.setOnClickListener(this);

        mEdtEmail = (EmailAutoCompleteTextView) view.findViewById(R.id.edt_email);
        mEdtPwd = (EditText) view.findViewById(R.id.edt_set_pwd);
        mImgPwdVisible = (ImageView) view.findViewById(R.id.img_pwd_visible);
        mImgPwdVisible.setOnClickListener(this);

        Button btn = (Button) view.findViewById(R.id.login_ok);
        btn.setOnClickListener(this);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);
        mStrErrorInvalidCharacter = rs.getString(R.string.edt_error_invalid_character);
        String title = rs.getString(R.string.login);
        // init runs from onCreateView, after onAttach, so mContext and getActivity() are already
        // available.
        getActivity().setTitle(title);
        mStrLogin = rs.getString(R.string.login_prompt);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.img_pwd_visible:
                // Each tap flips the flag: from the initial false the first tap shows the
                // characters and sets the icon for hiding them, and the second tap reverts both.
                mIsPwdVisible = !mIsPwdVisible;
                if (mIsPwdVisible) {
                    mEdtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mImgPwdVisible.setImageResource(R.drawable.cs_pass_undisplay);
                } else {
                    mEdtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mImgPwdVisible.setImageResource(R.drawable.cs_pass_display);
                }
                // Changing the input type can move the cursor, so it is put back after the last
                // character whenever there is text.
                String text  = mEdtPwd.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    int length = text.length();
                    mEdtPwd.setSelection(length);
                }
                break;

            case R.id.txt_forget_pwd:
                mCallback.changeFragment(16);
                break;

            case R.id.login_ok:
                String email = mEdtEmail.getText().toString().trim();
                String pwd = mEdtPwd.getText().toString().trim();

                // The login type is stored before validation, so it is written even when no
                // request is sent below.
                Utils.saveValueToSharedpreference(mContext, "login_type", "wheatek");

                // Error text is shown only when a field is non-empty and fails its check, so an
                // empty field gets no message here.
                if (!Utils.isEmailValid(mEdtEmail) && !TextUtils.isEmpty(email)) {
                    mEdtEmail.requestFocus();
                    mEdtEmail.setError(mStrErrorInvalidEmail);
                }

                if (!Utils.isPwdValid(mEdtPwd) && !TextUtils.isEmpty(pwd)) {
                    mEdtPwd.requestFocus();
                    mEdtPwd.setError(mStrErrorInvalidCharacter);
                }

                // The request is sent only when both checks pass; email and password go out
                // trimmed of surrounding spaces.
                if (Utils.isEmailValid(mEdtEmail) && Utils.isPwdValid(mEdtPwd)) {
                    mRequestManager.requestLogin(email, pwd);
                }
                break;

            default:
                break;
        }
    }

    // jump to mainUIActivity
    private void jumpToMainUiActivity() {
        Intent intent;

        if (Utils.isTipsPrompt(mContext)) {
            intent = new Intent(mContext, TipsActivity.class);
        } else {
            intent = new Intent(mContext, WelcomeActivity.class);
        }

        // CLEAR_TOP together with finishing the hosting activity removes the login screen, so Back
        // does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ((Activity) mContext).finish();
    }

    // jump to UserInfoActivity
    private void jumpToUserInfoActivity() {
        Intent userInfoIntent = new Intent(mContext, FeaturesFragmentActivity.class);
        userInfoIntent.putExtra("index", 4);
        userInfoIntent.putExtra("flag", "isLogin");
        mContext.startActivity(userInfoIntent);
    }

    @Override
    public void onPreExecute() {
        Log.d(TAG, "onPreExecute.");
        // mStrLogin comes from init, which runs in onCreateView before the login button can start
        // any request.
        mProgressDialog.show(mStrLogin);
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess.");
        mProgressDialog.dismiss();

        // Only a response tagged b_login_by_email opens the user info screen; any other request
        // name just closes the dialog.
        if (request.equals("b_login_by_email")) {
            Intent userInfoIntent = new Intent(mContext, FeaturesFragmentActivity.class);
            userInfoIntent.putExtra("index", 4);
            userInfoIntent.putExtra("flag", "isLogin");
            mContext.startActivity(userInfoIntent);
        }
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure(String errMessage) {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
    }

    @Override
    public void onLogged(int logged) {
        Log.d(TAG, "onLogged logged: " + logged);
        // Reads the field again rather than a saved copy, so the stored email is whatever the
        // field shows when the login completes, trimmed.
        String email = mEdtEmail.getText().toString().trim();
        Utils.saveValueToSharedpreference(mContext, "email", email);
        // the password is not kept on the phone; one kept by an earlier version is cleared
        Utils.saveValueToSharedpreference(mContext, "password", "");

        // Written on every completed login, whatever the logged value is.
        AccessTokenKeeper.writeLoginExpiresTime(mContext);

        // A logged value of 1 goes to the tips or welcome screen and ends this activity; any other
        // value opens FeaturesFragmentActivity with index 4 and leaves this activity running.
        if (logged == 1) {
            jumpToMainUiActivity();
        } else {
            jumpToUserInfoActivity();
        }

        mProgressDialog.dismiss();
    }

    @Override
    public void onCance() {
        // Cancelling only closes the progress dialog; the form keeps its input.
        mProgressDialog.dismiss();
    }
}
