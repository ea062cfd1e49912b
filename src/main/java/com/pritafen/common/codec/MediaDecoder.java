/*
 * Process-wide singleton that feeds encoded video and audio frames to the VideoCodec and
 * AudioCodec singletons and relays decoded output to registered listeners. initialize must come
 * first, then startProcess on the main thread, then the put methods; stopProcess and release undo
 * these, and each step throws RuntimeException when called out of order. Unless direct decoding is
 * chosen, the put methods only enqueue frames, and one worker thread per media type drains its
 * queue into the codec. Decoded frames return through a MediaCallback, and start and stop
 * notifications are posted to the main thread through a Handler.
 */
package com.pritafen.common.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvevia.codec.AudioCallback;
import com.norvevia.codec.AudioCodec;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoCodec;

import java.util.concurrent.CopyOnWriteArraySet;

public final class MediaDecoder  {

	private static final String TAG = MediaDecoder.class.getSimpleName();
	
	private static MediaDecoder mMediaDecoder = null;
	
	public static final int MIN_VIDEO_QUEUE_SIZE = 1;
	public static final int MAX_VIDEO_QUEUE_SIZE = 255;
	public static final int MIN_AUDIO_QUEUE_SIZE = 1;
	public static final int MAX_AUDIO_QUEUE_SIZE = 255;
	/**
	 * When true, the put methods decode on the caller's thread and bypass the queues, although the
	 * queues and worker threads are still created and started.
	 */
	private boolean mDirectDecode;
	
	private boolean mInitialized = false;
	private boolean mStarted = false;
	
	private IVideoQueue mEncodedVideoQueue = null;
	private IAudioQueue mEncodedAudioQueue = null;
	
	/**
	 * Created in initialize and nulled in release; copy-on-write so the decode callbacks can
	 * iterate while listeners are added or removed from other threads.
	 */
	private CopyOnWriteArraySet<VideoDecodeCallback> mVideoDecodeCallbackSet = null;
	private CopyOnWriteArraySet<AudioDecodeCallback> mAudioDecodeCallbackSet = null;
	
	private VideoCodec mVideoCodec = null;
	private AudioCodec mAudioCodec = null;

	private VideoQueueProcess mVideoQueueProcess = null;
	private AudioQueueProcess mAudioQueueProcess = null;
	
	private MediaProcessHandler mHandler = null;
	private MediaCallback mMediaCallback = null;
	
	private MediaDecodeState mMediaDecodeState = null;
	
	private MediaDecoder() {
	}
	
	public static MediaDecoder getInstance() {
		if (mMediaDecoder == null) {
			mMediaDecoder = new MediaDecoder();
		}
		return mMediaDecoder;
	}
	
	public void setMediaStateCallback(MediaDecodeState callback) {
		mMediaDecodeState = callback;
	}
	
