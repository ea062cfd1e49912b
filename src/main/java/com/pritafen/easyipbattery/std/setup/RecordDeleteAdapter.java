/*
 * Backs a list of playback entries from GetDIRCommand for picking records to delete. Chosen row
 * positions are kept in mSelectedSet. getView marks a row's check image as selected and dims its
 * name when the row's position is in the set. File rows are named by their timestamp formatted in
 * mTimezone, plus any extension; other rows show their file name.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class RecordDeleteAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Kept by reference, not copied, so the caller's list and this adapter see the same items.
     */
    private ArrayList<GetDIRCommand.PlaybackFile> mItemList;

    /**
     * Holds row positions, not entries. If items are removed from or reordered in mItemList,
     * stored positions point at different rows until clearSelected is called.
     */
    private Set<Integer> mSelectedSet;
    private boolean isRemoteItemHide;
    private TimeZone mTimezone;


    public RecordDeleteAdapter(Context context, ArrayList<GetDIRCommand.PlaybackFile> files) {
        super();
        mTimezone = TimeZone.getDefault();
        mContext = context;
        mItemList = files;
        mSelectedSet = new HashSet<Integer>();
    }

    public void setRemoteItemHide(boolean isRemoteItemHide) {
        this.isRemoteItemHide = isRemoteItemHide;
    }

    public boolean isRemoteItemHide() {
        return isRemoteItemHide;
    }

    public boolean isSelected(int position) {
        return mSelectedSet.contains(position);
    }

    public void setSelected(int position, boolean selected) {
        if (selected) {
            mSelectedSet.add(position);
        } else {
            mSelectedSet.remove(position);
        }
    }

    public int getSelectedCount() {
        return mSelectedSet.size();
    }

    public void clearSelected() {
        mSelectedSet.clear();
    }

    public Set<Integer> getSelectedSet() {
        // Returns a copy, so the caller can iterate it while calling setSelected.
        return new HashSet<Integer>(mSelectedSet);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int i) {
        return mItemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Rows are inflated once and then reused; the ViewHolder kept in the tag avoids repeating
        // the findViewById lookups.
        if (v == null) {
            v = View.inflate(mContext, R.layout.record_delete_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.checked = (ImageView) v.findViewById(R.id.record_delete_item_checked);
            viewHolder.icon = (ImageView) v.findViewById(R.id.record_delete_item_icon);
            viewHolder.name = (TextView) v.findViewById(R.id.record_delete_item_date);
            v.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        GetDIRCommand.PlaybackFile item = mItemList.get(position);
        boolean isfile = item.isFile();

        viewHolder.icon.setVisibility(View.GONE);

        // For example, a file with extension "mp4" shows the formatted date followed by ".mp4".
        if (isfile && !item.getFileExtra().isEmpty()) {
            viewHolder.name.setText(getSavingDayName(item.getDate()) + "." + item.getFileExtra());
        } else if(isfile) {
            viewHolder.name.setText(getSavingDayName(item.getDate()));
        }
        else{
            viewHolder.name.setText(item.getFileName());
        }

        // Both branches set every property, because a recycled view still carries the previous
        // row's state.
        if (mSelectedSet.contains(position)) {
            viewHolder.checked.setSelected(true);
            viewHolder.icon.setAlpha(0.5f);
            viewHolder.name.setAlpha(0.5f);
        } else {
            viewHolder.checked.setSelected(false);
            viewHolder.icon.setAlpha(1.0f);
            viewHolder.name.setAlpha(1.0f);
        }
        return v;
    }

    public void setTimezone(TimeZone timezone){
        // Affects only rows bound afterwards; rows already on screen keep the old zone until the
        // list redraws.
        mTimezone = timezone;
    }

    public String getSavingDayName(long time) {

        SimpleDateFormat df = new SimpleDateFormat(mContext.getString(R.string.TimeFormat), Locale.getDefault());
        df.setTimeZone(mTimezone);
        Date date = new Date();
        // time is in seconds and Date takes milliseconds, so 1000 seconds becomes 1000000 ms. The
        // pattern comes from the TimeFormat string resource.
        date.setTime(time * 1000);
        return df.format(date);
    }

    private class ViewHolder {
        ImageView checked;
        ImageView icon;
        TextView name;
    }
}
