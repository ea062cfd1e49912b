package standin;

import android.net.Uri;

/**
 * Stand-in for the OTA (firmware) server at ota.address:ota.port of standin.properties: its
 * firmware catalogue per model, and the download a camera makes from a
 * http://&lt;host&gt;/downloadbinfile?&lt;code&gt; link.
 */
public final class OtaServer {

    private OtaServer() {
    }

    /** Whether the OTA server answers at that address. */
    static boolean answers(String host, int port) {
        return StandIn.setting("ota.address", "").equals(host)
                && String.valueOf(port).equals(StandIn.setting("ota.port", ""));
    }

    /** The newest firmware of a model: version, md5, size, release date, description; or null. */
    static String[] newest(String model) {
        String entry = StandIn.setting("ota.firmware." + model, null);
        return entry == null ? null : entry.split(";", -1);
    }

    /**
     * The server's answer to a firmware check: state (200 a newer firmware, 201 the camera has
     * the newest, 404 no firmware for the model) and, with 200 or 201, version, md5, size,
     * release date and description. The camera, account@domain, reports its firmware to it.
     */
    static String[] versionInfo(String domain, String model, String account) {
        String[] fw = newest(model);
        if (fw == null) {
            return new String[]{"404"};
        }
        Camera camera = StandIn.camera(account + "@" + domain);
        String state = camera != null && fw[0].equals(camera.firmware()) ? "201" : "200";
        return new String[]{state, fw[0], fw[1], fw[2], fw[3], fw[4]};
    }

    /**
     * A camera's download of the firmware: 200 when the link names the OTA host and the newest
     * firmware of the camera's model with that version, md5 and size; 404 otherwise.
     */
    static int check(String url, String model, String version, String md5, String size) {
        Uri uri = Uri.parse(url);
        String[] fw = newest(model);
        boolean found = fw != null
                && StandIn.setting("ota.address", "").equals(uri.getHost())
                && "/downloadbinfile".equals(uri.getPath())
                && model.equals(uri.getQueryParameter("model"))
                && fw[0].equals(version) && fw[0].equals(uri.getQueryParameter("version"))
                && fw[1].equals(md5) && fw[2].equals(size);
        return found ? 200 : 404;
    }
}
