package com.norvevia.codec;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the vendor's native audio decoder: decodes AAC frames with ADTS headers (payload
 * 96) with JCodec's AAC decoder and hands the 16-bit PCM to the {@link AudioCallback} inside
 * {@link #decode}, with the rate and channel count of the stream.
 */
public class AudioCodec {

    private static AudioCodec sInstance;

    private volatile AudioCallback mCallback;
    private volatile AACDecoder mDecoder;

    public static synchronized AudioCodec getInstacne() {
        if (sInstance == null) {
            sInstance = new AudioCodec();
        }
        return sInstance;
    }

    public void initial() {
        mDecoder = null;
    }

    public void release() {
        mDecoder = null;
    }

    public void setAudioCallback(AudioCallback callback) {
        mCallback = callback;
    }

    /** Returns dataLen once the samples are delivered; below 0 for another payload or a bad frame. */
    public synchronized int decode(byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq) {
        if (payloadType != 96) {
            return -1;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 0, dataLen);
        AudioBuffer pcm;
        try {
            // the first ADTS header configures the decoder
            if (mDecoder == null) {
                mDecoder = new AACDecoder(frame.duplicate());
            }
            pcm = mDecoder.decodeFrame(frame, null);
        } catch (Exception e) {
            mDecoder = null;
            return -2;
        }
        short[] samples = new short[pcm.getData().remaining() / 2];
        pcm.getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        AudioFormat format = pcm.getFormat();
        AudioCallback callback = mCallback;
        if (callback != null) {
            callback.onAudioDecoded(samples, samples.length, timestamp, format.getSampleRate(), format.getChannels());
        }
        return dataLen;
    }
}
