/*
 * Backs a settings list where each row shows an icon and a title taken from two parallel arrays at
 * the same position, and in mode 0 rows 0 and 1 also show an on/off switch. getView loads each
 * switch's stored state (a shared preference for row 0, the Bluetooth manager for row 1) only when
 * the SPP link is ready, and otherwise disables it. Toggling a switch runs
 * CustomOnCheckedChangeListener, which saves a preference or sends a request over the Bluetooth
 * socket. Flag fields are raised only around the setChecked calls so the listener can tell
 * restored state from a user toggle.
 */
package com.velmeno.smartwear.view.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.util.Utils;
import com.velmeno.smartwear.view.ImageSwitch;

public class CommonAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mTitlesArray;
    private int[] mResourceIdsArray;
    private boolean mIsBleConnected;
    private boolean mIsFlipTurnOnScreen;
    private boolean mIsDefault;
    private boolean mIsWeatherPushDefault;

    private BtManager mBtManager;
    /**
     * Only mode 0 shows switches; any other value hides the switch on every row.
     */
    private int mCurMode;
    /**
     * True only while getView restores row 0's switch, so the listener skips saving a value it
     * just read back.
     */
    private boolean mIsUserSettings;

    /**
     * Titles and ResId are indexed by the same position, so ResId needs at least as many entries
     * as titles or getView fails at the icon lookup.
     */
    public CommonAdapter(Context context, int currentNode, String[] titlesResId, int[] ResId) {
        this.mContext = context;
        this.mCurMode = currentNode;
        this.mTitlesArray = titlesResId;
        this.mResourceIdsArray = ResId;
        mBtManager = BtManager.getInstance();
    }

    @Override
    public int getCount() {
        // A null title array gives an empty list instead of failing.
        return (this.mTitlesArray == null) ? 0 : this.mTitlesArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitlesArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.common_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.imgSwitch = (ImageSwitch) convertView.findViewById(R.id.image_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mCurMode == 0) {

            // A fresh listener is attached on each bind so a recycled row's switch reports its
            // current position; because it is attached before setChecked, the restore below also
            // fires it, which is why the flags exist.
            holder.imgSwitch.setOnCheckedChangeListener(new CustomOnCheckedChangeListener(position));

            if (position == 0 || position == 1) {
                holder.imgSwitch.setVisibility(View.VISIBLE);
                // Without a ready SPP link the switch stays visible but disabled, so no change can
                // be made that could not be sent to the device.
                if(mBtManager.isSppReady()){
                    holder.imgSwitch.setEnabled(true);
				// The flags around setChecked keep the listener from treating restored state as a user change
				if (position == 0) {
					// The default of 1 means the reminder counts as enabled when nothing has been
					// saved yet.
					mIsBleConnected = Utils.getValueFromSharedpreference(mContext, "ble_disconnection_reminder", 1) == 1;
					mIsUserSettings = true;
					holder.imgSwitch.setChecked(mIsBleConnected);
					mIsUserSettings = false;
				} else if (position == 1) {
					mIsFlipTurnOnScreen = mBtManager.getFlipWristTurnOnScreenEnabled();
                     mIsDefault = true;
					holder.imgSwitch.setChecked(mIsFlipTurnOnScreen);
                     mIsDefault = false;
				} else if(position == 4){
					boolean isWeatherPush = Utils.getValueFromSharedpreference(mContext, "is_weather_push",  1) == 1;
                     mIsWeatherPushDefault = true;
					holder.imgSwitch.setChecked(isWeatherPush);
                     mIsWeatherPushDefault = false;
				}
                }else{
                    holder.imgSwitch.setEnabled(false);
                }
			} else {
				// INVISIBLE rather than GONE keeps the switch's space, so titles line up with the
				// rows that have a switch.
				holder.imgSwitch.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.imgSwitch.setVisibility(View.INVISIBLE);
		}

        holder.icon.setImageResource(mResourceIdsArray[position]);
        holder.title.setText(mTitlesArray[position]);
        return convertView;
    }


    private class ViewHolder {
        private ImageView icon;
        private TextView title;
        private ImageSwitch imgSwitch;
    }

    private class CustomOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		private int position;
		public CustomOnCheckedChangeListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Stores 1 or 0 so the value reads back through the same integer preference used in
			// getView.
			if (position == 0 && !mIsUserSettings) {
				Utils.saveValueToSharedpreference(mContext, "ble_disconnection_reminder",
						isChecked ? 1 : 0);
			} else if(position == 1){
				// The request goes out only with a ready link and not while getView is restoring
				// the switch, so a redraw never re-sends the current setting.
				if(mBtManager.isSppReady()){
                      if(!mIsDefault){
					mBtManager.socketRequestSetFlipWristTurnOnScreen(isChecked);
                      }
				}
			}else if(position == 4){
                 if(!mIsWeatherPushDefault){
					Utils.saveValueToSharedpreference(mContext, "is_weather_push",
							isChecked ? 1 : 0);
					Intent intent = new Intent();
					if(isChecked){
						intent.setAction("com.android.action.open.WEATHER_PUSH");
					}else{
						intent.setAction("com.android.action.closed.WEATHER_PUSH");
					}
					// The intent carries only an action, so whatever receiver is registered for
					// the open or closed action gets it.
					mContext.sendBroadcast(intent);
				}
			}

		}
	}
}
