package com.norvevia.media;

/**
 * Stand-in for the vendor's audio SDK: a full-duplex stream of 16-bit mono PCM frames. Captured
 * frames go to {@link AudioStreamCallback#onCapureFrame}; playback is pulled one frame at a time,
 * {@link AudioStreamCallback#onPlaybackFinished} asking for the next one.
 */
public interface IAudioStream {

    void setCallback(AudioStreamCallback callback);

    void startStreaming(int sampleRateInMilliHz, int frameSizeInSamples) throws AudioStreamException;

    void stopStreaming() throws AudioStreamException;

    void write(short[] audioData, int offset, int length) throws AudioStreamException;

    void configureEchoCancellation(int sampleRateInMilliHz, int frameSizeInSamples, int filterSizeInSamples, int bufferNumber);

    void setEchoCancellationOn(boolean on);

    boolean isEchoCancellationOn();

    void destroy();

    interface AudioStreamCallback {

        void onCapureFrame(short[] frame);

        void onPlaybackFinished();
    }
}
