/*
 * Shows a title and message with confirm and cancel buttons, setting the texts once in onCreate
 * from the constructor arguments. Confirm calls the callback and leaves the dialog open, so the
 * caller decides when to dismiss it. Cancel or a tap on the outer layout dismisses without calling
 * back.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;

public class CustomDialog extends Dialog implements View.OnClickListener {
    // the OnCallBack
    public interface OnCallback {
        void callback();
    }

    // The all widget to init
    // the message textView
    private TextView mTxtMsg;
    // the title textView
    private TextView mTxtTitle;
    // the message string
    private String mStrMsg;
    // the title string
    private String mStrTitle;
    // the context
    private Context mContext;
    // The callback
    private OnCallback mCallback;

    public CustomDialog(Context context,  String strTitle, String strMsg, OnCallback callback) {
        super(context, R.style.CustomDialog);
        mStrTitle = strTitle;
        mStrMsg = strMsg;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog);
        bindWidgets();
    }

    /**
     * bind all widgets in dialog
     */
    private void bindWidgets() {
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        Button btnCannel = (Button) findViewById(R.id.btn_cancel);

        btnOk.setOnClickListener(this);
        btnCannel.setOnClickListener(this);

        mTxtTitle = (TextView) findViewById(R.id.txt_dialog_title);
        mTxtMsg = (TextView) findViewById(R.id.txt_dialog_msg);

        // The texts are applied only once, when the dialog is first created.
        mTxtTitle.setText(mStrTitle);
        mTxtMsg.setText(mStrMsg);

        View dialogView = (View) findViewById(R.id.dialog_layout);
        View dialogContent = (View) findViewById(R.id.dialog_content);

        dialogView.setOnClickListener(this);
        // The content view's listener falls to the default case, so taps inside the body are
        // consumed instead of dismissing.
        dialogContent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_layout:
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok:
                // The dialog is not dismissed here; the callback has to close it if needed.
                mCallback.callback();
                break;

            default:
                break;
        }
    }
}
