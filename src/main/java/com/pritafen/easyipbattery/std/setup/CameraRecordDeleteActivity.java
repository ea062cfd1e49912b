/*
 * Lets the user mark clips from the list passed in the "list" extra, drawn by RecordDeleteAdapter
 * over the same ArrayList this activity holds. A tap toggles one row, the select-all button marks
 * every row, and the delete button asks for confirmation once at least one row is marked.
 * Cancelling that dialog clears all marks. Clip times are shown in the zone that
 * getMappingTimeZone derives from the camera param. onResume sets or clears the No_Records text
 * and image depending on whether the list is empty.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.GetDIRCommand;
import com.pritafen.easyipbattery.R;

import java.util.ArrayList;
import java.util.TimeZone;

public class CameraRecordDeleteActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = CameraRecordDeleteActivity.class.getSimpleName();

    private Peer mPeer;
    private BatteryCamParam mParam;
    /**
     * Passed to the adapter in onCreate, so the adapter and this activity share one list.
     */
    private ArrayList<GetDIRCommand.PlaybackFile> mListItems = new ArrayList<>();
    private RecordDeleteAdapter mAdapter;

    private ImageView cameraEmptyImageView;
    private TextView cameraEmptyTextView;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the tapped row's mark; notifyDataSetChanged then redraws the rows so the change
        // shows.
        if (mAdapter.isSelected(position)) {
            mAdapter.setSelected(position, false);
        } else {
            mAdapter.setSelected(position, true);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void onSelectAllButtonClick(View v) {
        // Marks indices 0 to size-1 of the shared list; rows already marked stay marked.
        int totalCount = mListItems.size();
        for (int i = 0; i < totalCount; i++) {
            mAdapter.setSelected(i, true);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void onDeleteButtonClick(View v) {
        // With nothing marked, only a toast is shown and no dialog opens.
        if (mAdapter.getSelectedCount() == 0) {
            Toast.makeText(this, R.string.sentence_no_selected_any_one, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(CameraRecordDeleteActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.layout_delete_title)
                    .setMessage(R.string.sentence_sure_delete)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling drops every mark, not just the most recent one.
                            mAdapter.clearSelected();
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .show();
        }
    }

    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called right after finish so the left-moving animation applies to closing this screen.
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // Both "bcam.param" and "list" must be present, since lists.size() and
        // mParam.getTimeZone() dereference them below.
        mPeer = i.getParcelableExtra("peer");
        mParam = i.getParcelableExtra("bcam.param");
        mListItems.clear();
        ArrayList<GetDIRCommand.PlaybackFile> lists = i.getParcelableArrayListExtra("list");
        Log.e(TAG, "lists.size = " + lists.size());
        mListItems.addAll(lists);
        Log.e(TAG, "mListItems.size = " + mListItems.size());

        setContentView(R.layout.record_delete);

        mAdapter = new RecordDeleteAdapter(this, mListItems);
        // The zone is set before the list is attached, so the first drawing already uses it.
        mAdapter.setTimezone(getMappingTimeZone(mParam.getTimeZone()));
        ListView list = (ListView) findViewById(android.R.id.list);
        View emptyText = findViewById(android.R.id.empty);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setEmptyView(emptyText);

        cameraEmptyTextView = (TextView) findViewById(R.id.camera_empty_text);
        cameraEmptyImageView = (ImageView) findViewById(R.id.camera_empty_image);

        TextView rtv = (TextView) findViewById(R.id.record_delete_title);
        rtv.setText(getResources().getString(R.string.Delete_Camera_Record_Management));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the empty text and image follow the list's size each time the
        // screen returns.
        if (mListItems.size() == 0) {
            showEmptyView(true);
        } else {
            showEmptyView(false);
        }
        mAdapter.notifyDataSetChanged();
    }


    public void showEmptyView(boolean show) {
        if (!show) {
            // Hiding clears both the text and the image background rather than changing
            // visibility.
            cameraEmptyTextView.setText("");
            cameraEmptyImageView.setBackground(null);
        } else {
            cameraEmptyTextView.setText(getResources().getString(R.string.No_Records));
            cameraEmptyImageView.setBackground(getResources().getDrawable(R.drawable.noalert));
        }
    }

    /**
     * Maps the camera's time-zone number onto the TimeZoneMapping array as the clip list does:
     * 0 to 12 use their own index, -1 to -12 use 12 minus the value (-3 gives index 15), and
     * anything outside -12 to 12 falls back to entry 1.
     */
    public TimeZone getMappingTimeZone(int timezone) {
        TimeZone timeZone;
        String[] timezones = getResources().getStringArray(R.array.TimeZoneMapping);
        if (timezone >= 0 && timezone < 13) {
            timeZone = TimeZone.getTimeZone(timezones[timezone]);
        } else if (timezone < 0 && timezone > -13) {
            // With -12 this reads index 24, so TimeZoneMapping needs at least 25 entries;
            // TimeZone.getTimeZone gives GMT for an id it cannot parse.
            timeZone = TimeZone.getTimeZone(timezones[12 - timezone]);
        } else {
            timeZone = TimeZone.getTimeZone(timezones[1]);
        }
        return timeZone;
    }

}
