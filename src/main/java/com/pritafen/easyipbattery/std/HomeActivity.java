/*
 * Hosts a two-tab home screen in which the list and info buttons switch between a peer-list
 * fragment and an app-info fragment sharing one container; each fragment is added once and then
 * only hidden or shown. The add and delete buttons open other screens, gated by the peer count
 * stored in PeerManager. onCreate selects the list tab, starts the token service when no push
 * tokens are saved, and asks for camera, audio and storage permissions. onResume starts
 * MainService if it is not running, and confirming the quit dialog stops that service before
 * finishing.
 */
package com.pritafen.easyipbattery.std;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pritafen.common.AppPreference;
import com.pritafen.common.AppUtils;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.v23.QRScanActivity;
import com.pritafen.easyipbattery.std.wifisetup.SmartEZLocalWiFiSelectActivity;
import com.pritafen.gcm.FcmTokenObtainService;

public class HomeActivity extends Activity {
    @SuppressWarnings("unused")
    private static final String TAG = HomeActivity.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ImageButton mListButton, mInfoButton;
    private Fragment mListFragment, mInfoFragment;


    /**
     * list button on click
     *
     * @param v list button
     */
    public void onListButtonClick(View v) {
        // Marks the clicked tab and clears the other, so after any tab click one tab button is
        // selected.
        v.setSelected(true);
        mInfoButton.setSelected(false);
        // addFragment either adds the list fragment the first time or hides the info fragment and
        // shows the list one.
        addFragment(getListFragment());
    }


    /**
     * info button on click
     *
     * @param v info button
     */
    public void onInfoButtonClick(View v) {
        v.setSelected(true);
        mListButton.setSelected(false);
        addFragment(getInfoFragment());
    }


    /**
     * "+" button on click
     *
     * @param v "+" button
     */
    public void onAddButtonClick(View v) {
        final int max = 10;
        // The add menu opens while fewer than 10 peers are stored. At 10 or more only the toast
        // below is shown.
        if (PeerManager.getInstance(this).getPeerCount() < max) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            // The item index picks the flow: 0 opens Wi-Fi setup, 1 opens the QR scanner behind a
            // camera permission check, and any other index opens manual peer configuration, so the
            // order of R.array.add_peer_items must match these indexes.
            dialog.setItems(R.array.add_peer_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        startActivity(new Intent(HomeActivity.this, SmartEZLocalWiFiSelectActivity.class));
                        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
                    } else if (1 == which) {
                        int perm = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA);
                        // Without camera permission the scanner is not started; the dialog's Setup
                        // button sends the user to this app's system details page through AppUtils
                        // instead.
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            Context context = HomeActivity.this;
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.Need_Camera_Permission)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.Setup, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppUtils.startInstalledAppDetailsActivity(HomeActivity.this);
                                        }
                                    })
                                    .setNegativeButton(R.string.Cancel, null)
                                    .show();
                        } else {
                            startActivity(new Intent(HomeActivity.this, QRScanActivity.class));
                            overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
                        }
                    } else {
                        startActivity(new Intent(HomeActivity.this, PeerConfigActivity.class));
                        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
                    }
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this, R.string.sentence_over_max_size, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * delete button on click
     *
     * @param v delete button
     */
    public void onDeleteButtonClick(View v) {
        // The count is read at click time, so a peer added or removed on another screen is
        // reflected here.
        int peerCount = PeerManager.getInstance(this).getPeerCount();
        if (peerCount != 0) {
            startActivity(new Intent(this, PeerListDeleteActivity.class));
            overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
        } else {
            Toast.makeText(this, R.string.sentence_not_any_profile, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Not cancelable, so the user must pick OK or Cancel; OK stops MainService before
        // finishing, so leaving by the back key also ends the background registration service.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.Quit)
                .setMessage(R.string.sentence_quit_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopService(new Intent(HomeActivity.this, MainService.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mListButton = ((ImageButton) findViewById(R.id.home_btn_list));
        mInfoButton = ((ImageButton) findViewById(R.id.home_btn_info));
        // Starts on the list tab so the button state matches the first fragment added below.
        mListButton.setSelected(true);
        addFragment(getListFragment());


        if (!AppPreference.isGcmTokensSaved(this)) {
            // no push token saved yet, so start the token obtain service
            startService(new Intent(this, FcmTokenObtainService.class));
        }

        // Asks for these permissions up front on every onCreate; the camera one is checked again
        // when QR scan is picked from the add menu.
        String[] perm = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        AppUtils.checkPermission(this, 12345, perm);

    }

    /**
     * Returns the cached list fragment, else the one the FragmentManager still holds under its
     * class simple name, such as after the activity is recreated, else a new instance. The tag
     * must match the one addFragment adds with, or a second copy would be added.
     */
    private Fragment getListFragment() {
        if (mListFragment == null) {
            mListFragment = getFragmentManager().findFragmentByTag(PeerListFragment.class.getSimpleName());
        }

        if (mListFragment == null) {
            mListFragment = new PeerListFragment();
        }

        return mListFragment;
    }

    /**
     * Same lookup order as getListFragment: cached field, then fragment found by AppInfoFragment's
     * simple name, then a new instance.
     */
    private Fragment getInfoFragment() {
        if (mInfoFragment == null) {
            mInfoFragment = getFragmentManager().findFragmentByTag(AppInfoFragment.class.getSimpleName());
        }

        if (mInfoFragment == null) {
            mInfoFragment = new AppInfoFragment();
        }
        return mInfoFragment;
    }

    /**
     * The class simple name is the tag for both the lookup and the add, so each fragment class is
     * added to home_container at most once and later calls only toggle visibility. Example: first
     * info click finds no info tag, adds it and hides the list; the next list click finds the list
     * tag, hides info and shows the list.
     */
    private void addFragment(Fragment frag) {
        if(getFragmentManager().findFragmentByTag(frag.getClass().getSimpleName()) == null) {
            getFragmentManager().beginTransaction().add(R.id.home_container, frag, frag.getClass().getSimpleName()).commit();
            // The info tab is first added over the list tab, which is hidden then.
            if (frag instanceof AppInfoFragment) {
                getFragmentManager().beginTransaction().hide(getListFragment()).commit();
            }
        }else{
            // Classes are compared by simple name, matching the tag scheme used for the add.
            if(frag.getClass().getSimpleName().equals(AppInfoFragment.class.getSimpleName())) {
                getFragmentManager().beginTransaction().hide(getListFragment()).show(getInfoFragment()).commit();
            }else{
                getFragmentManager().beginTransaction().hide(getInfoFragment()).show(getListFragment()).commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back to this screen restarts MainService if it was
        // stopped; skipping a running service avoids a second onStartCommand, which would register
        // again.
        if (!AppUtils.isServiceRunning(this, MainService.class)) {
            startService(new Intent(this, MainService.class));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cached fragments; instances restored by the system are found again by tag in
        // getListFragment and getInfoFragment.
        mListFragment = null;
        mInfoFragment = null;
    }

}
