/*
 * Lets the user pick a daily step target, either by dragging a SettingsTargetView, which reports
 * values through mHandler, or by tapping one of three preset icons for 5000, 10000 or 15000 steps.
 * Each change updates the step text, highlights the preset band the value falls in, rewrites the
 * calorie and distance description, and decides whether the OK and Cancel buttons show. OK sends
 * the target to the server through RequestManager. On onSuccess the target is pushed to the band,
 * saved under "steps_target" and the activity finishes. The action bar buttons are bound in
 * onAttach, before onCreateView needs them, and the request callback is live only between onResume
 * and onPause.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.TipsActivity;
import com.velmeno.smartwear.WelcomeActivity;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.SettingsTargetView;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

/**
 * 功能：设置页面，目标
 */
public class SettingsTargetFragment extends Fragment implements View.OnClickListener, NetResultCallback {

    private final static String TAG="SettingsTargetFragment";

    /**
     * The hosting activity, captured in onAttach; it is cast back to Activity for insets and
     * finish().
     */
    private Context mContext;

    /**
     * 传递过来的flag值
     * 该值用来识别和处理 流程
     */
    private String mFlag; 
    
    /**
     * The slider's progress is the step count divided by 200.
     */
    private SettingsTargetView mSettingsTargetView;
    // 步数
    private TextView mTxtSteps;
    // 三种运动图标
    private ImageView mImgSportsLittle, mImgSportsNormal, mImgSportsMore;
    // 三种运动文字
    private TextView mTxtSportsLittle, mTxtSportsNormal, mTxtSportsMore;
    // 运动说明
    private TextView mTxtDetails;

    /**
     * Format string filled with calories first and distance second in setSportsDetails.
     */
    private String mStrDetails;

    // 文字颜色
    private int mTxtColorNormal, mTxtColorSelected;

    // 确定，取消按钮
    private ImageView mImgOk, mImgCancel;
    
    /**
     * 新设置的步数。
     * 如果步数没改变前点击取消，该值不用保存
     * 如果步数有改变后点击确定，该值需要保存到本地
     */
	private int mNewSteps;
	/**
	 * 旧配置的步数，默认值10000
	 */
	private int mSteps;


