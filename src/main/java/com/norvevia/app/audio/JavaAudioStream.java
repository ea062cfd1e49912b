/*
 * Streams 16-bit mono PCM both ways on Android. startStreaming creates and starts an AudioTrack
 * and an AudioRecord at the requested rate, then runs a playback thread and a record thread at
 * urgent-audio priority. write() copies caller data into a single pending playback slot under the
 * object lock. The playback thread takes and clears that slot on each pass, plays the frame or one
 * frame of silence, and calls onPlaybackFinished after real frames. The record thread joins the
 * samples left from its last read to new microphone data, delivers whole frames through
 * onCapureFrame and keeps the rest. Both threads use mCallback with no null check, so it must be
 * set before streaming starts.
 */
package com.norvevia.app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.norvevia.media.AudioStreamException;
import com.norvevia.media.IAudioStream;

import java.util.Arrays;

public class JavaAudioStream implements IAudioStream {

  private static final String TAG = JavaAudioStream.class.getSimpleName();
  private static final boolean DEBUG = false;

  /**
   * The body is empty, so trace calls produce no output.
   */
  private static void trace(String text) {
  }

  /**
   * A one-slot hand-off between write() and the playback thread, guarded by this object's lock; a
   * second write before the thread takes the first replaces it.
   */
  private short[] mPlaybackBuffer = null;
  private short[] mRecordBuffer;
  /**
   * Holds fewer samples than one frame left over from the last read, or null when there are none.
   */
  private short[] mRecordTempBuffer = null;
  private AudioTrack mAudioTrack;
  private AudioRecord mAudioRecord;
  private int mSampleRateInHz;
  private int mFrameSizeInSamples;

