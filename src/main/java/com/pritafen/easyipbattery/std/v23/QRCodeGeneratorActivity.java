package com.pritafen.easyipbattery.std.v23;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.norvevia.qrgenerator.CodeGenerator;
import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;

/**
 * Shows a QR code with the passed peer's details so another device can add it by scanning.
 */
public class QRCodeGeneratorActivity extends Activity {

	private ImageView ivQRCode;
	private Peer mPeer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generator);

		mPeer = getIntent().getParcelableExtra("peer");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		ivQRCode = (ImageView) findViewById(R.id.share_code);
		try {
			// The code is half the screen width. Error correction H, the highest level, keeps it
			// readable while part is covered by the overlay.
			Bitmap bit = new CodeGenerator.Builder().content(getQRString()).qrSize(width / 2).margin(2).color(Color.BLACK).bgColor(Color.WHITE).ecc(ErrorCorrectionLevel.H).overlaySize(100).overlayAlpha(255).encode();

			ivQRCode.setImageBitmap(bit);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	public void onBackButtonClick(View v) {
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	private String getQRString() {

		// The text before the "@" of the peer id, e.g. "1234" from "1234@x", names the device; an id
		// without "@" names it whole.
		String peer_number = mPeer.getPeerId().split("@")[0];

		// Fields are in the order QRScanActivity splits them. It reads the fifth field as ssid.
		return field(mPeer.getDescription()) + "," + field(mPeer.getPeerId()) + "," + field(mPeer.getAccount()) + "," + field(mPeer.getPassword()) + "," + field("Device_" + peer_number);
	}

	/**
	 * A value with a comma, or one that starts with a double quote, goes in double quotes, each
	 * quote in it doubled.
	 */
	private static String field(String value) {
		value = String.valueOf(value);
		return value.contains(",") || value.startsWith("\"") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}
