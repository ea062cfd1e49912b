package com.google.zxing.client.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.android.QRCodeScanner;
import com.norvevia.qrscanner.CodeScannerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the zxing Barcode Scanner app's ResultHandlerFactory: the handler of a scanner's
 * result is the one its CodeScannerView registered, and it is handed the result.
 */
public final class ResultHandlerFactory {

    private static final Map<QRCodeScanner, CodeScannerView.ResultHandler> sHandlers = new HashMap<>();

    private ResultHandlerFactory() {
    }

    /** Registers (or, with null, removes) the handler for a scanner's results; UI thread only. */
    public static void setResultHandler(QRCodeScanner scanner, CodeScannerView.ResultHandler handler) {
        if (handler == null) {
            sHandlers.remove(scanner);
        } else {
            sHandlers.put(scanner, handler);
        }
    }

    public static CodeScannerView.ResultHandler makeResultHandler(QRCodeScanner scanner, Result rawResult) {
        CodeScannerView.ResultHandler handler = sHandlers.get(scanner);
        if (handler != null) {
            handler.handleResult(rawResult);
        }
        return handler;
    }
}
