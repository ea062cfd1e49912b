/*
 * Checks the local media screens on files the tests place in the camera's Snapshot and Recording
 * folders under AppHost.mediaDir. setUp starts the camera setup menu straight from an intent
 * carrying the peer and opens the local media screen from it. explorer() takes each media list the
 * app starts and builds it through a controller, so a test can pause and resume it to make it read
 * the folder again. Delete-list items are SparseArrays holding the File under key 0; the last test
 * builds such items by hand to drive MediaDeleteAdapter directly and time a thumbnail decode
 * against row reuse.
 */
package com.pritafen.easyipbattery.std.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's snapshots and recordings on the phone, listed, shown, played and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    private static final String CAMERA = "IPCAM-000101@acc1.c2c.local";
    /**
     * The local media screen every test starts from.
     */
    private LocalMediaActivity mLocal;

    @Before
    public void setUp() {
        AppHost.reset();
        Peer peer = new Peer(CAMERA, "admin", "123456", "Front door", "");
        CameraSetupActivity menu = Robolectric.buildActivity(CameraSetupActivity.class,
                new Intent(AppHost.app(), CameraSetupActivity.class).putExtra("peer", (Parcelable) peer)).setup().get();
        menu.onLocalMediaButtonClick(null);
        mLocal = AppHost.next(LocalMediaActivity.class);
    }

    /**
     * Writes a real 64 × 48 JPEG so a viewer's picture size can be checked; the folder is created
     * first in case it does not exist yet.
     */
    private static File snapshot(String name) throws IOException {
        File file = new File(AppHost.mediaDir(CAMERA, "Snapshot"), name);
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The explorer the app started, kept to bring it back to the front. */
    private static ActivityController<MediaExplorerActivity> explorer() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails at once if the app started some other screen.
        assertEquals(MediaExplorerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MediaExplorerActivity.class, intent).setup();
    }

    @Test
    public void aSnapshotIsListedAndShownAndARecordingPlayed() throws IOException {
        snapshot("2019-01-01 10.00.00.jpg");
        File clip = new File(AppHost.mediaDir(CAMERA, "Recording"), "2019-01-01 10.00.10.mp4");
        clip.getParentFile().mkdirs();
        // An empty file is enough: the player is checked only for the URI it was given and its
        // start state.
        assertTrue(clip.createNewFile());

        mLocal.onImageButtonClick(null);
        ListView images = explorer().get().findViewById(android.R.id.list);
        // One snapshot was written, so one row.
        assertEquals(1, images.getAdapter().getCount());
        shadowOf(images).performItemClick(0);
        SnapshotViewerActivity viewer = AppHost.next(SnapshotViewerActivity.class);
        // The viewer's picture is the first child of its content view, and its bitmap keeps the 64
        // × 48 size written above.
        ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());

        mLocal.onClipsButtonClick(null);
        ListView clips = explorer().get().findViewById(android.R.id.list);
        assertEquals(1, clips.getAdapter().getCount());
        shadowOf(clips).performItemClick(0);
        VideoPlayerActivity player = AppHost.next(VideoPlayerActivity.class);
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        // The clip plays from the file's own URI.
        assertEquals(Uri.fromFile(clip).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void theSelectedSnapshotIsDeleted() throws IOException {
        File[] shots = {snapshot("2019-01-01 10.00.00.jpg"), snapshot("2019-01-01 11.00.00.jpg")};
        mLocal.onImageButtonClick(null);
        ActivityController<MediaExplorerActivity> explorer = explorer();
        explorer.get().onTrashButtonClick(null);
        MediaDeleteActivity delete = AppHost.next(MediaDeleteActivity.class);
        ListView list = delete.findViewById(android.R.id.list);
        // Takes the File behind row 1 before ticking it; which snapshot that is depends on the
        // list order, so the check below only needs exactly one of the two files to remain.
        File ticked = (File) ((SparseArray<?>) list.getAdapter().getItem(1)).get(0);
        shadowOf(list).performItemClick(1);
        delete.onDeleteButtonClick(null);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(delete.isFinishing());
        assertFalse(ticked.exists());
        // XOR holds only when exactly one file is left.
        assertTrue(shots[0].exists() ^ shots[1].exists());
        // back on the list, it is read again
        ListView images = explorer.pause().resume().get().findViewById(android.R.id.list);
        // After the resume the list holds one row, so the deletion is reflected.
        assertEquals(1, images.getAdapter().getCount());
    }

    @Test
    public void aTickFollowsItsFileWhenTheListIsReadAgain() throws IOException {
        File[] shots = {snapshot("2019-01-01 10.00.00.jpg"), snapshot("2019-01-01 11.00.00.jpg")};
        mLocal.onImageButtonClick(null);
        explorer().get().onTrashButtonClick(null);
        ActivityController<MediaDeleteActivity> delete = Robolectric.buildActivity(MediaDeleteActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ListView list = delete.get().findViewById(android.R.id.list);
        File ticked = (File) ((SparseArray<?>) list.getAdapter().getItem(1)).get(0);
        shadowOf(list).performItemClick(1);
        // away from the screen, the other snapshot is removed
        delete.pause();
        // While the screen is paused, whichever snapshot is not ticked is deleted, so on resume
        // the ticked file is the only one and no longer at row 1.
        assertTrue(shots[ticked.equals(shots[0]) ? 1 : 0].delete());
        // The list is read again on resume; the delete must still remove the ticked file, not
        // whatever now sits at row 1.
        delete.resume().get().onDeleteButtonClick(null);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ticked.exists());
    }

    @Test
    public void aReusedRowTakesNoThumbnailOfItsFormerFile() throws Exception {
        File picture = snapshot("2019-01-01 10.00.00.jpg");
        File other = new File(picture.getParentFile(), "2019-01-01 11.00.00.jpg");
        // The second file is empty, so it cannot yield a 64-pixel-wide picture.
        assertTrue(other.createNewFile());
        List<SparseArray<Object>> items = new ArrayList<>();
        for (File file : new File[]{picture, other}) {
            SparseArray<Object> item = new SparseArray<>();
            item.put(0, file);
            item.put(1, "");
            item.put(2, false);
            items.add(item);
        }
        MediaDeleteAdapter adapter = new MediaDeleteAdapter(mLocal, items, MediaDeleteActivity.TYPE_IMAGE);
        // Drains anything already queued, so the wait below sees only the decode's delivery.
        shadowOf(Looper.getMainLooper()).idle();
        // Binding row 0 to the picture starts its thumbnail decode, whose result is posted to the
        // main looper.
        View row = adapter.getView(0, null, null);
        // the picture's decode is delivered on the main looper, which runs only when told
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // scrolled: the row now shows the other file before the picture's decode is delivered
        adapter.getView(1, row, null);
        // Delivers the picture's decode only now, after the same row was rebound to the other
        // file.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ImageView icon = row.findViewById(R.id.media_delete_item_icon);
        // The row must not show the 64-pixel-wide picture meant for its former file.
        assertNotEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }
}
