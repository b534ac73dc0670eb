/*
 * Shows one row per EventAlarmInfo, with its time formatted by Utils.getGraduateTime, its name,
 * and its repeat days turned into week text by Utils.ConvertedIntoWeek. The constructor keeps the
 * caller's list itself rather than a copy, so a caller can change that list and then call
 * notifyDataSetChanged to refresh the rows.
 */
package com.velmeno.smartwear.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velmeno.smartwear.R;
import com.velmeno.smartwear.datainfo.EventAlarmInfo;
import com.velmeno.smartwear.util.Utils;

import java.util.ArrayList;

public class EventAlarmAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Public and shared with the caller; getCount calls size on it directly, so a null list makes
     * the adapter throw.
     */
    public ArrayList<EventAlarmInfo> mEventAlarmInfo;

    public EventAlarmAdapter(Context context,
            ArrayList<EventAlarmInfo> msEventAlarmInfo) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mEventAlarmInfo = msEventAlarmInfo;
    }

    /**
     * An inflated row is reused through its tagged holder, and each bind reads the item at
     * position afresh, so the rows always reflect the list's current contents.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.event_list_item, null);

            holder = new ViewHolder();
            holder.eventTime = (TextView) convertView
                    .findViewById(R.id.event_time);
            holder.eventName = (TextView) convertView
                    .findViewById(R.id.event_name);
            holder.eventDay = (TextView) convertView
                    .findViewById(R.id.event_repeat_days);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.eventTime.setText(Utils.getGraduateTime(mEventAlarmInfo
                .get(position).getEventTime()));
        holder.eventName.setText(mEventAlarmInfo.get(position).getEventName());
        holder.eventDay.setText(Utils.ConvertedIntoWeek(context, mEventAlarmInfo
                .get(position).getRepeatDays()));

        return convertView;
    }

    @Override
    public int getCount() {
        return mEventAlarmInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mEventAlarmInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the three text views found once per inflated row, so a recycled row skips
     * findViewById.
     */
    public class ViewHolder {
        public TextView eventTime;
        public TextView eventName;
        public TextView eventDay;
    }
}
