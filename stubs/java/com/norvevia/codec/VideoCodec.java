package com.norvevia.codec;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's native video decoder: decodes H.264 in Annex-B form (payload 35) and
 * MPEG-4 part 2 (payload 30) with JCodec, and hands each picture, cropped to its real size, to the
 * {@link VideoCallback} as I420 inside {@link #decode}. A stream starts, and after a broken frame
 * starts again, at a key frame.
 */
public class VideoCodec {

    private static VideoCodec sInstance;

    private volatile VideoCallback mCallback;
    private volatile VideoDecoder mDecoder;
    private int mPayloadType;
    private byte[][] mBuffer;

    public static synchronized VideoCodec getInstance() {
        if (sInstance == null) {
            sInstance = new VideoCodec();
        }
        return sInstance;
    }

    public void initial() {
        mDecoder = null;
    }

    public void release() {
        mDecoder = null;
    }

    public void setVideoCallback(VideoCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns dataLen once the picture is delivered; below 0 for an unknown payload, a frame that
     * cannot start a stream, or one that does not decode.
     */
    public synchronized int decode(byte[] data, int dataLen, int payloadType, int frameType, int timestamp, int frameSeq, int frameRate) {
        if (payloadType != 35 && payloadType != 30) {
            return -1;
        }
        VideoDecoder decoder = mDecoder;
        if (decoder == null || payloadType != mPayloadType) {
            if (frameType == 0) {
                return -2;
            }
            decoder = payloadType == 35 ? new H264Decoder() : new MPEG4Decoder();
            mPayloadType = payloadType;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 0, dataLen);
        Picture picture;
        try {
            // key frames carry the parameter sets, and with them the picture size
            VideoCodecMeta meta = frameType != 0 ? decoder.getCodecMeta(frame.duplicate()) : null;
            if (meta != null) {
                Size size = meta.getSize();
                int width = (size.getWidth() + 15) & ~15;
                int height = (size.getHeight() + 15) & ~15;
                if (mBuffer == null || mBuffer[0].length != width * height) {
                    mBuffer = Picture.create(width, height, ColorSpace.YUV420J).getData();
                }
            }
            picture = decoder.decodeFrame(frame, mBuffer);
        } catch (RuntimeException e) {
            picture = null;
        }
        mDecoder = picture == null ? null : decoder;
        if (picture == null) {
            return -3;
        }
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] i420 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int pos = copyPlane(picture, 0, picture.getStartX(), picture.getStartY(), width, height, i420, 0);
        pos = copyPlane(picture, 1, picture.getStartX() / 2, picture.getStartY() / 2, chromaWidth, chromaHeight, i420, pos);
        copyPlane(picture, 2, picture.getStartX() / 2, picture.getStartY() / 2, chromaWidth, chromaHeight, i420, pos);
        VideoCallback callback = mCallback;
        if (callback != null) {
            callback.onVideoDecoded(i420, i420.length, width, height, 0);
        }
        return dataLen;
    }

    /** JCodec keeps samples less 128; I420 has them as they are. */
    private static int copyPlane(Picture picture, int plane, int x, int y, int width, int height, byte[] out, int pos) {
        byte[] src = picture.getPlaneData(plane);
        int stride = picture.getPlaneWidth(plane);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[pos++] = (byte) (src[(y + row) * stride + x + col] + 128);
            }
        }
        return pos;
    }
}
