package com.norvevia.codec;

/**
 * Stand-in for the vendor's native codec library: receives the 16-bit PCM {@link AudioCodec}
 * decodes (dataLen counts samples), inside the decode call.
 */
public interface AudioCallback {

    void onAudioDecoded(short[] data, int dataLen, int timestamp, int sampleRate, int channelCount);
}
