/*
 * Tests the SD-card clip screens reached from a camera's setup menu: listing, paging and
 * reloading, errors, the record switch and selecting clips to delete. clips opens the menu through
 * AppHost.cameraSetup and returns the CameraRecordActivity it starts. list reaches the ListView
 * inside the PullToRefreshListView, whose header row adds one to the adapter count, and
 * waitForRows allows for that. drag scrolls the list to one end, then sends a down and an up touch
 * event dp apart, pulling past that end to load more or reload. The first camera from
 * StandIn.cameras() has clips; the second answers the listing with an error.
 */
package com.pritafen.easyipbattery.std.setup;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.GetDIRCommand;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CameraSetup → camera clips: the SD card's recordings and the record switch. */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private static CameraRecordActivity clips(Camera camera) {
        // The clips handler is called with a null view on the menu that AppHost opens for the
        // camera.
        AppHost.cameraSetup(camera).onCameraClipsButtonClick(null);
        return AppHost.awaitNext(CameraRecordActivity.class);
    }

    private static ListView list(CameraRecordActivity screen) {
        // The PullToRefreshListView holds the ListView as its first child.
        return (ListView) ((PullToRefreshListView) screen.findViewById(android.R.id.list)).getChildAt(0);
    }

    /**
     * Needs both the count (3 rows plus the header make 4) and no pending layout, so the children
     * read afterwards match the adapter.
     */
    private static void waitForRows(CameraRecordActivity screen, int rows) {
        // the list's header row counts too
        AppHost.waitFor(rows + " rows", () -> list(screen).getAdapter().getCount() == rows + 1 && !list(screen).isLayoutRequested());
    }

    /** A finger drag of dp (up if negative) over the list, scrolled to its end that way first. */
    private static void drag(CameraRecordActivity screen, float dp) {
        // Scrolls far toward the end the drag pulls from: a negative dp, an upward finger, needs
        // the bottom, and a positive one needs the top.
        list(screen).scrollListBy(dp < 0 ? 10000 : -10000);
        AppHost.waitFor("scrolled", () -> !list(screen).canScrollVertically(dp < 0 ? 1 : -1));
        // Converts dp to pixels by the screen density; for example, -100 dp at density 1.5 moves
        // the finger 150 px up.
        float px = dp * screen.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        PullToRefreshListView pull = screen.findViewById(android.R.id.list);
        // Both events go to the PullToRefreshListView, not to the inner list, at x 10 from y 200,
        // with the up event 100 ms after the down.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 200 + px, 0));
    }

    @Test
    public void foldersAndClipsAreListedPagedAndReloaded() {
        CameraRecordActivity root = clips(StandIn.cameras().get(0));
        // The root lists one folder and two clips.
        waitForRows(root, 3);
        // named by their time in the camera's zone (+8): 1546387200 is 2019-01-02 00:00 UTC
        String texts = AppHost.texts(list(root));
        assertTrue(texts, texts.contains("20190101\n2019/01/02 08:00:00.mp4\n2019/01/02 09:00:00.mp4"));

        // Position 1 is the folder, after the header at 0.
        list(root).performItemClick(null, 1, 0);
        CameraRecordActivity folder = AppHost.next(CameraRecordActivity.class);
        assertTrue(AppHost.texts(folder.findViewById(R.id.cam_record_title)).contains(" 20190101"));
        // The folder first lists 10 rows. Dragging up at the bottom adds 2 more, and dragging down
        // at the top reloads the first 10.
        waitForRows(folder, 10);
        drag(folder, -100);
        waitForRows(folder, 12);
        drag(folder, 100);
        waitForRows(folder, 10);
    }

    @Test
    public void noSdCardShowsTheCamerasError() {
        CameraRecordActivity root = clips(StandIn.cameras().get(1));
        // GET_DIR_ERROR 406
        AppHost.waitFor("error", () -> AppHost.latestAlert() != null && AppHost.latestAlert().isShowing());
        // Here Unknown_Reason is followed by the code with no space between, and the screen then
        // shows No_Records.
        assertEquals(root.getString(R.string.Unknown_Reason) + "-8149",
                shadowOf(AppHost.latestAlert()).getMessage().toString());
        assertTrue(AppHost.texts(root.getWindow().getDecorView()).contains(root.getString(R.string.No_Records)));
    }

    @Test
    public void anyErrorTheCameraAnswersEndsTheListing() {
        Camera camera = StandIn.cameras().get(0);
        final List<Integer> fails = new ArrayList<>();
        // Built directly with the arguments 5 and 0 and a peer made from the camera's credentials;
        // only onCommandFail is overridden, to collect the codes.
        GetDIRCommand command = new GetDIRCommand(5, 0, new Peer(camera.peerId(), camera.account(), camera.password(), "Cam", "")) {
            @Override
            protected void onCommandFail(int why) {
                fails.add(why);
            }
        };
        command.setPath("");
        // an unlisted code, a reply cut after the offset, a code that is not a number
        for (String code : new String[]{";500;", "", ";x;"}) {
            // Each reply is fed to onCommandResult directly; the three replies share the text up
            // to the offset and differ only in what follows it.
            command.onCommandResult(null, 1, 0, camera.peerId(), "GET_DIR_ERROR=5;0;;0" + code);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // All three replies end the listing with the same code, -8141.
        assertEquals("[-8141, -8141, -8141]", fails.toString());
    }

    @Test
    public void recordSwitchAloneReachesTheCamera() {
        Camera camera = StandIn.cameras().get(0);
        // a '=' in the name the camera keeps
        camera.setNickname("Front=door");
        CameraRecordActivity root = clips(camera);
        waitForRows(root, 3);
        // Opens the setup panel; the enable toggle then switches recording off, which disables the
        // up button.
        root.findViewById(R.id.cam_record_setup).performClick();
        root.findViewById(R.id.cam_record_ivEnable).performClick();
        assertFalse(root.findViewById(R.id.cam_record_btn_up).isEnabled());
        root.onBackPressed(); // closes the panel
        // The second back leaves the screen and sends the setting, and the wait holds until the
        // screen is finishing.
        root.onBackPressed();
        AppHost.waitFor("setting sent", root::isFinishing);
        // The name with its '=' comes back unchanged as the last field of the camera's settings
        // string.
        assertEquals("3;0;0;2;60;20;60;80;8;1;120;Front=door;", AppHost.cameraSettings(camera));
    }

    @Test
    public void recordingsAreSelectedButNothingIsDeleted() {
        CameraRecordActivity root = clips(StandIn.cameras().get(0));
        waitForRows(root, 3);
        // Opened from the root with a null view; the delete list then shows three rows.
        root.onDeleteButtonClick(null);
        CameraRecordDeleteActivity delete = AppHost.next(CameraRecordDeleteActivity.class);
        ListView rows = delete.findViewById(android.R.id.list);

        // Deleting with nothing selected shows the sentence_no_selected_any_one toast.
        delete.onDeleteButtonClick(null);
        assertEquals(delete.getString(R.string.sentence_no_selected_any_one), ShadowToast.getTextOfLatestToast());
        // Clicking position 1 toggles that row: the first click ticks it and the second clears it.
        rows.performItemClick(null, 1, 1);
        assertEquals("010", ticked(rows));
        // the clips are named as the clip list names them, in the camera's zone (+8)
        String texts = AppHost.texts(rows);
        assertTrue(texts, texts.contains("2019/01/02 08:00:00.mp4\n2019/01/02 09:00:00.mp4"));
        rows.performItemClick(null, 1, 1);
        assertEquals("000", ticked(rows));
        // Select all ticks all three rows; refusing the confirmation with the negative button
        // clears them all again.
        delete.onSelectAllButtonClick(null);
        assertEquals("111", ticked(rows));
        delete.onDeleteButtonClick(null);
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("000", ticked(rows));

        delete.onSelectAllButtonClick(null);
        delete.onDeleteButtonClick(null);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // no delete command exists: the screen only closes
        assertTrue(delete.isFinishing());
    }

    /** Which rows show their tick, e.g. "010". */
    private static String ticked(ListView rows) {
        // Waits for layout so the rows on screen show the latest ticks; only children on screen
        // are read, one digit each, top to bottom.
        AppHost.waitFor("layout", () -> !rows.isLayoutRequested());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            s.append(rows.getChildAt(i).findViewById(R.id.record_delete_item_checked).isSelected() ? 1 : 0);
        }
        return s.toString();
    }
}
