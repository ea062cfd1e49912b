package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in settings: loads standin.properties from the class path (the C2C servers, the cameras,
 * the OTA server, all on this machine) and keeps one {@link Camera} per configured camera.
 * {@link #reset()} starts over from the file.
 */
public final class StandIn {

    private static Properties sSettings;
    private static List<Camera> sCameras;

    private StandIn() {
    }

    private static synchronized void load() {
        if (sSettings != null) {
            return;
        }
        sSettings = new Properties();
        try (InputStream in = StandIn.class.getResourceAsStream("/standin.properties")) {
            sSettings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("standin.properties not readable", e);
        }
        sCameras = new ArrayList<>();
        for (int n = 1; sSettings.containsKey("camera." + n + ".peerId"); n++) {
            sCameras.add(new Camera(sSettings, "camera." + n + "."));
        }
    }

    public static synchronized void reset() {
        sSettings = null;
        load();
    }

    public static synchronized Properties settings() {
        load();
        return sSettings;
    }

    public static String setting(String key, String def) {
        return settings().getProperty(key, def);
    }

    public static synchronized List<Camera> cameras() {
        load();
        return new ArrayList<>(sCameras);
    }

    /** The camera with that peer id (case-insensitive), or null. */
    public static Camera camera(String peerId) {
        for (Camera camera : cameras()) {
            if (camera.peerId().equalsIgnoreCase(peerId)) {
                return camera;
            }
        }
        return null;
    }
}