  /**
   * Volatile so that the loops see flags cleared by stopStreaming on another thread.
   */
  private volatile boolean mPlaybackLooping;
  private volatile boolean mRecordLooping;
  private Runnable mPlaybackRunnable = new Runnable() {
    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

      while(mPlaybackLooping) {
        int writeSamples = 0;
        short[] frame;
        synchronized (JavaAudioStream.this) {
          // Taking and clearing the slot under the lock means each written frame is played at most
          // once.
          frame = mPlaybackBuffer;
          mPlaybackBuffer = null;
        }

        if (frame == null) {
          trace("mPlaybackRunnable >> playback empty sound");
          // With nothing pending, a silent frame keeps the track fed at a steady rate.
          writeSamples = mAudioTrack.write(emptySound(), 0, mFrameSizeInSamples);
        } else {

          trace("mPlaybackRunnable >> playback sound frame.");

          writeSamples = mAudioTrack.write(frame, 0, frame.length);

          mCallback.onPlaybackFinished();

          trace("mPlaybackRunnable >> playback sound frame. end");
        }


        // Every write must return exactly one frame of samples, so write() data must be
        // mFrameSizeInSamples long; for example, a 320-sample frame with a frame size of 160
        // throws and ends the playback thread.
        if(writeSamples != mFrameSizeInSamples) {
          throw new RuntimeException("playback size wrong. writeSamples=" + writeSamples + " FrameSizeInSamples=" + mFrameSizeInSamples);
        }
      }
    }
  };

  private Thread mPlaybackThread;

  private Runnable mRecordRunnable = new Runnable() {
    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      while(mRecordLooping) {
        int readSamples = mAudioRecord.read(mRecordBuffer, 0, mRecordBuffer.length);

        short[] frameCaptured;

        // Compose the captured frame data
        if (mRecordTempBuffer != null) {
          // Example with a frame size of 160, 40 leftover samples and 160 read: the new array
          // holds 200 samples, with the leftover first.
          frameCaptured = new short[mRecordTempBuffer.length + readSamples];

          System.arraycopy(mRecordTempBuffer, 0, frameCaptured, 0, mRecordTempBuffer.length);

          System.arraycopy(mRecordBuffer, 0,frameCaptured, mRecordTempBuffer.length, readSamples);

          mRecordTempBuffer = null;
        } else {
          frameCaptured = new short[readSamples];
          System.arraycopy(mRecordBuffer, 0, frameCaptured, 0, readSamples);
        }

        // Cut it to the specific size.
        int frameNumber = frameCaptured.length / mFrameSizeInSamples;
        int lastFrameSamples = frameCaptured.length % mFrameSizeInSamples;

        // When the length divides evenly, the leftover stays null, because it was cleared above or
        // never set.
        if (lastFrameSamples > 0) {
          // keep the last(not full frame length) sound sample, compose the audio next time.
          mRecordTempBuffer = Arrays.copyOfRange(frameCaptured, frameCaptured.length - lastFrameSamples, frameCaptured.length);
        }

        for (int i = 0; i < frameNumber; i++) {
          // Each frame is a new array, so the callback may keep it after the loop moves on.
          short[] tmpFrameBuffer = new short[mFrameSizeInSamples];

          System.arraycopy(frameCaptured, mFrameSizeInSamples * i, tmpFrameBuffer, 0, tmpFrameBuffer.length);

          mCallback.onCapureFrame(tmpFrameBuffer);
        }


      }
    }
  };

  private Thread mRecordThread;
  private IAudioStream.AudioStreamCallback mCallback;

  @Override
  public void setCallback(IAudioStream.AudioStreamCallback callback) {
    mCallback = callback;
  }

  @Override
  public void startStreaming(int sampleRateInMilliHz, int frameSizeInSamples) throws AudioStreamException {
    // Integer division turns milli-hertz into hertz, for example 16000000 into 16000, and drops
    // any fraction.
    mSampleRateInHz = sampleRateInMilliHz / 1000;
    // Each read asks for at most one frame of samples.
    mRecordBuffer = new short[frameSizeInSamples];
    mFrameSizeInSamples = frameSizeInSamples;
    // The leftover is cleared so that samples from an earlier session are not put in front of new
    // ones.
    mRecordTempBuffer = null;

    // start playing.
    mAudioTrack = AudioTrackCreate(mSampleRateInHz);
    mAudioTrack.play();
    // Start failures throw RuntimeException, not the declared AudioStreamException.
    if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
      throw new RuntimeException("audio track start playing failed.");
    }

    // start recording.
    mAudioRecord = AudioRecordCreate(mSampleRateInHz);
    mAudioRecord.startRecording();
    if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
      throw new RuntimeException("audio track start playing failed.");
    }

    // start service thread.
    mPlaybackLooping = true;
    mPlaybackThread = new Thread(mPlaybackRunnable);
    mPlaybackThread.start();

    mRecordLooping = true;
    mRecordThread = new Thread(mRecordRunnable);
    mRecordThread.start();
  }

  @Override
  public void stopStreaming() throws AudioStreamException {
    mPlaybackLooping = false;
    mRecordLooping = false;

    // Each join waits until its loop sees the cleared flag and finishes the pass it is in.
    join(mPlaybackThread);
    mPlaybackThread = null;

    join(mRecordThread);
    mRecordThread = null;

    // The track and recorder are released only after both threads have been joined.
    mAudioTrack.release();
    mAudioRecord.release();
  }

  private void join(Thread t) {
    try {
      // An interrupt ends the wait early and is not passed on.
      t.join();
    } catch (InterruptedException e) {

    }
  }

  @Override
  public synchronized void write(short[] audioData, int offset, int length) throws AudioStreamException {
    // clone the audio data.
    trace("write");

    // A new array is allocated on every call, so the caller may reuse audioData at once.
    mPlaybackBuffer = new short[length];
    System.arraycopy(audioData, 0, mPlaybackBuffer, 0, length);

    trace("write end");
  }

  @Override
  public void configureEchoCancellation(int sampleRateInMilliHz, int frameSizeInSamples, int filterSizeInSamples, int bufferNumber) {

  }

  @Override
  public void setEchoCancellationOn(boolean on) {

  }

  @Override
  public boolean isEchoCancellationOn() {
    return false;
  }

  @Override
  public void destroy() {

  }

  private static AudioTrack AudioTrackCreate(int sampleRate) {
    // The track buffer is the platform minimum for mono 16-bit output in streaming mode, on the
    // voice-call stream.
    int minimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

    AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        minimumBufferSize, AudioTrack.MODE_STREAM);

    // Invalid rates or a failed setup surface here as a RuntimeException.
    if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
      throw new RuntimeException("AudioTrack initialize failed");
    }

    return audioTrack;
  }

  private static AudioRecord AudioRecordCreate(int sampleRate){
    int minimumBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,minimumBufferSize);

    if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
    {
      throw new RuntimeException("AudioRecord initialize failed");
    }

    return audioRecord;
  }

  private short[] emptySound() {
    // Each call returns a new frame-length array of zeros, which is one frame of silence.
    short[] r = new short[mFrameSizeInSamples];
    Arrays.fill(r, (short)0);
    return r;
  }


}
