/*
 * Asks the user to confirm an update download and, on OK, passes the file details given to the
 * constructor to RequestManager.requestDownloadFile before dismissing. The title names the app
 * when the request is "b_check_newestapk" and otherwise the connected device's custom model from
 * BtManager, falling back to a fixed name when that is empty. The message is filled in show after
 * super.show, because the text view is bound in onCreate, which the first show triggers.
 */
package com.velmeno.smartwear.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.net.RequestManager;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "UpdateDialog";
    private String mRequest;

    private TextView mTxtTitle;
    private TextView mTxtMsg;
    private Context mContext;
    private RequestManager mRequestManager;
    private String mFileName;
    private String mFilePath;
    private String mMD5;
    private String mCreateComments;
    private String mVersion;
    private long mTotalSize;

    /**
     * Values are only stored here; the views do not exist until onCreate.
     */
    public UpdateDialog(Context context, long totalSize, String createComments,
            String request, String fileName, String filePath, String md5, String version) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        mRequestManager = RequestManager.getInstance();
        mRequest = request;
        mFileName = fileName;
        mFilePath = filePath;
        mMD5 = md5;
        mCreateComments = createComments;
        mVersion = version;
        mTotalSize = totalSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog);
        bindWidgets();
    }


    private void bindWidgets() {
        Button mOkBt = (Button) findViewById(R.id.btn_ok);
        Button mCancelBt = (Button) findViewById(R.id.btn_cancel);
        mOkBt.setOnClickListener(this);
        mCancelBt.setOnClickListener(this);
        mTxtTitle = (TextView) findViewById(R.id.txt_dialog_title);
        String strTitle;
        // update_title must hold a format placeholder; the chosen name is substituted into it.
        if (mRequest.equals("b_check_newestapk")) {
            strTitle = mContext.getResources().getString(R.string.app_name);
            String title = String.format(mContext.getResources().getString(R.string.update_title),
                    strTitle);
            mTxtTitle.setText(title);
        } else {
            String customModel;
            BtManager btmanager = BtManager.getInstance();
            customModel = btmanager.getDeviceCustomModel();

            if (TextUtils.isEmpty(customModel)) {
                strTitle = "Talk-band";
            } else {
                strTitle = customModel;
            }

            String title = String.format(mContext.getResources().getString(R.string.update_title),
                    strTitle);
            mTxtTitle.setText(title);
        }

        mTxtMsg = (TextView) findViewById(R.id.txt_dialog_msg);

        View dialogView = findViewById(R.id.dialog_layout);
        View dialogContent = findViewById(R.id.dialog_content);
        dialogView.setOnClickListener(this);
        dialogContent.setOnClickListener(this);
    }



    @Override
    public void show() {
        // The context must be an Activity or this cast throws ClassCastException. A finishing
        // Activity gets no dialog, and a dialog already showing is neither shown again nor has its
        // message refreshed.
        if (!((Activity) mContext).isFinishing()) {
            if (!isShowing()) {
                super.show();
                // Without comments the generic update_content text is shown; otherwise the
                // formatted version line is followed by the comments on a new line.
                if (TextUtils.isEmpty(mCreateComments)) {
                    mTxtMsg.setText(mContext.getResources().getString(R.string.update_content));
                } else {
                    String version = String
                            .format(mContext.getResources().getString(R.string.version), mVersion);
                    String msg = version + "\n" + mCreateComments;
                    mTxtMsg.setText(msg);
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
                // The download is requested before dismissing, with every value from the
                // constructor passed unchanged.
                mRequestManager.requestDownloadFile(mTotalSize, mRequest, mFileName, mFilePath, mMD5,
                        mVersion);
                dismiss();
                break;
            default:
                break;
        }

    }
}
