package standin;

import android.net.Uri;

import com.norvevia.ota.OTAContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * Stand-in for the native library norvevia-android-ota: a Robolectric shadow of OTAContext whose
 * natives ask the OTA server stand-in (OtaServer) for a model's newest firmware and build the
 * download code (the query string of a downloadbinfile link).
 */
@Implements(OTAContext.class)
public class ShadowOTAContext {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** null when no OTA server answers at host:port. */
    @Implementation
    protected OTAContext.VersionInfo _getVersionInfo(String host, int port, String domain, String model, String account) {
        if (!OtaServer.answers(host, port)) {
            return null;
        }
        String[] answer = OtaServer.versionInfo(domain, model, account);
        OTAContext.VersionInfo info = new OTAContext.VersionInfo();
        String[] fields = {"state", "version", "md5", "size", "releaseDate", "description"};
        try {
            for (int i = 0; i < answer.length; i++) {
                Field field = OTAContext.VersionInfo.class.getDeclaredField(fields[i]);
                field.setAccessible(true);
                field.set(info, i == 0 ? (Object) Integer.valueOf(answer[0]) : answer[i]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    @Implementation
    protected String _getDownloadBinFileCode(String domain, String model, String account, String version) {
        return "domain=" + Uri.encode(domain) + "&model=" + Uri.encode(model)
                + "&account=" + Uri.encode(account) + "&version=" + Uri.encode(version);
    }
}
