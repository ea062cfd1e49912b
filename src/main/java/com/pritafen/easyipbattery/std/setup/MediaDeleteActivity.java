/*
 * Lists the snapshots or recordings of one peer and lets the user mark several of them and delete
 * them after confirming. onCreate reads the peer and media type from the intent. It then binds a
 * MediaDeleteAdapter to mListItems, a row list that the activity and adapter share by reference.
 * onResume rebuilds those rows from the peer's directory every time and keeps the marks on files
 * that still exist. Taps toggle positions in the adapter's selection set, and the delete button
 * removes the marked files and then finishes with a slide animation.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.common.Paths;
import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaDeleteActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final String TAG = MediaDeleteActivity.class.getSimpleName();
		
	/**
	 * Media type codes read from the "type" extra; they hold the same values, 0 and 1, as the
	 * constants in MediaExplorerActivity, which this class also compares against.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	
	private File mTargetDirectory;

	private MediaDeleteAdapter mAdapter;
	/**
	 * Rows shown by the adapter; each SparseArray holds the File at key 0, the formatted date
	 * string at key 1 and a Boolean video flag at key 2, and the adapter casts those keys back.
	 */
	private List<SparseArray<Object>> mListItems;
	private TextView cameraEmptyTextView;
	private ImageView cameraEmptyImageView;
	
	private Peer mPeer;
	private int mType;
	
	public MediaDeleteActivity()
	{
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Toggles the tapped position in the adapter's selection set; notifyDataSetChanged then
		// redraws the rows so the check mark and the dimming follow.
		if (mAdapter.isSelected(position))
		{
			mAdapter.setSelected(position, false);
		}
		else
		{
			mAdapter.setSelected(position, true);
		}

		mAdapter.notifyDataSetChanged();
	}
	
	public void onSelectAllButtonClick(View v)
	{
		// Marks positions 0 to size minus 1, so every current row ends up selected; on an empty
		// list nothing is marked.
		int totalCount = mListItems.size();
		
		for (int i = 0; i < totalCount; i++)
		{
			mAdapter.setSelected(i, true);
		}

		mAdapter.notifyDataSetChanged();
	}
	
	public void onDeleteButtonClick(View v)
	{
		// With nothing marked only a toast is shown; otherwise a non-cancellable dialog asks
		// first, so the choice can only end through one of its two buttons.
		if (mAdapter.getSelectedCount() == 0)
		{
			Toast.makeText(this, R.string.sentence_no_selected_any_one, Toast.LENGTH_SHORT).show();
		}
		else
		{
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.layout_delete_title).setMessage(R.string.sentence_sure_delete).setCancelable(false)
					.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Iterates a copy of the marks; each position indexes mListItems and
							// its File at key 0 is deleted, and a failed delete is only logged
							// while the loop goes on with the rest.
							for (int position : mAdapter.getSelectedSet())
							{
								boolean delOk = ((File) mListItems.get(position).get(0)).delete();
								if (!delOk)
								{
									Log.d(TAG, "delete file fail position(" + position + ")");
								}
							}

							// Finishes right after deleting instead of rebuilding this list;
							// MediaExplorerActivity lists the directory again in its own onResume
							// when it comes back to the front.
							onBackPressed();
						}

					}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancel drops every mark rather than keeping the current selection.
							mAdapter.clearSelected();
							mAdapter.notifyDataSetChanged();
						}
					}).show();
		}
	}
	
	public void onBackButtonClick(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// finish comes first and overridePendingTransition right after it, so the slide animations
		// replace the default exit transition.
		finish();

		// move out from left
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// onResume calls getPeerId on this peer to find the directory, so the extra must be
		// present.
		mPeer = intent.getParcelableExtra("peer");
		mType = intent.getIntExtra("type", MediaDeleteActivity.TYPE_IMAGE);
		
		setContentView(R.layout.media_delete);

		// Created empty here and filled by onResume, which always runs after onCreate.
		mListItems = new ArrayList<SparseArray<Object>>(50);
		mAdapter = new MediaDeleteAdapter(this, mListItems, mType);

		// find view
		ListView list = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);

		// binding
		list.setAdapter(mAdapter);
		list.setDividerHeight(1);
		list.setDivider(new ColorDrawable(getResources().getColor(R.color.media_explorer_divider)));
		list.setOnItemClickListener(this);
		// The ListView shows this view whenever the adapter has no rows; showEmptyView sets its
		// text and image.
		list.setEmptyView(emptyView);
		
		cameraEmptyTextView = (TextView) findViewById(R.id.camera_empty_text);
		cameraEmptyImageView = (ImageView) findViewById(R.id.camera_empty_image);
		
		TextView txtTitle;
		txtTitle = (TextView) findViewById(R.id.media_delete_title);
		txtTitle.setText(mType == MediaExplorerActivity.TYPE_VIDEO ? getResources().getString(R.string.Delete_Clips) : getResources().getString(R.string.Delete_Images));		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Marks are stored by position, and positions can shift if files changed while the screen
		// was away, so the marked Files are collected before clearing and matched again after the
		// rebuild.
		List<Object> selectedFiles = new ArrayList<Object>();
		for (int position : mAdapter.getSelectedSet())
		{
			selectedFiles.add(mListItems.get(position).get(0));
		}
		mAdapter.clearSelected();
		mListItems.clear();
		
		// Recordings for video and snapshots otherwise, both looked up for this peer's id.
		mTargetDirectory = mType == MediaExplorerActivity.TYPE_VIDEO ? Paths.getRecordingDirectory(this, R.string.app_suffix, mPeer.getPeerId()) : Paths.getSnapshotDirectory(this, R.string.app_suffix, mPeer.getPeerId());

		SparseArray<Object> item;
		String date;
		// The pattern comes from the TimeFormat string resource and is applied to each file's
		// last-modified time.
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.TimeFormat), Locale.getDefault());

		for (File file : mTargetDirectory.listFiles())
		{
			date = format.format(new Date(file.lastModified()));

			item = new SparseArray<Object>(3);
			item.put(0, file);
			item.put(1, date);
			item.put(2, (mType == MediaDeleteActivity.TYPE_VIDEO));
			// Called before add, so mListItems.size() is the index the new row will take; File
			// equality compares paths. Example: with A, B, C listed and B marked at 1, if A was
			// removed meanwhile, B is remarked at 0.
			mAdapter.setSelected(mListItems.size(), selectedFiles.contains(file));
			mListItems.add(item);
		}
		
		// Chooses the empty-state content from the rebuilt list.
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
	
	public void showEmptyView(boolean show)
	{
		// Hides the empty-state content by clearing its text and image, or fills it with the
		// no-clips or no-images message and the noalert drawable for the current type.
		if(!show)
		{
			cameraEmptyTextView.setText("");
			cameraEmptyImageView.setBackground(null);
		}
		else
		{
			cameraEmptyTextView.setText( mType == MediaDeleteActivity.TYPE_VIDEO ? getResources().getString(R.string.No_Clips) : getResources().getString(R.string.No_Images) );
			cameraEmptyImageView.setBackground(getResources().getDrawable(R.drawable.noalert));
		}
	}
}
