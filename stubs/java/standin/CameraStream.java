package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in part: a camera's media source. On its own thread, in real time, it sends into a call
 * line H.264 video (payload 35, Annex-B, SPS and PPS in every key frame, one key frame every two
 * seconds) encoded with JCodec from a generated moving picture, and 8 kHz 16-bit mono
 * little-endian PCM (payload 4) in 20 ms frames of a quiet 440 Hz tone. Video timestamps count
 * milliseconds, audio ones samples. Size and rate are camera.&lt;n&gt;.video (WxH, multiples of
 * 16) and camera.&lt;n&gt;.fps. Live video shows a colour that changes with every frame and a
 * white bar moving right; a clip shows a colour taken from its name and a black bar moving down,
 * and ends after three seconds.
 */
public final class CameraStream implements Runnable {

    private static final int CLIP_SECONDS = 3;
    private static final int KEY_SECONDS = 2;
    private static final int AUDIO_SAMPLES = 160;

    private final MediaLine mLine;
    private final int mWidth;
    private final int mHeight;
    private final int mFps;
    /** colour of a clip's picture, or -1 for live */
    private final int mClipColour;
    private final Thread mThread;
    private boolean mStopped;

    private CameraStream(Camera camera, MediaLine line, int clipColour) {
        String[] size = camera.setting("video", "320x240").split("x");
        mWidth = Integer.parseInt(size[0]);
        mHeight = Integer.parseInt(size[1]);
        mFps = Integer.parseInt(camera.setting("fps", "10"));
        mLine = line;
        mClipColour = clipColour;
        mThread = new Thread(this, "CameraStream-" + line.lineId());
        mThread.setDaemon(true);
        mThread.start();
    }

    public static CameraStream live(Camera camera, MediaLine line) {
        return new CameraStream(camera, line, -1);
    }

    public static CameraStream clip(Camera camera, String path, String file, MediaLine line) {
        return new CameraStream(camera, line, (path + "/" + file).hashCode() & 0xffffff);
    }

    /** Stops sending and waits for the thread to end. */
    public void stop() {
        synchronized (this) {
            mStopped = true;
            notifyAll();
        }
        if (Thread.currentThread() != mThread) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(KEY_SECONDS * mFps);
        Picture picture = Picture.create(mWidth, mHeight, ColorSpace.YUV420J);
        ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        int frames = mClipColour < 0 ? Integer.MAX_VALUE : CLIP_SECONDS * mFps;
        long start = System.nanoTime();
        int video = 0;
        int audio = 0;
        while (video < frames) {
            long videoDue = video * 1000000000L / mFps;
            long audioDue = audio * 20000000L;
            if (!waitUntil(start + Math.min(videoDue, audioDue)) || !mLine.isOpen()) {
                break;
            }
            if (audioDue <= videoDue) {
                mLine.audio(tone(audio), 4, audio * AUDIO_SAMPLES, audio);
                audio++;
            } else {
                draw(picture, video);
                out.clear();
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, out);
                mLine.video(NIOUtils.toArray(frame.getData()), 35, (int) (videoDue / 1000000), mFps,
                        frame.isKeyFrame() ? 1 : 0, video);
                video++;
            }
        }
    }

    /** False once stopped. */
    private synchronized boolean waitUntil(long due) {
        long left;
        while (!mStopped && (left = due - System.nanoTime()) > 0) {
            try {
                wait(left / 1000000, (int) (left % 1000000));
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !mStopped;
    }

    private void draw(Picture picture, int n) {
        if (mClipColour < 0) {
            fill(picture, 0, 0, mWidth, mHeight, 128 + (int) (100 * Math.sin(n / 10.0)),
                    128 + (int) (100 * Math.sin(n / 10.0 + 2.1)), 128 + (int) (100 * Math.sin(n / 10.0 + 4.2)));
            fill(picture, n * 8 % mWidth, 0, 16, mHeight, 255, 255, 255);
        } else {
            fill(picture, 0, 0, mWidth, mHeight, mClipColour >> 16, mClipColour >> 8 & 0xff, mClipColour & 0xff);
            fill(picture, 0, n * 8 % mHeight, mWidth, 16, 0, 0, 0);
        }
    }

    /** Paints a rectangle in an RGB colour, as BT.601 video-range YUV (JCodec keeps samples less 128). */
    private static void fill(Picture picture, int x, int y, int width, int height, int r, int g, int b) {
        int[] yuv = {((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128,
                ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128};
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int stride = picture.getPlaneWidth(plane);
            int right = Math.min(x + width, picture.getWidth()) >> shift;
            int bottom = Math.min(y + height, picture.getHeight()) >> shift;
            for (int row = y >> shift; row < bottom; row++) {
                Arrays.fill(picture.getPlaneData(plane), row * stride + (x >> shift), row * stride + right, (byte) (yuv[plane] - 128));
            }
        }
    }

    private static byte[] tone(int frame) {
        byte[] pcm = new byte[AUDIO_SAMPLES * 2];
        for (int i = 0; i < AUDIO_SAMPLES; i++) {
            int sample = (int) (1000 * Math.sin(2 * Math.PI * 440 * (frame * AUDIO_SAMPLES + i) / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
