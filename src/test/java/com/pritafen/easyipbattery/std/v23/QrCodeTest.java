/*
 * Adds cameras by feeding QR codes to the scanner screen and reads back the codes the share screen
 * draws. show() opens the scanner's camera through its surface callbacks when needed and hands it
 * one preview frame built from a bitmap; qr() renders text into such a bitmap, and decode() reads
 * a code bitmap with ZXing. Shared codes are decoded and scanned again, so the share format and
 * the scanner's parser are checked against each other, including names and passwords containing
 * commas. Added peers are read back from PeerManager.
 */
package com.pritafen.easyipbattery.std.v23;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvevia.qrgenerator.CodeGenerator;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.HomeActivity;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a camera by scanning its QR code, share a camera as a QR code. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    /**
     * Preview frame width and height.
     */
    private static final int W = 640;
    private static final int H = 480;

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Item 1 of the Add dialog is the QR scan choice.
     */
    private static QRScanActivity openScanner(HomeActivity home) {
        AppHost.click(home, "Add");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return AppHost.next(QRScanActivity.class);
    }

    /** The phone camera (the host's) shows a picture: an NV21 preview frame of that bitmap. */
    private static void show(QRScanActivity scan, Bitmap picture) {
        ViewGroup scanner = (ViewGroup) ((ViewGroup) scan.findViewById(R.id.add_container)).getChildAt(0);
        Object cameraManager = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mScanner"), "cameraManager");
        // The scanner opens the camera only once its surface exists; with no real surface the
        // callbacks are fired by hand, over a copy because a callback may change the list.
        if (ReflectionHelpers.getField(cameraManager, "mCamera") == null) {
            SurfaceView surface = (SurfaceView) scanner.getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        // Lets the camera start on the main looper before a frame is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // NV21 is a full W × H luma plane followed by a half-size interleaved chroma plane: 640 ×
        // 480 × 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // 128 in the chroma bytes means no colour; the luma plane is overwritten below.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Nearest-pixel scaling onto the frame: for a 480-pixel-wide code, x = 639 samples
                // 639 × 480 / 640 = 479, the last column.
                int px = x * picture.getWidth() / W;
                int py = y * picture.getHeight() / H;
                // The low byte of the ARGB pixel, its blue channel, is thresholded to pure black
                // or white; a black-and-white code reads the same on any channel.
                nv21[y * W + x] = (byte) ((picture.getPixel(px, py) & 0xff) > 127 ? 255 : 0);
            }
        }
        Camera camera = ReflectionHelpers.getField(cameraManager, "mCamera");
        // Hands the frame to the scanner as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static Bitmap qr(String text) throws Exception {
        // The code is H pixels wide, so show() stretches it across the 640-pixel frame width.
        return new CodeGenerator.Builder().content(text).qrSize(H).margin(4).color(Color.BLACK).bgColor(Color.WHITE).encode();
    }

    @Test
    public void scanningACameraCodeAddsItAsSharedCamera() throws Exception {
        final QRScanActivity scan = openScanner(AppHost.home());
        // The comma-separated fields are description, peer id, account, password and network name,
        // read back below.
        show(scan, qr("Garden,IPCAM-000102@acc1.c2c.local,admin,123456,IPCAM-000102"));
        AppHost.waitFor("camera added", scan::isFinishing);

        // The only peer in the list.
        Peer added = PeerManager.getInstance(AppHost.app()).getPeers()[0];
        assertEquals("IPCAM-000102@acc1.c2c.local", added.getPeerId());
        assertEquals("Garden", added.getDescription());
        assertEquals("123456", added.getPassword());
        assertEquals("IPCAM-000102", added.getTargetSsid());
        assertEquals(1, added.isAdded());
        // The password must never appear in the scanner's log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(QRScanActivity.class.getSimpleName())) {
            assertFalse(item.msg, item.msg.contains("123456"));
        }
    }

    @Test
    public void aWrongOrKnownCodeAsksToRetryAndWithoutPermissionLeadsToSettings() throws Exception {
        PeerManager.getInstance(AppHost.app()).insert(new Peer("IPCAM-000101@acc1.c2c.local", "admin", "123456", "Door", ""));
        HomeActivity home = AppHost.home();
        final QRScanActivity scan = openScanner(home);
        show(scan, qr("just some text"));
        String wrong = scan.getString(R.string.Incorrect_format);
        AppHost.waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wrong.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // The positive button retries, so the scanner takes the next frame.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // The same id as the listed camera except for the case of its domain, and it still counts
        // as already listed.
        show(scan, qr("Door,IPCAM-000101@ACC1.c2c.local,admin,123456"));
        String known = scan.getString(R.string.sentence_peer_id_existed);
        AppHost.waitFor("known camera", () -> known.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No second peer was added.
        assertEquals(1, PeerManager.getInstance(AppHost.app()).getPeerCount());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AppHost.click(home, "Add");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Without the camera permission, the scan choice leads to a prompt whose positive button
        // opens the app's system settings page.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }

    /** The code the share screen of the only listed camera shows. */
    private static Bitmap sharedCode(HomeActivity home) {
        ListView list = home.findViewById(android.R.id.list);
        // A ListView creates no row views until it is measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Only one camera is listed, so row 0 is it.
        list.getChildAt(0).findViewById(R.id.list_item_setup).performClick();
        AppHost.next(CameraSetupActivity.class).onShareCameraButtonClick(null);
        QRCodeGeneratorActivity share = AppHost.next(QRCodeGeneratorActivity.class);
        return ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_code)).getDrawable()).getBitmap();
    }

    private static String decode(Bitmap code) throws Exception {
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    @Test
    public void aSharedCodeDecodesToTheCameraAndScanningItAddsIt() throws Exception {
        PeerManager.getInstance(AppHost.app()).insert(new Peer("IPCAM-000101@acc1.c2c.local", "admin", "123456", "Door", ""));
        HomeActivity home = AppHost.home();
        Bitmap code = sharedCode(home);
        // The fifth field is "Device_" followed by the part of the id before @.
        assertEquals("Door,IPCAM-000101@acc1.c2c.local,admin,123456,Device_IPCAM-000101", decode(code));

        // another phone scans it
        PeerManager.getInstance(AppHost.app()).delete(PeerManager.getInstance(AppHost.app()).getPeers()[0]);
        // The listed peer was deleted so the scan acts as if on another phone.
        final QRScanActivity scan = openScanner(home);
        // The share bitmap itself becomes the preview frame.
        show(scan, code);
        AppHost.waitFor("camera added", scan::isFinishing);
        assertTrue(PeerManager.getInstance(AppHost.app()).contain("IPCAM-000101@acc1.c2c.local"));
    }

    @Test
    public void aCameraIdWithoutAtSignIsSharedWhole() throws Exception {
        PeerManager.getInstance(AppHost.app()).insert(new Peer("IPCAM-000101", "admin", "123456", "Door", ""));
        // With no @, the whole id follows "Device_".
        assertEquals("Door,IPCAM-000101,admin,123456,Device_IPCAM-000101", decode(sharedCode(AppHost.home())));
    }

    @Test
    public void aNameAndPasswordWithCommasComeBackWholeFromTheSharedCode() throws Exception {
        PeerManager.getInstance(AppHost.app()).insert(new Peer("IPCAM-000101@acc1.c2c.local", "admin", "12,34", "Door, back", ""));
        HomeActivity home = AppHost.home();
        // The decoded text is drawn into a new code below, so the round trip passes through both
        // the share format and the parser.
        String text = decode(sharedCode(home));
        PeerManager.getInstance(AppHost.app()).delete(PeerManager.getInstance(AppHost.app()).getPeers()[0]);
        final QRScanActivity scan = openScanner(home);
        show(scan, qr(text));
        AppHost.waitFor("camera added", scan::isFinishing);

        Peer added = PeerManager.getInstance(AppHost.app()).getPeers()[0];
        assertEquals("IPCAM-000101@acc1.c2c.local", added.getPeerId());
        assertEquals("admin", added.getAccount());
        // Both comma-bearing fields come back whole, so the share format keeps their commas apart
        // from its field separators.
        assertEquals("12,34", added.getPassword());
        assertEquals("Door, back", added.getDescription());
    }
}
