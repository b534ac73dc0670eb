/*
 * Shows a fixed set of sleep rows: deep sleep, light sleep, awake time, and a fourth row whose
 * value is always "-". update stores minute counts and refreshes the list; getView passes each
 * count to setSleepTimeItemCountText, which builds a SpannableString giving number parts and unit
 * parts different text appearance styles. Deep and light sleep switch to an hours-and-minutes form
 * once they reach an hour, while awake time is always the plain count followed by the times label.
 * setIsShowSleepQuality hides the fourth row while keeping its space.
 */
package com.velmeno.smartwear.view.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeno.smartwear.R;

public class SleepTimeAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mSleepTypeTitles;
    /**
     * Label placed after the awake count in place of the minutes unit.
     */
    private String mStrTimes;
    private String mStrHourUnit;
    private String mStrMinutesUnit;
    private int mDeepSleepTimeCount;
    private int mLightSleepTimeCount;
    private int mAwakeTimeCount;
    /**
     * Defaults to true; when false, the fourth row is made invisible on its next bind.
     */
    private boolean mIsShowSleepQuality = true;
    /**
     * Icons are picked by position, so the title array can have at most four entries.
     */
    private int[] mSleepDrawable = new int[]{R.drawable.day_detail_icon_deep_sleep,
            R.drawable.day_detail_icon_light_sleep,
            R.drawable.day_detail_icon_sleep_latency,
            R.drawable.day_icon_no_data};

    public SleepTimeAdapter(Context context, String[] sleepTypeTitles, String times, String strHourUnit, String strMinutesUnit) {
        this.mContext = context;
        this.mSleepTypeTitles = sleepTypeTitles;
        this.mStrTimes = times;
        this.mStrHourUnit = strHourUnit;
        this.mStrMinutesUnit = strMinutesUnit;
    }

    @Override
    public int getCount() {
        return mSleepTypeTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mSleepTypeTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHodler = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sleep_time_item, null);
            viewHodler = new ViewHolder();
            viewHodler.layout = convertView.findViewById(R.id.sleep_time_item);
            viewHodler.sleepIcon = (ImageView) convertView
                    .findViewById(R.id.sleep_icon);
            viewHodler.sleepTxt = (TextView) convertView.findViewById(R.id.sleep_text);
            viewHodler.sleepTime = (TextView) convertView.findViewById(R.id.sleep_time);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (ViewHolder) convertView.getTag();
        }

        viewHodler.sleepIcon.setImageResource(mSleepDrawable[position]);
        viewHodler.sleepTxt.setText(mSleepTypeTitles[position]);
        // Reset on every bind because a recycled view may have been made invisible while serving
        // as the fourth row.
        viewHodler.layout.setVisibility(View.VISIBLE);
        if (position == 0) {
            setSleepTimeItemCountText(viewHodler.sleepTime, mDeepSleepTimeCount,null, true);
        } else if (position == 1) {
            setSleepTimeItemCountText(viewHodler.sleepTime, mLightSleepTimeCount,null, true);
        } else if (position == 2) {
            // Passing false with a label keeps awake time as a single count even above 60, never
            // split into hours.
            setSleepTimeItemCountText(viewHodler.sleepTime, mAwakeTimeCount, mStrTimes, false);
        } else {
            if (!mIsShowSleepQuality) {
                viewHodler.layout.setVisibility(View.INVISIBLE);
            }
            viewHodler.sleepTime.setText("-");
        }
        return convertView;
    }

    /**
     * Does not call notifyDataSetChanged, so the change shows on the next redraw, for example
     * after update.
     */
    public void setIsShowSleepQuality(boolean isShowSleepQuality) {
        this.mIsShowSleepQuality = isShowSleepQuality ;
    }

    public void update(int deepSleepTimeCount, int lightSleepTimeCount, int awakeTimeCount){
        this.mDeepSleepTimeCount = deepSleepTimeCount;
        this.mLightSleepTimeCount = lightSleepTimeCount;
        this.mAwakeTimeCount = awakeTimeCount;
        notifyDataSetChanged();
    }

    /**
     * Formats timeCount minutes into text whose number parts use the count style and unit parts
     * the unit style; span offsets are computed from string lengths plus one for each single-space
     * separator.
     */
    private void setSleepTimeItemCountText(TextView text, int timeCount, String textStr, boolean isflag){
        int hour = timeCount / 60;
        int minutes = timeCount % 60;
        String strHour = Integer.toString(hour);
        String strMinutes = Integer.toString(minutes);
        String time;
        int hourLength;
        int minutesLength,hourUnitLength,minutesUnitLength,unitLength;
        // Example: 135 minutes with units "h" and "min" gives "2 h 15 min", hour length 1 and hour
        // unit length 1, so the spans are count [0,1), unit [2,3), count [4,6) and unit [7,10).
        if(isflag && hour > 0){
            time = strHour + " " + mStrHourUnit + " " + strMinutes + " " + mStrMinutesUnit;
            hourLength = strHour.length();
            minutesLength = strMinutes.length();
            hourUnitLength = mStrHourUnit.length();
            minutesUnitLength = mStrMinutesUnit.length();
            SpannableString styledText = new SpannableString(time);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_count), 0, hourLength,       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_unit), hourLength + 1,  hourLength + 1 + hourUnitLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_count), hourLength + hourUnitLength  + 2,  hourLength + hourUnitLength + 2 + minutesLength,       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_unit), hourLength + hourUnitLength + minutesLength + 3,  hourLength + hourUnitLength + minutesLength + 3 + minutesUnitLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(styledText, TextView.BufferType.SPANNABLE);
        }else{
            // Under an hour, or when isflag is false, the whole count is used: 45 with unit "min"
            // gives "45 min" with spans [0,2) and [3,6).
            strMinutes = Integer.toString(timeCount);
            // A null label falls back to the minutes unit, which is the case for deep and light
            // sleep under an hour.
            if(null == textStr){
                time = strMinutes + " " + mStrMinutesUnit;
                unitLength = mStrMinutesUnit.length();
            }else{
                time = strMinutes + " " + textStr;
                unitLength = textStr.length();
            }
            minutesLength = strMinutes.length();
            SpannableString styledText = new SpannableString(time);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_count), 0, minutesLength,       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(mContext, R.style.sleep_time_item_unit), minutesLength + 1,  minutesLength + 1 + unitLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(styledText, TextView.BufferType.SPANNABLE);
        }
    }

    private class ViewHolder {
        private View layout;
        private ImageView sleepIcon;
        private TextView sleepTxt;
        private TextView sleepTime;
    }

}
