/*
 * startStreaming opens the host recorder and player and then starts a thread that loops while
 * mThread still names it. stopStreaming clears mThread under the lock and joins the thread, so the
 * loop ends on its own and releases both devices. write only swaps the newest frame into an atomic
 * slot, which the loop takes and empties. A frame written twice before the loop reads the slot is
 * therefore replaced.
 */
package com.norvevia.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the vendor's native (OpenSL ES) audio stream, a singleton. The phone's mic and
 * speaker are the host's AudioRecord and AudioTrack. One thread keeps real time: each frame
 * duration it captures one frame and plays the frame last written, or silence when none was;
 * a played frame is reported with onPlaybackFinished. Echo cancellation is only a flag here.
 */
public final class NativeAudioStream implements IAudioStream {

    private static final String TAG = NativeAudioStream.class.getSimpleName();

    private static NativeAudioStream sInstance;

    private volatile AudioStreamCallback mCallback;
    private final AtomicReference<short[]> mPlayback = new AtomicReference<>();
    private volatile Thread mThread;
    private volatile boolean mEchoCancellation;

    private NativeAudioStream() {
    }

    public static synchronized NativeAudioStream getInstance() {
        if (sInstance == null) {
            sInstance = new NativeAudioStream();
        }
        return sInstance;
    }

    @Override
    public void setCallback(AudioStreamCallback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void startStreaming(int sampleRateInMilliHz, final int frameSizeInSamples) throws AudioStreamException {
        if (mThread != null) {
            throw new AudioStreamException("already streaming");
        }
        final int rate = sampleRateInMilliHz / 1000;
        int bytes = frameSizeInSamples * 2;
        final AudioRecord record;
        final AudioTrack track;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes, AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes, AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
            record.startRecording();
            track.play();
        } catch (RuntimeException e) {
            throw new AudioStreamException("audio device not available", e);
        }
        mPlayback.set(null);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                stream(record, track, rate, frameSizeInSamples);
            }
        }, TAG);
        mThread.start();
    }

    private void stream(AudioRecord record, AudioTrack track, int rate, int frameSize) {
        // Frame duration in nanoseconds: for example, 160 samples at 8000 Hz gives 20,000,000 ns,
        // which is 20 ms.
        long period = frameSize * 1000000000L / rate;
        long due = System.nanoTime();
        while (mThread == Thread.currentThread()) {
            AudioStreamCallback callback = mCallback;
            short[] captured = new short[frameSize];
            if (record.read(captured, 0, frameSize) == frameSize && callback != null) {
                callback.onCapureFrame(captured);
            }
            short[] played = mPlayback.getAndSet(null);
            byte[] out = new byte[(played == null ? frameSize : played.length) * 2];
            if (played != null) {
                ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(played);
            }
            track.write(out, 0, out.length);
            if (played != null && callback != null) {
                callback.onPlaybackFinished();
            }
            due += period;
            long left = due - System.nanoTime();
            if (left > 0) {
                try {
                    Thread.sleep(left / 1000000, (int) (left % 1000000));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        record.stop();
        record.release();
        track.stop();
        track.release();
    }

    @Override
    public void stopStreaming() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Copies the frame, so the caller may reuse its array. */
    @Override
    public void write(short[] audioData, int offset, int length) {
        short[] frame = new short[length];
        System.arraycopy(audioData, offset, frame, 0, length);
        mPlayback.set(frame);
    }

    @Override
    public void configureEchoCancellation(int sampleRateInMilliHz, int frameSizeInSamples, int filterSizeInSamples, int bufferNumber) {
    }

    @Override
    public void setEchoCancellationOn(boolean on) {
        mEchoCancellation = on;
    }

    @Override
    public boolean isEchoCancellationOn() {
        return mEchoCancellation;
    }

    @Override
    public void destroy() {
        stopStreaming();
    }
}
