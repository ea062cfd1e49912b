/*
 * Offers two buttons that open MediaExplorerActivity for the peer from the "peer" extra. The image
 * button passes "type" 0 and the clips button passes "type" 1, and both pass "open" 1. Back closes
 * the screen with the left-slide animation.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;

public class LocalMediaActivity extends Activity
{
	private Peer mPeer;

	public void onImageButtonClick(View view)
	{
		startActivity(new Intent(this, MediaExplorerActivity.class)
				.putExtra("peer", (Parcelable) mPeer).putExtra("type", 0).putExtra("open", 1));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onClipsButtonClick(View view)
	{
		startActivity(new Intent(this, MediaExplorerActivity.class)
				.putExtra("peer", (Parcelable) mPeer).putExtra("type", 1).putExtra("open", 1));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onBackButtonClick(View view)
	{
		// Goes through onBackPressed, so both ways back finish with the same animation.
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed() is not called here; finish() closes the screen and the left-slide
		// transition is applied right after.
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPeer = getIntent().getParcelableExtra("peer");
		setContentView(R.layout.local_media);
	}
}
