/*
 * Fills list rows from a list of GetDIRCommand.PlaybackFile entries. Entries whose isFile() is
 * true show a name built from their date in seconds, plus any extension, and a play icon. Other
 * entries show the thumbnail, their own file name and an arrow. Dates are formatted in the zone
 * set through setTimezone, which starts as the device default.
 */
package com.pritafen.easyipbattery.std.setup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.common.c2c.GetDIRCommand;
import com.pritafen.easyipbattery.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CameraRecordAdapter extends BaseAdapter {

    /**
     * Holds the caller's list object itself, not a copy, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<GetDIRCommand.PlaybackFile> mItemList;
    private Context mContext;
    private TimeZone mTimezone = TimeZone.getDefault();

    public CameraRecordAdapter(Context mContext, ArrayList<GetDIRCommand.PlaybackFile> mItemList) {
        this.mContext = mContext;
        this.mItemList = mItemList;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated and given a ViewHolder only once; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.record_item, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.record_item_text);
            holder.type = (ImageView) convertView.findViewById(R.id.record_item_thumbnail);
            holder.play = (ImageView) convertView.findViewById(R.id.record_item_playback);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        GetDIRCommand.PlaybackFile file = mItemList.get(position);
        boolean isfile = file.isFile();
        if (isfile) {
            // Both branches set visibility, icon and text, because a recycled row still carries
            // whatever its previous entry set.
            holder.type.setVisibility(View.GONE);
            holder.play.setImageResource(R.drawable.btn_play_selector);
            if (!file.getFileExtra().isEmpty()) {
                holder.name.setText(getSavingDayName(file.getDate()) + "." + file.getFileExtra());
            } else {
                holder.name.setText(getSavingDayName(file.getDate()));
            }
        } else {
            holder.type.setVisibility(View.VISIBLE);
            holder.play.setImageResource(R.drawable.btn_setup_arrow_selector);
            holder.name.setText(file.getFileName());
        }

        return convertView;
    }

    public void setTimezone(TimeZone mTimezone) {
        this.mTimezone = mTimezone;
    }

    public String getSavingDayName(long value) {
        SimpleDateFormat format = new SimpleDateFormat(mContext.getString(R.string.TimeFormat), Locale.getDefault());
        format.setTimeZone(mTimezone);
        Date date = new Date();
        // The value is in seconds and Date wants milliseconds: 60 becomes 60000, one minute after
        // the epoch, shown in mTimezone with the TimeFormat pattern.
        date.setTime(value * 1000);
        return format.format(date);
    }

    private class ViewHolder {
        TextView name;
        ImageView type;
        ImageView play;
    }

}
