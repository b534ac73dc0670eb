/*
 * Shows a two-wheel picker dialog whose wheels list caller-supplied strings, and returns the
 * chosen pair through DialogValueListener when OK is pressed. Callers set the lists, the starting
 * integers via setOneValue and setTwoValue, the title and the listener before showing. onCreate
 * binds the views and attaches change and scroll listeners once. onStart rebuilds both adapters
 * each time the dialog is shown, positioning each wheel on the entry equal to its starting
 * integer. Wheel events update mSelectValue1 or mSelectValue2 and restyle the text views so the
 * centred item is large and red and the rest small and gray.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

/**
 * 两级滚轮展示，传入set值
 *
 */
public class TwoWheelDialog extends Dialog implements View.OnClickListener {

    private ArrayList<String> mValueList1 = new ArrayList<String>();
    private ArrayList<String> mValueList2 = new ArrayList<String>();
    private Button mBtnOk;
    private Button mBtnCancel;
    private TextView mTxtTitle;
    private WheelView[] mWheelView;
    private WheelItemAdapter[] mAdapters;
    private Context mContext;
    private DialogValueListener mListener;
    private String mTitle;
    private String mCurrentValue1;
    private String mCurrentValue2;
    private String mDefaultValue1;
    private String mDefaultValue2;
    /**
     * Strings handed to the listener on OK. They are seeded by setOneValue and setTwoValue and
     * overwritten whenever the matching wheel changes to a non-empty item, and are null if neither
     * happened.
     */
    private String mSelectValue1, mSelectValue2;

    /**
     * Number of wheels; it sizes mWheelView and mAdapters and bounds the listener loop, and must
     * stay 2 because bindWidgets and loadWheelView fill slots 0 and 1 directly.
     */
    private int mViewsCount = 2;
    private static final int WHEEL_VIEWS_COUNT = 2;
    /**
     * Text sizes read from integer resources in init: mMaxSize for the centred item, mMinSize for
     * the others.
     */
    private int mMaxSize, mMinSize;
    /**
     * Integers the wheels start on; getIndex matches them against the numeric value of each entry,
     * so 5 selects "5" (or "05").
     */
    private int currentValue1 = 0;
    private int currentValue2 = 0;

    /**
     * Read by initWheelView in onStart, so setCylic takes effect from the next show.
     */
    private boolean isCyclic = false;

    public void setOneValue(int value) {
        // Also stored as text, so OK returns this value even if the first wheel is never moved.
        mSelectValue1 = value + "";
        currentValue1 = value;
    }

    public void setTwoValue(int value) {
        mSelectValue2 = value + "";
        currentValue2 = value;
    }

    public void setListener(DialogValueListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The list is kept by reference and read when onStart builds the adapters.
     */
    public void setValueOneList(ArrayList<String> value) {
        mValueList1 = value;
    }

    public void setValueTwoList(ArrayList<String> value) {
        mValueList2 = value;
    }

    public interface DialogValueListener {
        void onDialogValueResult(String value1, String value2);
    }


    public TwoWheelDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        init();
    }

    private void init() {
        Resources rs = mContext.getResources();
        mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
        mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_wheel_view);
        // The array must exist before bindWidgets fills it, and bindWidgets must run before
        // setListener attaches listeners to those views.
        mWheelView = new WheelView[mViewsCount];
        bindWidgets();
        // Only allocated here; the adapters are created in onStart, and the listeners look them up
        // at event time.
        mAdapters = new WheelItemAdapter[mViewsCount];
        setListener();
        mTxtTitle.setText(mTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so reopening the dialog re-centres both wheels on currentValue1 and
        // currentValue2.
        loadWheelView(mDefaultValue1, mDefaultValue2);
    }

    private void loadWheelView(String defValue1, String defValue2) {
        // The starting position comes from the integer fields, not from the parameters.
        int mCurrentValue1=currentValue1;
        int index1=getIndex(mCurrentValue1,mValueList1);
        mAdapters[0] = new WheelItemAdapter(mContext, mValueList1, index1, mMaxSize, mMinSize);
        this.initWheelView(mWheelView[0], mAdapters[0], index1, 0);
        int mCurrentValue2=currentValue2;
        int index2=getIndex(mCurrentValue2,mValueList2);
        mAdapters[1] = new WheelItemAdapter(mContext, mValueList2, index2, mMaxSize, mMinSize);
        this.initWheelView(mWheelView[1], mAdapters[1], index2, 1);
    }
    /**
     * Linear search for the first entry whose integer value equals the target: returns -1 for an
     * empty list and the list size when nothing matches. Every entry must parse as an integer or
     * Integer.valueOf throws NumberFormatException; e.g. target 3 in ["1","2","3"] stops at index
     * 2.
     */
    private int getIndex(int mCurrentValue1, ArrayList<String> list) {

        if(list.size()==0){
            return -1;
        }
        int index=0;
        while(index<list.size()){
            if(mCurrentValue1==Integer.valueOf(list.get(index))){
                break;
            }
            index++;
        }
        return index;
    }
    public void setCylic(boolean cylic) {
        isCyclic = cylic;
    }

