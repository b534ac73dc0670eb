/*
 * Lists device information rows, each with an icon, a title and a summary line. A summary comes
 * from the array passed to update; when a position's entry is empty, rows 0 and 1 fall back to the
 * saved firmware version and MAC preferences, and then to a string chosen by whether the Bluetooth
 * SPP link is ready. update swaps titles and summaries together and asks the list to redraw.
 */
package com.velmeno.smartwear.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.bluetooth.BtManager;
import com.velmeno.smartwear.util.Utils;

public class DeviceSettingsAdapter extends BaseAdapter {
    /**
     * Two empty entries make the first two rows use the fallbacks before update is called; getView
     * indexes this array by position, so it needs at least as many entries as there are titles.
     */
    private String mSummaryArray[] = {"", ""};
    private Context mContext;
    private String[] mTitlesArray;
    private int[] mResourceIdsArray;
    private BtManager mBtmanager;

    public DeviceSettingsAdapter(Context context, String[] titlesResId, int[] ResId) {
        this.mContext = context;
        this.mTitlesArray = titlesResId;
        this.mResourceIdsArray = ResId;
        mBtmanager = BtManager.getInstance();
    }

    @Override
    public int getCount() {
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
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.device_settings_listview_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.icon);
            holder.title = (TextView) convertView
                    .findViewById(R.id.title);
            holder.summary = (TextView) convertView
                    .findViewById(R.id.summary);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(mResourceIdsArray[position]);
        holder.title.setText(mTitlesArray[position]);

        String summary = mSummaryArray[position];
        // TextUtils.isEmpty covers both null and "", so either one triggers the fallback chain.
        if (TextUtils.isEmpty(summary)) {
            if(position == 0){
                summary = Utils.getValueFromSharedpreference(mContext, "firm_version", "");
            }else if(position == 1){
                summary = Utils.getValueFromSharedpreference(mContext, "mac", "");
            }

            // Example: row 0 with an empty summary and no saved firmware version shows
            // R.string.unknown when the link is ready and R.string.up_service_state when it is
            // not.
            if(TextUtils.isEmpty(summary)){
                if(mBtmanager.isSppReady()){
                    summary = mContext.getResources().getString(R.string.unknown);
                }else{
                    summary = mContext.getResources().getString(R.string.up_service_state);
                }
            }
        }
        holder.summary.setText(summary);
        return convertView;
    }
    
    /**
     * getCount follows titles alone, so summary should be at least as long as titles.
     */
    public void update(String[] titles, String[] summary) {
        this.mTitlesArray = titles;
        this.mSummaryArray = summary;
        notifyDataSetChanged();
    }
    
    private class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView summary;
        private TextView connected;
    }
}
