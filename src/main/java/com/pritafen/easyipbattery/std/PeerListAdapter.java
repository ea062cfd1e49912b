/*
 * Adapts a list of SparseArray rows for a ListView. Key 0 holds an optional Drawable thumbnail,
 * key 1 the description and key 2 a second line of text. getView recycles row views through a
 * ViewHolder tag and falls back to a default icon or empty text when a key is missing or holds
 * another type. The second line can be hidden for every row. Subclasses decide what a tap on a
 * row's setup button does by implementing onSetupItemClick.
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

import java.util.List;

public abstract class PeerListAdapter extends BaseAdapter {

    private Context context;

    /**
     * The list is held, not copied, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private List<SparseArray<Object>> itemList;
    /**
     * Defaults to false, so the second line shows until this is set. It is read at bind time, so a
     * change needs a refresh.
     */
    private boolean isRemoteItemHide;

    public PeerListAdapter(Context context, List<SparseArray<Object>> itemList) {

        this.context = context;

        this.itemList = itemList;
    }

    public abstract void onSetupItemClick(int position, View view);

    public void setRemoteItemHide(boolean isHide) {

        this.isRemoteItemHide = isHide;
    }

    public boolean isRemoteItemHide() {

        return this.isRemoteItemHide;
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

        // The position serves as the row ID, so IDs move when rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates and caches the child views only when there is no recycled row; a recycled row
        // reuses its tag.
        if (convertView == null) {

            convertView = View.inflate(context, R.layout.fragment_list_item, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.list_item_thumbnail);
            viewHolder.description = (TextView) convertView.findViewById(R.id.list_item_text1);
            viewHolder.remote = (TextView) convertView.findViewById(R.id.list_item_text2);
            viewHolder.setup = (ImageButton) convertView.findViewById(R.id.list_item_setup);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        SparseArray<Object> item = itemList.get(position);

        if (item != null) {

            Object thumbnail = item.get(0);

            // instanceof is false for null, so a missing or non-Drawable value gets the default
            // icon. Both branches set the image because a recycled row still shows its previous
            // content.
            if (thumbnail != null && thumbnail instanceof Drawable) {

                viewHolder.thumbnail.setImageDrawable((Drawable) thumbnail);

            } else {

                viewHolder.thumbnail.setImageResource(R.drawable.ic_thumbnail);
            }

            Object description = item.get(1);

            if (description != null && description instanceof String) {

                viewHolder.description.setText((String) description);

            } else {

                viewHolder.description.setText("");
            }


            // Visibility is set on every bind because a recycled row may come from a state with a
            // different flag.
            if (!isRemoteItemHide) {

                viewHolder.remote.setVisibility(View.VISIBLE);

                Object remote = item.get(2);

                if (remote != null && remote instanceof String) {

                    viewHolder.remote.setText((String) remote);

                } else {

                    viewHolder.remote.setText("");
                }

            } else {

                viewHolder.remote.setVisibility(View.GONE);
            }

        } else {

            // A null row shows the literal text "Null" in both lines.
            viewHolder.thumbnail.setImageResource(R.drawable.ic_thumbnail);

            viewHolder.description.setText("Null");

            viewHolder.remote.setText("Null");
        }

        // Sets a new listener on every bind, so a recycled button reports the row's current
        // position rather than an old one.
        viewHolder.setup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onSetupItemClick(position, v);
            }
        });

        return convertView;
    }

    private class ViewHolder {

        ImageView    thumbnail;
        TextView     description;
        TextView     remote;
        ImageButton  setup;
    }
}
