/*
 * Renders the explorer's shared rows as list items with an icon, the date and a play marker for
 * video. It reuses the delete screen's item layout with its check mark hidden. For image icons a
 * position-keyed LRU cache is checked first; otherwise a placeholder shows while a background task
 * decodes a small version of the file. Video rows always get a fixed clip icon, and unlike the
 * delete adapter this one keeps no selection.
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
import java.util.List;

public class MediaExplorerAdapter extends BaseAdapter
{
	private Context mContext;
	private List<SparseArray<Object>> mItemList;
	
	private int mType;

	private IconCache mIconCache;

	// sized in kilobytes of an eighth of the maximum heap
	private class IconCache extends LruCache<Integer, Bitmap>
	{
		public IconCache()
		{
			// Budget in kilobytes, an eighth of the maximum heap; with a 128 MB heap that is 16384
			// KB.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(Integer key, Bitmap value)
		{
			// Counts whole kilobytes to match the budget's unit.
			return value.getByteCount() / 1024;
		}
	}
	
	public void addBitmapToMemoryCache(int position, Bitmap bitmap)
	{
		// Keeps an existing entry rather than replacing it.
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
		
		// Compares against MediaDeleteActivity's type codes, which hold the same values as this
		// screen's.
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
			// Tagging the view with its latest task lets onPostExecute drop results meant for a
			// row this recycled view no longer shows.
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
		 * Doubles the factor while both halved sides divided by it stay above the request.
		 * Example: 4000 by 3000 against 160 by 90 halves to 2000 and 1500; at 16, 2000/16 is 125,
		 * not above 160, so 16 is returned and the decode is about 250 pixels wide.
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
			// Bounds-only pass that fills outWidth and outHeight without loading pixels.
			BitmapFactory.decodeFile(param[0].getAbsolutePath(), options);
			options.inSampleSize = calculateInSampleSize(options, 160, 90);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(param[0].getAbsolutePath(), options);
		}

		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			// Applies the bitmap only if this task is still the view's latest.
			if (mView.getTag() == this)
			{
				mView.setImageBitmap(bmp);
			}
		}
	}

	public MediaExplorerAdapter(Context context, List<SparseArray<Object>> itemList, int type)
	{
		mContext = context;
		mItemList = itemList;
		mType = type;

		mIconCache = new IconCache();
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
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			// Shares the delete screen's row layout; the check mark is hidden once here, and
			// nothing shows it again, so recycled rows keep it hidden.
			convertView = View.inflate(mContext, R.layout.media_delete_item, null);

			viewHolder = new ViewHolder();
			viewHolder.checked = (ImageView) convertView.findViewById(R.id.media_delete_item_checked);
			viewHolder.checked.setVisibility(View.GONE);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.media_delete_item_icon);
			viewHolder.date = (TextView) convertView.findViewById(R.id.media_delete_item_date);
			viewHolder.play = (ImageView) convertView.findViewById(R.id.media_delete_item_play);

			convertView.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag();

		// Keys 0, 1 and 2 hold the File, the date string and the Boolean video flag, as
		// MediaExplorerActivity stores them.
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
