/*
 * Shows a swipeable introduction of eight pages, each a tip image above a text block, with a row
 * of dots marking the current page. onCreate builds the dots and the page views in code before
 * setting the adapter. onPageSelected keeps the dots and the bottom controls in step with the
 * pager. On the last page a start button and a checkbox replace the dots. The button opens
 * SmartWearMainActivity and closes this screen, and the checkbox writes its state to shared
 * preferences.
 */
package com.velmeno.smartwear;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeno.smartwear.util.Utils;

public class TipsActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "TipsActivity";

    private Button mBtnStart;
    private View mCheckBoxView;
    private ViewGroup mViewGroup;
    private ViewPager mViewPager;

    private LinearLayout[] mViews;
    private ImageView[] mImgPoints;
    private ImageView[] mImgTips;
    private String[] mStrArray;

    /**
     * The length of this array sets the page count, the number of dots and how many strings are
     * read from R.array.tips, so that array must hold at least this many entries.
     */
    private int[] mImgIdArray = new int[] {
            R.drawable.tips1, R.drawable.tips2, R.drawable.tips3, R.drawable.tips4,
            R.drawable.tips5, R.drawable.tips6, R.drawable.tips7, R.drawable.tips8 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips_layout);

        int color = getResources().getColor(R.color.actionbar_bg);
        Utils.setNavigationBarStyle(this, color);

        ActionBar actionbar = getActionBar();
        actionbar.hide();
        // Order matters: bindWidgets loads mStrArray, which setImgTips uses, and setImgPoints must
        // create the dots before setImageBackground(0) marks the first one. The adapter can only
        // be set once mViews exists, because getCount reads it.
        bindWidgets();
        setImgPoints();
        setImgTips();
        mViewPager.setAdapter(new CustomAdapter());
        mViewPager.setOnPageChangeListener(this);
        setImageBackground(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        int length = mImgTips.length;
        // Only the last page (index 7 with eight tips) shows the start button and the checkbox;
        // INVISIBLE hides the dots but keeps their space.
        if (position == length - 1) {
            mBtnStart.setVisibility(View.VISIBLE);
            mViewGroup.setVisibility(View.INVISIBLE);
            mCheckBoxView.setVisibility(View.VISIBLE);
        } else {
            mBtnStart.setVisibility(View.INVISIBLE);
            mViewGroup.setVisibility(View.VISIBLE);
            mCheckBoxView.setVisibility(View.INVISIBLE);
        }
        // Positions run from 0 to getCount()-1, so the modulo leaves them unchanged.
        setImageBackground(position % mImgTips.length);
    }

    private void bindWidgets() {
        mViewGroup = (ViewGroup) findViewById(R.id.viewGroup);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(this);
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(this);
        mCheckBoxView = (RelativeLayout) findViewById(R.id.donot_prompt_view);

        // Bottom insets are applied to the checkbox row through Utils only when the device reports
        // a navigation bar.
        boolean isNavigationBarAvailable = Utils.checkDeviceHasNavigationBar(this);
        if (isNavigationBarAvailable) {
            Utils.setBottomInsets(this, mCheckBoxView);
        }
        mStrArray = getResources().getStringArray(R.array.tips);
    }

    private void setImgPoints() {
        int length = mImgIdArray.length;
        mImgPoints = new ImageView[mImgIdArray.length];
        for (int i = 0; i < length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mImgPoints[i] = imageView;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Margins are in pixels, not dp, giving 10 px between neighbouring dots.
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;

            mViewGroup.addView(imageView, layoutParams);
        }
    }

    private void setImgTips() {
        int length = mImgIdArray.length;
        mImgTips = new ImageView[length];
        mViews = new LinearLayout[length];

        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Each page splits the screen height 60/40. For a 1280 px display, the image area is 768
        // px, the text area 512 px and the text top padding (int) 51.2 = 51 px.
        int height = (int) (screenHeight * 0.6);
        int bottomHeight = screenHeight - height;
        int txtPaddingTop = (int) (bottomHeight * 0.1);

        for (int i = 0; i < length; i++) {
            mViews[i] = new LinearLayout(this);
            mViews[i].setOrientation(LinearLayout.VERTICAL);
            LinearLayout layout = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, height);
            layout.setLayoutParams(params);
            layout.setBackgroundColor(Color.argb(255, 204, 204, 204));
            layout.setGravity(Gravity.CENTER);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mImgTips[i] = imageView;
            imageView.setImageResource(mImgIdArray[i]);
            layout.addView(imageView);

            LinearLayout txtLayout = new LinearLayout(this);
            LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(screenWidth,
                    bottomHeight);
            txtLayout.setLayoutParams(txtParams);
            int color = getResources().getColor(R.color.actionbar_bg);
            txtLayout.setBackgroundColor(color);
            txtLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView txt = new TextView(this);
            txt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            txt.setText(mStrArray[i]);
            txt.setTextColor(Color.WHITE);
            txt.setPadding(0, txtPaddingTop, 0, 0);
            txtLayout.addView(txt);

            mViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
            // The same params object sizes the image area both on itself and when it is added to
            // the page.
            mViews[i].addView(layout, params);
            mViews[i].addView(txtLayout, txtParams);
        }

    }

    private void setImageBackground(int selectItems) {

        // Only the dot at selectItems gets the selected drawable; an index outside 0..length-1
        // leaves every dot normal.
        int length = mImgTips.length;
        for (int i = 0; i < length; i++) {
            if (i == selectItems) {
                mImgPoints[i].setImageResource(R.drawable.tips_point_selected);
            } else {
                mImgPoints[i].setImageResource(R.drawable.tips_point_normal);
            }
        }
    }

    private class CustomAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so an identity comparison is enough.
            return arg0 == arg1;
        }

        /**
         * Pages are built once and reused. instantiateItem adds mViews[position] to the pager and
         * returns it, and destroyItem removes the same view, so each view is in the pager at most
         * once.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViews[position % mViews.length]);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViews[position % mViews.length], 0);
            return mViews[position % mViews.length];
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_start:
            Intent intent = new Intent(this, SmartWearMainActivity.class);
            // CLEAR_TOP together with finish() keeps this screen off the back stack, so pressing
            // back on the main screen does not return to the tips.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Stores the checkbox state as an int under "is_tips_prompt": 1 when checked, 0 when
        // cleared.
        Utils.saveValueToSharedpreference(this, "is_tips_prompt", isChecked ? 1 : 0);
    }

}
