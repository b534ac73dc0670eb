/*
 * Main screen: a sliding layout with a left menu, a right (secondary) menu and a home fragment in
 * the centre, under a custom action bar. The action bar buttons open the menus or a drop-down
 * popup. onCreate wires the widgets, reads the popup size, configures the sliding menu, adds the
 * three fragments, builds the popup and then starts the Bluetooth service. HomeFragment reports
 * back through the OnFragmentUpddateCallback methods. The activity forwards these to the left and
 * right menu fragments and uses them to refresh the device name.
 */
package com.velmeno.smartwear;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.fragment.HomeFragment;
import com.velmeno.smartwear.fragment.LeftMenuFragment;
import com.velmeno.smartwear.fragment.RightMenuFragment;
import com.velmeno.smartwear.view.SlidingMenu;
import com.velmeno.smartwear.view.app.SlidingFragmentActivity;

public class SmartWearMainActivity extends SlidingFragmentActivity implements View.OnClickListener,
        HomeFragment.OnFragmentUpddateCallback {
    private static final String TAG = "SmartWearMainActivity";
    private BtManager mBtManager;
    private int mPopupWindowWidth;
    private int mPopupWindowHeight;
    private PopupWindow mPopupWindow;
    private boolean mIsPopupWindowShow;
    private SlidingMenu mSlidingMenu;
    private ActionBar mActionBar;
    private View mView;
    private View mViewChooseNewDevice;
    private ImageView mImgDevice;
    private ImageView mImgArrow;
    private ImageView mImgSettings;
    private TextView mTxtDeviceName;
    private HomeFragment mHomeFragment;
    private LeftMenuFragment mLeftFragment;
    private RightMenuFragment mRightMenuFragment;
    private BtManagerService mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_content);
        setBehindContentView(R.layout.frame_left_menu);
        // The action bar shows only the custom layout, and mView keeps its root as the anchor
        // whose width centres the popup.
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar);
        mView = mActionBar.getCustomView();
        // Order matters: init must come before createPopupWindow, which sizes the popup from the
        // fields it reads. setSlidingMenu must come before setFragment, which hands mSlidingMenu
        // to the home fragment.
        bindWidgets();
        init();
        setSlidingMenu();
        setFragment();
        createPopupWindow();
        // The service intent names this package as well as the action, because Android 5.0 and
        // later reject implicit intents for starting services.
        Intent intent = new Intent();
        intent.setAction("com.android.action.BLUETOOTH_SERVICE");
        intent.setPackage(getPackageName());
        startService(intent);
        // mBtManager is read later in onLeftFragmentUpdate to fetch the device model name.
        mBtManager = BtManager.getInstance();
    }

    @Override
    protected void onDestroy() {
        // A popup still showing is dismissed before super so its window does not outlive the
        // activity.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        super.onDestroy();
    }

    private void bindWidgets() {
        mImgDevice = (ImageView) findViewById(R.id.device);
        mImgSettings = (ImageView) findViewById(R.id.settings);
        mImgDevice.setOnClickListener(this);
        mImgSettings.setOnClickListener(this);
        mImgArrow = (ImageView) findViewById(R.id.handle_down);
        mImgArrow.setOnClickListener(this);
        mTxtDeviceName = (TextView) findViewById(R.id.device_name);
    }

    private void init() {
        Resources rs = getResources();
        mPopupWindowWidth = rs.getInteger(R.integer.popup_window_width);
        mPopupWindowHeight = rs.getInteger(R.integer.popup_window_height);
    }

    private void setSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // LEFT_RIGHT enables both menus, with frame_right_menu inflated as the secondary one. A
        // fade degree of 0 slides the menus in without fading, and TOUCHMODE_FULLSCREEN lets a
        // swipe anywhere on the content open them.
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setSecondaryMenu(R.layout.frame_right_menu);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.0f);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    private void setFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mRightMenuFragment = new RightMenuFragment();
        mHomeFragment = new HomeFragment();
        mHomeFragment.setCallback(this);
        mHomeFragment.setSlidingMenu(mSlidingMenu);
        mLeftFragment = new LeftMenuFragment();
        // All three replacements go into one transaction, so the menus and the home screen are
        // added together.
        fragmentTransaction.replace(R.id.left_menu, mLeftFragment);
        fragmentTransaction.replace(R.id.right_menu, mRightMenuFragment);
        fragmentTransaction.replace(R.id.content, mHomeFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.device:
            // With sliding disabled the tap does nothing. If the right menu is open, this tap
            // returns to the content instead of switching to the left menu; the settings case
            // mirrors this for the right menu.
            if (mSlidingMenu.isSlidingEnabled()) {
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showMenu();
                }
            }
            break;
        case R.id.handle_down:
            // The flag flips on every tap, and the false branch only swaps the icon. An open popup
            // is closed by its own dismissal, which resets the flag through the OnDismissListener.
            mIsPopupWindowShow = !mIsPopupWindowShow;
            if (mIsPopupWindowShow) {
                showPopupWindow();
                mImgArrow.setImageResource(R.drawable.main_btn_slidingdrawer_handle_look);
            } else {
                mImgArrow.setImageResource(R.drawable.main_btn_slidingdrawer_handle_collapse);
            }
            break;
        case R.id.settings:
            if (mSlidingMenu.isSlidingEnabled()) {
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showSecondaryMenu();
                }
            }
            break;
        // Reached from the popup's choose_new_device view, which shares this listener; it only
        // logs.
        case R.id.choose_new_device:
            Log.d(TAG, "choose new device.");
            break;
        }
    }

    private void createPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_view, null);
        mViewChooseNewDevice = contentView.findViewById(R.id.choose_new_device);
        mViewChooseNewDevice.setOnClickListener(this);
        // Width and height come from integer resources and are used as pixels. The last argument
        // makes the popup focusable, so with a background drawable set, a touch outside it
        // dismisses it.
        mPopupWindow = new PopupWindow(contentView, mPopupWindowWidth, mPopupWindowHeight, true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_bg));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mIsPopupWindowShow = false;
                mImgArrow.setImageResource(R.drawable.main_btn_slidingdrawer_handle_collapse);
            }
        });
        // Returning false leaves every touch to the popup's normal handling.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
    }

    private void showPopupWindow() {
        // Centres the popup under the anchor: an anchor 720 px wide and a popup 300 px wide give x
        // = 360 - 150 = 210.
        int x = mView.getMeasuredWidth() / 2 - mPopupWindowWidth / 2;
        mPopupWindow.showAsDropDown(mView, x, 0, Gravity.NO_GRAVITY);
    }

    @Override
    public void onLeftFragmentUpdate() {
        String customModel = mBtManager.getDeviceCustomModel();
        // TextUtils.isEmpty covers both null and "", so a device without a custom model shows the
        // fixed name "Talk-band".
        if (TextUtils.isEmpty(customModel)) {
            mTxtDeviceName.setText("Talk-band");
        } else {
            mTxtDeviceName.setText(customModel);
        }
        mLeftFragment.update();
    }

    @Override
    public void onRightFragmentUpdate() {
        mRightMenuFragment.update();
    }

    /**
     * The level arrives as a string and is passed on unchanged, with the charging state, to the
     * left menu.
     */
    @Override
    public void onBatteryChanged(String level, boolean isCharging) {
        mLeftFragment.updateLevel(level, isCharging);
    }
}
