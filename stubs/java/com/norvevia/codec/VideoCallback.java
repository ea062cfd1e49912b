package com.norvevia.codec;

/**
 * Stand-in for the vendor's native codec library: receives each picture {@link VideoCodec} decodes,
 * as I420 (Y plane, then U, then V), inside the decode call.
 */
public interface VideoCallback {

    void onVideoDecoded(byte[] data, int dataLen, int width, int height, int requestInitial);
}
