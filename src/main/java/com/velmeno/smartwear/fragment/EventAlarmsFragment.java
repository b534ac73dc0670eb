/*
 * Lists the event alarms stored in the database and opens FeaturesFragmentActivity either to add
 * an alarm or to edit a tapped one. Each resume clears the shared list mEventAlarmInfo, asks
 * DBTaskUtils to fill it with this fragment as listener, and puts a fresh adapter over that same
 * list. When onTaskResult reports the query id, the adapter is redrawn. onAttach must run before
 * onCreateView and onResume, because they use mContext and mDBTaskUtils.
 */
package com.velmeno.smartwear.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeno.smartwear.FeaturesFragmentActivity;
import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.eventinfo.DBEventListener;
import com.velmeno.smartwear.task.DBTaskUtils;
import com.velmeno.smartwear.view.adapters.EventAlarmAdapter;

import java.util.ArrayList;

public class EventAlarmsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DBEventListener {
	Context mContext;
	private ActionBar mActionBar;
	private TextView mTxtTitle;
	private String mStrTitle;
	private Button addAlarmBtn;
	ListView eventList;
	EventAlarmAdapter mEventAlarmAdapter;
	private BtManager mBtManager;
	/**
	 * Holds the fragment most recently built by getInstance; onDestroy clears it.
	 */
	private static EventAlarmsFragment mInstance;
    private DBTaskUtils mDBTaskUtils;
    ArrayList<EventAlarmInfo> mEventAlarmInfo = new ArrayList<EventAlarmInfo>();
    
    private static final String TAG = EventAlarmsFragment.class.getSimpleName();
	/**
	 * Both the add and the edit launches use this request code, and onActivityResult only hands
	 * results to the superclass.
	 */
	public final static int REQUSET = 0;
	private static final int RESULT_OK = 1;
	/**
	 * Every call builds a new fragment and overwrites mInstance, so callers never share one
	 * object.
	 */
	public static EventAlarmsFragment  getInstance(){
        mInstance = new EventAlarmsFragment();
		return mInstance;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.event_alarms_actionbar);
		// Created here so that the query in onResume has a helper ready.
		mDBTaskUtils = new DBTaskUtils(mContext);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBtManager = BtManager.getInstance();
		View view = inflater.inflate(R.layout.event_alarms_settings, null);
		bindWidgets(view);
		init();
		return view;
	}

	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the add or edit screen reloads the list.
		initListAdapter();
	}
	
	private void init(){
		addAlarmBtn.setOnClickListener(this);
		eventList.setOnItemClickListener(this);

	}
	private void initListAdapter(){
		// Clearing first stops rows from piling up across resumes. The adapter is built over this
		// same list object, so rows the query adds appear once notifyDataSetChanged is called.
		mEventAlarmInfo.clear();
		mDBTaskUtils.queryEventAlarmInfo("query_event_alarm", mEventAlarmInfo, this);
		mEventAlarmAdapter = new EventAlarmAdapter(mContext, mEventAlarmInfo);
		eventList.setAdapter(mEventAlarmAdapter);
	}
	private void bindWidgets(View view){
		mStrTitle = mContext.getResources().getString(R.string.event_alarms_remark);
		addAlarmBtn = (Button) view.findViewById(R.id.btn_add_alarm);
		eventList = (ListView) view.findViewById(R.id.event_list);
		mTxtTitle = (TextView) view.findViewById(R.id.remark);
		String brandName = "Talk-band";
		// mStrTitle is a format string whose placeholder takes the brand name.
		String secTitle = String.format(mStrTitle,brandName);
		mTxtTitle.setText(secTitle);
	}

	public void onClick(View v){
		switch(v.getId()){
		case R.id.btn_add_alarm:
			// New alarms need a ready SPP link to the band, so without one the user is only told
			// to connect.
			if (!mBtManager.isSppReady()){
				Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
			}else{
				// the band holds at most 5 event alarms
				if(eventList.getCount()==5){
					Toast.makeText(mContext, R.string.event_alarm_limit, Toast.LENGTH_LONG).show();
				}else{
					// Opens the activity with index 17 and no alarm fields, unlike an item tap,
					// which sends index 18 and the row's data.
					Intent intent = new Intent(getActivity(), FeaturesFragmentActivity.class);
		        	intent.putExtra("index", 17);
		            this.startActivityForResult(intent, REQUSET);
				}
			}
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTaskPrepare() {
		
	}
	public void onDestroy() {
		super.onDestroy();
		// getInstance may already have replaced mInstance with a newer fragment, so only a
		// matching reference is cleared.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onTaskResult(String taskId) {
		Log.d(TAG," EventAlarmsFragment taskId == " + taskId);
		// Results for other task ids are logged and otherwise ignored.
		if(taskId.equals("query_event_alarm")){
			mEventAlarmAdapter.mEventAlarmInfo = mEventAlarmInfo;
			mEventAlarmAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), FeaturesFragmentActivity.class);
    	intent.putExtra("index", 18);
    	intent.putExtra("position", position);
    	// The position indexes mEventAlarmInfo directly, which holds because the adapter shows
    	// that list in the same order.
    	intent.putExtra("eventTime", mEventAlarmInfo.get(position).getEventTime());
    	intent.putExtra("eventName", mEventAlarmInfo.get(position).getEventName());
    	intent.putExtra("eventRepeat", mEventAlarmInfo.get(position).getRepeatDays());
        this.startActivityForResult(intent, REQUSET);
	}

}
