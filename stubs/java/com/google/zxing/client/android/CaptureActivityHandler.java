package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the zxing Barcode Scanner app's CaptureActivityHandler: runs a QRCodeScanner's
 * scan on the main looper, and decodes the camera's preview frames with zxing core on a decode
 * thread until one holds a code.
 */
final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final QRCodeScanner mScanner;
    private final CameraManager mCameraManager;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final HandlerThread mDecodeThread = new HandlerThread("decode");
    private final Handler mDecodeHandler;
    private State mState = State.SUCCESS;

    CaptureActivityHandler(QRCodeScanner scanner, Collection<BarcodeFormat> formats, Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        mScanner = scanner;
        mCameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // With null formats this stub decodes QR codes only, while the app builds the set from its
        // saved scan preferences, and does so for an empty collection too; here an empty
        // collection is passed on unchanged.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats != null ? formats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == Ids.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // Only these three messages are handled; the app's handler also acts on return_scan_result
        // and launch_product_query.
        switch (message.what) {
            case Ids.restart_preview:
                restartPreviewAndDecode();
                break;
            case Ids.decode_succeeded:
                mState = State.SUCCESS;
                @SuppressWarnings("unchecked")
                Pair<Result, Bitmap> decoded = (Pair<Result, Bitmap>) message.obj;
                // the thumbnail is half the frame's size
                mScanner.handleDecode(decoded.first, decoded.second, 0.5f);
                break;
            case Ids.decode_failed:
                mState = State.PREVIEW;
                mCameraManager.requestPreviewFrame(mDecodeHandler, Ids.decode);
                break;
        }
    }

    void quitSynchronously() {
        mState = State.DONE;
        mCameraManager.stopPreview();
        mDecodeThread.quit();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(Ids.decode_succeeded);
        removeMessages(Ids.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            mCameraManager.requestPreviewFrame(mDecodeHandler, Ids.decode);
            mScanner.drawViewfinder();
        }
    }

    /** On the decode thread: the whole NV21 frame; the result comes with a half-size grey bitmap. */
    private void decode(byte[] data, int width, int height) {
        // Decodes the whole preview frame, while the app crops the frame to the framing rectangle
        // through CameraManager.buildLuminanceSource.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            mReader.reset();
        }
        if (result == null) {
            sendEmptyMessage(Ids.decode_failed);
        } else {
            Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(Ids.decode_succeeded, Pair.create(result, thumbnail)).sendToTarget();
        }
    }
}
