/*
 * Scans QR codes with a camera view and stores the device each code describes. onResume starts the
 * camera and registers this activity as the result handler, and onPause stops the camera.
 * handleResult splits the decoded text with splitFields into description, peer id, account,
 * password and an optional fifth field. It then inserts a new Peer through PeerManager and
 * finishes, or shows an error image and a dialog. In that dialog, Retry resumes the preview and
 * Cancel leaves.
 */
package com.pritafen.easyipbattery.std.v23;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.norvevia.qrscanner.CodeScannerView;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.R;

import java.util.ArrayList;

public class QRScanActivity extends Activity implements CodeScannerView.ResultHandler {

	private CodeScannerView mScannerView;
	private Peer mPeer;
	private ImageView scanFailView;
	private static final String TAG = QRScanActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scanner);
		scanFailView = (ImageView) findViewById(R.id.scanner_qrcode_fail);
		scanFailView.setVisibility(View.GONE);

		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.add_container);
		mScannerView = new CodeScannerView(this);
		mScannerView.enableSquareViewFinder(true);
		mScannerView.enableDrawBorder(false);
		mScannerView.enableDrawMask(true);
		contentFrame.addView(mScannerView);
	}

	public void onResume() {
		super.onResume();
		mScannerView.startCamera();
		mScannerView.setResultHandler(this);
	}

	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Log.e(TAG, "onScanResult");
		boolean bError = false;
		String errorMsg = "";
		// Cleared first so that a text too short to parse leaves no peer from an earlier scan.
		mPeer = null;
		// expected format: description,peerId,account,password[,ssid]
		String[] strArray = splitFields(rawResult.toString());
		if (strArray.length < 4) {
			bError = true;
			errorMsg = getString(R.string.Incorrect_format);
		} else {
			String desc = strArray[0];
			String peerId = strArray[1];
			String acc = strArray[2];
			String pwd = strArray[3];
			String ssid = "";

			// Only exactly five fields fill the fifth value; with six or more fields it stays
			// empty and the extra fields are ignored.
			if (strArray.length == 5) {
				ssid = strArray[4];
			}

			mPeer = new Peer(peerId, acc, pwd, desc, ssid);
			mPeer.setAdded(1);
			// A peer that PeerManager already holds is not inserted again, and the scan counts as
			// an error instead.
			if (PeerManager.getInstance(this).contain(mPeer)) {
				bError = true;
				errorMsg = getString(R.string.sentence_peer_id_existed);
			}
		}

		if (!bError) {
			PeerManager.getInstance(this).insert(mPeer);
			scanFailView.setVisibility(View.GONE);
			finish();
		} else {
			scanFailView.setVisibility(View.VISIBLE);
			// The dialog is not cancelable, so the user has to pick Retry or Cancel.
			new AlertDialog.Builder(QRScanActivity.this).setMessage(errorMsg).setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					scanFailView.setVisibility(View.GONE);
					mScannerView.resumeCameraPreview(QRScanActivity.this);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onBackPressed();
				}
			}).show();
		}
	}

	/**
	 * Splits at the commas as String.split(",") does, trailing empty fields dropped, except inside a
	 * field that starts with a double quote: it runs to the closing quote, and "" in it is one quote.
	 */
	private static String[] splitFields(String text) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// start marks where the current field began, so only a quote in first position opens a
		// quoted field, and a quote anywhere else is kept as text. For example, a,"b,c",, gives a,
		// then b,c with its comma kept, then two empty fields that the loop below drops, leaving
		// two fields. Likewise "x""y" gives x"y.
		for (int i = 0, start = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' && i == start) {
				quoted = true;
			} else if (c == '"' && quoted) {
				if (text.startsWith("\"", i + 1)) {
					field.append(c);
					i++;
				} else {
					quoted = false;
				}
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
				start = i + 1;
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		while (!fields.isEmpty() && fields.get(fields.size() - 1).isEmpty()) {
			fields.remove(fields.size() - 1);
		}
		return fields.toArray(new String[0]);
	}

	public void onBackButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

}