    private ProgressDialogUtils mProgressDialog;
    private RequestManager mRequestManager;
	private BtManager mBtManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mContext = activity;
        // The OK and Cancel buttons live in this custom action bar view, so they exist before
        // bindWidgets calls setImgVisible.
        ActionBar actionbar = activity.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.settings_target_actionbar);
        bindActionBarWidgets(actionbar.getCustomView());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The inflated layout is not attached to the container.
        mBtManager= BtManager.getInstance();
        View view = inflater.inflate(R.layout.settings_target, null);
        bindWidgets(view);

        mRequestManager = RequestManager.getInstance();
        mProgressDialog = new ProgressDialogUtils(mContext);
        return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 清空回调
		mRequestManager.removeCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 设置回调
        mRequestManager.registerCallback(this);
	}
	
	/**
	 * 传递过来的flag值
	 * @param flag
	 */
	public void setFlag(String flag){
		// Call this before the view is created, because the first setImgVisible call in
		// bindWidgets already reads mFlag.
		this.mFlag = flag;
	}

    private void bindActionBarWidgets(View view) {
        mImgOk = (ImageView) view.findViewById(R.id.ok);
        mImgCancel = (ImageView) view.findViewById(R.id.cancel);
        mImgOk.setOnClickListener(this);
        mImgCancel.setOnClickListener(this);
    }

    private void bindWidgets(View view) {
        mSettingsTargetView = (SettingsTargetView) view
                .findViewById(R.id.settings_target_view);
        // The view sends dragged values to mHandler in a Message bundle under "target_steps".
        mSettingsTargetView.setCallback(mHandler);
        // 设置控件的上边间隔，适配沉浸式布局
        Utils.setInsets((Activity) mContext, view);
        // 步数
        mTxtSteps = (TextView) view.findViewById(R.id.txt_steps);
        // 三种运动图标
        mImgSportsLittle = (ImageView) view.findViewById(R.id.img_sports_little);
        mImgSportsNormal = (ImageView) view
                .findViewById(R.id.img_sports_normal);
        mImgSportsMore = (ImageView) view.findViewById(R.id.img_sports_more);
        // 设置三种运动方式的监听
        mImgSportsLittle.setOnClickListener(this);
        mImgSportsNormal.setOnClickListener(this);
        mImgSportsMore.setOnClickListener(this);
        // 三种运动文字
        mTxtSportsLittle = (TextView) view.findViewById(R.id.txt_sports_little);
        mTxtSportsNormal = (TextView) view.findViewById(R.id.txt_sports_normal);
        mTxtSportsMore = (TextView) view.findViewById(R.id.txt_sports_more);
        // 运动说明
        mTxtDetails = (TextView) view.findViewById(R.id.txt_sports_details);
        
        // This must run before initImgAndTxtColor, which uses the colors and the description
        // format loaded here.
        init();
        // 获取SharedPrefrences中的步数，默认是10000
        mSteps = Utils.getValueFromSharedpreference(mContext,
                "steps_target", 10000);
        //默认新的步数等于旧的步数
        mNewSteps = mSteps;
        // The stored 10000 default becomes progress 50.
        mSettingsTargetView.setProgress(mSteps/200);
		mTxtSteps.setText(String.valueOf(mSteps));
        
        initImgAndTxtColor(mSteps);

    }

    private void init() {
        Resources rs = mContext.getResources();
        mTxtColorNormal = rs.getColor(R.color.settings_target_txt_normal);
        mTxtColorSelected = rs.getColor(R.color.actionbar_bg);
        mStrDetails = rs.getString(R.string.sports_target_description);
    }

    /**
     * Picks a preset band by threshold: 15000 or more is the "more" preset, 10000 to 14999 is
     * "normal", and anything lower is "little". For example, 12000 highlights "normal". reset()
     * runs first so only one band stays highlighted.
     */
    private void initImgAndTxtColor(int steps) {
    	
    	//根据当前的步数 设置OK,CANCEL两按钮的显示
    	setImgVisible(steps);
    	
        //设置运动强度字符串
    	setSportsDetails(steps);
    	
        if (steps >= 15000) {
            reset();
            mImgSportsMore.setImageResource(R.drawable.settings_goal_severe_pressed);
            mTxtSportsMore.setTextColor(mTxtColorSelected);
        } else if (steps >= 10000) {
            reset();
            mImgSportsNormal.setImageResource(R.drawable.settings_goal_moderate_pressed);
            mTxtSportsNormal.setTextColor(mTxtColorSelected);
        } else {
            reset();
            mImgSportsLittle.setImageResource(R.drawable.settings_goal_mild_pressed);
            mTxtSportsLittle.setTextColor(mTxtColorSelected);
        }
    }

    /**
     * Puts all three icons and labels back to their unselected look.
     */
    private void reset() {
        mImgSportsLittle.setImageResource(R.drawable.settings_goal_mild_normal);
        mImgSportsNormal.setImageResource(R.drawable.settings_goal_moderate_normal);
        mImgSportsMore.setImageResource(R.drawable.settings_goal_severe_normal);
        mTxtSportsLittle.setTextColor(mTxtColorNormal);
        mTxtSportsNormal.setTextColor(mTxtColorNormal);
        mTxtSportsMore.setTextColor(mTxtColorNormal);
	}
    
    /**
     * 输出该步数对应的距离 卡路里
     * @param steps
     */
    private void setSportsDetails(int steps){
    	// The description's distance and calories are walking figures for the given step count.
    	String distance = Utils.getDistance(steps);
    	int calories = Utils.getWalkCalories(steps);
    	String txt = String.format(mStrDetails, calories,distance);
    	mTxtDetails.setText(txt);
    }
    
    /**
     * 设置确认，取消按钮显示
     * 如果步数改变或者是从登录界面跳转过来的 则按钮设置为可见
     * @param steps
     */
    private void setImgVisible(int steps){
    	// Both buttons are hidden only when the value equals the stored target and the flag is not
    	// "isLogin". For example, with 10000 stored, dragging back to 10000 hides them. Coming
    	// from login keeps them visible, so the user can confirm even an unchanged default.
    	if(steps == mSteps && !"isLogin".equals(mFlag)){
    		mImgOk.setVisibility(View.INVISIBLE);
    		mImgCancel.setVisibility(View.INVISIBLE);
    	}else{
    		mImgOk.setVisibility(View.VISIBLE);
    		mImgCancel.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Receives drag updates from the slider; the slider is not moved here because it is the source
     * of the value.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int steps = msg.getData().getInt("target_steps");
			Log.d(TAG, "steps: " + steps);
			// Keeping mNewSteps current makes OK send the dragged value.
			mNewSteps = steps;
			//设置OK, CANCEL两按钮的显示
			setImgVisible(mNewSteps);
			mTxtSteps.setText(String.valueOf(steps));
			initImgAndTxtColor(steps);
		}
	};
	
    /**
     * socket发送person info数据
     */
    private void socketPersonInfo()
    {
        // The band is updated only while the SPP link is ready; the target is still saved locally
        // in onSuccess either way.
        if(mBtManager.isSppReady())
        {
            PersonInfo info=new PersonInfo();
            info.setSportPlan(mNewSteps);
            // the band sets every field it is sent: keep the profile's height and weight
            info.setHeight(Utils.mHeight);
            // Height and weight come from static fields in Utils.
            info.setWeight(Utils.mWeight);
            mBtManager.socketRequestSetPersonInfo(info);
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Each preset stores its value as the pending target and moves the slider to value/200:
		// 25, 50 or 75.
		case R.id.img_sports_little:
			int stepLittle = 5000;
	        mNewSteps = stepLittle;
	        mSettingsTargetView.setProgress(stepLittle / 200);
			mTxtSteps.setText(String.valueOf(stepLittle));
			initImgAndTxtColor(stepLittle);
			break;
		case R.id.img_sports_normal:
			int stepNormal = 10000;
	        mNewSteps = stepNormal;
	        mSettingsTargetView.setProgress(stepNormal / 200);
			mTxtSteps.setText(String.valueOf(stepNormal));
			initImgAndTxtColor(stepNormal);
			break;
		case R.id.img_sports_more:
			int stepMore = 15000;
	        mNewSteps = stepMore;
	        mSettingsTargetView.setProgress(stepMore / 200);
			mTxtSteps.setText(String.valueOf(stepMore));
			initImgAndTxtColor(stepMore);
			break;
		// OK only starts the request; saving, the band update and closing wait for onSuccess.
		case R.id.ok:
			//发送数据到服务端
			mRequestManager.requestCompletePersonalInfo(mNewSteps);
			
			break;
		// Cancel closes without saving, so mNewSteps is dropped.
		case R.id.cancel:
			//返回上一界面
			((Activity)mContext).finish();
			
			break;
		}
		
	}

	@Override
	public void onPreExecute() {
		// The wait dialog stays up until a success or failure callback dismisses it.
		mProgressDialog.show(mContext.getResources().getString(R.string.wait));
	}

	@Override
	public void onSuccess(String request) {
		// The band push and the local save happen for every successful request, before the request
		// name is checked.
		mProgressDialog.dismiss();
        //发送person info数据到智能设备
        socketPersonInfo();
        //保存新的步数数据保存到本地
        Utils.saveValueToSharedpreference(mContext,
                "steps_target", mNewSteps);
	
		// The activity closes only for the "b_input_personal_info" request; other successes leave
		// it open.
		if(request.equals("b_input_personal_info")){
			//isLogin表示从登录界面点击
			if("isLogin".equals(mFlag)){
			    //需要提示时显示tips界面
			    //否则显示welcome 界面
				Intent intent;
				if (Utils.isTipsPrompt(mContext)) {
                    intent = new Intent(mContext, TipsActivity.class);
                } else {
                    intent = new Intent(mContext, WelcomeActivity.class);
                }
                // CLEAR_TOP removes activities above the target if it is already in the stack. The
                // broadcast then asks any receiver of this action to finish its activity.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Intent finishIntent = new Intent();
                finishIntent
                        .setAction("com.android.action.ACTIVITY_FINISH");
                mContext.sendBroadcast(finishIntent);
			}
			((Activity)mContext).finish();
		}
	}

	@Override
	public void onFailure() {
		// On failure nothing is saved and the buttons keep their state, so the user can press OK
		// again.
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure(String request) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onCance() {
		
	}
}
