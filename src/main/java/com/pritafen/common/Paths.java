package com.pritafen.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provide some method to operate path
 */
public final class Paths {
    private static final String TAG = Paths.class.getSimpleName();

    /**
     * get a formatted name of file, etc
     * @param prefix file name define
     * @param suffix file type define
     * @param time the time of current, then get the local time of current
     * @return return formatted file name, template is "prefix_yyyy-MM-dd HH.mm.ss.suffix"
     */
    public static String getFormattedName(String prefix, String suffix, long time){
        // A null prefix or suffix drops its separator as well. An empty prefix still adds "_". For
        // example, a null prefix with suffix "mp4" gives "<time>.mp4", and time parts are joined
        // by dots, so the name holds no colons.
        if (prefix == null) {
            prefix = "";
        }else {
            prefix = prefix+"_";
        }
        if (suffix == null) {
            suffix = "";
        }else {
            suffix = "."+suffix;
        }
        // A new formatter is made on every call, because SimpleDateFormat instances are not safe
        // to share across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
        Date date = new Date(time);
        return prefix + format.format(date) + suffix;
    }

    /**
     * get snapshot directory
     * @param context
     * @param resId App name id
     * @param subDirName write custom-named directory to distringuish from many pages
     * @return
     */
    public static File getSnapshotDirectory(Context context, int resId, String subDirName){
        // resId is resolved to the app name through context.getString.
        return getSnapshotDirectory(context,context.getString(resId),subDirName);
    }

    /**
     * get snapshot directory
     * @param context
     * @param appName App name
     * @param subDirName write custom-named directory to distringuish from many pages
     * @return
     */
    public static File getSnapshotDirectory(Context context,String appName, String subDirName){
        // Gives DCIM/<appName>/<subDirName>/Snapshot. A null subDirName is skipped, giving
        // DCIM/<appName>/Snapshot.
        return getDirectory(context,Environment.DIRECTORY_DCIM,appName,subDirName,"Snapshot");
    }

    /**
     * get recording directory
     * @param context
     * @param resId App name id
     * @param subDirName write custom-named directory to distringuish from many pages
     * @return
     */
    public static File getRecordingDirectory(Context context, int resId, String subDirName){
        return getRecordingDirectory(context,context.getString(resId),subDirName);
    }

    /**
     * get recording directory
     * @param context
     * @param appName App name
     * @param subDirName write custom-named directory to distringuish from many pages
     * @return
     */
    public static File getRecordingDirectory(Context context, String appName, String subDirName){
        return getDirectory(context,Environment.DIRECTORY_DCIM,appName,subDirName,"Recording");
    }

    /**
     * get specified directory
     * @param context
     * @param type
     *
     * Environment.DIRECTORY_MUSIC: where audio data is,
     *
     * Environment.DIRECTORY_PICTURES: where image or photo data is,
     *
     * Environment.DIRECTORY_MOVIES: where movie data is,
     *
     * Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOCUMENTS
     * @param dir
     * @return
     */
    public static File getDirectory(Context context, String type, String... dir){
        // Each non-null name becomes one nested level, created as needed. Null names are skipped.
        // Returns null if the base directory or any level cannot be created.
        File foldPath = null;
        File dataPath = Environment.getExternalStoragePublicDirectory(type);
        if (dataPath.exists() && dataPath.isDirectory() || dataPath.mkdirs()){
            if (dir == null || dir.length == 0){
                foldPath = dataPath;
            }else{
                foldPath = dataPath;
                for(String name:dir){
                    if (name == null)continue;
                    dataPath = new File(foldPath,name);
                    if (dataPath.exists() && dataPath.isDirectory() || dataPath.mkdirs()){

                    }else {
                        Log.w(TAG,"create directory fail, path = "+foldPath);
                        return null;
                    }
                    foldPath = dataPath;
                }
            }
        }else{
            Log.w(TAG,"create directory fail, path = "+dataPath);
        }
        return foldPath;
    }

    /**
     * request a media scan of the file, etc.
     * @param context
     * @param file the media file
     */
    public static void mediaScan(Context context, File file){
        // The extension is taken from the file's URI, e.g. ".../a.jpg" gives "jpg" and then
        // "image/jpeg". An unknown extension yields a null MIME type. No callback is passed, so
        // the end of the scan is not reported.
        String[] data = new String[1];
        data[0] = file.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        MediaScannerConnection.scanFile(context,data,new String[]{mimeType},null);
    }
}
