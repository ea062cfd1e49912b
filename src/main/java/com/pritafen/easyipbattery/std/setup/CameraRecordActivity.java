/*
 * Lists the clips and folders stored on a camera, pages through them with pull-to-refresh, edits
 * the SD recording switch and duration, and starts playback of a tapped clip. onCreate reads peer,
 * bcam.param and path from the intent and sends a GetDIRQueryCommand at offset 0; its callbacks
 * fill mListItems and set the pull mode from whether the listing is complete. A tapped folder
 * opens another instance of this activity for a result, with a longer path. A tapped file starts
 * PeerConnector; once connected, a VideoDecoder waits for the first decoded frame and then hands
 * the line to MonitorActivity. Setting edits go into mParam and mRecordSeconds, are posted through
 * CameraRecordController on back press, and finish returns mParam to the caller.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvevia.c2c.C2CHandle;
import com.kyleduo.switchbutton.SwitchButton;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.common.c2c.C2CPeerConnector;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.c2c.GetDIRCommand;
import com.pritafen.common.codec.MediaDecoder;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.std.MonitorActivity;
import com.pritafen.easyipbattery.std.PeerListFragment;
import com.pritafen.easyipbattery.utils.PullToRefreshController;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

/**
 * PullToRefreshController calls back into onListItemClick, onPullUpRefreshAction and
 * onPullDownRefreshAction below.
 */
public class CameraRecordActivity extends Activity implements PullToRefreshController.PullToRefreshListener {
	private static final String TAG = CameraRecordActivity.class.getSimpleName();

	/**
	 * Duration bounds in seconds. The up and down buttons move in steps of 20 between 20 and 120,
	 * so 120 displays as 02:00.
	 */
	public final static int REC_ADJUST_MIN = 20;
	public final static int REC_ADJUST_MAX = 120;
	public final static int REC_ADJUST_GRADUATION = 20;
	/**
	 * Request code for sub-folder instances; onActivityResult accepts a returned param only with
	 * this code.
	 */
	private final int REQUEST_UPDATE_PARAM = 8000;

	// UI
	private ImageView mSetup;
	private TextView mTitle;

	/**
	 * Dimmed and its buttons disabled while recording is switched off; the duration value itself
	 * is kept.
	 */
	private LinearLayout mTimeBar;
	/**
	 * Settings panel that the setup button slides in and out.
	 */
	private RelativeLayout mRecordSetup;

	private SwitchButton mSwRecord;
	private ImageButton mBtnUpLevel, mBtnDownLevel;
	/**
	 * mDigit3 to mDigit0 show the duration as MM:SS, one digit each, with mDigit3 the tens of
	 * minutes.
	 */
	private TextView mDigit3, mDigit2, mDigit1, mDigit0, mRecordTitle;

	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;

	private ArrayList<GetDIRCommand.PlaybackFile> mListItems;
	private CameraRecordAdapter mAdapter;

	// Data
	private Peer mPeer;
	private BatteryCamParam mParam;
	/**
	 * Edited duration; it is written into mParam only when back is pressed with a change pending.
	 */
	private int mRecordSeconds;
	/**
	 * Snapshot of mParam's enable flag taken in updateUi; onBackPressed compares it against mParam
	 * to detect a switch change.
	 */
	private int mRecordEnabled;

	/**
	 * One command object is reused for every page, with its offset set before each send.
	 */
	private GetDIRQueryCommand mCommand;
	private CameraRecordController mCameraRecordController;

	/**
	 * Folder path below the camera root; each sub-folder level adds "/" plus the folder name.
	 */
	private String mPath = "";

	private PullToRefreshController mPullToRefreshController;             // Manage pull to refresh function
	/**
	 * Count of items already loaded, used as the offset of the next page; pull-down resets it to
	 * 0.
	 */
	private int mNowOffset = 0;
	/**
	 * Created in onPreparedConnection and shared by PeerConnector and VideoDecoder, which dismiss
	 * it on failure, cancel or first frame.
	 */
	private WaitDialog mConnectDialog;

	private PeerConnector mPeerConnector;
	/**
	 * Non-null from a successful connection until the first frame is decoded or release() runs.
	 */
	private VideoDecoder mVideoDecoder;

