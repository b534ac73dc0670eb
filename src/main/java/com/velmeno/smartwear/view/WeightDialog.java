/*
 * Shows a weight picker: the first wheel lists whole weights, either kg values 32 to 255 or those
 * values converted to lb, and the second lists the two unit names. The caller sets the type, the
 * default weight and unit strings, the title and the listener, then shows it. Each onStart resets
 * to those defaults and rebuilds both adapters; picking the other unit converts the current weight
 * with Utils and rebuilds the wheels in that unit. OK reports the weight string and type, and the
 * change and scroll listeners exist only while showing, added in show and removed in dismiss.
 */
package com.velmeno.smartwear.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class WeightDialog extends Dialog implements View.OnClickListener {

    private final static String TAG = "WeightDialog";
    private ArrayList<String> mWeightUnit;
    private ArrayList<String> mKgList;
    private ArrayList<String> mLbList;
    private Button mBtnOk;
    private Button mBtnCancel;
    private TextView mTxtTitle;
    private WheelView[] mWheelView;
    private WheelItemAdapter[] mAdapters;
    private Context mContext;
    private WeightDoneListener mListener;
    private String mTitle;
    private String mDefaultValue1;
    private String mDefaultValue2;
    /**
     * Working unit type: 2 selects the kg list and any other value the lb list; the unit wheel
     * sets it to 2 or 3. mDefaultType keeps the caller's value so onStart can restore it.
     */
    private int mWeightType;
    private int mDefaultType;
    private int mMaxSize, mMinSize;
    private String mCurrentValue1;
    private String mCurrentValue2;
    private String mWeightKgUnit, mWeightLbUnit;
    /**
     * Kept in arrays so dismiss can remove the exact instances that show added.
     */
    private CustomOnWheelChangedListener[] mChangedListener;
    private CustomOnWheelScrollListener[] mScrollListener;

    public WeightDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mContext = context;
        init();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Sets both the working and the default type, so the next onStart starts in this unit.
     */
    public void setType(int type) {
        mWeightType = type;
        mDefaultType = type;
    }

    /**
     * Must equal an entry of the list for the type, e.g. "70" in the kg list; otherwise indexOf
     * gives -1.
     */
    public void setDefaultValue1(String value) {
        mDefaultValue1 = value;
    }

    public void setDefaultValue2(String value) {
        mDefaultValue2 = value;
    }

    public void setListener(WeightDoneListener listener) {
        mListener = listener;
    }

    public interface WeightDoneListener {
        void onWeightResult(String value, int weightType);
    }


    private void init() {
        Resources rs = mContext.getResources();
        mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
        mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
        mWeightKgUnit = rs.getString(R.string.weight_kg_unit);
        mWeightLbUnit = rs.getString(R.string.weight_lb_unit);
    }

    private void loadKgList() {
        mKgList = new ArrayList<String>();
        // 224 entries, "32" through "255".
        for (int i = 32; i <= 255; i++) {
            mKgList.add(String.valueOf(i));
        }
    }

    private void loadLbList() {
        mLbList = new ArrayList<String>();
        // Built from the same kg range, so entry i of mLbList is the lb value of kg 32 + i.
        for (int i = 32; i <= 255; i++) {
            int lb = Utils.getWeightLb(i);
            mLbList.add(String.valueOf(lb));
        }
    }

    private void loadWeightList() {
        // Reused and cleared, so it always holds just the two unit names with kg first; the unit
        // listener relies on index 0 being kg.
        if (mWeightUnit == null) {
            mWeightUnit = new ArrayList<String>();
        } else {
            mWeightUnit.clear();
        }
        mWeightUnit.add(mWeightKgUnit);
        mWeightUnit.add(mWeightLbUnit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight_dialog_view);
        int count = 2;
        mWheelView = new WheelView[count];
        bindWidgets();
        mAdapters = new WheelItemAdapter[count];
        mChangedListener = new CustomOnWheelChangedListener[count];
        mScrollListener = new CustomOnWheelScrollListener[count];
        // The lists are built once here; onStart only re-selects from them.
        loadData();
        this.mCurrentValue1 = mDefaultValue1;
        this.mCurrentValue2 = mDefaultValue2;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the working state so a cancelled change does not carry into the next show.
        mWeightType = mDefaultType;
        mCurrentValue1 = mDefaultValue1;
        mCurrentValue2 = mDefaultValue2;
        loadWheelView(mDefaultValue1, mDefaultValue2);
    }

    private void bindWidgets() {
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mTxtTitle = (TextView) findViewById(R.id.title);
        // mTitle must be set before the first show, since the title is written only here in
        // onCreate.
        mTxtTitle.setText(mTitle);
        mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
        mWheelView[1] = (WheelView) findViewById(R.id.wheel2);

        View dialogView = findViewById(R.id.dialog_layout);
        View dialogContent = findViewById(R.id.dialog_content);
        dialogView.setOnClickListener(this);
        dialogContent.setOnClickListener(this);

    }

    private void loadWheelView(String defValue1, String defValue2) {
        int index1;
        // 2 = kg, otherwise lb
        if (mWeightType == 2) {
            // indexOf compares whole strings, so a default of "070" would not match "70" and gives
            // -1.
            index1 = mKgList.indexOf(defValue1);
            mAdapters[0] = new WheelItemAdapter(mContext, mKgList, index1, mMaxSize, mMinSize);
        } else {
            index1 = mLbList.indexOf(defValue1);
            mAdapters[0] = new WheelItemAdapter(mContext, mLbList, index1, mMaxSize, mMinSize);
        }
        // The unit string must equal a unit name exactly; the logs record the value and the index
        // found.
        int index2 = mWeightUnit.indexOf(defValue2);
        Log.d(TAG, "value2: " + defValue2);
        Log.d(TAG, "index2: " + index2);
        mAdapters[1] = new WheelItemAdapter(mContext, mWeightUnit, index2, mMaxSize, mMinSize);
        // Only the weight wheel wraps around.
        mWheelView[0].setCyclic(true);
        this.initWheelView(mWheelView[0], mAdapters[0], index1, 0);
        this.initWheelView(mWheelView[1], mAdapters[1], index2, 1);
    }

    private void initWheelView(WheelView wheelView, WheelItemAdapter adapter, int curIndex, int i) {
        // Each wheel shows three rows.
        wheelView.setVisibleItems(3);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(curIndex);
    }

    private void setListener() {
        for (int i = 0; i < 2; i++) {
            mChangedListener[i] = new CustomOnWheelChangedListener(i);
            mScrollListener[i] = new CustomOnWheelScrollListener(i);
            mWheelView[i].addChangingListener(mChangedListener[i]);
            mWheelView[i].addScrollingListener(mScrollListener[i]);
        }
    }

    private void removeListener() {
        for (int i = 0; i < 2; i++) {
            mWheelView[i].removeChangingListener(mChangedListener[i]);
            mWheelView[i].removeScrollingListener(mScrollListener[i]);
        }
    }


    @Override
    public void dismiss() {
        // Listeners are removed after dismissing so the next show, which adds them again, does not
        // stack duplicates.
        super.dismiss();
        removeListener();
    }

    @Override
    public void show() {
        super.show();
        // Added after super.show because the first show runs onCreate, which creates the wheel
        // views and listener arrays used here.
        setListener();
    }

    private class CustomOnWheelChangedListener implements OnWheelChangedListener {
        private int index;

        public CustomOnWheelChangedListener(int index) {
            this.index = index;
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            WheelItemAdapter adapter = mAdapters[index];
            int i = wheel.getCurrentItem();
            String item = (String) adapter.getItemText(i);
            Log.e(TAG, "currentText: " + item);
            // When wheel 0 changes only the weight is recorded; a change on wheel 1 also runs the
            // unit switch below.
            if (!TextUtils.isEmpty(item)) {
                if (index == 0) {
                    mCurrentValue1 = item;
                } else {
                    mCurrentValue2 = item;
                }
                // A unit change converts the weight in mCurrentValue1, which must parse as an
                // integer: picking kg sets type 2 and applies Utils.getWeightKg, any other unit
                // sets type 3 and applies Utils.getWeightLb. The converted text must be in the new
                // list for the weight wheel to land on it.
                if (index == 1) {
                    String currentValue1;
                    if (item.equals(mWeightUnit.get(0))) {
                        mWeightType = 2;
                        int value = Integer.parseInt(mCurrentValue1);
                        currentValue1 = String.valueOf(Utils.getWeightKg(value));
                        mCurrentValue2 = mWeightKgUnit;
                    } else {
                        mWeightType = 3;
                        int value = Integer.parseInt(mCurrentValue1);
                        currentValue1 = String.valueOf(Utils.getWeightLb(value));
                        mCurrentValue2 = mWeightLbUnit;
                    }
                    mCurrentValue1 = currentValue1;
                    // Rebuilds both adapters and re-selects both wheels, so the weight wheel
                    // switches to the new unit's list.
                    loadWheelView(mCurrentValue1, mCurrentValue2);
                }
                // Dims the items that are not selected; the selected item is enlarged when
                // scrolling finishes.
                Utils.resetTextviewSize(item, mAdapters[index], mMinSize);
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
            int i = wheel.getCurrentItem();
            String item = (String) adapter.getItemText(i);
            // Highlights the selected item once scrolling stops.
            Utils.setTextviewSize(item, mAdapters[index], mMaxSize, mMinSize);
        }
    }

    private void loadData() {
        loadKgList();
        loadLbList();
        loadWeightList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_layout:
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                // Only the weight string and type are returned, the unit being carried by
                // mWeightType; the listener must be set before OK is pressed.
                mListener.onWeightResult(mCurrentValue1, mWeightType);
                dismiss();
                break;
            default:
                break;
        }
    }
}
