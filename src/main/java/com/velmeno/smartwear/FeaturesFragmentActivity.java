/*
 * Hosts one settings or detail screen, chosen by the launching intent. onCreate copies the integer
 * extras and the "flag" string into fields. setFragment then maps the "index" extra to a fragment
 * and commits it into R.id.content. The extras "position", "eventTime", "indexDay" and "tab" are
 * only forwarded to the fragments of the cases that use them. The flag goes both to two fragments
 * and to onBackPressed, which uses it to decide whether to send a broadcast.
 */
package com.velmeno.smartwear;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.velmeno.smartwear.fragment.AboutFragment;
import com.velmeno.smartwear.fragment.ActivityReminderFragment;
import com.velmeno.smartwear.fragment.BrightnessFragment;
import com.velmeno.smartwear.fragment.EditAlarmsFragment;
import com.velmeno.smartwear.fragment.EventAlarmsFragment;
import com.velmeno.smartwear.fragment.FlipWristTurnScreenFragment;
import com.velmeno.smartwear.fragment.MonthCounterFragment;
import com.velmeno.smartwear.fragment.SettingsFragment;
import com.velmeno.smartwear.fragment.SettingsTargetFragment;
import com.velmeno.smartwear.fragment.ShareInfoFragment;
import com.velmeno.smartwear.fragment.SmartAlarmFragment;
import com.velmeno.smartwear.fragment.SmartLockFragment;
import com.velmeno.smartwear.fragment.StepsOrSleepDetailFragment;
import com.velmeno.smartwear.fragment.UserInfoSettingsFragment;
import com.velmeno.smartwear.help.FileReadFragment;
import com.velmeno.smartwear.net.HttpUtils;
import com.velmeno.smartwear.util.Utils;

public class FeaturesFragmentActivity extends FragmentActivity {

    private static final String TAG = "FeaturesFragmentActivity";

