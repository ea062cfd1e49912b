/*
 * Turns the rows shared with MediaDeleteActivity into list items that show an icon, a date, a play
 * marker for video and a check mark. It also tracks which positions the user has marked, as a set
 * of positions. The activity changes the set through setSelected and clearSelected, and reads it
 * through getSelectedSet, while getView reads it to check and dim rows. For image icons a
 * position-keyed LRU cache is consulted first; otherwise a placeholder shows while a background
 * task decodes a reduced version. Video rows always use a fixed clip icon.
 */
package com.pritafen.easyipbattery.std.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.easyipbattery.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDeleteAdapter extends BaseAdapter
{
	private Context mContext;
	private List<SparseArray<Object>> mItemList;
	/**
	 * Positions of marked rows; being a set, marking a position twice keeps one entry and
	 * unmarking an absent one does nothing.
	 */
	private Set<Integer> mSelectedSet;

	private boolean isRemoteItemHide;
	
	private int mType;

	private IconCache mIconCache;
	
	// sized in kilobytes of an eighth of the maximum heap
	private class IconCache extends LruCache<Integer, Bitmap>
	{
		public IconCache()
		{
			// The budget is in kilobytes, matching sizeOf. Example: with a 64 MB maximum heap,
			// 67108864 / 1024 / 8 gives 8192 KB.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(Integer key, Bitmap value)
		{
			// Charges each bitmap by its byte count in whole kilobytes; a 240 by 135 bitmap at
			// four bytes per pixel is 129600 bytes and costs 126.
			return value.getByteCount() / 1024;
		}
	}
	
	public void addBitmapToMemoryCache(int position, Bitmap bitmap)
	{
		// Stores only when the position has no entry, so an existing bitmap is never replaced.
		if (getBitmapFromMemCache(position) == null)
		{
			mIconCache.put(position, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(int position)
	{
		return mIconCache.get(position);
	}

	public void loadBitmap(int position, ImageView imageView, File file)
	{
		final Bitmap bitmap = getBitmapFromMemCache(position);
		
		// A cached bitmap is used only for images; video rows take the clip icon whether or not
		// anything is cached, and every other case shows the placeholder and starts a decode.
		if (bitmap != null && mType == MediaDeleteActivity.TYPE_IMAGE)
		{
			imageView.setImageBitmap(bitmap);
		}
		else if( mType == MediaDeleteActivity.TYPE_VIDEO)
		{
			imageView.setImageResource(R.drawable.ic_clips);
		}
		else
		{
			imageView.setImageResource(R.drawable.ic_image);
		
			BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The tag records the latest task for this view, so a recycled row can tell a stale
			// result from the current one in onPostExecute.
			imageView.setTag(task);
			task.execute(file);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<File, Void, Bitmap>
	{
		private ImageView mView;

		public BitmapWorkerTask(ImageView view)
		{
			mView = view;
		}
		
		/**
		 * Doubles the factor while both halved sides divided by it stay above the request, so the
		 * result is a power of two. Example: 1920 by 1080 against 160 by 90 halves to 960 and 540,
		 * steps 1, 2, 4, 8; at 8, 540/8 is 67, not above 90, so 8 is returned, decoding 240 by
		 * 135.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth)
			{
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				{
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}
		@Override
		protected Bitmap doInBackground(File... param)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// read the image bounds first so the sample size can be computed
			options.inJustDecodeBounds = true;
			// This first pass loads no pixels and only fills outWidth and outHeight.
			BitmapFactory.decodeFile(param[0].getAbsolutePath(), options);
			// Aims at a 160 by 90 thumbnail; an image no larger than that on both sides keeps a
			// factor of 1.
			options.inSampleSize = calculateInSampleSize(options, 160, 90);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(param[0].getAbsolutePath(), options);
		}

		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			// Only the task last tagged on the view may set its image; results of tasks superseded
			// by a later loadBitmap call on a reused row are dropped.
			if (mView.getTag() == this)
			{
				mView.setImageBitmap(bmp);
			}
		}
	}

	public MediaDeleteAdapter(Context context, List<SparseArray<Object>> itemList, int type)
	{
		mContext = context;
		mItemList = itemList;
		mType = type;

		mIconCache = new IconCache();
		mSelectedSet = new HashSet<Integer>();
	}

	public void setRemoteItemHide(boolean isRemoteItemHide)
	{
		this.isRemoteItemHide = isRemoteItemHide;
	}

	public boolean isRemoteItemHide()
	{
		return isRemoteItemHide;
	}

	public boolean isSelected(int position)
	{
		return mSelectedSet.contains(position);
	}

	public void setSelected(int position, boolean selected)
	{
		if (selected)
		{
			mSelectedSet.add(position);
		}
		else
		{
			mSelectedSet.remove(position);
		}
	}

	public int getSelectedCount()
	{
		return mSelectedSet.size();
	}

	public void clearSelected()
	{
		mSelectedSet.clear();
	}

	public Set<Integer> getSelectedSet()
	{
		// Returns a copy, so callers can iterate it while marks are being cleared or changed.
		return new HashSet<Integer>(mSelectedSet);
	}

	@Override
	public int getCount()
	{
		return mItemList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Rows have no id of their own, so the position serves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		// Inflates and looks up child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null)
		{
			convertView = View.inflate(mContext, R.layout.media_delete_item, null);

			viewHolder = new ViewHolder();
			viewHolder.checked = (ImageView) convertView.findViewById(R.id.media_delete_item_checked);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.media_delete_item_icon);
			viewHolder.date = (TextView) convertView.findViewById(R.id.media_delete_item_date);
			viewHolder.play = (ImageView) convertView.findViewById(R.id.media_delete_item_play);

			convertView.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag();

		SparseArray<Object> item = mItemList.get(position);

		// set icon
		File file = (File) item.get(0);
		loadBitmap(position, viewHolder.icon, file);

		// set date
		String date = (String) item.get(1);
		viewHolder.date.setText(date);
		
		// set play icon visibility
		boolean isVideo = (Boolean) item.get(2);
		viewHolder.play.setVisibility(isVideo ? View.VISIBLE : View.GONE);

		// set checked
		if (mSelectedSet.contains(position))
		{
			viewHolder.checked.setSelected(true);
			viewHolder.icon.setAlpha(0.5f);
			viewHolder.date.setAlpha(0.5f);
			viewHolder.play.setAlpha(0.5f);
		}
		else
		{
			viewHolder.checked.setSelected(false);
			viewHolder.icon.setAlpha(1.0f);
			viewHolder.date.setAlpha(1.0f);
			viewHolder.play.setAlpha(1.0f);
		}

		return convertView;
	}
	
	private class ViewHolder
	{
		ImageView checked;
		ImageView icon;
		TextView date;
		ImageView play;
	}
}
