/*
 * Records audio and video into MP4 files through one shared MP4 container library context, with at
 * most MAX_TASK_SIZE tasks alive at once. createNewTask claims a free record line and initializes
 * the encoder on first use. open validates a RecordParam, creates the file and starts a writer
 * thread. writeVideo and writeAudio queue frames, and the writer thread drains them into the
 * library. close stops that thread and finishes the file, and releaseTask frees the line and
 * releases the encoder once no task remains; the static context and task set are shared by all
 * tasks.
 */
package com.pritafen.easyipbattery.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.ntilmpeg.mp4.MP4AudioInfo;
import com.norvevia.ntilmpeg.mp4.MP4Context;
import com.norvevia.ntilmpeg.mp4.MP4VideoInfo;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 
 * 视频录像管理类，该类不是线程安全的，需要进行同步控制<br>
 * 
 */
public class VideoRecordingTask {
	/**
	 * Bound on queued frames per task; once 512 entries are waiting, writeVideo and writeAudio
	 * return false instead of blocking.
	 */
	public static final int MAX_QUEUE_SIZE = 512;	
	/**
	 * Also passed to encoderInit as the number of record lines, so line indices run from 0 to
	 * MAX_TASK_SIZE - 1.
	 */
	public static final int MAX_TASK_SIZE = 1;	
	private static final String TAG = VideoRecordingTask.class.getSimpleName();
	/**
	 * Created with the first task and released with the last one, so it is null whenever no task
	 * exists or initialization failed.
	 */
	private static MP4Context mMP4Context;
	/**
	 * Live tasks; VideoRecordingTask does not override equals, so membership is by instance.
	 */
	private static HashSet<VideoRecordingTask> mVideoRecordingTaskSet = new HashSet<VideoRecordingTask>();
	
	public static class VideoRecordingTaskException extends Exception {
		private static final long serialVersionUID = -6926841274209052029L;
		/**
		 * Negative code naming the check that failed, such as -7005 for an unsupported video
		 * codec.
		 */
		private int code;
		
		public int getCode() {
			return code;
		}
		
		public VideoRecordingTaskException(String detailMessage, int code) {
			super(detailMessage);
			this.code = code;
		}
	}
	
	public static VideoRecordingTask createNewTask() throws VideoRecordingTaskException {
		VideoRecordingTask task = null;
		
		// With MAX_TASK_SIZE of 1, a second call before releaseTask fails here.
		if (mVideoRecordingTaskSet.size() == MAX_TASK_SIZE) {
			String errorMsg = "task already full, max task size (" + MAX_TASK_SIZE + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7001);
		}
		
		int recordLine = 0;
		
		// pick the first record line not used by an existing task
		for (int i = 0; i < MAX_TASK_SIZE; ++i) {
			boolean used = false;
			
			for (VideoRecordingTask t : mVideoRecordingTaskSet) {
				if (t.mRecordLine == i) { used = true; }
			}
			
			if (!used) { recordLine = i; break; }
		}
		
		task = new VideoRecordingTask(recordLine);
		
