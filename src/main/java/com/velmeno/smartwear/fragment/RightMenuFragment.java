/*
 * Shows a side menu with the user's avatar, nickname and sex, a four-row settings list and a
 * sign-out button. onCreateView loads resources, binds the widgets, sets Utils.mIsUserInfoUpdate,
 * and creates the UserInfo and DBTaskUtils. onResume then runs a user-info query while that flag
 * is set, and clears the flag. The query result comes back through onTaskResult, which fills the
 * views in setContent and copies height and weight into Utils. Tapping a list row opens
 * FeaturesFragmentActivity with an index extra chosen from the row position.
 */
package com.velmeno.smartwear.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.login.ThirdpartLoginManager;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.CustomListview;
import com.velmeno.smartwear.view.adapters.CommonAdapter;

public class RightMenuFragment extends Fragment implements
	AdapterView.OnItemClickListener, DBEventListener, NetResultCallback, View.OnClickListener {

    private static final String TAG = "RightMenuFragment";
    private Context mContext;
    private CommonAdapter mUserSettingsAdapter;
    private CustomListview mUserSettingsListView;
    private String[] mUserSettingsTitleArray;
    /**
     * Row icons, in the same order as the titles from R.array.user_settings_titles; both arrays go
     * to the adapter together.
     */
    private int[] mUserSettingsResourceIds = {
	R.drawable.right_menu_userinfo,
	R.drawable.right_menu_target,
	R.drawable.right_menu_update,
	R.drawable.right_menu_help };
    
    private UserInfo mInfo;
    private ImageView mImgHead;
    private TextView mTxtNickName;
    private TextView mTxtSex;
    private String mMale;
    private String mFemale;
    private Bitmap mHeadBitmap;
    
    private DBTaskUtils mDBTaskUtils;
    
    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// The activity is kept as the context for resources, intents, DBTaskUtils and the finish() on
	// sign-out.
	mContext = activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onPause() {
	super.onPause();
    }
    
    @Override
    public void onResume() {
	super.onResume();
	// onCreateView sets this shared flag to true, so the first resume after the view is built runs
	// the query. Clearing the flag makes later resumes skip the query until it is set true again.
	if (Utils.mIsUserInfoUpdate) {
		// The result arrives in onTaskResult under this same task id.
		mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
		Utils.mIsUserInfoUpdate = false;
	}
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.frame_right_menu, null);
	// init must run before bindWidgets, because the adapter is built from mUserSettingsTitleArray,
	// which init loads.
	init();
	bindWidgets(view);
	Utils.mIsUserInfoUpdate = true;
	// mInfo and mDBTaskUtils must exist before onResume or update issue a query.
	mInfo = new UserInfo();
	mDBTaskUtils = new DBTaskUtils(mContext);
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
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	Log.d(TAG, "onItemClick position: " + position);
	// Only clicks from the settings list are handled.
	if (parent == mUserSettingsListView) {
	    Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // Row positions map to index extras: 0 to 4, 1 to 5, 2 to 6; any other position, such as
	    // the fourth row at 3, gets 20.
	    if (position == 0) {
		intent.putExtra("index", 4);
	    } else if (position == 1) {
		intent.putExtra("index", 5);
	    } else if (position == 2) {
		intent.putExtra("index", 6);
	    } else {
		intent.putExtra("index", 20);
	    }
	    mContext.startActivity(intent);
	}
    }
    
    /**
     * Reloads the user info whatever the flag's value. It must not be called before onCreateView
     * has created mDBTaskUtils and mInfo.
     */
    public void update() {
    	mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
    }
    
    @SuppressWarnings("deprecation")
    private void bindWidgets(View view) {
	mUserSettingsListView = (CustomListview) view.findViewById(R.id.user_settings_lsitview);
	mUserSettingsAdapter = new CommonAdapter(mContext, 1, mUserSettingsTitleArray, mUserSettingsResourceIds);
	mUserSettingsListView.setAdapter(mUserSettingsAdapter);
	mUserSettingsListView.setOnItemClickListener(this);
	mImgHead = (ImageView) view.findViewById(R.id.img_head);;
	mTxtNickName = (TextView) view.findViewById(R.id.nick_name);
	mTxtSex = (TextView) view.findViewById(R.id.user_sex);
	Button btnSignOut = (Button) view.findViewById(R.id.sign_out);
	btnSignOut.setOnClickListener(this);
    }

    private void init() {
	Resources rs = mContext.getResources();
	mUserSettingsTitleArray = rs.getStringArray(R.array.user_settings_titles);
	// Default avatar, used in setContent when the stored info has no image.
	mHeadBitmap = ((BitmapDrawable) rs.getDrawable(R.drawable.avatar_default)).getBitmap();
	mMale = rs.getString(R.string.male);
	mFemale = rs.getString(R.string.female);
    }
    
    private void setContent() {
    	if (mInfo.getImg() == null) {
    		mImgHead.setImageBitmap(mHeadBitmap);
    	} else {
    		mImgHead.setImageBitmap(Utils.getBmp(mInfo.getImg()));
    	}
    	mTxtNickName.setText(mInfo.getNickName());
    	// A sex code of 0 shows the male string and 1 shows the female string. Any other value
    	// leaves the text as it was.
    	if (mInfo.getSex() == 0) {
    		mTxtSex.setText(mMale);
    	} else if (mInfo.getSex() == 1) {
    		mTxtSex.setText(mFemale);
    	}
    	// Height and weight are published through static Utils fields for other code to read.
    	Utils.mHeight = mInfo.getHeight();
    	Utils.mWeight = mInfo.getWeight();
    }

	@Override
	public void onTaskPrepare() {
		
	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, "taskId: " + taskId);
		// A "fail" id redraws nothing, so the views keep their earlier content.
		if (taskId.equals("fail")) {
			// nothing to do on failure
		} else if (taskId.equals("query_user_info")) {
			setContent();
		}
	}
	
	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onSuccess(String request) {
		
	}

	@Override
	public void onFailure() {
		
	}

	@Override
	public void onFailure(String errMessage) {
		

	}

	@Override
	public void onCance() {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.sign_out:
				// Sign-out logs out and resets the shared login manager, then finishes the host
				// activity, which closes this menu with it.
				ThirdpartLoginManager loginManager = ThirdpartLoginManager.getInstance(mContext);
				loginManager.logout();
				loginManager.reset();
				((Activity)mContext).finish();
				break;
			default:
				break;
		}
	}

}