	/**
	 * The switch has already changed state when this runs. The new flag goes straight into mParam,
	 * so onBackPressed then sees it differ from the mRecordEnabled snapshot.
	 */
	public void onEnableButtonClick(View view) {
		if (mSwRecord.isChecked()) {
			mParam.setSDRecordEnabled(1);
			mSwRecord.setChecked(true);
			openTimebar();
		} else {
			mParam.setSDRecordEnabled(0);
			mSwRecord.setChecked(false);
			closeTimebar();
		}
	}

	/**
	 * Lowers the duration by one step and clamps it at the minimum, e.g. 40 gives 20 and 20 stays
	 * 20. mParam is left untouched.
	 */
	public void onDownLevelButtonClick(View view) {
		mRecordSeconds = mRecordSeconds - REC_ADJUST_GRADUATION;
		if (mRecordSeconds < REC_ADJUST_MIN) mRecordSeconds = REC_ADJUST_MIN;
		showTime(mRecordSeconds);
	}

	/**
	 * Raises the duration by one step and clamps it at the maximum, e.g. 100 gives 120 and 120
	 * stays 120.
	 */
	public void onUpLevelButtonClick(View view) {
		mRecordSeconds = mRecordSeconds + REC_ADJUST_GRADUATION;
		if (mRecordSeconds > REC_ADJUST_MAX) mRecordSeconds = REC_ADJUST_MAX;
		showTime(mRecordSeconds);
	}

