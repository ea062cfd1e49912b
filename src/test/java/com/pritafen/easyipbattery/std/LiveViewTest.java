/*
 * Checks live view and the playing of SD-card clips under Robolectric, and also calls some of the
 * task classes behind them directly. setUp resets AppHost, grants permissions, stores one camera
 * and registers an AudioTrack listener. For each block of audio played, that listener adds to
 * mSpeaker a flag that is true if any byte is non-zero, and awaitSpeaker waits on this list. watch
 * taps the camera on Home and returns the MonitorActivity once its resolution reads QVGA; the live
 * and talk-back tests start from it. The camera's side is read and changed through StandIn: its
 * camera keeps the talk-back frames it received, and its settings properties change its answers.
 */
package com.pritafen.easyipbattery.std;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.ntilmpeg.mp4.MP4Param;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.view.StreamView;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.setup.CameraRecordActivity;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;
import com.pritafen.easyipbattery.utils.RemotePlayTask;
import com.pritafen.easyipbattery.utils.VideoRecordingTask;
import com.pritafen.easyipbattery.utils.WaitDialog;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view (picture, sound, snapshot, mute, talk-back, record, leave) and playing an SD-card clip. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    /**
     * The only stored camera: Home lists it at row 0, and the media folders checked below are
     * named by this UID.
     */
    private static final String CAMERA = "IPCAM-000101@acc1.c2c.local";
    /** per frame the phone's speaker played: true when it was not silence */
    private final List<Boolean> mSpeaker = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        AppHost.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PeerManager.getInstance(AppHost.app()).insert(new Peer(CAMERA, "admin", "123456", "Front door", ""));
        // Runs for each block written to any AudioTrack. A single non-zero byte is enough to count
        // the block as sound, because the loop ORs in every byte.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            boolean sound = false;
            for (byte b : data) {
                sound |= b != 0;
            }
            mSpeaker.add(sound);
        });
    }

    /** Taps the camera on Home's list and waits for the live view's first picture. */
    private static MonitorActivity watch() {
        // Item 0 of Home's list is the one stored camera.
        HomeActivity home = AppHost.home();
        ListView list = home.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        final MonitorActivity monitor = AppHost.awaitNext(MonitorActivity.class);
        // The resolution reads QVGA only once the field is visible and filled, since text returns
        // an empty string for a hidden field.
        AppHost.waitFor("resolution shown", () -> text(monitor, R.id.monitor_info_resolution).equals("QVGA"));
        return monitor;
    }

    private static String text(MonitorActivity monitor, int id) {
        TextView view = monitor.findViewById(id);
        // A hidden field reads as empty, so waits and equality checks on it do not match text left
        // over from before.
        return view.getVisibility() == TextView.VISIBLE ? view.getText().toString() : "";
    }

    /** Waits for n more frames played, the last ten of them all sound or all silence. */
    private void awaitSpeaker(final boolean sound, int n) {
        // from counts on from the blocks already played, so only n new ones count; for example, 40
        // played and n of 50 waits for at least 90.
        final int from = mSpeaker.size() + n;
        AppHost.waitFor(sound ? "sound" : "silence", () -> {
            List<Boolean> played = new ArrayList<>(mSpeaker);
            int size = played.size();
            // The last ten flags must all equal sound. The calls pass n of 25 or more, so size is
            // at least 10 here and subList never starts below 0.
            return size >= from && !played.subList(size - 10, size).contains(!sound);
        });
    }

    @Test
    public void liveViewShowsPictureAndSoundSnapsMutesRecordsAndLeaves() throws Exception {
        MonitorActivity monitor = watch();
        // Fifty blocks of sound are played before the OSD is checked.
        awaitSpeaker(true, 50);
        // the OSD counts each second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("P2P", text(monitor, R.id.monitor_info_network));
        assertEquals("AVC", text(monitor, R.id.monitor_info_vcodec));
        assertEquals("PCM", text(monitor, R.id.monitor_info_acodec));
        assertEquals("8KHz", text(monitor, R.id.monitor_info_sample_rate));
        // fps and bitrate need a positive number with no leading zero.
        assertTrue(text(monitor, R.id.monitor_info_fps).matches("[1-9][0-9]* FPS"));
        assertTrue(text(monitor, R.id.monitor_info_bitrate).matches("[1-9][0-9]* kbps"));
        // The StreamView is the first child of the display container; its bitmap must be the
        // camera's 320 by 240 picture.
        StreamView view = (StreamView) ((ViewGroup) monitor.findViewById(R.id.monitor_display)).getChildAt(0);
        assertPicture(view.getBitmap(), 320, 240);

        monitor.findViewById(R.id.btn_snapshot).performClick();
        AppHost.waitFor("snapshot saved", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast has two lines: the Snapshot_OK text, then the JPEG's path, which must lie in
        // the camera's Snapshot folder.
        String[] toast = ShadowToast.getTextOfLatestToast().split("\n");
        assertEquals(monitor.getString(R.string.Snapshot_OK), toast[0]);
        File jpeg = new File(toast[1]);
        assertEquals(AppHost.mediaDir(CAMERA, "Snapshot"), jpeg.getParentFile());
        assertPicture(BitmapFactory.decodeFile(jpeg.getPath()), 320, 240);

        View mute = monitor.findViewById(R.id.btn_mute);
        // Muting still plays blocks, now all zero, because the wait needs 25 more blocks whose
        // last ten are silent; a second press brings the sound back.
        mute.performClick();
        awaitSpeaker(false, 25);
        mute.performClick();
        awaitSpeaker(true, 25);

        View record = monitor.findViewById(R.id.btn_record);
        record.performClick();
        TextView time = monitor.findViewById(R.id.tv_record_time);
        // a key frame comes every two seconds
        AppHost.waitFor("3 s recorded", () -> "00:00:03".equals(time.getText().toString()));
        record.performClick();
        // Stopping shows a toast of Record file: followed by the path, and removing that prefix
        // leaves the MP4's path in the Recording folder.
        File mp4 = new File(ShadowToast.getTextOfLatestToast().replaceFirst("^Record file:", ""));
        assertEquals(AppHost.mediaDir(CAMERA, "Recording"), mp4.getParentFile());
        // jcodec's demuxer reads the file back: track 0 must be AVC video and track 1
        // little-endian PCM ('sowt'), each with at least one frame.
        List<AbstractMP4DemuxerTrack> tracks = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getTracks();
        assertEquals("avc1", tracks.get(0).getFourcc());
        assertTrue(tracks.get(0).getFrameCount() > 0);
        assertEquals("sowt", tracks.get(1).getFourcc());
        assertTrue(tracks.get(1).getFrameCount() > 0);

        // The line id the live view was started with, read before leaving; -1 if the intent has
        // none.
        int line = monitor.getIntent().getIntExtra("line.id", -1);
        monitor.onButtonClickByExit(null);
        AppHost.waitFor("live view left", monitor::isFinishing);
        assertEquals("line ended", -1, C2CHandle.getInstance().queryTransmissionMode(line));
        // Clearing PeerManager's static instance makes getInstance build a new one, so the peer is
        // loaded again rather than taken from the old instance.
        ReflectionHelpers.setStaticField(PeerManager.class, "mInstance", null);
        byte[] thumbnail = PeerManager.getInstance(AppHost.app()).getPeers()[0].getThumbnail();
        // The thumbnail kept after leaving is 320 by 176, not the stream's 240 rows.
        assertPicture(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length), 320, 176);
    }

    /** A picture of the camera's: never black. */
    private static void assertPicture(Bitmap picture, int width, int height) {
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        // Only the centre pixel is tested, (160, 120) for QVGA, so a picture that is black there
        // fails even if the rest is not.
        assertNotEquals(Color.BLACK, picture.getPixel(width / 2, height / 2));
    }

    @Test
    public void talkBackSendsThePhonesSoundUntilPressedAgainAndShowsARefusal() {
        Camera camera = StandIn.camera(CAMERA);
        // Every read from the microphone fills the buffer with 0x1234 and reports the full size,
        // so each uplink frame repeats that one sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 0x1234);
                return size;
            }
        });
        MonitorActivity monitor = watch();
        View mic = monitor.findViewById(R.id.btn_mic);
        mic.performClick();
        // Talking means the button is selected, the camera is in talk-back and it has received
        // more than one frame.
        AppHost.waitFor("talking", () -> mic.isSelected() && camera.isTalkback() && camera.uplinkFrames().size() > 1);
        // 20 ms of the microphone's samples, little-endian
        byte[] frame = camera.uplinkFrames().get(0);
        // 320 bytes are 160 16-bit samples, which is 20 ms at 8 kHz; 0x1234 stored little-endian
        // gives the bytes 0x34 then 0x12.
        assertEquals(320, frame.length);
        assertArrayEquals(new byte[]{0x34, 0x12}, Arrays.copyOf(frame, 2));
        mic.performClick();
        AppHost.waitFor("talk-back off", () -> !camera.isTalkback());
        assertFalse(mic.isSelected());

        // From here on the camera refuses talk-back. The app must show Remote reject, leave the
        // button unselected and close any WaitDialog it showed.
        StandIn.settings().setProperty("camera.1.talkback", "reject");
        mic.performClick();
        AppHost.waitFor("refusal", () -> AppHost.latestAlert() != null);
        assertEquals("Remote reject", shadowOf(AppHost.latestAlert()).getMessage().toString());
        assertFalse(mic.isSelected());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("wait dialog closed", dialog instanceof WaitDialog && dialog.isShowing());
        }
    }

    @Test
    public void talkBackTaskReportsTheLineItIsGivenAndASendThatFails() {
        List<String> calls = new ArrayList<>();
        // Only the two callbacks are overridden; each records its line id and enabled flag in the
        // order it is called.
        RemotePlayTask task = new RemotePlayTask() {
            @Override
            protected void onPreStart(int lineId, boolean enabled) {
                calls.add("start " + lineId + " " + enabled);
            }

            @Override
            protected void onPostResultFail(int lineId, boolean enabled, int reason) {
                calls.add("fail " + lineId + " " + enabled);
            }
        };
        // no line has this id, so the command cannot be sent
        task.startDisableTask(-1);
        // Idling the main looper runs the callbacks queued to it, so both are in calls before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start -1 false", "fail -1 false"), calls);
    }

    @Test
    public void aWaitDialogNeverShownCanBeDismissed() {
        // dismiss on a dialog that was built but never shown must not throw; the test passes if it
        // returns.
        new WaitDialog(Robolectric.setupActivity(android.app.Activity.class), R.string.ConnectingDot3).dismiss();
    }

    @Test
    public void recordingRefusesCodecsItCannotWrite() throws Exception {
        // Only the video codec, the audio codec and the path change between the three opens below.
        VideoRecordingTask.RecordParam param = new VideoRecordingTask.RecordParam();
        param.setPath(new File(AppHost.app().getCacheDir(), "clip.mp4").getPath());
        param.setVideoCode(MP4Param.VCODEC_H265);
        param.setVideoWidth(320);
        param.setVideoHeight(240);
        param.setVideoFps(15);
        param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_PCM);
        param.setAudioSampleRate(8000);
        param.setAudioChannelCount(1);
        VideoRecordingTask task = VideoRecordingTask.createNewTask();
        try {
            // Each open must throw VideoRecordingTaskException: H.265 video with PCM gives -7005,
            // then AVC video with A-law audio gives -7010.
            assertEquals(-7005, openError(task, param));
            param.setVideoCode(VideoRecordingTask.RecordParam.CODEC_AVC);
            param.setAudioCodec(MP4Param.ACODEC_ALAW);
            assertEquals(-7010, openError(task, param));
            // a file that cannot be made has its own code, not the empty path's
            param.setAudioCodec(VideoRecordingTask.RecordParam.CODEC_PCM);
            // The folder none does not exist under the cache dir, so the file cannot be created
            // there.
            param.setPath(new File(AppHost.app().getCacheDir(), "none/clip.mp4").getPath());
            assertEquals(-7009, openError(task, param));
        } finally {
            // The task from createNewTask is released even when an assertion fails.
            VideoRecordingTask.releaseTask(task);
        }
    }

    private static int openError(VideoRecordingTask task, VideoRecordingTask.RecordParam param) {
        try {
            // Returns 0 when open succeeds, so a test that expects an error code fails on the 0
            // rather than on an exception.
            task.open(param);
            return 0;
        } catch (VideoRecordingTask.VideoRecordingTaskException e) {
            return e.getCode();
        }
    }

    @Test
    public void aClipOnTheCameraPlaysAndAMissingOneShowsAnError() {
        // setUp does not start the main service, so this test starts it. The menu is then built
        // straight from an intent that carries the peer as a Parcelable, without going through
        // Home.
        AppHost.startMainService();
        Peer peer = PeerManager.getInstance(AppHost.app()).getPeers()[0];
        CameraSetupActivity menu = Robolectric.buildActivity(CameraSetupActivity.class,
                new Intent(AppHost.app(), CameraSetupActivity.class).putExtra("peer", (Parcelable) peer)).setup().get();
        menu.onCameraClipsButtonClick(null);
        CameraRecordActivity clips = AppHost.awaitNext(CameraRecordActivity.class);
        // The view with the id list is a container; its first child is the ListView whose adapter
        // holds the rows.
        ListView list = (ListView) ((ViewGroup) clips.findViewById(android.R.id.list)).getChildAt(0);
        // a header, the folder 20190101, 1546387200.mp4 and 1546390800.mp4
        AppHost.waitFor("clips listed", () -> list.getAdapter().getCount() == 4);

        // the camera's loop recording has overwritten the first clip
        StandIn.settings().setProperty("camera.1.sd.", "D|20190101;F|1546390800.mp4");
        // The camera now lists the folder and only the second clip. Row 2, the first clip, is
        // gone, so it fails with Unknown_Reason and -404, and the negative button closes that
        // alert.
        shadowOf(list).performItemClick(2);
        AppHost.waitFor("error", () -> AppHost.latestAlert() != null);
        assertEquals(clips.getString(R.string.Unknown_Reason) + " -404", shadowOf(AppHost.latestAlert()).getMessage().toString());
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);

        // Row 3, the clip still on the card, opens MonitorActivity to play it.
        shadowOf(list).performItemClick(3);
        MonitorActivity monitor = AppHost.awaitNext(MonitorActivity.class);
        AppHost.waitFor("clip shown", () -> text(monitor, R.id.monitor_info_resolution).equals("QVGA"));
        // playback has no snapshot, mute, talk-back or record buttons
        assertNull(monitor.findViewById(R.id.btn_snapshot));
    }

    @Test
    public void leavingHomeBeforeTheFirstPictureEndsTheLine() {
        AppHost.startMainService();
        // Home is built here rather than through AppHost.home so the test can pause it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = home.get().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        String streaming = home.get().getString(R.string.StreamingDot3);
        // The latest dialog shows StreamingDot3 while the line opens, and Home is paused before
        // any picture arrives.
        AppHost.waitFor("line open", () -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(streaming));
        home.pause();

        // a key frame comes every two seconds
        long end = System.currentTimeMillis() + 3000;
        // Waits on the wall clock, past the two-second key frame interval, so a first picture
        // would have come by then.
        AppHost.waitFor("3 s", () -> System.currentTimeMillis() > end);
        // No activity was started after Home paused, so the live view never opened, and
        // Application.isNotificationProcess must be true afterwards.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(Application.isNotificationProcess());
    }
}
