/*
 * Shows a live or playback audio/video stream from a remote peer on one C2C line and offers
 * snapshot, mute, recording and talk-back controls. onCreate reads the peer, line id and mode from
 * the intent, then registers a MediaReceivedCallback with the C2CProcess singleton and a
 * MediaDecodeCallback with the MediaDecoder singleton. Raw video goes through the decoder and is
 * drawn on IStreamView; PCM audio goes straight to PhoneAudio, while payload 96 audio is decoded
 * first. Stream facts learned from the first frames are stored on IMonitorController, where
 * recording and the microphone read them. The back press, the exit button, onPause and a remote
 * termination all end in terminateConnection, which runs TerminateTask once; the task finishes the
 * activity, and onDestroy then unregisters the callbacks and releases the decoder and audio.
 */
package com.pritafen.easyipbattery.std;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.app.audio.JavaAudioStream;
import com.norvevia.app.audio.PhoneAudio;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.media.IAudioStream;
import com.norvevia.media.NativeAudioStream;
import com.pritafen.common.AppUtils;
import com.pritafen.common.Paths;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.codec.MediaDecoder;
import com.pritafen.common.view.StreamView;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.OSDHandler;
import com.pritafen.easyipbattery.utils.RemotePlayTask;
import com.pritafen.easyipbattery.utils.VideoRecordingTask;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MonitorActivity extends Activity {

	private static final String TAG = MonitorActivity.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Line id passed to every C2CProcess call; it stays Integer.MIN_VALUE when the intent has no
	 * "line.id" extra.
	 */
	protected int mLineId = Integer.MIN_VALUE;
	/**
	 * Set from the "mode" extra; when true, the control overlay is not added and a remote
	 * termination closes the screen without the error dialog.
	 */
	protected boolean mIsPlayBack = false;
	/**
	 * Its peer id names snapshot and recording locations, and TerminateTask stores a thumbnail on
	 * it.
	 */
	protected Peer mPeer;

	private RemotePlay mRemotePlay;
	/**
	 * Non-null once termination has begun; terminateConnection checks it so the task starts at
	 * most once.
	 */
	private TerminateTask mTerminateTask;

	/**
	 * Besides handling the buttons, it holds the payload types, size, frame rate and audio format
	 * that the media callbacks record, which getRecordParam and getAudioPayloadType read.
	 */
	private IMonitorController mMonitorController;

	private TextView mInfoNetwork;
	private TextView mInfoVcodec;
	private TextView mInfoAcodec;
	private TextView mInfoResolution;
	private TextView mInfoSampleRate;
	private TextView mInfoFps;
	private TextView mInfoBitRate;
	private FrameLayout mMonitorDisplay;
	private IStreamView mStreamView;

	/**
	 * Wait dialog shown by RemotePlay while a microphone request runs; onDestroy dismisses it if
	 * it is still showing.
	 */
	private WaitDialog mProgressDialog;
	private MediaDecoder mMediaDecoder;
	private MediaDecodeCallback mMediaDecodeCallback;

	private C2CProcess mC2CProcess;
	private OSDHandler mOSDHandler;

	private TerminateMessageCallback mTerminateMessageCallback;
	private VideoRecordingTask mVideoRecordingTask;
	/**
	 * Created lazily by onAudioStreamingStart on the first audio frame; null means audio output
	 * has not started yet.
	 */
	private PhoneAudio mPhoneAudio = null;

	private final boolean FRAME_SIZE_DECIDED_BY_FIRST_FRAME = false;
	/**
	 * Converted to a frame count for PhoneAudio's jitter buffer in onAudioStreamingStart.
	 */
	private final int JITTER_SIZE_IN_MILLIS = 300;
	/**
	 * Frame duration used by getAudioFrameBytes to size PhoneAudio frames.
	 */
	private final int AUDIO_FRAME_SIZE_IN_MILLIS = 20;
	private final int BUFFER_FRAMES = 20;
	/**
	 * Both counters start at zero and are advanced only in onAudioRecorded, once per microphone
	 * frame sent.
	 */
	private int mTimestamp = 0;
	private int mSequence = 0;
	/**
	 * Records the flag of the first terminateConnection call; when true, a later terminate message
	 * (16) closes through onBackPressed instead of the error dialog.
	 */
	private boolean mUserTerminate;
	private boolean mIsPlaybackMute = false;
	/**
	 * Starts muted, so recorded microphone audio is not sent until a remote enable request
	 * succeeds.
	 */
	private boolean mIsMicrophoneMute = true;
	/**
	 * Static, so the stream is shared by all instances and replaced whenever onAudioStreamingStart
	 * runs.
	 */
	private static IAudioStream mAudioStream;
	private final boolean isOpenSLAudio = true;
	/**
	 * Gates every media callback: true only from the end of onCreate until terminateConnection, so
	 * frames arriving outside that window are dropped.
	 */
	private boolean mConnectStatus = false;
	/**
	 * Set when the user accepts the low-space warning, so the retried onRecordEnabled call skips
	 * the warning; cleared once recording goes ahead.
	 */
	private boolean isStorageTips = false;

	/**
	 * Receives frames captured by PhoneAudio; they are sent to the remote line only while the
	 * microphone is unmuted.
	 */
	private PhoneAudio.Callbacks mOnAudioCallbacks = new PhoneAudio.Callbacks() {

		@Override
		public void onAudioRecorded(short[] audioFrame) {
			if (!mIsMicrophoneMute) {
				// Samples are packed little-endian, so frame.length is twice the sample count.
				byte[] frame = toByteArray(audioFrame);
				// getAudioPayloadType throws unless audioSampleRate is 8000, 11025 or 16000, so
				// incoming audio must have started PhoneAudio first.
				int ret = mC2CProcess.audioPutInData(mLineId, frame, frame.length, mTimestamp, mSequence, 0, getAudioPayloadType());
				if (ret < 0) {
					Log.w(TAG, "onAudioRecorded send audio frame to remote fail (" + ret + ")");
				}
				// The timestamp advances in samples: a 20 ms frame at 8000 Hz adds 160.
				mTimestamp += audioFrame.length;
				mSequence++;
			}
		}

		@Override
		public void onAudioPlayed(short[] audioFrame) {
		}
	};

	/**
	 * The request runs asynchronously in RemotePlay; its callbacks unmute the microphone and
	 * update the button once the remote side answers.
	 */
	public void enableMicrophone(int lineId, int payloadType, int sampleRate, int channelCount) {
		if (mRemotePlay == null) {
			mRemotePlay = new RemotePlay();
		}
		mRemotePlay.startEnableTask(lineId, payloadType, sampleRate, channelCount);
	}

	/**
	 * Mutes locally at once, whatever the remote result, and drops the RemotePlay so the next
	 * enable builds a fresh one.
	 */
	public void disableMicrophone(int lineId) {
		if (mRemotePlay != null) {
			mRemotePlay.startDisableTask(lineId);
			mRemotePlay = null;
		}
		mIsMicrophoneMute = true;
	}

	/**
	 * Turns RemotePlayTask results into UI: a wait dialog while the request runs, then the mute
	 * flag, the button state and, on failure, a retry dialog.
	 */
	private class RemotePlay extends RemotePlayTask {

		@Override
		protected void onPreStart(int lineId, boolean enabled) {
			mProgressDialog = new WaitDialog(MonitorActivity.this, R.string.SettingDot3);
			mProgressDialog.show();
		}

		@Override
		protected void onPostResultSuccess(int lineId, boolean enabled) {
			// Only a successful enable unmutes; a successful disable leaves the mute that
			// disableMicrophone already set.
			if (enabled) {
				mIsMicrophoneMute = false;
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mMonitorController.setMicrophoneButtonSelected(enabled);
		}

		@Override
		protected void onPostResultFail(int lineId, boolean enabled, int reason) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Puts the button back to the state it had before the click.
			mMonitorController.setMicrophoneButtonSelected(!enabled);

			String msg = MonitorActivity.this.getString(R.string.Setting_Fail) + reason;
			// A reason code of REASON_REMOTE_REJECT replaces the generic failure text.
			if (REASON_REMOTE_REJECT == reason) {
				msg = "Remote reject";
			}

			new AlertDialog.Builder(MonitorActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error).setMessage(msg)
					.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry clicks the button again, which goes back through onMicEnabled
							// and sends a new request.
							mMonitorController.performMicrophoneButtonClick();
						}
					}).setNegativeButton(R.string.Cancel, null).show();
		}
	}

	/**
	 * Runs when the first audio frame arrives (mPhoneAudio still null), from the decoder or the
	 * raw PCM path. It builds PhoneAudio, sizes the jitter buffer, starts the session on the
	 * speaker, shows the sample rate and stores the format on the controller.
	 */
	private void onAudioStreamingStart(final int sampleRate, final int frameSizeInBytes, final int channelCount) {
		Log.d(TAG, "onAudioStreamingStart initialize PhoneAudio frameSize=" + frameSizeInBytes + " sampleRate=" + sampleRate + " channelCount="
				+ channelCount);
		int jitterSizeInSamples;
		// The exception for non-mono audio is thrown before the try, so it reaches the calling
		// media callback instead of being logged.
		if (channelCount != 1) {
			throw new RuntimeException("unimplemented channelCount=" + channelCount);
		}
		try {
			if (!isOpenSLAudio) {
				mAudioStream = new JavaAudioStream();
			} else {
				// A native stream is used unless Build.DEVICE contains the checked substring, in
				// which case the Java stream is used.
				if (!Build.DEVICE.toLowerCase().contains("htc"))
					mAudioStream = NativeAudioStream.getInstance();
				else
					mAudioStream = new JavaAudioStream();
			}
			mPhoneAudio = new PhoneAudio(mAudioStream, mOnAudioCallbacks);
			mPhoneAudio.initial(MonitorActivity.this.getApplicationContext(), sampleRate, frameSizeInBytes, BUFFER_FRAMES);
			// At 8000 Hz: 8000 * 300 / 1000 = 2400 samples, * 2 bytes = 4800, / 320-byte frames =
			// 15 frames; at 16000 Hz, 9600 / 640 also gives 15.
			jitterSizeInSamples = sampleRate * JITTER_SIZE_IN_MILLIS / 1000;
			int sampleSize = 2; /* 16bits */
			int jitterSizeInFrames = jitterSizeInSamples * sampleSize / frameSizeInBytes;
			Log.d(TAG, "onAudioDecoded jitter size is " + jitterSizeInFrames + " frames that is equal to " + JITTER_SIZE_IN_MILLIS + "ms");
			mPhoneAudio.setJitterSize(jitterSizeInFrames);
			mPhoneAudio.startSession();
			mPhoneAudio.setSpeakerphoneOn(true);

			mOSDHandler.postSampleRate(mInfoSampleRate, sampleRate);
			mOSDHandler.postSetVisibility(mInfoSampleRate, TextView.VISIBLE);

			// getRecordParam uses these for AAC recording, and getAudioPayloadType uses the rate
			// to tag microphone frames.
			mMonitorController.audioSampleRate = sampleRate;
			mMonitorController.audioChannelCount = channelCount;

		} catch (Exception e) {
			Log.e(TAG, "AudioStreamingStart:" + e.toString());
		}
	}

	/**
	 * Maps the playback rate back to the payload number used on receive: 8000 to 4, 11025 to 6 and
	 * 16000 to 7. Any other rate, including 0 before audio has started, throws.
	 */
	private int getAudioPayloadType() {
		int payloadType;
		switch (mMonitorController.audioSampleRate) {
		case 8000:
			payloadType = 4;
			break;
		case 11025:
			payloadType = 6;
			break;
		case 16000:
			payloadType = 7;
			break;
		default:
			throw new RuntimeException("getAudioPayloadType unimplemented sampleRate=" + mMonitorController.audioSampleRate);

		}
		return payloadType;
	}

	/**
	 * At 8000 Hz this gives 8000 * 20 / 1000 * 2 = 320 bytes; at 16000 Hz it gives 640.
	 */
	private int getAudioFrameBytes(int sampleRate) {
		// bytes of 16-bit mono samples in one audio frame
		return sampleRate * AUDIO_FRAME_SIZE_IN_MILLIS / 1000 * 2;
	}

	/**
	 * Each 16-bit sample becomes two bytes, low byte first, so a 160-sample frame yields 320
	 * bytes.
	 */
	private byte[] toByteArray(short[] audioFrame) {
		ByteBuffer b = ByteBuffer.allocate(audioFrame.length * 2);
		b.order(ByteOrder.LITTLE_ENDIAN);

		for (short sample : audioFrame) {
			b.putShort(sample);
		}
		return b.array();
	}

	/**
	 * Hides all seven info views; onCreate calls it before the OSD shows some of them again, and
	 * TerminateTask calls it when tearing down.
	 */
	private void invisibleInfoView() {
		mInfoNetwork.setVisibility(TextView.GONE);
		mInfoVcodec.setVisibility(TextView.GONE);
		mInfoResolution.setVisibility(TextView.GONE);
		mInfoAcodec.setVisibility(TextView.GONE);
		mInfoSampleRate.setVisibility(TextView.GONE);
		mInfoFps.setVisibility(TextView.GONE);
		mInfoBitRate.setVisibility(TextView.GONE);
	}

	/**
	 * Synchronized together with the null check, so only the first caller starts TerminateTask and
	 * sets mUserTerminate; later calls just clear mConnectStatus again.
	 */
	private synchronized void terminateConnection(boolean byUser) {
		mConnectStatus = false;
		if (mTerminateTask == null) {
			mUserTerminate = byUser;
			mTerminateTask = new TerminateTask();
			mTerminateTask.execute();
		}
	}

	/**
	 * Tears down in three phases: UI and controller on the UI thread first, then the line
	 * termination and decoder shutdown in the background, then dismissal and finish.
	 */
	private class TerminateTask extends AsyncTask<Void, Void, Void> {

		private WaitDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new WaitDialog(MonitorActivity.this, R.string.TerminateConnectionDot3);
			mProgressDialog.show();

			invisibleInfoView();
			mMonitorController.setVisibility(View.GONE);
			// Releasing the controller stops and saves any recording in progress before the line
			// is closed.
			mMonitorController.release();
			mStreamView.setPause(true);
			mStreamView.drawBlack();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mC2CProcess != null) {
				int ret = mC2CProcess.terminate(mLineId);

				if (DEBUG)
					Log.d(TAG, "terminate connection, return = " + ret + ", lineId = " + mLineId);
			} else {
				if (DEBUG)
					Log.d(TAG, "can not terminate connection.");
			}

			// The thumbnail is read from the view on the UI thread: a 320x176 image is
			// PNG-encoded, stored on the peer and saved through PeerManager. A null image leaves
			// the peer unchanged.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bitmap icon = mStreamView.getImage(320, 176);
					if (icon != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
						mPeer.setThumbnail(stream.toByteArray());
						icon.recycle();
						try {
							stream.close();
						} catch (IOException e) {
							Log.w(TAG, "close thumbnail stream fail");
						}
						PeerManager.getInstance(MonitorActivity.this).update(mPeer);
					}
				}
			});

			// Guarded by isInitialize, because onDestroy repeats the same release under its own
			// checks.
			if (mMediaDecoder.isInitialize()) {
				mMediaDecoder.stopProcess();
				mMediaDecoder.removeVideoDecodeCallback(mMediaDecodeCallback);
				mMediaDecoder.removeAudioDecodeCallback(mMediaDecodeCallback);
				mMediaDecoder.release();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Application.setNotificationProcess(true, MonitorActivity.class.getSimpleName());
			finish();
		}
	}

	/**
	 * Receives decoded output from MediaDecoder; first-frame callbacks take the same path as
	 * ordinary frames.
	 */
	private class MediaDecodeCallback implements MediaDecoder.VideoDecodeCallback, MediaDecoder.AudioDecodeCallback {

		private int videoWidth;
		private int mVideoHeight;

		@Override
		public void onFirstFrameDecoded(byte[] data, int dataLen, int width, int height) {
			onVideoDecoded(data, dataLen, width, height);
		}

		@Override
		public void onVideoDecoded(byte[] data, int dataLen, int width, int height) {
			if (mOSDHandler != null && mConnectStatus) {
				// The size fields start at 0, so the first non-empty frame always updates the
				// resolution display and the controller's dimensions; after that, only size
				// changes do.
				if (width != videoWidth || height != mVideoHeight) {
					videoWidth = width;
					mVideoHeight = height;
					mOSDHandler.postResolution(mInfoResolution, videoWidth, mVideoHeight);
					if (mInfoResolution.getVisibility() != TextView.VISIBLE) {
						mOSDHandler.postSetVisibility(mInfoResolution, TextView.VISIBLE);
					}
					mMonitorController.videoWidth = width;
					mMonitorController.videoHeight = height;
				}

				mStreamView.drawImage(data, dataLen, width, height);
			}
		}

		@Override
		public void onFirstFrameDecoded(short[] data, int dataLen, int timestamp, int sampleRate, int channelCount) {
			onAudioDecoded(data, dataLen, timestamp, sampleRate, channelCount);
		}

		@Override
		public void onAudioDecoded(final short[] data, final int dataLen, int timestamp, int sampleRate, int channelCount) {
			if (mConnectStatus) {
				// The first decoded audio frame starts PhoneAudio, with the frame size derived
				// from the decoder's reported sample rate.
				if (mPhoneAudio == null) {
					int frameBytes = getAudioFrameBytes(sampleRate);
					onAudioStreamingStart(sampleRate, frameBytes, channelCount);
				}
				if (!mIsPlaybackMute) {
					mPhoneAudio.playbackEnqueue(data, 0, dataLen);
				}
			}
		}
	}

	/**
	 * Receives raw frames from C2CProcess. Video goes to the decoder and the recorder, and audio
	 * is dispatched by payload type.
	 */
	private class MediaReceivedCallback implements C2CHandle.MediaStreamCallback {

		/**
		 * One-shot flags: the first payload type of each kind is reported to the OSD and the
		 * controller, and the unsupported-audio dialog appears once.
		 */
		private boolean mGetAudioPayloadType;
		private boolean mNotSupported;
		private boolean mGetVideoPayloadType;

		/**
		 * Same lazy PhoneAudio start as onAudioDecoded, but for raw PCM bytes whose rate is
		 * implied by the payload type.
		 */
		private void processPCMAudioData(final byte[] data, final int dataLen, final int sampleRate, final int channelCount) {
			if (mPhoneAudio == null) {
				int frameBytes = getAudioFrameBytes(sampleRate);
				onAudioStreamingStart(sampleRate, frameBytes, channelCount);
			}
			if (!mIsPlaybackMute) {
				mPhoneAudio.playbackEnqueue(data, 0, dataLen);
			}
		}

		@Override
		public void receiveVideoStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType,
				int frameSeq) {
			if (mOSDHandler != null && mConnectStatus) {
				if (!mGetVideoPayloadType) {
					mGetVideoPayloadType = true;
					mOSDHandler.postVcodec(mInfoVcodec, payloadType);
					mOSDHandler.postSetVisibility(mInfoVcodec, TextView.VISIBLE);

					mMonitorController.videoPayloadType = payloadType;
					mMonitorController.videoFrameRate = frameRate;
				}

				// Frames that arrive before the decoder has started are not decoded but are still
				// recorded below; only frames the decoder accepts (positive return) are counted by
				// OSDHandler.
				if (mMediaDecoder.isStarted()) {
					int ret = mMediaDecoder.putVideoFrameDecode(data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
					if (ret > 0) {
						mOSDHandler.receivedVideoFrame(dataLen);
					}
				}

				if (mVideoRecordingTask != null && mVideoRecordingTask.isOpen()) {
					// Any non-zero frameType is passed to writeVideo as true.
					mVideoRecordingTask.writeVideo(data, dataLen, timestamp, (frameType != 0));
				}
			}
		}

		@Override
		public void receiveAudioStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) {
			if (mOSDHandler != null && mConnectStatus) {

				if (!mGetAudioPayloadType) {
					mGetAudioPayloadType = true;
					mOSDHandler.postACodec(mInfoAcodec, payloadType);
					mOSDHandler.postSetVisibility(mInfoAcodec, TextView.VISIBLE);

					mMonitorController.audioPayloadType = payloadType;
				}

				// Payloads 4, 6 and 7 are mono PCM at 8000, 11025 and 16000 Hz. Payload 96 is
				// decoded, and its output comes back through MediaDecodeCallback.onAudioDecoded.
				if (4 == payloadType) {
					processPCMAudioData(data, dataLen, 8000, 1);
				} else if (6 == payloadType) {
					processPCMAudioData(data, dataLen, 11025, 1);
				} else if (7 == payloadType) {
					processPCMAudioData(data, dataLen, 16000, 1);
				} else if (96 == payloadType) {
					if (mMediaDecoder.isStarted()) {
						mMediaDecoder.putAudioFrameDecode(data, dataLen, payloadType, timestamp, frameSeq);
					}
				} else if ((!mNotSupported)) {
					mNotSupported = true;
					final AlertDialog.Builder build = new AlertDialog.Builder(MonitorActivity.this);
					build.setIcon(android.R.drawable.ic_dialog_alert);
					build.setTitle(R.string.AudioNotPlay);
					build.setMessage(R.string.NotSupportedPayloadType);
					build.setCancelable(false);
					build.setPositiveButton(R.string.Terminate, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							terminateConnection(true);
						}
					});
					build.setNegativeButton(R.string.Cancel, null);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							build.show();
						}
					});
				}

				if (mVideoRecordingTask != null && mVideoRecordingTask.isOpen()) {
					mVideoRecordingTask.writeAudio(data, dataLen, timestamp);
				}
			}
		}
	}

	/**
	 * Registered in onCreate for messages 15 and 16 only; mPacketLoss changes which text the
	 * termination dialog shows.
	 */
	private class TerminateMessageCallback implements C2CHandle.ProtocolMessageCallback {

		boolean mPacketLoss;

		@Override
		public Object receiveProtocolMessage(int lineId, int message, int subEvent, Bundle params) {
			// 15: packet loss reported, 16: connection terminated
			if (15 == message) {
				mPacketLoss = true;
			} else if (16 == message) {
				// An unexpected termination of a live session shows a blocking error dialog, whose
				// OK calls terminateConnection(false). Otherwise the back-press path calls
				// terminateConnection(true), which does nothing more if termination is already
				// running.
				if (!mUserTerminate && !mIsPlayBack) {
					String msg = getString(R.string.Terminated);
					if (mPacketLoss) {
						msg = getString(R.string.PakcetLossTerminated);
					}

					final AlertDialog.Builder build = new AlertDialog.Builder(MonitorActivity.this);
					build.setIcon(android.R.drawable.ic_dialog_alert);
					build.setTitle(R.string.Error);
					build.setMessage(msg);
					build.setCancelable(false);
					build.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							terminateConnection(false);
						}
					});
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							build.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onBackPressed();
						}
					});
				}
			}

			return null;
		}
	}

	/**
	 * Button handlers for the overlay, plus stream facts written by the media callbacks.
	 */
	private class IMonitorController extends MonitorController {

		private File mRecordFile;
		int audioChannelCount;
		int audioSampleRate;
		int videoWidth;
		int videoHeight;
		int videoFrameRate;
		/**
		 * Integer.MIN_VALUE means the type has not been seen yet, which makes getRecordParam
		 * return null until the first frames arrive.
		 */
		int videoPayloadType = Integer.MIN_VALUE;
		int audioPayloadType = Integer.MIN_VALUE;

		/**
		 * Returns null when any needed fact is unknown or unsupported, and both onMicEnabled and
		 * onRecordEnabled then refuse. Size and frame rate default to 0, which passes the >= 0
		 * checks. For PCM payloads the rate comes from the payload type, not from audioSampleRate.
		 */
		private VideoRecordingTask.RecordParam getRecordParam() {
			VideoRecordingTask.RecordParam param = new VideoRecordingTask.RecordParam();

			// Only video payload types 35 and 30 can be recorded, as CODEC_AVC and CODEC_MPEG4.
			if (35 == videoPayloadType) {
				param.setVideoCode(VideoRecordingTask.RecordParam.CODEC_AVC);
			} else if (30 == videoPayloadType) {
				param.setVideoCode(VideoRecordingTask.RecordParam.CODEC_MPEG4);
			} else {
				return null;
			}

			if (videoFrameRate >= 0) {
				param.setVideoFps(videoFrameRate);
			} else {
				return null;
			}

			if (videoWidth >= 0) {
				param.setVideoWidth(videoWidth);
			} else {
				return null;
			}

			if (videoHeight >= 0) {
				param.setVideoHeight(videoHeight);
			} else {
				return null;
			}

			// Payload 96 records as CODEC_AAC at the decoded stream's rate. The PCM payloads
			// record as CODEC_PCM at their fixed rates.
			if (96 == audioPayloadType) {
				param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_AAC);
				if (audioSampleRate >= 0 && audioChannelCount >= 0) {
					param.setAudioSampleRate(audioSampleRate);
					param.setAudioChannelCount(audioChannelCount);
				} else {
					return null;
				}
			} else if (4 == audioPayloadType) {
				param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_PCM);
				param.setAudioSampleRate(8000);
				param.setAudioChannelCount(1);
			} else if (6 == audioPayloadType) {
				param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_PCM);
				param.setAudioSampleRate(11025);
				param.setAudioChannelCount(1);
			} else if (7 == audioPayloadType) {
				param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_PCM);
				param.setAudioSampleRate(16000);
				param.setAudioChannelCount(1);
			} else {
				return null;
			}

			return param;
		}

		public IMonitorController(Context context) {
			super(context);
		}

		@Override
		protected boolean onSnapshotEnabled(View view, boolean enabled) {
			if (enabled) {
				doSnapshot(mPeer.getPeerId(), mStreamView.getBitmap());
				return true;
			}
			return false;
		}

		@Override
		protected boolean onMuteEnabled(View view, boolean enabled) {
			mIsPlaybackMute = enabled;
			return true;
		}

		/**
		 * Each step is guarded, so it can be called when nothing is recording. The media scan and
		 * the file-path toast happen only if a file was started.
		 */
		public void stopVideoRecording() {
			stopRecordingTimer();
			if (mVideoRecordingTask != null) {
				if (mVideoRecordingTask.isOpen())
					mVideoRecordingTask.close();
				VideoRecordingTask.releaseTask(mVideoRecordingTask);
				mVideoRecordingTask = null;
			}

			if (mRecordFile != null) {
				AppUtils.mediaScan(getContext(), mRecordFile);
				Toast.makeText(MonitorActivity.this, "Record file:" + mRecordFile.toString(), Toast.LENGTH_LONG).show();
				mRecordFile = null;
			}
		}

		@Override
		protected boolean onMicEnabled(View view, boolean enabled) {
			// The microphone also needs the record parameters, because it sends at the stream's
			// audio rate: 11025 is sent as payload 6, 16000 as 7, and any other rate as 4.
			VideoRecordingTask.RecordParam param = getRecordParam();
			if (param == null) {
				Toast.makeText(MonitorActivity.this, R.string.NotGettingMediaInformation, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (DEBUG)
				Log.d(TAG, "onMicEnabled enabled = " + enabled);

			if (enabled) {
				int sampleRate = param.getAudioSampleRate();
				int channelCount = param.getAudioChannelCount();

				int payloadType = 4;
				if (11025 == sampleRate) {
					payloadType = 6;
				} else if (16000 == sampleRate) {
					payloadType = 7;
				}

				if (DEBUG) {
					Log.d(TAG, "onMicEnabled sampleRate = " + sampleRate);
					Log.d(TAG, "onMicEnabled channelCount = " + channelCount);
				}

				if (sampleRate > 0 && channelCount > 0) {
					// The enable completes asynchronously; returning true here only means the
					// request was started.
					MonitorActivity.this.enableMicrophone(mLineId, payloadType, sampleRate, channelCount);
				} else {
					Toast.makeText(MonitorActivity.this, "Audio Fail", Toast.LENGTH_SHORT).show();
				}
			} else {
				MonitorActivity.this.disableMicrophone(mLineId);
			}
			return true;
		}

		@Override
		protected boolean onRecordEnabled(View view, boolean enabled) {
			VideoRecordingTask.RecordParam param = getRecordParam();
			if (param == null) {
				Toast.makeText(MonitorActivity.this, R.string.NotGettingMediaInformation, Toast.LENGTH_SHORT).show();
				return false;
			}

			if (enabled) {
				try {
					File dir = Paths.getRecordingDirectory(getContext(), R.string.app_suffix, mPeer.getPeerId());
					if (dir != null) {
						// Below 100,000,000 free bytes, a warning appears first, and OK retries
						// with isStorageTips set so the warning is skipped. Below 20,000,000
						// bytes, recording is refused outright.
						if (dir.getFreeSpace() < 100000000 && !isStorageTips) {
							new AlertDialog.Builder(MonitorActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Warning)
									.setMessage(MonitorActivity.this.getString(R.string.RecordingLessSpace)).setCancelable(false)
									.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											isStorageTips = true;
											onRecordEnabled(view, true);
										}
									}).setNegativeButton(R.string.Cancel, null).show();
							return false;
						} else {
							isStorageTips = false;
							if (dir.getFreeSpace() < 20000000) {
								Toast.makeText(getContext(), R.string.RecordingNotEnough, Toast.LENGTH_SHORT).show();
								return false;
							}
							// The file goes in the peer's recording directory, with a
							// timestamp-based mp4 name.
							mRecordFile = new File(dir, Paths.getFormattedName(null, "mp4", System.currentTimeMillis()));
							param.setPath(mRecordFile.getAbsolutePath());
							mVideoRecordingTask = VideoRecordingTask.createNewTask();
							mVideoRecordingTask.open(param);
							startRecordingTimer();
							return true;
						}
					} else {
						Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
						return false;
					}
				} catch (VideoRecordingTask.VideoRecordingTaskException e) {
					// Releases the task and clears mRecordFile before the error dialog shows the
					// failure code.
					stopVideoRecording();
					int errorCode = e.getCode();
					new AlertDialog.Builder(MonitorActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error)
							.setMessage(MonitorActivity.this.getString(R.string.RecordingFail) + " " + errorCode).setCancelable(false)
							.setPositiveButton(R.string.OK, null).show();
					return false;
				}
			} else {
				stopVideoRecording();
			}

			return true;
		}

		/**
		 * Called by TerminateTask so a running recording is closed before the connection ends.
		 */
		public void release() {
			stopVideoRecording();
		}
	}

	/**
	 * Tells OSDHandler after each frame is drawn on the surface.
	 */
	private class IStreamView extends StreamView {

		public IStreamView(Context context) {
			super(context);
		}

		@Override
		protected void onDrawImage(SurfaceHolder holder) {
			super.onDrawImage(holder);
			if (mOSDHandler != null)
				mOSDHandler.drawnScreen();
		}
	}

	public void onButtonClickByExit(View view) {
		terminateConnection(true);
	}

	@Override
	public void onBackPressed() {
		terminateConnection(true);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android requires requestFeature to be called before setContentView; here it also comes
		// before super.onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		Intent intent = getIntent();
		mPeer = intent.getParcelableExtra("peer");
		mLineId = intent.getIntExtra("line.id", Integer.MIN_VALUE);
		Log.d(TAG,"mLineId = "+mLineId);
		mIsPlayBack = intent.getBooleanExtra("mode", false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.monitor);
		mMonitorDisplay = (FrameLayout) findViewById(R.id.monitor_display);

		mInfoNetwork = (TextView) findViewById(R.id.monitor_info_network);
		mInfoVcodec = (TextView) findViewById(R.id.monitor_info_vcodec);
		mInfoAcodec = (TextView) findViewById(R.id.monitor_info_acodec);
		mInfoResolution = (TextView) findViewById(R.id.monitor_info_resolution);
		mInfoSampleRate = (TextView) findViewById(R.id.monitor_info_sample_rate);
		mInfoFps = (TextView) findViewById(R.id.monitor_info_fps);
		mInfoBitRate = (TextView) findViewById(R.id.monitor_info_bitrate);

		invisibleInfoView();

		// The stream view is added first so the controller overlay, anchored top-start and present
		// only in live mode, draws above it.
		mStreamView = new IStreamView(this);
		mMonitorDisplay.addView(mStreamView);

		// start controller
		mMonitorController = new IMonitorController(this);
		if (!mIsPlayBack) {
			mMonitorDisplay.addView(mMonitorController.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
		}

		// The decoder is a shared singleton that is initialized only if needed; the callbacks are
		// added before startProcess so decoded output has a receiver from the start.
		mMediaDecoder = MediaDecoder.getInstance();
		mMediaDecodeCallback = new MediaDecodeCallback();
		if (!mMediaDecoder.isInitialize()) {
			mMediaDecoder.initialize(false);
		}
		mMediaDecoder.addVideoDecodeCallback(mMediaDecodeCallback);
		mMediaDecoder.addAudioDecodeCallback(mMediaDecodeCallback);
		// media play start
		mMediaDecoder.startProcess();

		mC2CProcess = C2CProcess.getInstance();

		// media receiver
		mC2CProcess.setMediaStreamCallback(new MediaReceivedCallback());

		// connection is terminated
		mTerminateMessageCallback = new TerminateMessageCallback();
		mC2CProcess.addProtocolMessageCallback(mTerminateMessageCallback, new int[] {
				15, 16 });

		// The transmission mode of the line is shown in the network info view.
		int transMode = mC2CProcess.queryTransmissionMode(mLineId);

		mOSDHandler = new OSDHandler();
		mOSDHandler.postNetwork(mInfoNetwork, transMode);
		mOSDHandler.startPostFpsInPeriod(mInfoFps);
		mOSDHandler.startPostBitRateInPeriod(mInfoBitRate);

		mOSDHandler.postSetVisibility(new TextView[] { mInfoNetwork, mInfoFps,
				mInfoBitRate }, TextView.VISIBLE);
		// Set last, so media callbacks do nothing until the views, decoder and OSD above exist.
		mConnectStatus = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground always ends the session, and TerminateTask then finishes the
		// activity.
		terminateConnection(true);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a microphone wait dialog that is still showing when the activity is destroyed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();

		mOSDHandler.stopPostBitRateInPeriod();
		mOSDHandler.stopPostFpsInPeriod();
		// Once this is null, late media callbacks return early because they check mOSDHandler.
		mOSDHandler = null;

		mC2CProcess.setMediaStreamCallback(null);
		mC2CProcess.removeProtocolMessageCallback(mTerminateMessageCallback);
		mTerminateMessageCallback = null;
		mC2CProcess = null;

		// release video decoder
		if (mMediaDecoder.isStarted()) {
			mMediaDecoder.stopProcess();
		}
		if (mMediaDecoder.isInitialize()) {
			mMediaDecoder.removeVideoDecodeCallback(mMediaDecodeCallback);
			mMediaDecoder.removeAudioDecodeCallback(mMediaDecodeCallback);

			mMediaDecoder.release();
		}
		mMediaDecodeCallback = null;
		mMediaDecoder = null;

		// release audio stream resources
		if (mPhoneAudio != null) {
			mPhoneAudio.stopSession();
			mPhoneAudio = null;
		}
	}
}
