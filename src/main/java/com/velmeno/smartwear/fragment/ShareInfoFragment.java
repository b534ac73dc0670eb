/*
 * Shows one day's activity summary (date, avatar, sex icon, nickname, steps, distance and
 * calories) and lets the user share a screenshot of it. The day comes from the "indexDay"
 * argument, an offset in days from today. onAttach starts a user-info query and a step query
 * through DBTaskUtils. Each result delivered to onTaskResult reruns init, which fills the views
 * bound in onCreateView from mInfo and mList. Sharing captures the window below the status bar,
 * writes it as a JPEG to external storage and offers an ACTION_SEND chooser. The saved folder is
 * deleted on the next onResume or on onDestroy.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.datainfo.StepsInfo;
import com.velmeno.smartwear.datainfo.UserInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 个人信息界面--分享界面
 *
 */
public class ShareInfoFragment extends Fragment implements View.OnClickListener, DBEventListener{
    private final static String TAG="ShareInfoFragment";
	
    private Context mContext;
    private DBTaskUtils mDBTaskUtils;
    private UserInfo mInfo;
    /**
     * Filled by the asynchronous step query; it is read by computeOneDaySportsCount.
     */
    private List<StepsInfo> mList;
	private ImageView shareImg;
	private TextView textDate,textName,textStepCount;
	private ImageView mImgHeadportrait,sexImage;
	
	private TextView mTxtSportsDistance, mTxtSportsCalories,mTxtTotalCalories;
	
	private Bitmap mHeadBitmap;
	
	private String mStrSportsDistance,mStrSportsCalories;
	
	private String mStrTotalCalories;
	
	/**
	 * 一天的步数 消耗卡路里
	 */
	private int mOneDayStepsCount =0, mOneDayCaloriesCount = 0;
	/**
	 * 截图存储路径，用来删除截图文件
	 */
	private String savePath;
	
	/**
	 * Points at the most recently created instance; onDestroy clears it only if it still points at
	 * the fragment being destroyed.
	 */
	private static ShareInfoFragment mInstance;
	
	/**
	 * 今天的日期 索引为0
	 */
	private int mIndexDay = -1;
	
	public static ShareInfoFragment getInstance(){
		
		// Every call creates a new fragment, so the caller must still attach the "indexDay"
		// argument.
		mInstance = new ShareInfoFragment();
		return mInstance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mContext = activity;
		ActionBar actionbar = 
                activity.getActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.share_actionbar);
        