	/**
	 * Throws before initialize because the listener set does not exist yet; a null listener is
	 * rejected with false, and adding one already present also returns false.
	 */
	public boolean addVideoDecodeCallback(VideoDecodeCallback callback) throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}
		
		if (callback == null)
			return false;
		
		return mVideoDecodeCallbackSet.add(callback);
	}
	
	public boolean removeVideoDecodeCallback(VideoDecodeCallback callback) 	{
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}
		
		if (callback == null)
			return false;
		
		return mVideoDecodeCallbackSet.remove(callback);
	}
	
	public boolean addAudioDecodeCallback(AudioDecodeCallback callback) {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}
		
		if (callback == null)
			return false;
		
		return mAudioDecodeCallbackSet.add(callback);
	}
	
	public boolean removeAudioDecodeCallback(AudioDecodeCallback callback) {
		if (!mInitialized) {
			throw new RuntimeException("not initialize decoder");
		}
		
		if (callback == null)
			return false;
		
		return mAudioDecodeCallbackSet.remove(callback);
	}
	
	public boolean isDirectDecode() {
		return mDirectDecode;
	}
	
	public synchronized boolean isInitialize() {
		return mInitialized;
	}
	
	public synchronized boolean isStarted() {
		return mStarted;
	}
	
	/**
	 * Creates both queues at the maximum capacity of 255, the listener sets and the codecs;
	 * calling it twice without release throws, and the direct-decode choice holds until release.
	 */
	public synchronized void initialize(boolean directDecode) throws RuntimeException {
		if (mInitialized) {
			throw new RuntimeException("already initialize the decoder");
		}
		
		mEncodedVideoQueue = new IVideoQueue(MediaDecoder.MAX_VIDEO_QUEUE_SIZE);
		mEncodedAudioQueue = new IAudioQueue(MediaDecoder.MAX_AUDIO_QUEUE_SIZE);
		
		mVideoDecodeCallbackSet = new CopyOnWriteArraySet<VideoDecodeCallback>();
		mAudioDecodeCallbackSet = new CopyOnWriteArraySet<AudioDecodeCallback>();
		
		mVideoCodec = VideoCodec.getInstance();
		mVideoCodec.initial();
				
		mAudioCodec = AudioCodec.getInstacne();
		mAudioCodec.initial();
		
		mDirectDecode = directDecode;
		
		mInitialized = true;
	}
	
	/**
	 * Stops processing first if running, so the worker threads are ended before the queues they
	 * take from are cleared and nulled; afterwards initialize may be called again.
	 */
	public synchronized void release() throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}
		
		if (mStarted) {
			stopProcess();
		}
		
		mEncodedVideoQueue.clear();
		mEncodedVideoQueue = null;
		
		mEncodedAudioQueue.clear();
		mEncodedAudioQueue = null;
		
		mVideoDecodeCallbackSet.clear();
		mAudioDecodeCallbackSet.clear();
		
		mVideoDecodeCallbackSet = null;
		mAudioDecodeCallbackSet = null;
		
		mVideoCodec.release();
		mVideoCodec = null;
		
		mAudioCodec.release();
		mAudioCodec = null;
		
		System.gc();
		
		mInitialized = false;
	}
	
	public synchronized void startProcess() throws RuntimeException {
		// The Handler created below binds to the current thread's Looper, so this check makes
		// onProcessStart and onProcessStop run on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("must be running on main thread");
		}
		
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}
		
		if (mStarted) {
			throw new RuntimeException("already started the decoder");
		}
		
		// A fresh MediaCallback per start resets the first-frame flags, so the first frame decoded
		// after a restart is reported as a first frame again.
		mMediaCallback = new MediaCallback();
		mVideoCodec.setVideoCallback(mMediaCallback);
		mAudioCodec.setAudioCallback(mMediaCallback);
		
		mVideoQueueProcess = new VideoQueueProcess("VIDEO");
		mVideoQueueProcess.start();
		
		mAudioQueueProcess = new AudioQueueProcess("AUDIO");
		mAudioQueueProcess.start();
		
		// onProcessStart is posted rather than called, so it runs after this method has returned
		// and mStarted is already true.
		mHandler = new MediaProcessHandler();
		Message msg = mHandler.obtainMessage();
		msg.what = MediaProcessHandler.CALL_START_METHOD;
		msg.obj = mMediaDecodeState;
		mHandler.sendMessage(msg);
		
		mStarted = true;
	}
	
	public synchronized void stopProcess() {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}
		
		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}
		
		// Detaching both codec callbacks first stops decoded output from reaching listeners while
		// the worker threads wind down.
		mVideoCodec.setVideoCallback(mMediaCallback = null);
		mAudioCodec.setAudioCallback(null);
		
		// interrupt() wakes a worker blocked in take so it leaves its loop through the
		// InterruptedException; the flag also ends the loop at its next check.
		mVideoQueueProcess.interrupt();
		mVideoQueueProcess.interrupt = true;
		mAudioQueueProcess.interrupt();
		mAudioQueueProcess.interrupt = true;
		
		// Waits until both workers have ended; if this thread is interrupted while waiting, the
		// thread name is logged and any remaining join is skipped, but both references are still
		// cleared.
		Thread th = null;
		try {
			th = mVideoQueueProcess;
			th.join();
			
			th = mAudioQueueProcess;
			th.join();
		}
		catch (InterruptedException e) {
			Log.w(TAG, "wait thread break error (" + th.getName() + ")");
		}
		mVideoQueueProcess = null;
		mAudioQueueProcess = null;
		
		// Uses the handler made in startProcess, so onProcessStop is delivered on the main thread
		// even when stopProcess is called from elsewhere; a new handler is made on the next start.
		Message msg = mHandler.obtainMessage();
		msg.what = MediaProcessHandler.CALL_STOP_METHOD;
		msg.obj = mMediaDecodeState;
		mHandler.sendMessage(msg);
		
		mHandler = null;
		
		mStarted = false;
	}
	
	
	/**
	 * Returns dataLen when the frame is queued, or its negative when the queue is full, e.g. a
	 * 1200-byte frame that cannot be queued returns -1200. In direct mode the codec's decode
	 * result is returned unchanged, and the codec takes frameType before timestamp, unlike this
	 * method's order.
	 */
	public int putVideoFrameDecode(byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the decoder");
		}
		
		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}
		
		if (data == null) {
			throw new RuntimeException("video data is null");
		}
		
		if (dataLen < 1) {
			throw new RuntimeException("video data length is abnormal (" + dataLen + ")");
		}
		
		if (mDirectDecode) {
			return mVideoCodec.decode(data, dataLen, payloadType, frameType, timestamp, frameSeq, frameRate);
		}
		else {
			try {
				// The queued frame refers to the caller's array itself, not a copy of it.
				mEncodedVideoQueue.add(data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
			} catch (IllegalStateException e) {
				Log.e(TAG, "video frame queue is full, can not add the new frame, frameId = " + frameSeq);	
				dataLen = -dataLen;
			}
		}
		
		return dataLen;
	}

	/**
	 * Same contract as putVideoFrameDecode: dataLen on enqueue, -dataLen when the audio queue is
	 * full, or the codec's own result in direct mode.
	 */
	public int putAudioFrameDecode(byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) throws RuntimeException {
		if (!mInitialized) {
			throw new RuntimeException("not initialize the deocder");
		}
		
		if (!mStarted) {
			throw new RuntimeException("not started the decoder");
		}
		
		if (data == null) {
			throw new RuntimeException("audio data is null");
		}
		
		if (dataLen < 1) {
			throw new RuntimeException("audio data length is abnormal (" + dataLen + ")");
		}
		
		if (mDirectDecode) {
			return mAudioCodec.decode(data, dataLen, payloadType, timestamp , frameSeq);
		}
		else {
			try {
				mEncodedAudioQueue.add(data, dataLen, payloadType, timestamp, frameSeq);
			} catch (IllegalStateException e) {
				Log.e(TAG, "video frame queue is full, can not add the new frame, frameId = " + frameSeq);
				dataLen = -dataLen;
			}
		}
		
		return dataLen;
	}
	
	public static interface VideoDecodeCallback {
		public void onFirstFrameDecoded(byte[] data, int dataLen, int width, int height);
		public void onVideoDecoded(byte[] data, int dataLen, int width, int height);
	}

	public static interface AudioDecodeCallback {
		public void onFirstFrameDecoded(short[] data, int dataLen, int timestamp, int sampleRate, int channelCount);
		public void onAudioDecoded(short[] data, int dataLen, int timestamp, int sampleRate, int channelCount);
	}
	
	public static interface MediaDecodeState {
		public void onProcessStart();
		public void onProcessStop();
	}
	
	/**
	 * Static, so it holds no reference to the decoder; it only forwards to the MediaDecodeState
	 * carried in msg.obj and does nothing when no state callback was set.
	 */
	private static class MediaProcessHandler extends Handler {
		
		static final int CALL_START_METHOD = 0x01;
		static final int CALL_STOP_METHOD = 0x02;
		
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			
			MediaDecodeState callback = (MediaDecodeState) msg.obj;
			
			if (MediaProcessHandler.CALL_START_METHOD == what) {
				if (callback != null) {
					callback.onProcessStart();
				}
			}
			else if (MediaProcessHandler.CALL_STOP_METHOD == what) {
				if (callback != null) {
					callback.onProcessStop();
				}
			}
		}
	}
	
	/**
	 * Receives decoded output from both codecs and relays each frame to every registered listener,
	 * dropping frames once processing has stopped or the decoder has been released.
	 */
	private class MediaCallback implements VideoCallback, AudioCallback {
		
		private boolean firstVideoFrameArrival = false;
		private boolean firstAudioFrameArrival = false;
		
		@Override
		public void onVideoDecoded(byte[] data, int dataLen, int width,
				int height, int requestInitial) {
			
			if (mVideoDecodeCallbackSet == null || !mStarted)
				return;
			
			// The flag is set after the first listener is called, so for the very first frame only
			// the first listener in iteration order gets onFirstFrameDecoded and any others get
			// onVideoDecoded.
			for (VideoDecodeCallback callback : mVideoDecodeCallbackSet) {
				if (!firstVideoFrameArrival) {
					callback.onFirstFrameDecoded(data, dataLen, width, height);
					firstVideoFrameArrival = true;
				}
				else {
					callback.onVideoDecoded(data, dataLen, width, height);
				}
			}
		}

		@Override
		public void onAudioDecoded(short[] data, int dataLen,
				int timestamp, int sampleRate, int channelCount) {
			
			if (mAudioDecodeCallbackSet == null || !mStarted)
				return;
			
			// Same first-frame rule as video: for the first audio frame only the first listener
			// iterated receives onFirstFrameDecoded.
			for (AudioDecodeCallback callback : mAudioDecodeCallbackSet) {
				if (!firstAudioFrameArrival) {
					callback.onFirstFrameDecoded(data, dataLen, timestamp, sampleRate, channelCount);
					firstAudioFrameArrival = true;
				}
				else {
					callback.onAudioDecoded(data, dataLen, timestamp, sampleRate, channelCount);
				}
			}
		}
	}
	
	/**
	 * Consumer thread that decodes queued video frames one at a time in arrival order; a failed
	 * decode is logged and the loop continues with the next frame.
	 */
	private class VideoQueueProcess extends Thread {

		boolean interrupt;

		public VideoQueueProcess(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			// Reset on entry; the loop also ends once the thread is interrupted, which stopProcess
			// does before setting this flag.
			interrupt = false;
			while (!interrupt && !isInterrupted()) {
				try {
					boolean decodeOk = mEncodedVideoQueue.take();
					if (!decodeOk) {
						Log.e(TAG, "video frame decode fail");
					}
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Audio counterpart of VideoQueueProcess, draining mEncodedAudioQueue into the audio codec.
	 */
	private class AudioQueueProcess extends Thread {

		boolean interrupt;

		public AudioQueueProcess(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			interrupt = false;
			while (!interrupt && !isInterrupted()) {
				try {
					boolean decodeOk = mEncodedAudioQueue.take();
					if (!decodeOk) {
						Log.e(TAG, "audio frame decode fail");
					}
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Binds the generic video queue to this decoder's codec: a negative decode result counts as
	 * failure, and zero or more counts as success.
	 */
	private class IVideoQueue extends VideoFrameQueue {

		public IVideoQueue(int capacity) {
			super(capacity);
		}

		@Override
		protected boolean onTake(byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) {
			int ret = mVideoCodec.decode(data, dataLen, payloadType, frameType, timestamp, frameSeq, frameRate);
			return (ret >= 0);
		}
	}

	/**
	 * Audio counterpart of IVideoQueue, with the same rule that a negative codec result means
	 * failure.
	 */
	private class IAudioQueue extends AudioFrameQueue {

		public IAudioQueue(int capacity) {
			super(capacity);
		}

		@Override
		protected boolean onTake(byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) {
			int ret = mAudioCodec.decode(data, dataLen, payloadType, timestamp, frameSeq);
			return (ret >= 0);
		}
	}
}
