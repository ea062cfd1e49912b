/*
 * Adapts a list of SparseArray rows into delete-mode list rows, each with a thumbnail, a
 * description, an optional second text line and a garbage icon. Each row reads key 0 as a Drawable
 * and keys 1 and 2 as Strings. When a value is missing or of another type, the row falls back to a
 * default thumbnail or empty text. A set of selected positions, changed through setSelected and
 * clearSelected, decides which rows get the pressed icon and half opacity. That set is read again
 * in each getView call, so rows show a change only when they are redrawn.
 */
package com.pritafen.easyipbattery.std;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.easyipbattery.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeerListDeleteAdapter extends BaseAdapter {
    private Context context;
    private List<SparseArray<Object>> itemList;
    private boolean isRemoteItemHide;
    /**
     * Holds list positions, not items, so a selection stays on the same indices if itemList is
     * reordered or shrinks.
     */
    private Set<Integer> mSelectedSet;

    public PeerListDeleteAdapter(Context c, List<SparseArray<Object>> list) {
        context = c;
        itemList = list;
        mSelectedSet = new HashSet<Integer>();
    }

    /**
     * Only read during getView, so it takes effect for rows drawn after it is changed.
     */
    public void setRemoteItemHide(boolean isHide) {
        isRemoteItemHide = isHide;
    }

    public boolean isRemoteItemHide() {
        return isRemoteItemHide;
    }

    public boolean isSelected(int position) {
        return  mSelectedSet.contains(position) ;
    }
    /**
     * Because the set is a HashSet, adding an already selected position or removing an unselected
     * one leaves it unchanged.
     */
    public void setSelected(int position,boolean select){
        if(select){
            mSelectedSet.add(position);
        }
        else{
            mSelectedSet.remove(position);
        }
    }
    public int getSelectedCount(){
        return mSelectedSet.size();
    }
    public void clearSelected(){
        mSelectedSet.clear();
    }
    /**
     * Returns a copy, so callers may iterate it while setSelected or clearSelected changes the
     * live set.
     */
    public Set<Integer> getSelectedSet(){
        return new HashSet<>(mSelectedSet);
    }
    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, matching the position-keyed selection set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child views are inflated and looked up only for a fresh row; recycled rows reuse the
        // ViewHolder stored in the tag, so the code below sets each view's state explicitly
        // instead of relying on layout defaults.
        if ( convertView == null ) {
            convertView = View.inflate(context, R.layout.delete_item, null);
            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.delete_item_thumbnail);
            holder.description = (TextView)convertView.findViewById(R.id.delete_item_text1);
            holder.remote = (TextView)convertView.findViewById(R.id.delete_item_text2);
            holder.garbage = (ImageButton)convertView.findViewById(R.id.delete_item_garbage);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();
        SparseArray<Object> item = itemList.get(position);
        if ( item != null ) {
            Object obj = item.get(0);
            if ( obj != null && obj instanceof Drawable ) {
                holder.thumbnail.setImageDrawable((Drawable)obj);
            }else {
                holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
            }
            obj = item.get(1);
            if ( obj != null && obj instanceof String ) {
                holder.description.setText((String)obj);
            }else {
                holder.description.setText("");
            }
            if(!isRemoteItemHide) {
                obj = item.get(2);
                if (obj != null && obj instanceof String) {
                    holder.remote.setText((String) obj);
                } else {
                    holder.remote.setText("");
                }
            }else{
                holder.remote.setVisibility(View.GONE);
            }
            // Both branches set the icon and all three alphas because a recycled row may come from
            // a selected position; for example, a row drawn at 0.5 opacity for selected position 3
            // and reused for unselected position 7 is set back to 1.0.
            if(mSelectedSet.contains(position)){
                holder.garbage.setImageResource(R.drawable.ic_garbage_pressed);
                holder.thumbnail.setAlpha(0.5f);
                holder.description.setAlpha(0.5f);
                holder.remote.setAlpha(0.5f);
            }else{
                holder.garbage.setImageResource(R.drawable.ic_garbage);
                holder.thumbnail.setAlpha(1.0f);
                holder.description.setAlpha(1.0f);
                holder.remote.setAlpha(1.0f);

            }
        } else {
            // A null row shows the default thumbnail and the literal text Null in both text lines.
            holder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
            holder.description.setText("Null");
            holder.remote.setText("Null");
        }
        return convertView;
    }

    /**
     * Caches the four child views found once per inflated row, so later getView calls skip
     * findViewById.
     */
    private class ViewHolder {
        ImageView thumbnail;
        TextView description;
        TextView remote;
        ImageView garbage;
    }
}
