/*
 * Screen for editing the user profile: avatar, nickname, sex, height, weight and birthday. Unless
 * the flag is "isLogin", onCreateView asks the database helper for the stored profile, and
 * onTaskResult copies it into the widgets and the string fields. Dialog and picture callbacks then
 * update those fields. Done compares them with the stored profile, builds mInfoUpdate and sends it
 * through RequestManager. onSuccess pushes the cm/kg values to the band and stores the profile,
 * and the database result then either opens the features screen or closes the activity.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.net.NetResultCallback;
import com.velmeno.smartwear.net.RequestManager;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.BirthdayDialog;
import com.velmeno.smartwear.view.HeightDialog;
import com.velmeno.smartwear.view.WeightDialog;
import com.velmeno.smartwear.wxapi.FinishActivityReceiver;
import com.velmeno.smartwear.wxapi.ProgressDialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class UserInfoSettingsFragment extends Fragment implements
		View.OnClickListener, HeightDialog.DialogDoneListener,
		WeightDialog.WeightDoneListener, BirthdayDialog.BirthdayDoneListener,
		DBEventListener, NetResultCallback,
		FinishActivityReceiver.FinishCallback {

	private static final String TAG = "UserInfoSettingsFragment";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell gallery,
	 * camera and crop results apart.
	 */
	private static final int CODE_GALLERY_REQUEST = 0xa0;

	private static final int CODE_CAMERA_REQUEST = 0xa1;

	private static final int CODE_RESULT_REQUEST = 0xa2;

	/**
	 * Camera output is written to this file in the external storage root, and the camera branch of
	 * onActivityResult reads it back for cropping.
	 */
	private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";

	/**
	 * Default avatar loaded in init; shown when the stored profile has no image bytes.
	 */
	private Bitmap mHeadBitmap;

	/**
	 * Cropped round avatar; when it is non-null, isUpdate treats the avatar as changed and update
	 * sends its bytes.
	 */
	private Bitmap mHeadNewBitmap;

	/**
	 * Crop output size in pixels, read from dimension resources; also the size of the round
	 * bitmap.
	 */
	private int mCutoutWidth;

	private int mCutoutHeight;

	/**
	 * Set by getInstance and cleared in onDestroy only when it still refers to this fragment.
	 */
	private static UserInfoSettingsFragment mInstance;

	private Context mContext;

	private BtManager mBtManager;

	private DBTaskUtils mDBTaskUtils;

	/**
	 * Baseline profile, filled by the database query; isUpdate compares the edited fields against
	 * it.
	 */
	private UserInfo mInfo = new UserInfo();

	/**
	 * Built by update and read later by onSuccess and socketPersonInfo, so it must be set before a
	 * network success arrives.
	 */
	private UserInfo mInfoUpdate;

	private ImageView mImgHeadportrait;

	private EditText mEdtNickName;

	private ImageView mImgMale;

	private ImageView mImgFemale;

	private View mHeightView;

	private TextView mTxtHeight;

	private View mWeightView;

	private TextView mTxtWeight;

	private View mBirthdayView;

	private TextView mTxtDate;

	private Button mBtnDone;

	private HeightDialog mHeightDialog;

	private WeightDialog mWeightDialog;

	private BirthdayDialog mBirthdayDialog;

	private ArrayList<String> mCurrentItemList;

	private Map<Integer, ArrayList<String>> mMaps;

	private String mCurrentValue1;

	private String mCurrentValue2;

	private String mCurrentValue3;

	private String mDefaultValue1;

	private String mDefaultValue2;

	private String mDefaultValue3;

	private String mHeightTitle;

	private String mWeightTitle;

	private String mHeightCmUnit;

	private String mHeightFtUnit;

	private String mWeightKgUnit;

	private String mWeightLbUnit;

	private String mInch;

	/**
	 * Edited values are kept as strings and parsed with Integer.parseInt in isUpdate, update and
	 * onClick, so they must stay numeric; these defaults show until a stored profile is loaded.
	 */
	private String mCm = "175";

	private String mFoot;

	private String mKg = "65";

	private String mLb;

	private String mYear = "2015";

	private String mMonth = "8";

	private String mDay = "1";

	private String mNickName;

	/**
	 * Sex 0 is male and 1 is female, as set in onClick.
	 */
	private int mSexType = 0;

	/**
	 * Height unit 0 means centimetres (mCm) and 1 means feet and inches (mFoot, mInch).
	 */
	private int mHeightType = 0;

	/**
	 * Weight unit 2 means kilograms (mKg) and 3 means pounds (mLb).
	 */
	private int mWeightType = 2;

	private String mBirthdayTitle;

	private String[] mAddPictureArray;

	private String mAddPictureTitle;

	private ActionBar mActionBar;

	private RequestManager mRequestManager;

	private ProgressDialogUtils mProgressDialog;

	/**
	 * "isLogin" skips the stored-profile query and makes a successful save open the features
	 * screen instead of finishing.
	 */
	private String mFlag;

	private FinishActivityReceiver mReceiver;

	/**
	 * Builds a new fragment on every call rather than reusing the static one.
	 */
	public static UserInfoSettingsFragment getInstance() {
		mInstance = new UserInfoSettingsFragment();
		return mInstance;
	}

	/**
	 * Must be called before onCreateView, since that is where the flag decides whether the stored
	 * profile is queried.
	 */
	public void setFlag(String flag) {
		this.mFlag = flag;
		Log.d(TAG, "mFlag: " + mFlag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mContext is used as an Activity later (finish, onActivityResult), so the host must be an
		// Activity.
		mContext = activity;
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.user_info_actionbar);
		mDBTaskUtils = new DBTaskUtils(mContext);
		mReceiver = new FinishActivityReceiver();
		mReceiver.setCallback(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.action.ACTIVITY_FINISH");
		filter.addAction("com.android.action.CLEAR_TOKEN");
		// The receiver reports the two broadcast actions through the FinishCallback methods at the
		// end of this class; it is unregistered in onDestroyView.
		mContext.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBtManager = BtManager.getInstance();
		View view = inflater.inflate(R.layout.user_info_settings, null);
		bindWidgets(view);
		mHeightDialog = new HeightDialog(mContext);
		mWeightDialog = new WeightDialog(mContext);
		mBirthdayDialog = new BirthdayDialog(mContext);
		mRequestManager = RequestManager.getInstance();
		mProgressDialog = new ProgressDialogUtils(mContext);
		if (!"isLogin".equals(mFlag)) {
			// The query writes into mInfo and reports back through onTaskResult with the task id
			// "query_user_info".
			mDBTaskUtils.queryUserInfo("query_user_info", mInfo, this);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the network callback registered in onResume, so request results are delivered here
		// only while the fragment is resumed.
		mRequestManager.removeCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRequestManager.registerCallback(this);
	}

	private void bindWidgets(View view) {
		mBtnDone = (Button) view.findViewById(R.id.btn_done);
		mBtnDone.setOnClickListener(this);
		mEdtNickName = (EditText) view.findViewById(R.id.edt_user_info);
		mImgHeadportrait = (ImageView) view
				.findViewById(R.id.img_head_portrait);
		mImgHeadportrait.setOnClickListener(this);
		mImgMale = (ImageView) view.findViewById(R.id.img_male);
		mImgFemale = (ImageView) view.findViewById(R.id.img_female);
		mImgMale.setOnClickListener(this);
		mImgFemale.setOnClickListener(this);
		mHeightView = view.findViewById(R.id.height_view);
		mHeightView.setOnClickListener(this);
		mWeightView = view.findViewById(R.id.weight_view);
		mWeightView.setOnClickListener(this);
		mBirthdayView = view.findViewById(R.id.birthday_view);
		mBirthdayView.setOnClickListener(this);
		mTxtHeight = (TextView) view.findViewById(R.id.txt_height);
		mTxtWeight = (TextView) view.findViewById(R.id.txt_weight);
		mTxtDate = (TextView) view.findViewById(R.id.txt_date);
		// init needs mContext, which onAttach sets before the view is created.
		init();
	}

	private void init() {
		Resources rs = mContext.getResources();
		mHeightTitle = rs.getString(R.string.height);
		mHeightCmUnit = rs.getString(R.string.height_cm_unit);
		mHeightFtUnit = rs.getString(R.string.height_ft_unit);
		mWeightKgUnit = rs.getString(R.string.weight_kg_unit);
		mWeightLbUnit = rs.getString(R.string.weight_lb_unit);
		mWeightTitle = rs.getString(R.string.weight);
		mBirthdayTitle = rs.getString(R.string.birthday);
		mAddPictureArray = rs.getStringArray(R.array.add_picture_items);
		mAddPictureTitle = rs.getString(R.string.add_picture);
		// getDimension returns pixels as a float; the cast drops the fraction.
		mCutoutWidth = (int) rs.getDimension(R.dimen.cut_out_pictures_width);
		mCutoutHeight = (int) rs.getDimension(R.dimen.cut_out_pictures_height);
		mHeadBitmap = ((BitmapDrawable) rs.getDrawable(R.drawable.avatar_default))
				.getBitmap();
	}

	/**
	 * Returns false only when there is no new avatar, the nickname and sex match, and every unit,
	 * height, weight and birthday value matches mInfo. Because && binds tighter than ||, the foot
	 * clause passes only if mFoot is empty or foot and inch both match with unit 1. For example,
	 * with cm chosen, mCm "175" equal to the stored 175 and mFoot null, the height part passes; if
	 * mFoot was set earlier, the result is true. Non-numeric strings make parseInt throw.
	 */
	private boolean isUpdate() {
		boolean isUpdate = true;
		if (mHeadNewBitmap == null && mNickName.equals(mInfo.getNickName())
				&& mSexType == mInfo.getSex()) {
			mSexType = mInfo.getSex();
			if (mHeightType == mInfo.getHeightUnitType()
					&& (TextUtils.isEmpty(mCm)
							|| Integer.parseInt(mCm) == mInfo.getHeight() || mHeightType != 0)
					&& (TextUtils.isEmpty(mFoot)
							|| Integer.parseInt(mFoot) == mInfo.getFoot()
							&& !TextUtils.isEmpty(mInch)
							&& Integer.parseInt(mInch) == mInfo.getInch() && mHeightType == 1)
					&& mWeightType == mInfo.getWeightUnitType()
					&& (TextUtils.isEmpty(mKg)
							|| Integer.parseInt(mKg) == mInfo
									.getWeight() || mWeightType != 2)
					&& (TextUtils.isEmpty(mLb)
							|| Integer.parseInt(mLb) == mInfo.getLb() || mWeightType != 3)
					&& Integer.parseInt(mYear) == mInfo.getYear()
					&& Integer.parseInt(mMonth) == mInfo.getMonth() && Integer
						.parseInt(mDay) == mInfo.getDay()) {
				isUpdate = false;
			}
		}
		return isUpdate;
	}

	/**
	 * Requires a non-empty nickname, then sends a request only if isUpdate reports a change. Only
	 * the fields of the selected units are filled. Progress and results come back through
	 * onPreExecute, onSuccess and onFailure.
	 */
	private void update() {
		mNickName = mEdtNickName.getText().toString();
		if (TextUtils.isEmpty(mNickName)) {
			Toast.makeText(mContext, R.string.nick_name_empty_toast, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (isUpdate()) {
				mInfoUpdate = new UserInfo();
				if (mHeadNewBitmap != null) {
					mInfoUpdate.setImg(Utils.getBytes(mHeadNewBitmap));
				} else {
					// With no new avatar, the stored image bytes are resent so the avatar is kept.
					mInfoUpdate.setImg(mInfo.getImg());
				}
				mInfoUpdate.setNickName(mNickName);
				mInfoUpdate.setSex(mSexType);
				if (mHeightType == 0) {
					mInfoUpdate.setHeight(Integer.parseInt(mCm));
				} else {
					mInfoUpdate.setFoot(Integer.parseInt(mFoot));
					mInfoUpdate.setInch(Integer.parseInt(mInch));
				}
				mInfoUpdate.setHeightUnitType(mHeightType);
				if (mWeightType == 2) {
					mInfoUpdate.setWeight(Integer.parseInt(mKg));
				} else {
					mInfoUpdate.setLb(Integer.parseInt(mLb));
				}
				mInfoUpdate.setWeightUnitType(mWeightType);
				mInfoUpdate.setYear(Integer.parseInt(mYear));
				mInfoUpdate.setMonth(Integer.parseInt(mMonth));
				mInfoUpdate.setDay(Integer.parseInt(mDay));
				mRequestManager.requestCompletePersonalInfo(mInfoUpdate);
			} else {
				Toast.makeText(mContext, R.string.user_info_not_change,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Item 0 of add_picture_items opens the camera; any other item opens the gallery.
	 */
	private void createAddImagesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mAddPictureTitle);
		builder.setItems(mAddPictureArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int position) {
				if (position == 0) {
					choseHeadImageFromCameraCapture();
				} else {
					choseHeadImageFromGallery();
				}
			}
		});
		builder.show();
	}

	private void choseHeadImageFromGallery() {
		Intent intentFromGallery = new Intent();
		// 设置文件类型
		intentFromGallery.setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
	}

	private void choseHeadImageFromCameraCapture() {
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断存储卡是否可用，存储照片文件
		if (Utils.hasSdcard()) {
			// Without external storage no output file is given, and the camera result later shows
			// the no-SD-card toast instead of cropping.
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(Environment
							.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
		}
		startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		 // This local Activity hides the mContext field for the rest of the method.
		 Activity mContext = (Activity)this.mContext;
		 if(resultCode == Activity.RESULT_CANCELED){
			 Toast.makeText(this.mContext, android.R.string.cancel, Toast.LENGTH_LONG).show();
		 }else{
			    // Gallery and camera results both go to the crop activity, and the crop result
			    // sets the avatar, so one picture needs two results.
			    switch (requestCode) {
				case CODE_GALLERY_REQUEST:
					cropRawPhoto(intent.getData());
					break;

				case CODE_CAMERA_REQUEST:
					if (Utils.hasSdcard()) {
						File tempFile = new File(
								Environment.getExternalStorageDirectory(),
								IMAGE_FILE_NAME);
						cropRawPhoto(Uri.fromFile(tempFile));
					} else {
						Toast.makeText(mContext, R.string.no_sd_card,
								Toast.LENGTH_LONG).show();
					}

					break;

				case CODE_RESULT_REQUEST:
					if (intent != null) {
						setImageToHeadView(intent);
					}
					break;

				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, intent);
		 }
	}

	/**
	 * 裁剪原始图片
	 * 
	 * @param uri
	 */
	private void cropRawPhoto(Uri uri) {
		// Asks for a square crop at the cutout size; return-data makes the cropped bitmap come
		// back as the "data" extra read by setImageToHeadView.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", mCutoutWidth);
		intent.putExtra("outputY", mCutoutHeight);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CODE_RESULT_REQUEST);
	}

	private void setImageToHeadView(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The crop result is made round at the cutout size before it is stored and shown.
			Bitmap roundPhoto = Utils.toRoundBitmap(photo, mCutoutWidth,
					mCutoutHeight);
			mHeadNewBitmap = roundPhoto;
			mImgHeadportrait.setImageBitmap(roundPhoto);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_head_portrait:
			createAddImagesDialog();
			break;

		case R.id.img_male:
			// initSexImg resets both icons so only the chosen one is highlighted.
			mSexType = 0;
			initSexImg();
			mImgMale.setImageResource(R.drawable.sns_male_selected);
			break;

		case R.id.img_female:
			mSexType = 1;
			initSexImg();
			mImgFemale.setImageResource(R.drawable.sns_female_selected);
			break;

		case R.id.height_view:
			// The dialog is prefilled in the current unit; the inch value is passed only in feet
			// mode. Its answer arrives in one of the two onResult methods.
			mHeightDialog.setHeightType(mHeightType);
			if (mHeightType == 0) {
				mHeightDialog.setDefaultValue1(mCm);
				mHeightDialog.setDefaultValue3(mHeightCmUnit);
			} else {
				mHeightDialog.setDefaultValue1(mFoot);
				mHeightDialog.setDefaultValue2(mInch);
				mHeightDialog.setDefaultValue3(mHeightFtUnit);
			}
			mHeightDialog.setTitle(mHeightTitle);
			mHeightDialog.setListener(this);
			mHeightDialog.show();
			break;

		case R.id.weight_view:
			mWeightDialog.setType(mWeightType);
			if (mWeightType == 2) {
				mWeightDialog.setDefaultValue1(mKg);
				mWeightDialog.setDefaultValue2(mWeightKgUnit);
			} else {
				mWeightDialog.setDefaultValue1(mLb);
				mWeightDialog.setDefaultValue2(mWeightLbUnit);
			}
			mWeightDialog.setTitle(mWeightTitle);
			mWeightDialog.setListener(this);
			mWeightDialog.show();
			break;

		case R.id.birthday_view:
			mBirthdayDialog.setTitle(mBirthdayTitle);
			mBirthdayDialog.setListener(this);
			// The birthday strings must be numeric here; before a profile loads they are the
			// 2015-8-1 defaults.
			mBirthdayDialog.setDate(Integer.parseInt(mYear),
					Integer.parseInt(mMonth), Integer.parseInt(mDay));
			mBirthdayDialog.show();
			break;

		case R.id.btn_done:
			update();
			break;

		default:
			break;
		}

	}

	private void initSexImg() {
		mImgMale.setImageResource(R.drawable.sns_male_normal);
		mImgFemale.setImageResource(R.drawable.sns_female_normal);
	}

	/**
	 * Copies mInfo into the widgets and into the string fields, which makes them the baseline for
	 * isUpdate. Only the strings of the stored units are refreshed; the others keep earlier
	 * values.
	 */
	private void setTextContent() {
		if (mInfo != null) {
			if (mInfo.getImg() == null) {
				mImgHeadportrait.setImageBitmap(mHeadBitmap);
			} else {
				mImgHeadportrait.setImageBitmap(Utils.getBmp(mInfo.getImg()));
			}

			String nickName = mInfo.getNickName();
			if (!TextUtils.isEmpty(nickName)) {
				int length = nickName.length();
				mEdtNickName.setText(nickName);
				mEdtNickName.setSelection(length);
			}

			mSexType = mInfo.getSex();
			if (mInfo.getSex() == 0) {
				initSexImg();
				mImgMale.setImageResource(R.drawable.sns_male_selected);
			} else {
				initSexImg();
				mImgFemale.setImageResource(R.drawable.sns_female_selected);
			}

			mHeightType = mInfo.getHeightUnitType();
			if (mInfo.getHeightUnitType() == 0) {
				mCm = String.valueOf(mInfo.getHeight());
				mTxtHeight.setText(new StringBuilder(mCm).append(mHeightCmUnit));
			} else {
				mFoot = String.valueOf(mInfo.getFoot());
				mInch = String.valueOf(mInfo.getInch());
				// Feet and inches display as, for example, 5'9" followed by the unit text for foot
				// 5 and inch 9.
				mTxtHeight
						.setText(new StringBuilder(mFoot).append("'")
								.append(mInch).append('"').append(mHeightFtUnit));
			}

			mWeightType = mInfo.getWeightUnitType();
			if (mInfo.getWeightUnitType() == 2) {
				mKg = String.valueOf(mInfo.getWeight());
				mTxtWeight.setText(new StringBuilder(mKg).append(mWeightKgUnit));
			} else {
				mLb = String.valueOf(mInfo.getLb());
				mTxtWeight.setText(new StringBuilder(mLb).append(mWeightLbUnit));
			}

			mYear = String.valueOf(mInfo.getYear());
			mMonth = String.valueOf(mInfo.getMonth());
			mDay = String.valueOf(mInfo.getDay());
			// The date is shown unpadded, for example 1990-5-3.
			mTxtDate.setText(new StringBuilder(mYear).append("-").append(mMonth)
					.append("-").append(mDay));
		}
	}

	@Override
	public void onResult(String value1, String value2, int type) {
		mFoot = value1;
		mInch = value2;
		if (type == 1) {
			mHeightType = type;
			mCurrentValue3 = mHeightFtUnit;
			mTxtHeight.setText(new StringBuilder(String.valueOf(value1)).append("'")
					.append(value2).append('"').append(mHeightFtUnit));
		}
	}

	@Override
	public void onResult(String value, int type) {
		mCm = value;
		if (type == 0) {
			mHeightType = type;
			mCurrentValue3 = mHeightCmUnit;
			mTxtHeight.setText(new StringBuilder(String.valueOf(value)).append(mHeightCmUnit));
		}
	}

	@Override
	public void onWeightResult(String value, int type) {
		Log.d(TAG, "value: " + value);
		Log.d(TAG, "type: " + type);
		// The unit is taken as given; the value is stored and shown only for types 2 and 3.
		mWeightType = type;
		if (type == 2) {
			mKg = value;
			mTxtWeight.setText(new StringBuilder(String.valueOf(value)).append(mWeightKgUnit));
		} else if (type == 3) {
			mLb = value;
			mTxtWeight.setText(new StringBuilder(String.valueOf(value)).append(mWeightLbUnit));
		}
	}

	@Override
	public void onBirthdayResult(String year, String month, String day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		mTxtDate.setText(new StringBuilder(String.valueOf(year)).append("-").append(month)
				.append("-").append(day));
	}

	@Override
	public void onTaskPrepare() {

	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG, "taskId: " + taskId);
		mProgressDialog.dismiss();
		if (!taskId.equals("fail") && !taskId.equals("query_user_info_fail")) {
			if (taskId.equals("query_user_info")) {
				setTextContent();
			} else {
				if ("isLogin".equals(mFlag)) {
					Intent intent = new Intent(mContext,
							FeaturesFragmentActivity.class);
					// Opens the features screen at index 5 and passes the login flag on.
					intent.putExtra("index", 5);
					intent.putExtra("flag", "isLogin");
					startActivity(intent);
				} else {
					// Static flag set before the host activity finishes after a save.
					Utils.mIsUserInfoUpdate = true;
					((Activity) mContext).finish();
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		mProgressDialog.show(mContext.getResources()
				.getString(R.string.wait));
	}

	private void socketPersonInfo(int height, int weight) {
		if (mInfoUpdate != null) {
			// When the SPP link is not ready, nothing is sent to the band; the save still
			// continues.
			if (mBtManager.isSppReady()) {
				PersonInfo info = new PersonInfo();
				info.setHeight(height);
				info.setWeight(weight);
				// the band sets every field it is sent: keep its step target
				info.setSportPlan(Utils.getValueFromSharedpreference(mContext, "steps_target", 10000));
				mBtManager.socketRequestSetPersonInfo(info);
			}
		}
	}

	@Override
	public void onSuccess(String result) {
		// other screens' requests (Home's step upload) answer every registered callback
		if (!"b_input_personal_info".equals(result)) {
			return;
		}
		// Runs only after the server accepted the profile: marks the user as logged, sends the
		// values to the band, then stores the profile, and the insert's onTaskResult closes or
		// leaves the screen.
		Utils.saveValueToSharedpreference(mContext, "logged", 1);
		// the band and the calories take cm and kg, also when ft/in or lb were chosen
		Utils.mHeight = mInfoUpdate.getHeightCm();
		Utils.mWeight = mInfoUpdate.getWeightKg();
		socketPersonInfo(Utils.mHeight, Utils.mWeight);
		mDBTaskUtils.insertUserInfo("insert_user_info", mInfoUpdate, this);
	}

	@Override
	public void onFailure() {
		// A failed request only closes the progress dialog; the edits stay, so Done can be pressed
		// again.
		mProgressDialog.dismiss();
	}

	@Override
	public void onFailure(String message) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onCance() {

	}

	/**
	 * Called by the receiver registered in onAttach; closes the host activity.
	 */
	@Override
	public void onActivityFinish() {
		((Activity) mContext).finish();
	}

	/**
	 * Token-clear broadcasts need no action on this screen.
	 */
	@Override
	public void onClearToken() {

	}

}
