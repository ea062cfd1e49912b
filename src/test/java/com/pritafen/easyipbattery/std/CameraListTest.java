/*
 * Exercises adding and deleting cameras from Home. setUp starts MainService, builds Home, and runs
 * the push-token service Home requested. It keeps the saved token, because a camera's alerts count
 * as bound when the camera is bound to that token. add goes through the Add chooser into
 * PeerConfigActivity and submits the form; back waits for the form to finish, runs its teardown
 * and resumes Home. The tests cover a duplicate id, a retry after a refused password, the
 * ten-camera limit, deleting ticked rows, a tick made stale by a change in the list, and the row
 * id's visibility.
 */
package com.pritafen.easyipbattery.std;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;
import com.pritafen.gcm.FcmTokenObtainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a camera by UID, account and password, and deleting cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

    private static final String CAM1 = "IPCAM-000101@acc1.c2c.local";
    private static final String CAM2 = "IPCAM-000102@acc1.c2c.local";

    /**
     * A controller rather than the activity, so Home can be paused and resumed around the screens
     * opened on top of it.
     */
    private ActivityController<HomeActivity> mHome;
    private String mToken;

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.startMainService();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home asked for the push token, as no token was saved yet
        AppHost.startService(FcmTokenObtainService.class);
        AppHost.waitFor("FCM token", () -> AppPreference.isGcmTokensSaved(AppHost.app()));
        // Only the first saved token is kept, and every binding check compares against it.
        mToken = AppPreference.readGcmTokens(AppHost.app())[0];
    }

    /** Home "Add" → "Enter UID" → the form filled in → OK. */
    private ActivityController<PeerConfigActivity> add(String peerId, String password) {
        mHome.get().onAddButtonClick(null);
        // Index 2 is the "Enter UID" entry of the Add chooser.
        shadowOf(AppHost.latestAlert()).clickOnItem(2);
        // Home is paused as Android would do when the form opens over it.
        mHome.pause();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PeerConfigActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PeerConfigActivity> config = Robolectric.buildActivity(PeerConfigActivity.class, intent).setup();
        ((EditText) config.get().findViewById(R.id.config_peer_id)).setText(peerId);
        ((EditText) config.get().findViewById(R.id.config_passwrod)).setText(password);
        // OK only starts the check. The form may finish later, which back waits for.
        config.get().onButtonClickByOK(null);
        return config;
    }

    /** The form closes by itself; Android destroys it and Home is back. */
    private void back(ActivityController<PeerConfigActivity> config) {
        AppHost.waitFor("form closed", config.get()::isFinishing);
        // isFinishing only marks the activity; the controller then runs the rest of its lifecycle
        // as Android would.
        config.pause().stop().destroy();
        mHome.resume();
        // A condition that is already true just idles the main looper once, running what Home
        // queued on resume.
        AppHost.waitFor("list", () -> true);
    }

    private String homeTexts() {
        return AppHost.texts(mHome.get().getWindow().getDecorView());
    }

    @Test
    public void addingACameraSavesItAndBindsItsAlerts() {
        back(add(CAM1, "123456"));

        assertTrue(StandIn.camera(CAM1).isBound(mToken));
        // texts puts one string per line, so the row shows "Camera 1" directly above the id.
        assertTrue(homeTexts(), homeTexts().contains("Camera 1\n" + CAM1));
    }

    @Test
    public void aKnownIdOnlyToastsAndARefusedPasswordCanBeRetried() {
        back(add(CAM1, "123456"));
        // The lower-cased id still counts as existing, so only a toast appears and the store keeps
        // one camera.
        ActivityController<PeerConfigActivity> again = add(CAM1.toLowerCase(), "123456");
        AppHost.waitFor("toast", () -> ShadowToast.showedToast(AppHost.app().getString(R.string.sentence_peer_id_existed)));
        assertFalse(again.get().isFinishing());
        assertEquals(1, PeerManager.getInstance(AppHost.app()).getPeerCount());
        // Cancel finishes the form so back can complete.
        again.get().onButtonClickByCancel(null);
        back(again);

        ActivityController<PeerConfigActivity> config = add(CAM2, "wrong");
        // A progress dialog shows while the camera is checked. The test waits until another alert
        // replaces it.
        AppHost.waitFor("error", () -> !(AppHost.latestAlert() instanceof ProgressDialog));
        assertEquals("Error occur (1, 401)", shadowOf(AppHost.latestAlert()).getMessage().toString());
        assertFalse(StandIn.camera(CAM2).isBound(mToken));
        // Retry sends what the form holds now
        ((EditText) config.get().findViewById(R.id.config_passwrod)).setText("123456");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        back(config);
        assertTrue(StandIn.camera(CAM2).isBound(mToken));
        // Index 1 is the second camera added.
        assertEquals("123456", PeerManager.getInstance(AppHost.app()).getPeers()[1].getPassword());
        assertEquals(2, PeerManager.getInstance(AppHost.app()).getPeerCount());
    }

    @Test
    public void withTenCamerasAddOnlyToastsTheMaximum() {
        // Ten saved cameras reach the limit. Add then only toasts, so no chooser alert exists.
        for (int i = 0; i < 10; i++) {
            PeerManager.getInstance(AppHost.app()).insert(new Peer("CAM-" + i + "@acc1.c2c.local", "admin", "123456", "Camera " + i, ""));
        }
        mHome.get().onAddButtonClick(null);
        assertTrue(ShadowToast.showedToast(AppHost.app().getString(R.string.sentence_over_max_size)));
        assertNull(AppHost.latestAlert());
    }

    @Test
    public void deletingTickedCamerasUnbindsTheirAlerts() {
        back(add(CAM1, "123456"));
        back(add(CAM2, "123456"));
        mHome.get().onDeleteButtonClick(null);
        mHome.pause();
        PeerListDeleteActivity delete = AppHost.next(PeerListDeleteActivity.class);
        delete.onButtonClickByOK(null);
        // OK with nothing ticked shows a toast and leaves the screen open.
        assertTrue(ShadowToast.showedToast(delete.getString(R.string.sentence_no_selected_any_one)));

        ListView list = (ListView) ((FrameLayout) delete.findViewById(R.id.delete_container)).getChildAt(0);
        AppHost.waitFor("rows", () -> list.getChildCount() == 2);
        // Ticks the first row, CAM1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        delete.onButtonClickByOK(null);
        // Confirms the deletion in the alert that OK opened.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(delete.isFinishing());
        mHome.resume();

        final Camera camera = StandIn.camera(CAM1);
        // Unbinding is polled because it finishes after the screen closes, and CAM2 must stay
        // bound.
        AppHost.waitFor("unbound", () -> !camera.isBound(mToken));
        assertTrue(StandIn.camera(CAM2).isBound(mToken));
        AppHost.waitFor("list", () -> !homeTexts().contains(CAM1) && homeTexts().contains(CAM2));
    }

    @Test
    public void aTickMadeBeforeTheCamerasChangedIsDropped() {
        PeerManager peers = PeerManager.getInstance(AppHost.app());
        peers.insert(new Peer(CAM1, "admin", "123456", "Camera 1", ""));
        peers.insert(new Peer(CAM2, "admin", "123456", "Camera 2", ""));
        ActivityController<PeerListDeleteActivity> delete = Robolectric.buildActivity(PeerListDeleteActivity.class).setup();
        ListView list = (ListView) ((FrameLayout) delete.get().findViewById(R.id.delete_container)).getChildAt(0);
        AppHost.waitFor("rows", () -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The screen is paused while the store changes underneath it. On resume it must drop ticks
        // on cameras no longer listed.
        delete.pause();
        // meanwhile another screen removes the ticked camera
        peers.delete(peers.getPeers()[0]);
        delete.resume();

        delete.get().onButtonClickByOK(null);
        // The tick on the deleted camera is gone, so OK reports nothing selected and CAM2 is left
        // in place.
        assertTrue(ShadowToast.showedToast(delete.get().getString(R.string.sentence_no_selected_any_one)));
        assertEquals(CAM2, peers.getPeers()[0].getPeerId());
    }

    @Test
    public void aRowShowsItsIdAgainOnceIdsAreNoLongerHidden() {
        List<SparseArray<Object>> items = new ArrayList<>();
        items.add(new SparseArray<Object>());
        // The item holds CAM1 under key 2, the entry whose text the row shows in list_item_text2.
        items.get(0).put(2, CAM1);
        PeerListAdapter adapter = new PeerListAdapter(AppHost.app(), items) {
            @Override
            public void onSetupItemClick(int position, View view) {
            }
        };
        adapter.setRemoteItemHide(true);
        View row = adapter.getView(0, null, null);
        adapter.setRemoteItemHide(false);
        // The earlier row is passed back as convertView. A row hidden before must show the id
        // again once hiding is off.
        row = adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_text2).getVisibility());
    }
}
