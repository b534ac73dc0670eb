/*
 * Runs the password-reset screen: Next validates the entered email and asks the shared
 * RequestManager to send a reset, and any success shows a CommonDialog built from the reset title
 * and message. Confirming that dialog calls jump, which for a b_resetpwd_by_email response saves
 * the email and asks the host to change fragment with the extra argument "jump"; the dialog's try
 * action sends the same request again. The fragment is registered with the manager only while
 * resumed, and the manager's callbacks drive the progress dialog, with a failure text shown as the
 * email field's error.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.login.FragmentChangeCallback;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.CommonDialog;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

public class ResetPwdFragment extends Fragment implements View.OnClickListener, NetResultCallback,
        CommonDialog.OnCallback {

    private static final String TAG = "ResetPwdFragment";

    /**
     * Name of the last successful request, set in onSuccess before the dialog is shown so jump can
     * read it when the dialog is confirmed.
     */
    private String mRequest;
    private String mStrErrorInvalidEmail;
    private String mStrTitle;
    private String mStrMessage;

    private Context mContext;

    /**
     * Set by the host through setCallback; jump calls it without a null check.
     */
    private FragmentChangeCallback mCallback;

    private CommonDialog mCommonDialog;

    private RequestManager mRequestManager;

    private EditText mEdtEmail;

    private ProgressDialogUtils mProgressDialog;

    public void setCallback(FragmentChangeCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEdtEmail.requestFocus();
        Utils.showSoftInputWindow(mEdtEmail);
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
        View view = inflater.inflate(R.layout.reset_pwd, null);
        bindWidgets(view);
        init();

        mRequestManager = RequestManager.getInstance();

        mProgressDialog = new ProgressDialogUtils(mContext);

        // Built after init, because init fills mStrTitle and mStrMessage; building it earlier
        // would pass null texts.
        mCommonDialog = new CommonDialog(mContext, mStrTitle, mStrMessage, this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.hideSoftInputWindow(mEdtEmail);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with registerCallback in onResume, so the manager reports to this fragment only
        // while it is resumed.
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        mRequestManager.registerCallback(this);
    }

    private void bindWidgets(View view) {
        Button previous = (Button) view.findViewById(R.id.previous);
        Button next = (Button) view.findViewById(R.id.next);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);

        mEdtEmail = (EditText) view.findViewById(R.id.edt_email);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);

        String title = rs.getString(R.string.reset_pwd);
        getActivity().setTitle(title);

        mStrTitle = rs.getString(R.string.reset_pwd);
        mStrMessage = rs.getString(R.string.email_reset_pwd);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.previous:
                ((FragmentActivity) mContext).getSupportFragmentManager().popBackStack();
                break;

            case R.id.next:
                requestResetPassword();
                break;

            default:
                break;
        }
    }

    private void requestResetPassword() {
        String email = mEdtEmail.getText().toString().trim();

        // An empty field fails with no error text; a non-empty invalid one gets the error, and in
        // both cases no request is sent.
        if (!Utils.isEmailValid(mEdtEmail)) {
            if (!TextUtils.isEmpty(email)) {
                mEdtEmail.setError(mStrErrorInvalidEmail);
            }
        } else {
            mRequestManager.requestResetPassword(email);
        }
    }

    @Override
    public void onPreExecute() {
        // The waiting text is looked up on each request rather than cached in init.
        String text = mContext.getResources().getString(R.string.wait);
        mProgressDialog.show(text);
    }

    @Override
    public void onSuccess(String request) {
        // Any successful request shows the confirmation dialog; the request name only matters once
        // the dialog is confirmed.
        mRequest = request;
        mProgressDialog.dismiss();

        mCommonDialog.show();
    }

    private void jump() {
        // Any other request name leaves the screen as it is.
        if (mRequest.equals("b_resetpwd_by_email")) {
            String email = mEdtEmail.getText().toString().trim();
            // The email is read from the field again at confirm time, trimmed, and saved under the
            // email key.
            Utils.saveValueToSharedpreference(mContext, "email", email);
            mCallback.changeFragment(10, "jump");
        }
    }

    @Override
    public void onFailure() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure(String errMessage) {
        mProgressDialog.dismiss();
        // The failure text is shown as the email field's error, in addition to closing the
        // progress dialog.
        mEdtEmail.setError(errMessage);
    }

    @Override
    public void onCance() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onSure() {
        jump();
    }

    @Override
    public void onTry() {
        // Retrying revalidates the field's current contents before sending, so an edited address
        // is checked again.
        requestResetPassword();
    }
}