    private void initWheelView(WheelView wheelView, WheelItemAdapter adapter, int curIndex, int i) {
        // The constant 2 here sets how many rows each wheel shows, not how many wheels there are.
        wheelView.setVisibleItems(WHEEL_VIEWS_COUNT);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(curIndex);
        wheelView.setCyclic(isCyclic);//循环滚动
    }

    private void setListener() {
        for (int i = 0; i < mViewsCount; i++) {
            // The listener's index selects which adapter and which selection field it updates.
            mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(i));
            mWheelView[i].addScrollingListener(new CustomOnWheelScrollListener(i));
        }
    }

    private void bindWidgets() {
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mTxtTitle = (TextView) findViewById(R.id.title);
        mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
        mWheelView[1] = (WheelView) findViewById(R.id.wheel2);

        // dialog_content also gets this listener but has no case in onClick, so a tap inside the
        // content does nothing, while a tap on the surrounding dialog_layout dismisses.
        View dialogView = findViewById(R.id.dialog_layout);
        View dialogContent = findViewById(R.id.dialog_content);
        dialogView.setOnClickListener(this);
        dialogContent.setOnClickListener(this);
    }

    private class CustomOnWheelChangedListener implements OnWheelChangedListener {
        private int index;

        public CustomOnWheelChangedListener(int index) {
            this.index = index;
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelItemAdapter adapter = mAdapters[index];
            // This local shadows the field; the wheel slot is read below as this.index.
            int index = wheel.getCurrentItem();
            String item = (String) adapter.getItemText(index);
            // Empty text leaves the selection unchanged.
            if (!TextUtils.isEmpty(item)) {
                if (this.index == 0) {
                    mSelectValue1 = item;
                } else if (this.index == 1) {
                    mSelectValue2 = item;
                }
                adapter = mAdapters[this.index];
                // Only dims the items that are not selected; the selected item is enlarged and
                // coloured by setTextviewSize once scrolling finishes.
                TwoWheelDialog.this.resetTextviewSize(item, adapter);
            }
        }

    }

    private class CustomOnWheelScrollListener implements OnWheelScrollListener {
        private int index;

        public CustomOnWheelScrollListener(int index) {
            this.index = index;
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            WheelItemAdapter adapter = mAdapters[index];
            int index = wheel.getCurrentItem();
            String item = (String) adapter.getItemText(index);
            TwoWheelDialog.this.setTextviewSize(item, adapter);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.dialog_layout:
            case R.id.btn_cancel:
                TwoWheelDialog.this.dismiss();
                break;
            case R.id.btn_ok:
                // setListener must have been called before OK is pressed, since mListener is used
                // without a check.
                mListener.onDialogValueResult(mSelectValue1, mSelectValue2);
                TwoWheelDialog.this.dismiss();
                break;
        }
    }

    /**
     * Walks the text views the adapter currently holds, giving those whose text equals the
     * selected item mMaxSize and red and all others mMinSize and opaque light gray. Views are
     * matched by text, so duplicate entries are all highlighted.
     */
    private void setTextviewSize(String curriteItemText, WheelItemAdapter adapter) {
        ArrayList<View> arrayList = adapter.getTestViews();
        int size = arrayList.size();
        String currentText;
        for (int i = 0; i < size; i++) {
            TextView textvew = (TextView) arrayList.get(i);
            currentText = textvew.getText().toString();
            if (curriteItemText.equals(currentText)) {
                textvew.setTextSize(mMaxSize);
                textvew.setTextColor(Color.RED);
            } else {
                textvew.setTextSize(mMinSize);
                textvew.setTextColor(Color.argb(255,192,192,192));
            }
        }
    }

    private void resetTextviewSize(String curriteItemText, WheelItemAdapter adapter) {
        ArrayList<View> arrayList = adapter.getTestViews();
        int size = arrayList.size();
        String currentText;
        for (int i = 0; i < size; i++) {
            TextView textvew = (TextView) arrayList.get(i);
            currentText = textvew.getText().toString();
            if (!curriteItemText.equals(currentText)) {
                textvew.setTextSize(mMinSize);
                textvew.setTextColor(Color.argb(255,192,192,192));
            }
        }
    }
}
