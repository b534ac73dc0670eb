/*
 * Lets the user type a new password twice, with live per-field validation and an eye icon that
 * shows or hides both fields, then sends it through RequestManager. onResume registers this
 * fragment as the RequestManager callback, so the request's progress and outcome come back to
 * onPreExecute, onSuccess and the failure methods. On success the progress dialog closes and a
 * CommonDialog appears. In that dialog, onSure hands control to the host through
 * FragmentChangeCallback, and onTry sends the request again. The first field takes focus with the
 * keyboard shown once the activity is created, and the keyboard is hidden when the view is
 * destroyed.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.login.FragmentChangeCallback;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.CommonDialog;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

public class SetPasswordFragment extends Fragment implements View.OnClickListener, NetResultCallback, CommonDialog.OnCallback {
	
    private final static String TAG = "SetPasswordFragment";
    private ProgressDialogUtils mProgressDialog;
    private CommonDialog mCommonDialog;
	private EditText mEditText1;
	private EditText mEditText2;
	/**
	 * Starts false; each tap on the eye icon flips it and sets both fields' input type to match.
	 */
	private boolean mIsPwdVisible;
	private ImageView mImgPwdVisible;
	private Context mContext;
	private String mStrErrorMuchCharacter;
	private String mStrErrorNotSame;
	private String mStrErrorInvalidCharacter;
	private String mStrSettings;
	private String mStrTitle;
	private String mStrMessage;
	private RequestManager mRequestManager;
	/**
	 * Must be set through setCallback before the dialog's confirm button is pressed, since onSure
	 * calls it unchecked.
	 */
	private FragmentChangeCallback mCallback;
	
	public void setCallback(FragmentChangeCallback callback) {
		mCallback = callback;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run at this point, so mEditText1 is bound.
		mEditText1.requestFocus();
		Utils.showSoftInputWindow(mEditText1);
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mContext  = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    				Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.set_password, null);
    	bindWidgets(view);
    	// init has to run before the CommonDialog is built, because the dialog takes mStrTitle and
    	// mStrMessage, which init loads.
    	init();
    	mRequestManager = RequestManager.getInstance();
    	mProgressDialog = new ProgressDialogUtils(mContext);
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
    	Utils.hideSoftInputWindow(mEditText1);
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This points RequestManager's callbacks at this fragment on each resume. onPause does not
		// unregister it.
		mRequestManager.registerCallback(this);
	}
    
	private void bindWidgets(View view) {
		mEditText1 = (EditText) view.findViewById(R.id.edt_pwd_1);
		mEditText2 = (EditText) view.findViewById(R.id.edt_pwd_2);
		mEditText1.addTextChangedListener(new EditChangedListener(mEditText1));
		mEditText2.addTextChangedListener(new EditChangedListener(mEditText2));
		mImgPwdVisible = (ImageView) view.findViewById(R.id.img_pwd_visible);
		mImgPwdVisible.setOnClickListener(this);
		Button btn = (Button) view.findViewById(R.id.set_pwd_ok);
		btn.setOnClickListener(this);
	}
	
	private void init() {
		Resources rs = mContext.getResources();
		mStrErrorMuchCharacter = rs.getString(R.string.edt_error_input_much_character);
		mStrErrorNotSame = rs.getString(R.string.edt_error_not_same);
		mStrErrorInvalidCharacter = rs.getString(R.string.edt_error_invalid_character);
		String title = rs.getString(R.string.set_password);
		getActivity().setTitle(title);
		mStrSettings = rs.getString(R.string.wait);
		mStrTitle = rs.getString(R.string.email_verification);
		mStrMessage = rs.getString(R.string.email_send_done);
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.img_pwd_visible:
				mIsPwdVisible = !mIsPwdVisible;
				if (mIsPwdVisible) {
					mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEditText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mImgPwdVisible.setImageResource(R.drawable.cs_pass_undisplay);
				} else {
					mEditText1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEditText2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mImgPwdVisible.setImageResource(R.drawable.cs_pass_display);
				}
				// After the input type changes, the caret is put at the end of each non-empty
				// field; empty fields are skipped.
				String text1 = mEditText1.getText().toString();
				if (!TextUtils.isEmpty(text1)) {
					int length = text1.length();
					mEditText1.setSelection(length);
				}
				String text2 = mEditText2.getText().toString();
				if (!TextUtils.isEmpty(text2)) {
					int length = text2.length();
					mEditText2.setSelection(length);
				}
				break;
			case R.id.set_pwd_ok:
				// Validation happens inside requestSendEmail; a tap with invalid input sends
				// nothing.
				requestSendEmail();
				break;
		}
	}
	
	private void requestSendEmail() {
		// Nothing is sent unless both fields pass Utils.isPwdValid, are equal after trimming and
		// the trimmed value has at least 6 characters.
		// The trimmed value is the one submitted. A failed check gives no message here.
		if (Utils.isPwdValid(mEditText1) && Utils.isPwdValid(mEditText2)) {
			if (mEditText1.getText().toString().trim().equals(mEditText2.getText().toString().trim())) {
				String pwd = mEditText1.getText().toString().trim();
				if (pwd.length() >= 6) {
					mRequestManager.requestSetPassword(pwd);
				}
			}
		}
	}
	
	private class EditChangedListener implements TextWatcher {
		/**
		 * afterTextChanged reads the length and content from this sequence, captured in
		 * beforeTextChanged, rather than from its own argument.
		 */
		private CharSequence temp;
		private EditText editText;
		private final int charMinNum = 6;
		
		public EditChangedListener(EditText editText) {
			this.editText = editText;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The checks run in order and the first one that fails sets the error: invalid
			// characters, then fewer than 6 characters, then, for the second field only, a
			// mismatch with the first. The eye icon is hidden while the first field fails either
			// of the first two checks, and shown again once it passes them. For example, typing
			// "abc" in the first field gives the length error and hides the icon.
			if (!Utils.isPwdValid(editText)) {
				if (editText == mEditText1) {
					mImgPwdVisible.setVisibility(View.INVISIBLE);
				}
				editText.setError(mStrErrorInvalidCharacter);
			} else if(temp.length() < charMinNum) {
				if (editText == mEditText1) {
					mImgPwdVisible.setVisibility(View.INVISIBLE);
				}
				editText.setError(mStrErrorMuchCharacter);
			} else if(editText == mEditText2 && !temp.toString().equals(mEditText1.getText().toString())) {
				editText.setError(mStrErrorNotSame);
			} else if (editText == mEditText1) {
				mImgPwdVisible.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onPreExecute() {
		// A wait message is shown while the request runs; each outcome method below dismisses it.
		mProgressDialog.show(mStrSettings);
	}

	@Override
	public void onSuccess(String request) {
		Log.d(TAG, "onSuccess.");
		mProgressDialog.dismiss();
		// The dialog is shown only if it is not already showing, so a second success does not show
		// it twice.
		if (mCommonDialog != null && !mCommonDialog.isShowing()) {
			mCommonDialog.show();
		}
	}

	@Override
	public void onFailure() {
		Log.d(TAG, "onFailure.");
		// Failures only dismiss the progress dialog; no message is shown to the user.
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure(String errMessage) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onCance() {
		mProgressDialog.dismiss();
	}

	@Override
	public void onSure() {
		mCallback.changeFragment(10, "jump");
	}

	@Override
	public void onTry() {
		// Retrying repeats the full validation on the current field contents before sending again.
		requestSendEmail();
	}
}