		if (!mVideoRecordingTaskSet.add(task)) {
			String errorMsg = "add task to queue fail!";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7003);
		}
		
		// The encoder is set up lazily, so no library resources are held while no task exists.
		if (mMP4Context == null) {
			mMP4Context = MP4Context.getInstance();
			
			int ret = mMP4Context.encoderInit(MAX_TASK_SIZE);
			
			if (ret < 0) {
				// Roll back both the context and the task so that a later call retries from a
				// clean state.
				mMP4Context = null;
				mVideoRecordingTaskSet.remove(task);
				String errorMsg = "MP4 container library encoder initialize fail (" + ret + ")";
				Log.e(TAG, errorMsg);
				throw new VideoRecordingTaskException(errorMsg, -7004);
			}
		}
		
		Log.d(TAG, "task created");	
		return task;
	}
	
	public static boolean releaseTask(VideoRecordingTask task) {
		boolean ret = false;
		
		if (mVideoRecordingTaskSet.remove(task)) {
			ret = true;
			
			// An open task is closed first so that its writer thread stops and its file is
			// finished before the encoder can be released below.
			if (task.mRecordParam != null) {
				Log.w(TAG, "task is not close, to do close the task");	
				task.close();
			}
			
			if (mVideoRecordingTaskSet.size() == 0 && mMP4Context != null) {
				mMP4Context.encoderRelease();
				mMP4Context = null;
			}
			
			Log.d(TAG, "task released");
		} else {
			String errorMsg = "task not found";
			Log.w(TAG, errorMsg);
		}
		
		return ret;
	}
	
	/**
	 * Recording settings checked by open. Every numeric field starts at Integer.MIN_VALUE, so an
	 * unset value fails open's codec or range checks; an unset width, for example, raises -7006.
	 */
	public static class RecordParam implements Parcelable {
		public static final int CODEC_MPEG4 = 3;
		public static final int CODEC_AVC = 1;
		public static final int CODEC_AAC = 10;
		public static final int CODEC_PCM = 11;
		
		private String mPath = "";
		private int mVcodec = Integer.MIN_VALUE;
		private int mWidth = Integer.MIN_VALUE;
		private int mHeight = Integer.MIN_VALUE;
		private int mFps = Integer.MIN_VALUE;
		private int mAcodec = Integer.MIN_VALUE;
		private int mSampleRate = Integer.MIN_VALUE;
		private int mChannelCount = Integer.MIN_VALUE;
	
		public String getPath() {
			return mPath;
		}

		public void setPath(String path) {
			// Null is mapped to an empty path, which open then rejects with -7013.
			this.mPath = path == null ? "" : path;
		}

		public int getVideoCodec() {
			return mVcodec;
		}

		public void setVideoCode(int vcodecNo) {
			this.mVcodec = vcodecNo;
		}

		public int getVideoWidth() {
			return mWidth;
		}

		public void setVideoWidth(int vwidth) {
			this.mWidth = vwidth;
		}

		public int getVideoHeight() {
			return mHeight;
		}

		public void setVideoHeight(int vheight) {
			this.mHeight = vheight;
		}

		public int getVideoFps() {
			return mFps;
		}

		public void setVideoFps(int vfps) {
			this.mFps = vfps;
		}

		public int getAudioCodec() {
			return mAcodec;
		}

		public void setAudioCodec(int acodecNo) {
			this.mAcodec = acodecNo;
		}

		public int getAudioSampleRate() {
			return mSampleRate;
		}

		public void setAudioSampleRate(int asampleRate) {
			this.mSampleRate = asampleRate;
		}

		public int getAudioChannelCount() {
			return mChannelCount;
		}

		public void setAudioChannelCount(int aChannelCnt) {
			this.mChannelCount = aChannelCnt;
		}
	
		@Override
		public int describeContents() {
			return 0;
		}
	
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.mPath);
			dest.writeInt(this.mVcodec);
			dest.writeInt(this.mWidth);
			dest.writeInt(mHeight);
			dest.writeInt(mFps);
			dest.writeInt(mAcodec);
			dest.writeInt(mSampleRate);
			dest.writeInt(mChannelCount);
		}
		
		public static final Parcelable.Creator<RecordParam> CREATOR = new Parcelable.Creator<RecordParam>() {

			@Override
			public RecordParam[] newArray(int size) {
				return new RecordParam[size];
			}

			@Override
			public RecordParam createFromParcel(Parcel source) {
				RecordParam rp = new RecordParam();
				rp.mPath = source.readString();
				rp.mVcodec = source.readInt();
				rp.mWidth = source.readInt();
				rp.mHeight = source.readInt();
				rp.mFps = source.readInt();
				rp.mAcodec = source.readInt();
				rp.mSampleRate = source.readInt();
				rp.mChannelCount = source.readInt();
				
				return rp;
			}
		};
	}
	
	/**
	 * Index of this task's slot in the library, passed to every createFile, write and writeDone
	 * call.
	 */
	private int mRecordLine;
	/**
	 * Non-null exactly while the task is open; writeVideo and writeAudio take their codec tags
	 * from it.
	 */
	private RecordParam mRecordParam;	
	private WriteDataTask mWriteDataTask;
	/**
	 * Hands frames from callers to the writer thread. Keys 0 to 4 of each entry hold the codec,
	 * data, length, timestamp and, for video only, the key-frame flag.
	 */
	private ArrayBlockingQueue<SparseArray<Object>> mQueue;
	
	private VideoRecordingTask(int lineNo) {
		this.mRecordLine = lineNo;
		mQueue = new ArrayBlockingQueue<SparseArray<Object>>(MAX_QUEUE_SIZE);
	}
	
	public synchronized boolean isOpen() {
		return (mRecordParam != null);
	}
	
	/**
	 * Checks run in order and the first failure throws with its own code, leaving the task closed.
	 */
	public synchronized void open(@NonNull RecordParam recordParam)
	    throws VideoRecordingTaskException {		
		if (recordParam == null) {
			String errorMsg = "record parameter is null";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7000);
		}
		
		String path = recordParam.mPath;
		int vcodecNo = recordParam.mVcodec;
		int vwidth = recordParam.mWidth;
		int vheight = recordParam.mHeight;
		int vfps = recordParam.mFps;
		int acodecNo = recordParam.mAcodec;
		int aSampleRate = recordParam.mSampleRate;
		int aChannelCount = recordParam.mChannelCount;
		
		if (path.isEmpty()) {
			String errorMsg = "path is empty";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7013);
		}
		
		if (RecordParam.CODEC_AVC == vcodecNo || 
			RecordParam.CODEC_MPEG4 == vcodecNo) {
			;
		} else {
			String errorMsg = "video codec is not supported (" + vcodecNo + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7005);
		}
		
		if (vwidth <= 0) {
			String errorMsg = "video width is zero or negative (" + vwidth + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7006);
		}
		
		if (vheight <= 0) {
			String errorMsg = "video height is zero or negative (" + vheight + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7007);
		}
		
		if (vfps <= 0) {
			String errorMsg = "video fps is zero or negative (" + vfps + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7008);
		}
		
		if (RecordParam.CODEC_AAC == acodecNo || 
			RecordParam.CODEC_PCM == acodecNo) {
			;
		} else {
			String errorMsg = "audio codec is not supported (" + acodecNo + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7010);
		}
		
		if (aSampleRate <= 0) {
			String errorMsg = "audio sample rate is zero or negative (" + aSampleRate + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7011);
		}
		
		if (aChannelCount <= 0 || aChannelCount > 2) {
			String errorMsg = "audio channel count is zero or negative or over 2 (" + aChannelCount + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7012);
		}
		
		MP4VideoInfo vInfo = new MP4VideoInfo(vcodecNo, vwidth, vheight, vfps);
		// Audio is always described as 16-bit samples; only the codec, rate and channel count come
		// from the caller.
		MP4AudioInfo aInfo = new MP4AudioInfo(acodecNo, aSampleRate, MP4AudioInfo.SAMPLE_SIZE_16_BITS, aChannelCount);
		int ret = mMP4Context.createFile(mRecordLine, path, vInfo, aInfo);
		
		if (ret < 0) {
			String errorMsg = "mp4 container library create file fail (" + ret + ")";
			Log.e(TAG, errorMsg);
			throw new VideoRecordingTaskException(errorMsg, -7009);
		}
		
		// The writer thread starts before mRecordParam is set, so writes are accepted only once a
		// consumer is running.
		mWriteDataTask = new WriteDataTask();
		mWriteDataTask.start();
		
		mRecordParam = recordParam;
	}
	
	/**
	 * Returns false only when the task is not open; a writeDone failure is logged, but the method
	 * still returns true.
	 */
	public synchronized boolean close() {
		 boolean ret = true;
		 
		 if (!isOpen()) {
			 String errorMsg = "not open, can not close";
			 Log.e(TAG, errorMsg);
			 ret = false;
		 } else {
			 // Setting the flag and interrupting makes the writer leave its loop, either at the
			 // loop test or by breaking out of a blocked take.
			 mWriteDataTask.mInterrupted = true;
			 mWriteDataTask.interrupt();
			 try {
				 // Waits at most five seconds for the writer to stop.
				 mWriteDataTask.join(5000);
			 } catch (InterruptedException iex) {
				 Log.w(TAG, "join write data task interrupted!");
			 }

			 // Finishes the file once the writer thread has been asked to stop and has been
			 // joined.
			 int doneRet = mMP4Context.writeDone(mRecordLine);
			 
			 if (doneRet < 0) {
				 String errorMsg = "mp4 container library write done fail (" + doneRet + ")";
				 Log.e(TAG, errorMsg);
			 }
			 
			 // Frames the writer never took are dropped rather than written after writeDone.
			 mQueue.clear();
			 mRecordParam = null;
		 }
		 
		 return ret;
	}
	
	/**
	 * Non-blocking: returns false when the task is not open or the queue already holds
	 * MAX_QUEUE_SIZE entries. The data array is queued by reference, so later changes the caller
	 * makes to it reach the writer thread.
	 */
	public boolean writeVideo(byte[] data, int dataLen, int timestamp, boolean keyFrame) {
		boolean ret = false;
		
		if (mRecordParam == null) {
			Log.w(TAG, "not call open api");
		} else {
			SparseArray<Object> entry = new SparseArray<Object>(4);
			// The codec tag lets the writer thread choose the library call without reading
			// mRecordParam.
			entry.put(0, mRecordParam.mVcodec);
			entry.put(1, data);
			entry.put(2, dataLen);
			entry.put(3, timestamp);
			entry.put(4, keyFrame);
			
			ret = mQueue.offer(entry);
			
			if (!ret) { Log.w(TAG, "write video data fail, queue full"); }
		}
		
		return ret;
	}	
	
	public boolean writeAudio(byte[] data, int dataLen, int timestamp) {
		boolean ret = false;
		
		if (mRecordParam == null) {
			Log.w(TAG, "not call open api");
		} else {
			SparseArray<Object> entry = new SparseArray<Object>(4);
			// The tag is AAC or PCM, both accepted by open. Audio entries have no key 4, and the
			// writer never reads one for these codecs.
			entry.put(0, mRecordParam.mAcodec);
			entry.put(1, data);
			entry.put(2, dataLen);
			entry.put(3, timestamp);
			
			ret = mQueue.offer(entry);
			
			if (!ret) { Log.w(TAG, "write audio data fail, queue full"); }
		}
		
		return ret;
	}	
	
	/**
	 * The only consumer of mQueue for one open session; open creates a new instance each time.
	 */
	private class WriteDataTask extends Thread {
		private boolean mInterrupted;
		private boolean mMPEG4VolHeaderWriten;
		
		public void run() {
			// Per-session state is reset here, so every open needs a fresh MPEG-4 key frame before
			// any frames are written.
			this.mInterrupted = false;
			mMPEG4VolHeaderWriten = false;
			
			while (!mInterrupted || !isInterrupted()) {
				SparseArray<Object> entry = null;
				
				try {
					// Blocks until a frame arrives; an interrupt from close ends the loop.
					entry = mQueue.take();
				} catch (InterruptedException e) {
					break;
				}
				
				// These casts match the boxed types put by writeVideo and writeAudio.
				int codec = (Integer) entry.get(0);
				byte[] data = (byte[]) entry.get(1);
				int dataLen = (Integer) entry.get(2);
				int timestamp = (Integer) entry.get(3);
				
				// Library failures are only logged, and the loop keeps consuming, so one bad frame
				// does not stop recording.
				if (RecordParam.CODEC_AVC == codec) {
					boolean keyFrame = (Boolean) entry.get(4);
					int ret = mMP4Context.writeH264(mRecordLine, data, dataLen, timestamp, keyFrame);
					
					if (ret < 0) {
						Log.e(TAG, "mp4 container library write H264 fail (" + ret + ")");
					}
				} else if (RecordParam.CODEC_MPEG4 == codec) {
					boolean keyFrame = (Boolean) entry.get(4); 
					
					if (!mMPEG4VolHeaderWriten && keyFrame) {
						int ret = mMP4Context.writeVOL(mRecordLine, data, dataLen);
						if (ret < 0) {
							Log.e(TAG, "mp4 container library wirte VOL fail");							
						} else {
							mMPEG4VolHeaderWriten = true;
						}
					}
					
					if (mMPEG4VolHeaderWriten) {
						int ret = mMP4Context.writeFrame(mRecordLine, data, dataLen, timestamp, keyFrame);
						if (ret < 0) {
							Log.e(TAG, "mp4 container library write frame fail (" + ret + ")");
						}
					} else {
						Log.w(TAG, "not writen vol header yet");
					}
				} else if (RecordParam.CODEC_AAC == codec) {
					int ret = mMP4Context.writeAdtsAAC(mRecordLine, data, dataLen, timestamp);
					if (ret < 0) {
						Log.e(TAG, "mp4 container library write adts aac fail (" + ret + ")");
					}
				} else if (RecordParam.CODEC_PCM == codec) {
					int ret = mMP4Context.writeAudio(mRecordLine, data, dataLen, timestamp);
					if (ret < 0) {
						Log.e(TAG, "mp4 container library write audio fail (" + ret + ")");
					}
				} else {
					Log.e(TAG, "not supported codec type, can not write data on task! codec(" + codec + ")"); 
				}
			}
		}
	}
}
