/*
 * Shows the snapshots or recordings of one peer as a list and opens a tapped file. Depending on
 * the open mode, the file goes to another app through a view intent or to SnapshotViewerActivity
 * or VideoPlayerActivity. onCreate reads the peer, media type and open mode from the intent and
 * binds a MediaExplorerAdapter to mListItems, a row list the two share. onResume rebuilds the rows
 * from the peer's directory every time the screen returns, so deletions made in
 * MediaDeleteActivity show up. The trash button starts MediaDeleteActivity with the same peer and
 * type.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritafen.common.Paths;
import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaExplorerActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final String TAG = MediaExplorerActivity.class.getSimpleName();
	
	/**
	 * Media type codes from the "type" extra, 0 by default; MediaDeleteActivity and the adapters
	 * compare against the same values.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	
	/**
	 * Open modes from the "open" extra: hand the file to another app, or open it in this app's own
	 * viewer.
	 */
	public static final int OPEN_THIRD_PARTY = 0;
	public static final int OPEN_CUSTOM = 1;
	
	/**
	 * Set in onResume; onItemClick lists it again to find the tapped file.
	 */
	private File mTargetDirectory;

	private MediaExplorerAdapter mAdapter;
	private List<SparseArray<Object>> mListItems;
	private TextView cameraEmptyTextView;
	private ImageView cameraEmptyImageView;
	
	private Peer mPeer;
	private int mType;
	private int mOpen;
	
	public MediaExplorerActivity()
	{
	}
	
	@Override
	public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
	{
		// Relies on listFiles returning the files in the same order as when onResume built the
		// rows, so the position matches the row the user tapped.
		File file = mTargetDirectory.listFiles()[position];
		
		// open(0): start third party application with data file
		// mType(0): start image viewer activity with data file
		// mType(1): start video viewer activity with data file
		// other: reject
		if (mOpen == MediaExplorerActivity.OPEN_THIRD_PARTY)
		{
			// The extension is taken from the file URI and mapped to a MIME type, which travels
			// with the data so the system can pick a viewer.
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			
			Intent open = new Intent(Intent.ACTION_VIEW);
			open.setDataAndType(Uri.fromFile(file), mimeType);
			
			Log.e(TAG, "third party open file, ext(" + ext + ") mineType(" + mimeType + ")");
			
			startActivity(open);
		}
		else if (MediaExplorerActivity.OPEN_CUSTOM == mOpen)
		{
			if (mType == MediaExplorerActivity.TYPE_IMAGE)
			{
				// The File is passed as a Serializable extra named "file".
				startActivity(new Intent(this, SnapshotViewerActivity.class).putExtra("file", file));
			}
			else if (MediaExplorerActivity.TYPE_VIDEO == mType)
			{
				startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("file", file));
			}
			else
			{
				Log.e(TAG, "type(" + mType + ") is not supported");
			}
		}
		else
		{
			Log.e(TAG, "open(" + mOpen + ") is not supported");
		}
	}
	
	public void onTrashButtonClick(View v)
	{
		// Passes the directory, the peer and the type; the cast makes the peer go through the
		// Parcelable overload of putExtra.
		startActivity(new Intent(this, MediaDeleteActivity.class).putExtra("dir", mTargetDirectory).putExtra("peer", (Parcelable) mPeer).putExtra("type", mType));
		
		// move out from right
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}
	
	public void onBackButtonClick(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// finish first, then overridePendingTransition, so the left-slide animations replace the
		// default exit transition.
		finish();

		// move out from left
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// onResume needs this peer's id to look up the directory.
		mPeer = intent.getParcelableExtra("peer");
		mType = intent.getIntExtra("type", MediaExplorerActivity.TYPE_IMAGE);
		// Without an open mode, files are handed to another app.
		mOpen = intent.getIntExtra("open", MediaExplorerActivity.OPEN_THIRD_PARTY);
		
		Log.d(TAG, "get type(" + mType + "), open(" + mOpen + ")");
		
		setContentView(R.layout.media_explorer);

		// Starts empty; onResume fills it.
		mListItems = new ArrayList<SparseArray<Object>>(50);
		mAdapter = new MediaExplorerAdapter(this, mListItems, mType);

		// find view
		ListView list = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);

		// binding
		list.setAdapter(mAdapter);
		list.setDividerHeight(1);
		list.setDivider(new ColorDrawable(getResources().getColor(R.color.media_explorer_divider)));
		
		list.setOnItemClickListener(this);
		list.setEmptyView(emptyView);
		
		cameraEmptyTextView = (TextView) findViewById(R.id.camera_empty_text);
		cameraEmptyImageView = (ImageView) findViewById(R.id.camera_empty_image);
		
		TextView txtTitle;
		txtTitle = (TextView) findViewById(R.id.media_explorer_title);
		txtTitle.setText(mType == MediaExplorerActivity.TYPE_VIDEO ? getResources().getString(R.string.Clips) : getResources().getString(R.string.Images));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Rows are rebuilt from scratch on every resume, so files added or deleted while away show
		// up.
		mListItems.clear();
		
		mTargetDirectory = mType == TYPE_VIDEO ? Paths.getRecordingDirectory(this, R.string.app_suffix, mPeer.getPeerId()) : Paths.getSnapshotDirectory(this, R.string.app_suffix, mPeer.getPeerId());

		SparseArray<Object> item;
		String date;
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.TimeFormat), Locale.getDefault());
		
		// With no directory the list stays empty and the empty-state message is shown.
		if (mTargetDirectory != null)
		{
			for (File file : mTargetDirectory.listFiles())
			{
				date = format.format(new Date(file.lastModified()));

				item = new SparseArray<Object>(3);
				item.put(0, file);
				item.put(1, date);
				// Every row of one screen gets the same flag, since the type is fixed per screen.
				item.put(2, mType == TYPE_VIDEO);
				mListItems.add(item);
			}
		}

		if (mListItems.size() == 0)
		{
			showEmptyView(true);
		}
		else
		{
			showEmptyView(false);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the empty-state text and image, or sets the no-clips or no-images message with the
	 * noalert image for the current type.
	 */
	public void showEmptyView(boolean show)
	{
		if(!show)
		{
			cameraEmptyTextView.setText("");
			cameraEmptyImageView.setBackground(null);
		}
		else
		{
			cameraEmptyTextView.setText( mType == MediaExplorerActivity.TYPE_VIDEO ? getResources().getString(R.string.No_Clips) : getResources().getString(R.string.No_Images) );
			cameraEmptyImageView.setBackground(getResources().getDrawable(R.drawable.noalert));
		}
	}
	
}
