/*
 * Shows a title and message with a confirm button and a retry button that stays disabled for a 60
 * second countdown. show fills in the texts, resets the counter and posts the first tick to
 * mHandler. Each tick relabels the retry button with the seconds left, and the button is enabled
 * when the count reaches zero. Confirming, or tapping the outer layout, marks the dialog
 * cancelled, calls onSure and dismisses. Retry calls onTry and dismisses.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
    // the OnCallback
    public interface OnCallback {
        void onSure();
        void onTry();
    }

    // the name for LOG
    private static final String TAG = "CommonDialog";

    // all widget to init
    // the textView showing title
    private TextView mTxtTitle;
    // the textView showing message
    private TextView mTxtMessage;
    // the button to try again
    private Button mBtnTry;

    /**
     * The countdown length in seconds, one handler tick per second.
     */
    private static final int TIME = 60;

    // the string showing title
    private String mStrTitle;
    // the string showing message
    private String mStrMessage;
    // the count of try again
    private int mCounter = TIME;

    // the context
    private Context mContext;
    // The callback
    private OnCallback mCallback;
    // the try string
    private String mStrTry;

    /**
     * Set by confirm so the next tick stops the countdown chain; show clears it.
     */
    private boolean mIsCancel;

    public CommonDialog(Context context,  String strTitle, String strMessage, OnCallback callback) {
        super(context, R.style.CustomDialog);
        mContext = context;
        mStrTitle = strTitle;
        mStrMessage = strMessage;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        bindWidgets();
    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * super.show() runs onCreate on the first show, so the widgets and mStrTry are bound before
     * they are used below.
     */
    public void show() {
        super.show();
        // Drops ticks left over from an earlier show, so only one countdown chain runs.
        mHandler.removeCallbacksAndMessages(null);
        mIsCancel = false;
        mCounter = TIME;
        mTxtTitle.setText(mStrTitle);
        mTxtMessage.setText(mStrMessage);
        mBtnTry.setEnabled(false);
        // The label reads the retry text followed by the remaining seconds in parentheses.
        mBtnTry.setText(new StringBuilder(String.valueOf(mStrTry)).append("(").append(String.valueOf(mCounter)).append(")").toString());
        mHandler.sendMessageDelayed(mHandler.obtainMessage(), 1000);
    }

    /**
     * bind all widgets of xml
     */
    private void bindWidgets() {
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        mBtnTry = (Button) findViewById(R.id.btn_try);

        btnOk.setOnClickListener(this);
        mBtnTry.setOnClickListener(this);

        mTxtTitle = (TextView) findViewById(R.id.txt_dialog_title);
        mTxtMessage = (TextView) findViewById(R.id.txt_dialog_msg);

        View dialogView = (View) findViewById(R.id.dialog_layout);
        View dialogContent = (View) findViewById(R.id.dialog_content);

        dialogView.setOnClickListener(this);
        // The content view's listener falls through to the default case, so taps inside the dialog
        // body are consumed rather than treated as confirm.
        dialogContent.setOnClickListener(this);

        mStrTry = mContext.getResources().getString(R.string.send_email_try_again);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_layout:
            case R.id.btn_ok:
                mIsCancel = true;
                mCallback.onSure();
                dismiss();
                break;

            case R.id.btn_try:
                mCallback.onTry();
                dismiss();
                break;

            default:
                break;
        }
    }

    // counts down once per second until the try button is enabled again
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick takes one second off, so the first tick shows 59 and the sixtieth reaches
            // 0.
            mCounter--;
            // While seconds remain and the dialog has not been confirmed, the label is updated and
            // the next tick scheduled; a confirmed dialog simply stops posting.
            if (mCounter < TIME && (mCounter > 0) && !mIsCancel) {
                mBtnTry.setText(new StringBuilder(String.valueOf(mStrTry)).append("(").append(String.valueOf(mCounter)).append(")").toString());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(), 1000);
            } else if (mCounter <= 0) {

                // At zero the retry button is enabled with its plain label, and the counter is
                // reset for the next show.
                mBtnTry.setEnabled(true);
                mBtnTry.setText(mStrTry);
                mCounter = TIME;
            }
        }
    };
}
