/*
 * Loading dialog preset with the anim_loading drawable and fixed text and background colors; build
 * also applies padding 40, 15, 40, 15, and both constructors pass through to LoadingDialog.
 */
package com.pritafen.easyipbattery.utils;

import android.content.Context;

import com.pritafen.easyipbattery.R;

public class WaitDialog extends LoadingDialog {
	private static final int DEF_TEXT_COLOR		= 0xffe4f8be;
	private static final int DEF_BACKGROUND_COLOR	= 0xff4a4a4a;
	
	public static WaitDialog build(Context context, int textResId) {
		WaitDialog dlg = new WaitDialog(context, textResId);
		dlg.setPadding(40, 15, 40, 15);
		return dlg;
	}
	
	public WaitDialog(Context context, int textResId) {
		this(context, R.drawable.anim_loading, 
				context.getResources().getString(textResId));
	}
	
	public WaitDialog(Context context, int imageResId, String text) {
		super(context, imageResId, text, DEF_TEXT_COLOR, DEF_BACKGROUND_COLOR);
	}
}
