/*
 * Lists all stored peers, lets the user toggle a selection by tapping rows, and deletes the
 * selected peers after confirmation. onResume rebuilds the rows from PeerManager and clears the
 * selection, so the list positions line up with the indexes of mPeers. For each deleted peer, the
 * code clears its notification peer ID through Application, sends a notification request with flag
 * 0x00 over the GCM or C2C path chosen by the notification type, logs the returned line ID and
 * removes the peer from PeerManager. Back, Cancel and the system back key all finish with a
 * slide-left transition.
 */
package com.pritafen.easyipbattery.std;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;

import java.util.ArrayList;
import java.util.List;

public class PeerListDeleteActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = PeerListDeleteActivity.class.getSimpleName();

    private PeerListDeleteAdapter mAdapter;
    /**
     * The peers as read in the last onResume. Selected list positions index straight into this
     * array because the rows are built in the same order.
     */
    private Peer[]                mPeers;
    private List<SparseArray<Object>> mListItems;
    private TextView                  mNoItemsView;

    public void onButtonClickByBack(View view) {

        Log.d(TAG, "pressed 'Back' button");

        finish();

        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void onButtonClickByCancel(View view) {

        Log.d(TAG, "pressed 'Cancel' button");

        finish();

        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void onButtonClickByOK(View view) {

        Log.d(TAG, "pressed 'OK' button");

        // With nothing selected, the user gets a toast and no confirmation dialog.
        if (mAdapter.getSelectedCount() == 0) {

            Toast.makeText(this, R.string.sentence_no_selected_any_one, Toast.LENGTH_SHORT).show();

        } else {

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.layout_delete_title)
                    .setMessage(R.string.sentence_sure_delete)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PeerManager peerMgr = PeerManager.getInstance(PeerListDeleteActivity.this);

                            // Each selected position is handled on its own: notification is
                            // cleared first, then the peer is deleted.
                            for (int i : mAdapter.getSelectedSet()) {

                                String peerId = mPeers[i].getPeerId();
                                // A false result is only logged, and the deletion goes ahead.
                                boolean bRet = Application.setNotificationPeerId(PeerListDeleteActivity.this, peerId, false);

                                if (!bRet) {
                                    Log.e(TAG, "setting notification peerId cancel fail, peerId(" + peerId + ")");
                                }

                                C2CProcess c2c = C2CProcess.getInstance();

                                if (AppPreference.getNotificationType(PeerListDeleteActivity.this) == 0) {

                                    int index = AppPreference.readServerListIndex(PeerListDeleteActivity.this);
                                    String[] tokens = AppPreference.readGcmTokens(PeerListDeleteActivity.this);
                                    // The request is sent only when a token exists at the stored
                                    // index. With index 1 and only one token, no request goes out,
                                    // but the peer is still deleted.
                                    if (tokens != null && tokens.length > index) {
                                        String googleToken = AppPreference.readGcmTokens(PeerListDeleteActivity.this)[index];
                                        // The returned line ID is only logged, so a failed request
                                        // does not stop the deletion.
                                        int lineId = c2c.setNotification(googleToken, peerId,
                                                mPeers[i].getAccount(), mPeers[i].getPassword(),
                                                0x00, getApplicationContext().getPackageName());
                                        Log.d(TAG, "GCM : setting notification, " + peerId + " (" + lineId + ")");
                                    }
                                }
                                else {
                                    // The C2C path sends its request without checking
                                    // isRegistrationDone, unlike the config screen.
                                    int lineId = c2c.setC2CNotification(c2c.getRegisterUid(), peerId,
                                            mPeers[i].getAccount(), mPeers[i].getPassword(),
                                            0x00, getApplicationContext().getPackageName());
                                    Log.d(TAG, "IPNS : setting notification, " + peerId + " (" + lineId + ")");
                                }

                                peerMgr.delete(mPeers[i]);
                            }

                            // Finishes without a result once every selected peer has been
                            // processed.
                            PeerListDeleteActivity.this.finish();

                            overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Clears the selection and redraws, so the rows lose their selected
                            // state.
                            mAdapter.clearSelected();
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each tap flips the row's selection, which the adapter tracks itself.
        if (mAdapter.isSelected(position)) {
            mAdapter.setSelected(position, false);
        } else {
            mAdapter.setSelected(position, true);
        }

        mAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete);

        // Shared with the adapter, which shows whatever onResume puts in it.
        mListItems = new ArrayList<SparseArray<Object>>(10);

        mAdapter = new PeerListDeleteAdapter(this, mListItems);

        FrameLayout layout = (FrameLayout) findViewById(R.id.delete_container);

        ListView listView = new ListView(this);

        listView.setAdapter(mAdapter);

        Drawable liner = null;

        // SDK 21 and later use getDrawable with a theme; older versions use the deprecated
        // one-argument form, which the annotations allow.
        if (Build.VERSION.SDK_INT > 20) {
            liner = getResources().getDrawable(R.drawable.list_bar, null);
        } else {
            liner = getResources().getDrawable(R.drawable.list_bar);
        }

        listView.setDivider(liner);

        listView.setDividerHeight(2);

        listView.setSelector(R.drawable.list_item_selector);

        // Single choice mode only affects the ListView's own highlight. The adapter tracks which
        // positions are picked for deletion.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setFooterDividersEnabled(true);

        listView.setOnItemClickListener(this);

        layout.addView(listView);

        TextView textView = new TextView(this);

        textView.setText(R.string.sentence_not_any_profile);

        textView.setTextColor(Color.BLACK);

        textView.setVisibility(View.GONE);

        textView.setGravity(Gravity.CENTER);

        // ListView shows this view while the adapter is empty. onResume also sets its visibility
        // directly from the peer count.
        listView.setEmptyView(textView);

        layout.addView(textView);

        mNoItemsView = textView;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rows and selection are both cleared before the rebuild, so no old position stays
        // selected against a changed peer array.
        mListItems.clear();
        mAdapter.clearSelected();

        PeerManager peerMgr = PeerManager.getInstance(this);

        mPeers = peerMgr.getPeers();

        if (mPeers.length == 0) {

            mNoItemsView.setVisibility(View.VISIBLE);

        } else {

            mNoItemsView.setVisibility(View.GONE);
        }

        for (Peer peer : mPeers) {

            SparseArray<Object> map = new SparseArray<Object>(3);

            byte[] bytes = peer.getThumbnail();

            // Without thumbnail bytes, key 0 is left unset, and the adapter shows a default icon
            // for that row.
            if(bytes != null) {

                BitmapDrawable thumbnail = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

                map.put(0, thumbnail);
            }

            map.put(1, peer.getDescription());

            // Key 2 holds the peer ID, shown as each row's second line.
            map.put(2, peer.getPeerId());

            mListItems.add(map);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Finishes with the same slide-left transition as the Back and Cancel buttons.
     */
    @Override
    public void onBackPressed() {

        finish();

        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }
}
