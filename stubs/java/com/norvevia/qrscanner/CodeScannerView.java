package com.norvevia.qrscanner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.QRCodeScanner;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.norvevia.core.IViewFinder;

/**
 * Stand-in for the vendor's QR scanner view: the frame the project's QRCodeScanner fills with the
 * camera preview and its viewfinder (an IViewFinder), decoding preview frames until a code is
 * found; the result goes to the ResultHandler on the UI thread.
 */
public class CodeScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final QRCodeScanner mScanner;
    private IViewFinder mViewFinder;
    private boolean mSquare;
    private boolean mBorder = true;
    private boolean mMask = true;

    public CodeScannerView(Context context) {
        super(context);
        mScanner = new QRCodeScanner((Activity) context, this);
    }

    public void enableSquareViewFinder(boolean enable) {
        mSquare = enable;
        setupViewFinder();
    }

    public void enableDrawBorder(boolean enable) {
        mBorder = enable;
        setupViewFinder();
    }

    public void enableDrawMask(boolean enable) {
        mMask = enable;
        setupViewFinder();
    }

    /** The scanner adds its viewfinder here on every start; it gets the settings then. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof IViewFinder) {
            mViewFinder = (IViewFinder) child;
            setupViewFinder();
        }
    }

    private void setupViewFinder() {
        if (mViewFinder != null) {
            mViewFinder.enableSquareViewFinder(mSquare);
            mViewFinder.enableDrawBorder(mBorder);
            mViewFinder.enableDrawMask(mMask);
            mViewFinder.setupViewFinder();
        }
    }

    public void startCamera() {
        mScanner.start();
    }

    public void stopCamera() {
        ResultHandlerFactory.setResultHandler(mScanner, null);
        mScanner.stop();
    }

    public void setResultHandler(ResultHandler handler) {
        ResultHandlerFactory.setResultHandler(mScanner, handler);
    }

    /** Scans again after a result. */
    public void resumeCameraPreview(ResultHandler handler) {
        setResultHandler(handler);
        mScanner.scan();
    }
}