    /**
     * Each extra-derived field starts at -1, which here means the extra was absent; -1 is also the
     * default given to every getIntExtra call.
     */
    private int mIndex = -1;
    private int position = -1;
    private int eventTime = -1;
    private int mCurTab = -1;
    private int mIndexDay = -1;
    /**
     * Null when the intent has no "flag"; handed to the user-info and target fragments and
     * compared with "isLogin" in onBackPressed.
     */
    private String mFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.features_layout);

        // The action bar background colour is passed to Utils.setStatusBarStyle before any
        // fragment is added.
        int color = getResources().getColor(R.color.actionbar_bg);
        Utils.setStatusBarStyle(this, color);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        eventTime = intent.getIntExtra("eventTime", -1);
        mIndexDay = intent.getIntExtra("indexDay", -1);
        if (intent != null) {
            mIndex = intent.getIntExtra("index", -1);
            Log.d(TAG, "mIndex: " + mIndex);
            // An index of -1 (missing extra) adds no fragment, leaving R.id.content as the layout
            // defines it.
            if (mIndex != -1) {
                // "tab" is read only for index 7, the only case that uses mCurTab; for every other
                // index it stays -1.
                if (mIndex == 7) {
                    mCurTab = intent.getIntExtra("tab", -1);
                }

                mFlag = intent.getStringExtra("flag");
                setFragment(mIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // No transaction here adds to the back stack, so super finishes the activity; only
        // afterwards are requests tied to the application context cancelled through HttpUtils.
        super.onBackPressed();
        HttpUtils.cancelRequests(SmartWearApplication.getContext(), true);
        // Putting the constant first keeps a null mFlag from throwing, and only screens opened
        // with flag "isLogin" send the broadcast.
        if ("isLogin".equals(mFlag)) {
            // 清掉token
            Intent intent = new Intent();
            intent.setAction("com.android.action.CLEAR_TOKEN");
            sendBroadcast(intent);
        }
    }

    /**
     * Every case uses replace on R.id.content, so at most one fragment is shown; an index with no
     * case commits an empty transaction. Example: index 18 with position 2 builds a Bundle
     * {position=2, eventTime, isedit=true} for EditAlarmsFragment.
     */
    private void setFragment(int index) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (index) {
        case 0:
            // 计步提醒
            ActivityReminderFragment activityReminderFragment = ActivityReminderFragment
                    .getInstance();
            fragmentTransaction.replace(R.id.content, activityReminderFragment);
            break;
        case 1:
            SettingsFragment bleFragment = SettingsFragment.getInstance();
            fragmentTransaction.replace(R.id.content, bleFragment);
            break;
        case 2:
            // 智能闹钟
            SmartAlarmFragment mSmartAlarmFragment = SmartAlarmFragment.getInstance();
            fragmentTransaction.replace(R.id.content, mSmartAlarmFragment);
            break;
        case 3:
            // 定时提醒
            EventAlarmsFragment mEventAlarmsFragment = EventAlarmsFragment.getInstance();
            fragmentTransaction.replace(R.id.content, mEventAlarmsFragment);
            break;
        case 4:
            // 资料设置
            UserInfoSettingsFragment userInfoFragment = UserInfoSettingsFragment.getInstance();
            // Cases 4 and 5 both pass the launch flag on to their fragment before the transaction
            // is committed.
            userInfoFragment.setFlag(mFlag);
            fragmentTransaction.replace(R.id.content, userInfoFragment);
            break;
        case 5:
            // 运动目标设置
            SettingsTargetFragment targetFragment = new SettingsTargetFragment();
            targetFragment.setFlag(mFlag);
            fragmentTransaction.replace(R.id.content, targetFragment);
            break;
        case 6:
            // 关于
            AboutFragment mAboutoFragment = AboutFragment.getInstance();
            fragmentTransaction.replace(R.id.content, mAboutoFragment);
            break;
        case 7:
            // 计步或睡眠详情
            StepsOrSleepDetailFragment fragment = StepsOrSleepDetailFragment
                    .getInstance(mCurTab);
            fragmentTransaction.replace(R.id.content, fragment);
            break;

        case 8:
            // month counter
            MonthCounterFragment monthCounterFragment = MonthCounterFragment.getInstance();
            fragmentTransaction.replace(R.id.content, monthCounterFragment);

            break;
        case 17: {
            Bundle addBundle = new Bundle();
            // isedit=false marks an add, and unlike case 18 no position or eventTime is passed.
            addBundle.putBoolean("isedit", false);
            EditAlarmsFragment addEditAlarmsFragment = EditAlarmsFragment.getInstance();
            addEditAlarmsFragment.setArguments(addBundle);
            fragmentTransaction.replace(R.id.content, addEditAlarmsFragment);
            // RESULT_OK is set as soon as the editor opens, not when anything is saved, so a
            // caller using startActivityForResult receives it on any exit.
            setResult(RESULT_OK);
        }
            break;
        case 18: {
            Bundle bundle = new Bundle();
            // position and eventTime are forwarded exactly as received, so they are -1 when the
            // caller omitted them.
            bundle.putInt("position", position);
            bundle.putInt("eventTime", eventTime);
            bundle.putBoolean("isedit", true);
            EditAlarmsFragment mEditAlarmsFragment = EditAlarmsFragment.getInstance();
            mEditAlarmsFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.content, mEditAlarmsFragment);
            setResult(RESULT_OK);
        }
            break;
        case 19: {
            Bundle sbundle = new Bundle();
            // indexDay is forwarded as received and is -1 if the extra was missing.
            sbundle.putInt("indexDay", mIndexDay);
            ShareInfoFragment mShareInfoFragment = ShareInfoFragment.getInstance();
            mShareInfoFragment.setArguments(sbundle);
            fragmentTransaction.replace(R.id.content, mShareInfoFragment);
        }
            break;
        case 20:
            // Read file
            FileReadFragment mFileReadFragment = FileReadFragment.getInstance();
            fragmentTransaction.replace(R.id.content, mFileReadFragment);
            break;
        case 21:
            FlipWristTurnScreenFragment flipWristFragment = FlipWristTurnScreenFragment
            .getInstance();
            fragmentTransaction.replace(R.id.content, flipWristFragment);
            break;
        case 22:
            BrightnessFragment brightnessFragment = BrightnessFragment.getInstance();
            fragmentTransaction.replace(R.id.content, brightnessFragment);
            break;
        case 23:
            SmartLockFragment smartLockFragment = new SmartLockFragment();
            fragmentTransaction.replace(R.id.content, smartLockFragment);
            break;
        }

        // The commit is made from onCreate, before any instance state is saved, so it is allowed
        // to run asynchronously.
        fragmentTransaction.commit();
    }
}
