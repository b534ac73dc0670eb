/*
 * Runs the first step of email registration: the user enters an address, Next validates it and
 * asks the shared RequestManager to check it, and a successful b_checkEmail response saves the
 * address to shared preferences and tells the host through FragmentChangeCallback to switch
 * fragments. The fragment is registered with the manager only between onResume and onPause, and
 * the manager's pre-execute, success, failure and cancel calls show or close the progress dialog.
 * Previous pops the fragment back stack, and the mobile link starts WheatekLoginActivity instead.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.login.FragmentChangeCallback;
import com.velmeno.smartwear.login.WheatekLoginActivity;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.EmailAutoCompleteTextView;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

public class RegisterByEmailFragment extends Fragment implements View.OnClickListener, NetResultCallback {

    private static final String TAG = "RegisterByEmailFragment";

    private String mStrErrorInvalidEmail;
    private String mStrRegistering;

    private Context mContext;

    /**
     * Set by the host through setCallback; onSuccess calls it without a null check, so it must be
     * set before a check can succeed.
     */
    private FragmentChangeCallback mCallback;

    private RequestManager mRequestManager;

    private EmailAutoCompleteTextView mEdtEmail;

    private ProgressDialogUtils mProgressDialog;

    /**
     * The trimmed address sent with the last check request, kept so the value saved on success is
     * the one that was checked even if the field has been edited since.
     */
    private String mStringEmail;

    public void setCallback(FragmentChangeCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEdtEmail.requestFocus();
        // Runs after onCreateView, so mEdtEmail is already bound here.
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
        View view = inflater.inflate(R.layout.register_by_email, null);
        bindWidgets(view);
        // init needs mContext, which onAttach has already set by the time onCreateView runs.
        init();

        mRequestManager = RequestManager.getInstance();

        mProgressDialog = new ProgressDialogUtils(mContext);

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
    public void onPause() {
        super.onPause();

        // Paired with registerCallback in onResume, so results reach this fragment only while it
        // is resumed.
        mRequestManager.removeCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        mRequestManager.registerCallback(this);
    }

    private void bindWidgets(View view) {
        mEdtEmail = (EmailAutoCompleteTextView) view.findViewById(R.id.edt_email);

        TextView txt = (TextView) view.findViewById(R.id.txt_register_by_mobile);
        txt.setOnClickListener(this);

        Button previous = (Button) view.findViewById(R.id.previous);
        Button next = (Button) view.findViewById(R.id.next);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrErrorInvalidEmail = rs.getString(R.string.edt_error_invalid_email);
        mStrRegistering = rs.getString(R.string.email_registering);
        String title = rs.getString(R.string.register_by_email);
        getActivity().setTitle(title);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId) {
            case R.id.previous:
                // same as click back button
                ((FragmentActivity) mContext).getSupportFragmentManager().popBackStack();
                break;

            case R.id.next:
                // An invalid address shows the error and breaks out before any request, so
                // mStringEmail keeps its previous value.
                if (!Utils.isEmailValid(mEdtEmail)) {
                    mEdtEmail.setError(mStrErrorInvalidEmail);
                    break;
                }
                mStringEmail = mEdtEmail.getText().toString().trim();
                mRequestManager.requestCheckEmail(mStringEmail);
                break;

            case R.id.txt_register_by_mobile:
                Intent emailIntent = new Intent(mContext, WheatekLoginActivity.class);
                // Index 11 is passed as an extra to the started activity; the current activity is
                // not finished.
                emailIntent.putExtra("index", 11);
                mContext.startActivity(emailIntent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess.");
        // Only the email check response moves on; any other request name just closes the dialog.
        if (request.equals("b_checkEmail")) {
            Utils.saveValueToSharedpreference(mContext, "email", mStringEmail);
            mCallback.changeFragment(15);
        }

        // The dialog is closed after the fragment change has been requested.
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure.");
        mProgressDialog.dismiss();
    }

    @Override
    public void onPreExecute() {
        Log.d(TAG, "onPreExecute.");
        mProgressDialog.show(mStrRegistering);
    }

    @Override
    public void onFailure(String errMessage) {
        Log.d(TAG, "onFailure errMessage: " + errMessage);
        mProgressDialog.dismiss();
    }

    @Override
    public void onCance() {
        mProgressDialog.dismiss();
    }
}
