package com.pritafen.easyipbattery.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Simple "Loading..." cycling-image with message of text dialog.
 */
public class LoadingDialog extends Dialog {

	/**
	 * Integer.MIN_VALUE marks a field as unset. Unset text size and background keep the TextView
	 * defaults, and unset padding falls back in onCreate.
	 */
	private int mDrawableRes;
	private TextView mMessage;
	private String mText;
	private AnimationDrawable mAnimation;
	private int mTextColor;
	private int mTextSizeInSp;
	private int mBgColor;
	private int mTopPadding;
	private int mLeftPadding;
	private int mRightPadding;
	private int mButtomPadding;

	/**
	 * Show a dialog, not cancelable by touching outside, with single drawable
	 * animation, and single message text line in center.
	 */
	public static LoadingDialog show(Context context, int drawableRes,
			String text) {
		LoadingDialog dialog = new LoadingDialog(context, drawableRes, text);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Create a dialog with single drawable animation, and single message text
	 * line in center.
	 */
	public LoadingDialog(Context context, int drawableRes, String text) {
		// Text defaults to white. The background stays unset, so the message view keeps its own
		// default background.
		this(context, drawableRes, text, Color.WHITE, Integer.MIN_VALUE);
	}

	/**
	 * Create a dialog with single drawable animation, and single message text
	 * line in center.
	 * 
	 * @param drawableRes
	 *            drawable animation resource.
	 * @param text
	 *            message text.
	 * @param textColor
	 *            message text color.
	 * @param backgroundColor
	 *            background color of the entire dialog.
	 */
	public LoadingDialog(Context context, int drawableRes, String text,
			int textColor, int backgroundColor) {
		super(context);
		mDrawableRes = drawableRes;
		mText = text;
		mTextColor = textColor;
		mBgColor = backgroundColor;
		mTextSizeInSp = Integer.MIN_VALUE;
		mLeftPadding = mTopPadding = mRightPadding = mButtomPadding = Integer.MIN_VALUE;
		// Set here too, so a dialog built directly and shown with show() cannot be cancelled by
		// touching outside either.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getWindow().getContext();

		mMessage = new TextView(context);
		mMessage.setText(mText);
		mMessage.setGravity(Gravity.CENTER);
		// drawableRes must resolve to an AnimationDrawable (animation-list), or the cast below
		// throws ClassCastException. Bounds are set because setCompoundDrawables draws with the
		// drawable's own bounds.
		Drawable pic = ContextCompat.getDrawable(context, mDrawableRes);
		pic.setBounds(0, 0, pic.getIntrinsicWidth(), pic.getIntrinsicHeight());
		mMessage.setCompoundDrawables(null, null, null, pic);
		mAnimation = (AnimationDrawable) mMessage.getCompoundDrawables()[3];

		// Padding is in dp. Any value not above zero, including the unset marker, takes the
		// default 30 left/right and 10 top/bottom.
		if (mLeftPadding <= 0)
			mLeftPadding = 30;
		if (mTopPadding <= 0)
			mTopPadding = 10;
		if (mRightPadding <= 0)
			mRightPadding = 30;
		if (mButtomPadding <= 0)
			mButtomPadding = 10;

		// translate dp to px.
		mLeftPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mLeftPadding, context
						.getResources().getDisplayMetrics());
		mTopPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mTopPadding, context
						.getResources().getDisplayMetrics());
		mRightPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mRightPadding, context
						.getResources().getDisplayMetrics());
		mButtomPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mButtomPadding, context
						.getResources().getDisplayMetrics());

		mMessage.setPadding(mLeftPadding, mTopPadding, mRightPadding,
				mButtomPadding);

		// A size of zero or less leaves the TextView's default text size.
		if (mTextSizeInSp > 0) {
			mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeInSp);
		}
		mMessage.setTextColor(mTextColor);

		if (mBgColor != Integer.MIN_VALUE) {
			mMessage.setBackgroundColor(mBgColor);
		}
		setContentView(mMessage);
	}

	/**
	 * Set message text size in SP.
	 */
	public LoadingDialog setTextSize(int sp) {
		// Size, color, background and padding are only read in onCreate, so call these setters
		// before the dialog is first shown. Only setText also updates a view that already exists.
		mTextSizeInSp = sp;
		return this;
	}

	/**
	 * Set message text color.
	 */
	public LoadingDialog setTextColor(int color) {
		mTextColor = color;
		return this;
	}

	/**
	 * Set new text.
	 */
	public LoadingDialog setText(String text) {
		mText = text;
		if (mMessage != null)
			mMessage.setText(mText);
		return this;
	}

	/**
	 * Set background color.
	 */
	public LoadingDialog setBackgroundColor(int color) {
		mBgColor = color;
		return this;
	}

	/**
	 * Set padding size in DP; values not above zero fall back to defaults.
	 */
	public LoadingDialog setPadding(int left, int top, int right, int buttom) {
		mLeftPadding = left;
		mTopPadding = top;
		mRightPadding = right;
		mButtomPadding = buttom;
		return this;
	}

	@Override
	public void show() {
		super.show();
		// Dialog.show() runs onCreate on first show, so mAnimation is assigned before it is
		// started here.
		mAnimation.start();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mAnimation != null)
			mAnimation.stop();
	}
}
