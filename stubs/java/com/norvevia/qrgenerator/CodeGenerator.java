/*
 * The builder collects its settings, then encode asks QRCodeWriter for a square bit matrix of the
 * requested size. It passes the margin, the error level and UTF-8 as hints, and paints each set
 * module in mColor and each clear one in mBgColor.
 */
package com.norvevia.qrgenerator;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the vendor's QR generator: draws a QR code with zxing core's QRCodeWriter.
 */
public class CodeGenerator {

    public static class Builder {
        private String mContent;
        private int mSize;
        private int mMargin;
        private int mColor;
        private int mBgColor;
        private ErrorCorrectionLevel mEcc = ErrorCorrectionLevel.L;
        // The overlay image would be drawn in the middle; none is supplied, so these are kept only.
        private int mOverlaySize;
        private int mOverlayAlpha;

        public Builder content(String content) {
            mContent = content;
            return this;
        }

        public Builder qrSize(int size) {
            mSize = size;
            return this;
        }

        public Builder margin(int margin) {
            mMargin = margin;
            return this;
        }

        public Builder color(int color) {
            mColor = color;
            return this;
        }

        public Builder bgColor(int bgColor) {
            mBgColor = bgColor;
            return this;
        }

        public Builder ecc(ErrorCorrectionLevel ecc) {
            mEcc = ecc;
            return this;
        }

        public Builder overlaySize(int overlaySize) {
            mOverlaySize = overlaySize;
            return this;
        }

        public Builder overlayAlpha(int overlayAlpha) {
            mOverlayAlpha = overlayAlpha;
            return this;
        }

        public Bitmap encode() throws WriterException {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, mMargin);
            hints.put(EncodeHintType.ERROR_CORRECTION, mEcc);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(mContent, BarcodeFormat.QR_CODE, mSize, mSize, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? mColor : mBgColor;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        }
    }
}
