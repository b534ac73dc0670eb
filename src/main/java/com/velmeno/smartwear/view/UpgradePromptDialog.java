/*
 * Prompts the user to upgrade and, on OK, hands the request string back through
 * UpgradePromptCallback, leaving the action to the caller. In onCreate, init loads the title and
 * both message texts from resources before bindWidgets writes the title. show then picks the
 * message for the request, once super.show has created the views.
 */
package com.velmeno.smartwear.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;

public class UpgradePromptDialog extends Dialog implements View.OnClickListener {

    private TextView mTxtTitle;
    private TextView mTxtMsg;
    private Context mContext;
    private String mStrTitle;
    private String mStrApkMsg;
    private String mStrBandMsg;
    private UpgradePromptCallback mCallback;
    private String mRequest;

    public interface UpgradePromptCallback {
        void onUpgrade(String request);
    }

    public UpgradePromptDialog(Context context,
            String request, UpgradePromptCallback callback) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        this.mRequest = request;
        this.mCallback = callback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        // Must run before bindWidgets, which sets the title from mStrTitle.
        init();
        bindWidgets();
    }

    private void bindWidgets() {
        Button mOkBt = (Button) findViewById(R.id.btn_ok);
        Button mCancelBt = (Button) findViewById(R.id.btn_cancel);
        mOkBt.setOnClickListener(this);
        mCancelBt.setOnClickListener(this);
        mTxtTitle = (TextView) findViewById(R.id.txt_dialog_title);
        mTxtTitle.setText(mStrTitle);
        mTxtMsg = (TextView) findViewById(R.id.txt_dialog_msg);

        View dialogView = findViewById(R.id.dialog_layout);
        View dialogContent = findViewById(R.id.dialog_content);
        dialogView.setOnClickListener(this);
        dialogContent.setOnClickListener(this);
    }

    private void init() {
        Resources rs = mContext.getResources();
        mStrTitle = rs.getString(R.string.upgrade_prompt);
        mStrApkMsg = rs.getString(R.string.upgrade_apk_content);
        mStrBandMsg = rs.getString(R.string.upgrade_band_content);
    }

    @Override
    public void show() {
        // The context must be an Activity; nothing is shown while it is finishing or when the
        // dialog is already showing.
        if (!((Activity) mContext).isFinishing()) {
            if (!isShowing()) {
                super.show();
                // Only these two request strings select a message; any other value leaves the
                // layout's own message text.
                if (mRequest.equals("b_check_newestapk")) {
                    mTxtMsg.setText(mStrApkMsg);
                } else if (mRequest.equals("b_check_newestband")) {
                    mTxtMsg.setText(mStrBandMsg);
                }


            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_layout:
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                // The callback must be non-null; it receives the same request string passed to the
                // constructor.
                mCallback.onUpgrade(mRequest);
                dismiss();
                break;
            default:
                break;
        }

    }

}