	/**
	 * Passes the current listing so the delete screen works on the same items and parameters.
	 */
	public void onDeleteButtonClick(View view) {
		startActivity(new Intent(this, CameraRecordDeleteActivity.class)
				.putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam).putExtra("list", mListItems));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onSetupButtonClick(View view) {
		if (mRecordSetup.getVisibility() == View.GONE) {
			mRecordSetup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.layout_move_top_in));
			mRecordSetup.setVisibility(View.VISIBLE);
		} else {
			mRecordSetup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.layout_move_top_out));
			mRecordSetup.setVisibility(View.GONE);
		}
	}

	public void onOKButtonClick(View view) {
		if (mRecordSetup.getVisibility() == View.VISIBLE) {
			mRecordSetup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.layout_move_top_out));
			mRecordSetup.setVisibility(View.GONE);
		}
	}

	public void onBackButtonClick(View view) {
		onBackPressed();
	}

	/**
	 * Back first closes an open settings panel. Otherwise it compares the updateUi snapshots
	 * against mParam to decide between posting and finishing.
	 */
	@Override
	public void onBackPressed() {
		if (mRecordSetup.getVisibility() == View.VISIBLE) {
			mRecordSetup.startAnimation(AnimationUtils.loadAnimation(this, R.anim.layout_move_top_out));
			mRecordSetup.setVisibility(View.GONE);
		} else if (mRecordSeconds != mParam.getSDRecordDuration() || mRecordEnabled != mParam.isSDRecordEnabled()) {
			// With a changed duration or switch, this press posts the setting and does not
			// finish. Closing the setup panel also takes a press of its own.
			mParam.setSDRecordDuration(mRecordSeconds);
			mCameraRecordController.postSetting(mParam);
		} else {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// peer and bcam.param are used below without null checks, so the starting intent has to
		// carry both.
		mPeer = intent.getParcelableExtra("peer");
		mParam = intent.getParcelableExtra("bcam.param");
		// The intent must carry a path, because replaceFirst below is called on mPath.
		mPath = intent.getStringExtra("path");

		// Setup content view
		setContentView(R.layout.cam_record);

		// Initialize UI
		mTimeBar = (LinearLayout) findViewById(R.id.cam_record_setting);
		mRecordSetup = (RelativeLayout) findViewById(R.id.cam_record_setting_content);
		mSetup = (ImageView) findViewById(R.id.cam_record_setup);
		mTitle = (TextView) findViewById(R.id.camera_record_title);
		mTitle.setText(getResources().getString(R.string.Camera_Clips));
		if (mPeer.isAdded() == 1)
			mSetup.setVisibility(View.GONE);
		mSwRecord = (SwitchButton) findViewById(R.id.cam_record_ivEnable);
		mBtnUpLevel = (ImageButton) findViewById(R.id.cam_record_btn_up);
		mBtnDownLevel = (ImageButton) findViewById(R.id.cam_record_btn_down);
		mDigit3 = (TextView) findViewById(R.id.cam_record_tv_digit3);
		mDigit2 = (TextView) findViewById(R.id.cam_record_tv_digit2);
		mDigit1 = (TextView) findViewById(R.id.cam_record_tv_digit1);
		mDigit0 = (TextView) findViewById(R.id.cam_record_tv_digit0);
		mRecordTitle = (TextView) findViewById(R.id.cam_record_title);
		// Removes only the first slash of the path for the title, e.g. "/clips/a" becomes
		// "clips/a".
		mRecordTitle.setText(mRecordTitle.getText() + " " + mPath.replaceFirst("/", ""));

		// Initiate  peer connector
		mPeerConnector = new PeerConnector();

		// Apply new adapter & set empty view to list
		mListItems = new ArrayList<>();
		mAdapter = new CameraRecordAdapter(this, mListItems);
		// Clip times in the list are shown in the zone mapped from the camera's time zone index.
		mAdapter.setTimezone(getMappingTimeZone(mParam.getTimeZone()));

		PullToRefreshListView listView = (PullToRefreshListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(emptyView);

		// Initialize pull to refresh controller
		View animation = findViewById(R.id.for_animation);
		mPullToRefreshController = new PullToRefreshController(listView, animation, this);

		// Initialize the record settings controller
		mCameraRecordController = new CameraRecordController(this, mPeer, mParam);

		mEmptyTextView = (TextView) findViewById(R.id.record_empty_text);
		mEmptyImageView = (ImageView) findViewById(R.id.record_empty_image);

		// Create GetDir query command
		mCommand = new GetDIRQueryCommand(this);
		mCommand.setPath(mPath);
		mCommand.setOffset(0);
		mCommand.send();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Stops a pending connection attempt when the screen leaves the foreground.
		super.onPause();
		if (mPeerConnector.isConnecting()) {
			mPeerConnector.cancel();
		}
	}

	@Override
	protected void onResume() {
		// updateUi reloads mRecordSeconds and the mRecordEnabled snapshot from mParam on every
		// resume. That includes a return from a sub-folder, whose returned param onActivityResult
		// has just stored.
		super.onResume();
		updateUi();
		updateListView();
	}

	/**
	 * Swaps the empty-state text and image on or off by item count, then redraws the list.
	 */
	private void updateListView() {
		if (mListItems.size() == 0) {
			showEmptyView(true);
		} else {
			showEmptyView(false);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void finish() {
		// A parent CameraRecordActivity accepts the returned bcam.param only with RESULT_OK and
		// REQUEST_UPDATE_PARAM, so setting changes made in a sub-folder travel back up.
		setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
		super.finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	public void updateUi() {
		mRecordSeconds = mParam.getSDRecordDuration();
		showTime(mRecordSeconds);

		mRecordEnabled = mParam.isSDRecordEnabled();
		boolean enable = (mRecordEnabled == 1);
		mSwRecord.setChecked(enable);
		if (enable) {
			openTimebar();
		} else {
			closeTimebar();
		}
	}

	/**
	 * Splits seconds into minutes and seconds and pads each to two digits, e.g. 100 gives minute 1
	 * and sec 40, shown as 0 1 4 0.
	 */
	public void showTime(int second) {
		int minute = second / 60;
		int sec = second % 60;

		if (minute < 10) {
			mDigit3.setText("0");
			mDigit2.setText(String.valueOf(minute));
		} else {
			mDigit3.setText(String.valueOf(minute).substring(0, 1));
			mDigit2.setText(String.valueOf(minute).substring(1, 2));
		}

		if (sec < 10) {
			mDigit1.setText("0");
			mDigit0.setText(String.valueOf(sec));
		} else {
			mDigit1.setText(String.valueOf(sec).substring(0, 1));
			mDigit0.setText(String.valueOf(sec).substring(1, 2));
		}
	}

	public void openTimebar() {
		mTimeBar.setAlpha(1f);
		mBtnUpLevel.setEnabled(true);
		mBtnDownLevel.setEnabled(true);
	}

	public void closeTimebar() {
		mTimeBar.setAlpha(0.25f);
		mBtnUpLevel.setEnabled(false);
		mBtnDownLevel.setEnabled(false);
	}

	/**
	 * Clears the text and background image instead of hiding the views.
	 */
	public void showEmptyView(boolean bShow) {
		if (!bShow) {
			mEmptyTextView.setText("");
			mEmptyImageView.setBackground(null);
		} else {
			mEmptyTextView.setText(getResources().getString(R.string.No_Records));
			mEmptyImageView.setBackground(getResources().getDrawable(R.drawable.noalert));
		}
	}

	/**
	 * Indices 0 to 12 map directly to array entries, -1 to -12 map to 12 - n, i.e. entries 13 to
	 * 24, and any other value falls back to entry 1. For example, -3 reads entry 15, so the array
	 * needs at least 25 entries.
	 */
	public TimeZone getMappingTimeZone(int nTimeZone) {
		TimeZone timeZone;
		String[] sTimeZone = getResources().getStringArray(R.array.TimeZoneMapping);

		if (nTimeZone >= 0 && nTimeZone < 13) {
			timeZone = TimeZone.getTimeZone(sTimeZone[nTimeZone]);
		} else if (nTimeZone < 0 && nTimeZone > -13) {
			timeZone = TimeZone.getTimeZone(sTimeZone[12 - nTimeZone]);
		} else {
			timeZone = TimeZone.getTimeZone(sTimeZone[1]);
		}
		return timeZone;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish always attaches bcam.param along with RESULT_OK, so data is not null when this
		// check passes.
		if (resultCode == Activity.RESULT_OK && REQUEST_UPDATE_PARAM == requestCode) {
			mParam = data.getParcelableExtra("bcam.param");
		}
	}

	@Override
	public void onListItemClick(int position) {
		GetDIRCommand.PlaybackFile file = mListItems.get(position);
		if (file.isFile()) {
			// Taps on files are ignored while a connection is already in progress.
			if (!mPeerConnector.isConnecting()) {
				mPeerConnector.start(mPeer, file.getFilePath(), file.getFileName());
			}
		} else {
			// A folder opens another instance of this activity with REQUEST_UPDATE_PARAM, so its
			// parameters come back through onActivityResult. The path grows as mPath + "/" + name,
			// so the root path "" gives "/name".
			startActivityForResult(new Intent(this, CameraRecordActivity.class)
					.putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam)
					.putExtra("path", mPath + "/" + file.getFileName()), REQUEST_UPDATE_PARAM);
			overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
		}
	}

	@Override
	public void onPullUpRefreshAction() {
		// Requests the next page from mNowOffset; a successful reply is appended to the list.
		mCommand.setOffset(mNowOffset);
		mCommand.send();
	}

	@Override
	public void onPullDownRefreshAction() {
		// Resets the offset so a successful reply clears and replaces the list.
		mNowOffset = 0;
		mCommand.setOffset(mNowOffset);
		mCommand.send();
	}

	/**
	 * Peer connector (to connect peer and request video streaming)
	 * <ul>
	 * <li>Connect peer
	 * <li>Request video streaming
	 * <li>Decode first video frame
	 * <li>Switch to monitor activity
	 * </ul>
	 */
	private class PeerConnector extends C2CPeerConnector implements DialogInterface.OnCancelListener {
		/**
		 * Connection timeout in milliseconds: 1 * 60 * 1000 = 60000, one minute.
		 */
		static final int CONNECT_TIMEOUT = 1 * 60 * 1000;

		public void start(Peer peer, String path, String fileName) {
			// Turns the notification process off for the connection; the failure and cancel paths
			// in this class turn it back on.
			Application.setNotificationProcess(false, PeerListFragment.class.getSimpleName());
			super.start(peer, CONNECT_TIMEOUT, path, fileName, "");
		}

		private void processConnectFail(int errorCode, Peer peer) {
			String msg;
			// Several codes share the generic text, so the numeric code is appended to the message
			// to keep them apart.
			switch (errorCode) {
				case C2C_UNAUTHORIZED:
					msg = getString(R.string.Unauthorized);
					break;
				case C2C_TIMEOUT:
					msg = getString(R.string.Timeout);
					break;
				case C2C_RECV_404:
					msg = getString(R.string.Camera_Offline);
					break;
				case C2C_RECV_BUSY:
					msg = getString(R.string.Camera_Busy);
					break;
				case C2C_NOANSWER:
					msg = getString(R.string.Camera_No_Response);
					break;
				case C2C_BAD_MESSAGE:
					msg = getString(R.string.Unknown_Reason);
					break;
				case C2C_ACCESS_FORBIDDEN:
					msg = getString(R.string.Unknown_Reason);
					break;
				case C2C_FILE_NOT_EXIST:
					msg = getString(R.string.Unknown_Reason);
					break;
				case C2C_NO_SDCARD:
					msg = getString(R.string.Unknown_Reason);
					break;
				default:
					msg = getString(R.string.Unknown_Reason);
			}

			try {
				new AlertDialog.Builder(CameraRecordActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error)
						.setMessage(msg + " " + errorCode).setCancelable(false)
						.setNegativeButton(R.string.OK, null).show();
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException:" + e.toString());
			}

			Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
		}

		@Override
		protected void onPreparedConnection(int lineId, Peer peer) {
			try {
				// One dialog per attempt. Back cancels it and routes to onCancel below, but an
				// outside touch does not.
				mConnectDialog = new WaitDialog(CameraRecordActivity.this, R.string.ConnectingDot3);
				mConnectDialog.setCancelable(true);
				mConnectDialog.setCanceledOnTouchOutside(false);
				mConnectDialog.setOnCancelListener(this);
				mConnectDialog.show();
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException:" + e.toString());
			}
		}

		@Override
		protected void onConnectResult(int lineId, int transmissionMode, Peer peer) {
			// A non-negative lineId is an open line. A negative value is the error code passed on
			// to processConnectFail.
			if (lineId >= 0) {
				mConnectDialog.setText(getString(R.string.StreamingDot3));
				// The dialog stays up with streaming text until the decoder reports the first
				// frame.
				mVideoDecoder = new VideoDecoder(lineId, peer);
			} else {
				mConnectDialog.dismiss();
				processConnectFail(lineId, peer);
			}
		}

		@Override
		protected void onConnectCancelled(Peer peer, boolean isTimeout) {
			// Dismisses the dialog, shows either a timeout or a user-cancel toast, and re-enables
			// notifications.
			mConnectDialog.dismiss();
			try {
				Context context = CameraRecordActivity.this;
				if (context != null) {
					if (!isTimeout) Toast.makeText(context, R.string.UserCancel, Toast.LENGTH_SHORT).show();
					else Toast.makeText(context, R.string.Timeout, Toast.LENGTH_SHORT).show();
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException:" + e.toString());
			}
			Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancels the connection attempt. If the line already opened but no frame has been
			// decoded yet, release() also tears down the decoder and the line.
			cancel();
			try {
				if (mVideoDecoder != null) {
					Toast.makeText(CameraRecordActivity.this, R.string.UserCancel, Toast.LENGTH_SHORT).show();
					mVideoDecoder.release();
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException:" + e.toString());
			}
			Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
		}
	}

	/**
	 * Get DIR query command
	 *
	 */
	private class GetDIRQueryCommand extends GetDIRCommand implements DialogInterface.OnCancelListener {
		/**
		 * Doubles as the in-flight guard for send(). It is not cancelable by the user.
		 */
		private WaitDialog mProgressDialog;
		/**
		 * Only onCancel sets this flag and nothing clears it, so once set, every later reply to
		 * this reused command is ignored.
		 */
		private boolean mCancelled = false;

		public GetDIRQueryCommand(Context context) {
			// Reads mPeer from the activity, so it must be constructed after onCreate has set
			// mPeer. The id is a random value from 0 to 999.
			super(new Random().nextInt(1000), 0, mPeer);
			mProgressDialog = new WaitDialog(context, R.string.Quering_Dot3);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
		}

		@Override
		protected void onCommandSuccess(GetDIRCommand command) {
			if (!mCancelled) {
				mProgressDialog.dismiss();
				mPullToRefreshController.pullRefreshFinish();
				// With a nonzero error code, the list and pull mode stay as they were; only the
				// dialog and the pull animation are closed.
				int err = command.rspGetErrorCode();

				if (err == 0) {
					// Offset 0 (first load or pull-down) replaces the list; any other offset
					// appends the new page.
					if (mNowOffset == 0) {
						mListItems.clear();
						mListItems.addAll(command.getFileList());
					} else {
						mListItems.addAll(command.getFileList());
					}
					// An incomplete listing allows pulling up for more, with the offset set to the
					// loaded count. For example, two pages of 20 move it to 20 and then 40.
					if (!command.rspGetComplete()) {
						mPullToRefreshController.setPullRefreshMode(PullToRefreshBase.Mode.BOTH);
						mNowOffset = mListItems.size();
					} else {
						// A complete listing allows only pull-down refresh from the start.
						mPullToRefreshController.setPullRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCommandFail(int errorCode) {
			if (!mCancelled) {
				mProgressDialog.dismiss();
				mPullToRefreshController.pullRefreshFinish();
				String msg;
				// Only the one code below gets its own message; every other code shows generic
				// text followed by the code.
				switch (String.valueOf(errorCode)) {
					case "-8002":
						msg = getString(R.string.Unauthorized);
						break;
					default:
						msg = getString(R.string.Unknown_Reason) + errorCode;
				}

				new AlertDialog.Builder(CameraRecordActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error)
						.setMessage(msg).setCancelable(false)
						.setNegativeButton(R.string.OK, null).show();

				// After a failure, paging is turned off so that only a full reload can be pulled.
				mPullToRefreshController.setPullRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}

		/**
		 * While the dialog shows, another send is dropped, e.g. a pull during a running query. If
		 * the commander refuses the command, the dialog and pull state are reset at once.
		 */
		public synchronized void send() {
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
				boolean isOk = C2CCommander.getInstance().send(this);
				if (!isOk) {
					Log.e(TAG, "send GetDir query command fail");
					mProgressDialog.dismiss();
					mPullToRefreshController.pullRefreshFinish();
					mPullToRefreshController.setPullRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Leaves the list as it is and ends the pull so the list can be pulled again.
			mCancelled = true;
			mPullToRefreshController.pullRefreshFinish();
			mPullToRefreshController.setPullRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * Video decoder
	 *
	 */
	private class VideoDecoder implements C2CHandle.MediaStreamCallback, MediaDecoder.VideoDecodeCallback {
		/**
		 * Placeholder until the constructor stores the connected line id.
		 */
		private int lineId = Integer.MIN_VALUE;
		private Peer peer;

		private C2CProcess c2c;
		private MediaDecoder decoder;

		/**
		 * Registers with the shared C2CProcess and MediaDecoder instances. Frames then flow from
		 * receiveVideoStream into the decoder and end in onFirstFrameDecoded.
		 */
		public VideoDecoder(int lineId, Peer peer) {
			this.lineId = lineId;
			this.peer = peer;

			// Initialize c2c process
			c2c = C2CProcess.getInstance();
			c2c.setMediaStreamCallback(this);

			// Initialize decoder
			decoder = MediaDecoder.getInstance();
			decoder.initialize(false);
			decoder.addVideoDecodeCallback(this);
			decoder.startProcess();
		}

		/**
		 * Guarded by decoder, taken under the lock of onFirstFrameDecoded, so a second call does
		 * nothing. The decoder is stopped outside the lock, which its worker may be waiting for.
		 * This path terminates the p2p line, unlike the first-frame handoff.
		 */
		public void release() {
			MediaDecoder decoder;
			synchronized (this) {
				decoder = this.decoder;
				this.decoder = null;
			}
			if (decoder != null) {
				decoder.stopProcess();
				decoder.release();
				c2c.setMediaStreamCallback(null);

				// Terminate p2p line
				c2c.terminate(lineId);
				// Clearing the activity's reference lets PeerConnector.onCancel see that no
				// decoder is left to release.
				mVideoDecoder = null;
			}
		}

		@Override
		public void onVideoDecoded(byte[] data, int dataLen, int width, int height) {

		}

		@Override
		public void receiveVideoStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) {
			// Frames are dropped until the decoder has started and after it has been handed off or
			// released.
			if (decoder != null && decoder.isStarted()) {
				decoder.putVideoFrameDecode(data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
			}
		}

		@Override
		public void receiveAudioStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) {

		}

		@Override
		public synchronized void onFirstFrameDecoded(byte[] data, int dataLen, int width, int height) {
			mConnectDialog.dismiss();
			// Stop decoder & disable media stream callback
			if (decoder != null) {
				decoder.stopProcess();
				decoder.removeVideoDecodeCallback(this);
				decoder = null;
				c2c.setMediaStreamCallback(null);
				c2c = null;
				mVideoDecoder = null;
				// Start monitor activity
				try {
					startActivity(new Intent(CameraRecordActivity.this, MonitorActivity.class)
							.putExtra("peer", (Parcelable) peer).putExtra("mode", true).putExtra("line.id", lineId));
				} catch (NullPointerException e) {
					Log.e(TAG, "NullPointerException:" + e.toString());
				}
			}
		}

	}

}