        mDBTaskUtils = new DBTaskUtils(mContext);
        mInfo=new UserInfo();
        // The result lands in mInfo, and completion comes back through onTaskResult.
        mDBTaskUtils.queryUserInfo("query_user_info", mInfo,this);
        //获取显示界面传递过来的索引值
        mIndexDay = getArguments().getInt("indexDay");
        query();
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = 
	               inflater.inflate(R.layout.share_info_settings, null);
		bindWidgets(view);
		return view;
	}
	
	private void bindWidgets(View view) {
		shareImg = (ImageView) view.findViewById(R.id.img_share);
		shareImg.setOnClickListener(this);
		textDate = (TextView) view.findViewById(R.id.date);
		
		mImgHeadportrait = (ImageView) view.findViewById(R.id.img_head_portrait);
		sexImage = (ImageView) view.findViewById(R.id.sex_img);
		textName = (TextView) view.findViewById(R.id.user_name);
		
		textStepCount = (TextView) view.findViewById(R.id.step_count_value);
		mTxtSportsDistance = (TextView) view.findViewById(R.id.step_distance_value);
		mTxtSportsCalories = (TextView) view.findViewById(R.id.step_cal_value);
		mTxtTotalCalories = (TextView) view.findViewById(R.id.about_cal_value);
		
	}
	
	/**
	 * Needs both bound views and query results, so it is run only from onTaskResult.
	 */
	private void init(){
		Resources rs = mContext.getResources();
		//获取默认头像
		mHeadBitmap = ((BitmapDrawable)rs.getDrawable(R.drawable.avatar_default)).getBitmap();
		mStrSportsDistance = rs.getString(R.string.share_km);
		mStrSportsCalories = rs.getString(R.string.share_kcal);
		
		mStrTotalCalories=rs.getString(R.string.about_cal);
		
		//获取当前日期并设置
		loadDate(textDate);
		
		//获取头像 并设置
		if(mInfo.getImg() == null){
			mImgHeadportrait.setImageBitmap(mHeadBitmap);
		}else{
			mImgHeadportrait.setImageBitmap(Utils.getBmp(mInfo.getImg()));
		}
		
		//性别 设置
		if (mInfo.getSex() == 0) {
			sexImage.setImageResource(R.drawable.share_male);
		} else if (mInfo.getSex() == 1) {
			sexImage.setImageResource(R.drawable.share_female);
		}
		
		//昵称 设置
		if (mInfo.getNickName() == null) {
			textName.setText(getString(R.string.user));
		} else {
			textName.setText(mInfo.getNickName());
		}
		
        // If mList were null the totals would keep their previous values.
        computeOneDaySportsCount(mList);
        
		//步数 设置
		textStepCount.setText(String.valueOf(mOneDayStepsCount));
		
		String distance;
        String calories;
        
		// With zero steps, distance and the total-calories label are formatted with 0. Otherwise
		// distance comes from Utils.getDistance, and the total-calories label is not written here.
		if(mOneDayStepsCount == 0){
			distance = String.format(mStrSportsDistance, 0);
			mTxtSportsDistance.setText(distance);
		
			String totalCal=String.format(mStrTotalCalories,0);
			mTxtTotalCalories.setText(totalCal);
		}else{
			distance = String.format(mStrSportsDistance, Utils.getDistance(mOneDayStepsCount));
			mTxtSportsDistance.setText(distance);
		}
		//设置 消耗的卡路里
		calories = String.format(mStrSportsCalories, mOneDayCaloriesCount);
		mTxtSportsCalories.setText(calories);
	}
	
	private void loadDate(TextView txt){
		//获取当前日期字符串
        String time = getDateString(mIndexDay,"yyyy/MM/dd");
        //设置当前日期
		txt.setText(time);
	}
	
	 /**
     * 按照指定的格式通过索引获取日期字符串。
     * @param index 0代表当天 ，以此类推
     * @param dateFroumat 日期格式
     * @return 返回转化后的日期。
     */
    private String getDateString(int index, String dateFroumat) {
        // Moves the calendar by index days and then truncates it to midnight. For example, an
        // index of -1 at any time today gives yesterday at 00:00:00, so the "yyyyMMdd HH:mm:ss"
        // format always ends in "00:00:00".
        Calendar ca = Calendar.getInstance();
        ca.add(Calendar.DATE, index);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        Date newDay = ca.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(dateFroumat);
        String time = formatter.format(newDay);
        //返回该索引对应的日期
        return time;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.img_share:
				 shareCurrentScreenShot(getCurrentScreenShot(mContext));
				 break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 删除文件
	public boolean deleteFile(String filePath) {
		// Returns false for a missing path or a directory; otherwise it returns the result of
		// delete().
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			return file.delete();
		} else {
			return false;
		}
	}

	// 删除路径
	public boolean deleteDirectory(String filePath) {
		// Deletes depth-first and stops at the first child that fails. It then returns false,
		// leaving the remaining entries and the directory in place. The directory itself is
		// removed only after all of its children are gone.
		boolean flag = false;
		if (!filePath.endsWith(File.separator)) {
			filePath = filePath + File.separator;
		}
		File dirFile = new File(filePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		flag = true;
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	// 删除文件夹
	public boolean DeleteFolder(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		} else if (file.isFile()) {
			// savePath is cleared before deleting, so cleanup is tried only once even if the
			// deletion fails.
			savePath = null;
			return deleteFile(filePath);
		} else {
			savePath = null;
			return deleteDirectory(filePath);
		}
	}

	private void shareCurrentScreenShot(Bitmap Bmp) {
		// 保存到sd卡
		savePath = getSDCardPath() + "/ExampleSmartWear";
		try {
			File path = new File(savePath);
			// The fixed file name means each share overwrites the previous screenshot. The ".png"
			// name still holds JPEG data at quality 90.
			String filepath = savePath+"/ScreenShots.png";
			File file = new File(filepath);
			if (!path.exists()) {
				path.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			Intent shareIntent=new Intent();
			if (fos != null) {
			    // 压缩图片
			    Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			    fos.flush();
			    fos.close();
			    // The receiving app gets a file Uri pointing into the shared storage folder.
			    Uri uri=Uri.fromFile(file);
			    
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("image/jpeg");
			}else{
				shareIntent.setType("text/plain");
			}
			shareIntent.setAction(Intent.ACTION_SEND);
			startActivity(Intent.createChooser(shareIntent,
					getResources().getText(R.string.share)));

		} catch (Exception e) {
			// Any failure, such as an I/O error while writing, is only printed, and no chooser
			// appears.
			e.printStackTrace();
		}

	}

	// 获取SD卡绝对路径
	private String getSDCardPath() {
		File sdcardDir = null;
		// 判断SD卡是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		// Returns null when external storage is not mounted.
		return sdcardDir == null ? null : sdcardDir.toString();
	}

	// 获取当前屏幕的大小,截图功能
	public Bitmap getCurrentScreenShot(Context context) {
		// 获取windows中最顶层的view
		View view = ((Activity) context).getWindow().getDecorView();
		// The visible frame's top edge is used as the status bar height.
		view.buildDrawingCache();
		// 获取状态栏高度
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		int statusBarHeights = rect.top;
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		// 获取屏幕宽和高
		int widths = display.getWidth();
		int heights = display.getHeight();
		
		// 开启绘图缓存
		view.setDrawingCacheEnabled(true);
		// 去除状态栏
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0,
				statusBarHeights, widths, heights - statusBarHeights);
		// 销毁缓存信息
		view.destroyDrawingCache();
		return bmp;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onResume() {
        super.onResume();
        //删除截图保存文件
        if(savePath!=null)
        {
            DeleteFolder(savePath);
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Clears the static reference only if no newer instance has replaced it.
	    if (mInstance == this) {
	        mInstance = null;
	    }
	    if(savePath!=null)
	    {
	        DeleteFolder(savePath);
	    }
	}

    @Override
    public void onTaskPrepare()
    {
        
        
    }

    @Override
    public void onTaskResult(String taskId)
    {
        Log.d(TAG, " taskId === "+taskId);
        // taskId is not checked, so the views are refilled after either query finishes, possibly
        // while the other query's data is still empty.
        init();
    }
    
    /**
     * 从数据库中查询 数据
     */
    private void query() {
        mList = new ArrayList<StepsInfo>();
        //获取当天零点的日期字符串，格式为：yyyyMMdd HH:mm:ss，数据库查询按照该格式
        String time = getDateString(mIndexDay, "yyyyMMdd HH:mm:ss");
        Log.d(TAG, "time: "+time);
        //将时间转化为毫秒
        long date = Utils.getTimeMilliss(time);
        Log.d(TAG, "date: "+date);
        mDBTaskUtils.querySteps("query_steps", mList,
                date, 1, this);
	}
    
    /**
     * 计算出消耗的卡路里
     * 根据查询到的一天的运动状态（走路or跑步） 步数来计算卡路里
     * @param list
     */
    private void computeOneDaySportsCount(List<StepsInfo> list) {
        if (list == null) {
            return;
        }
        mOneDayStepsCount = 0;
        mOneDayCaloriesCount = 0;
        int walkSteps = 0;
        int runSteps = 0;
        int listCount = list.size();
        for (int i = 0; i < listCount; i++) {
            StepsInfo info = list.get(i);
            int steps = info.getSteps();
            int type = info.getSportsType();
            // Every entry adds to the step total, but only type 2 (walking) and type 1 (running)
            // produce calories. For example, walking 3000, running 1000 and 500 steps of another
            // type give 4500 steps, with calories equal to getWalkCalories(3000) plus
            // getRunCalories(1000).
            mOneDayStepsCount += info.getSteps();
            // 2: 走路, 1: 跑步
            if (type == 2) {
                walkSteps += steps;
            } else if (type == 1) {
                runSteps += steps;
            }
        }
        Log.d(TAG, " walkSteps === " + walkSteps + " runSteps == "
                + runSteps);

        int walkCalories = Utils.getWalkCalories(walkSteps);
        int runCalories = Utils.getRunCalories(runSteps);

        Log.d(TAG, " walkCalories == " + walkCalories + "runCalories ===  "
                + runCalories);

        mOneDayCaloriesCount = walkCalories + runCalories;
    }
}
