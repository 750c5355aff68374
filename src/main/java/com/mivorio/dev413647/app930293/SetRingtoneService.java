/*
 * Handles one request at a time on the IntentService worker thread. It opens a source stream for
 * the track, inserts a MediaStore row that describes the sound, and copies the bytes into that
 * row. Only after the copy does it make the row the default for the requested type. Every request
 * ends with exactly one local broadcast, on success or failure, so a waiting screen always hears
 * back.
 */
package com.mivorio.dev413647.app930293;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds a copy of it (an asset from its playlist's
 * folder, a remote track's file in the audio cache, else a download of it) to the MediaStore as that kind of sound, in
 * the public Ringtones, Notifications or Alarms folder, sets it as that kind's default, then broadcasts RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The AudioItem, required: when it is missing, reading item.path throws a
     * NullPointerException, which is caught and reported as ERROR.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder, used only for asset items. It may be null or empty.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev413647.app930293.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant. Without it, the track becomes the ringtone.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev413647.app930293.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev413647.app930293.SetRingtoneService.ERROR";
    /**
     * The text of the failed call's exception, sent only with BROADCAST_ERROR.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app930293.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, TYPE_ALL for example, is filed under
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        Intent result;
        // Declared outside the try so that the finally block can disconnect it whichever way the
        // try ends.
        HttpURLConnection connection = null;
        try {
            InputStream track;
            // The audio cache keeps a downloaded track at the same path in every cache table.
            File cached = new File(AudioCacheMap.EMPTY.getTempPath(item.path));
            if (item.isAsset()) {
                // For example, folder "music" and path "a.wav" open the asset "music/a.wav". A
                // null or empty folder opens the path as it is.
                track = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path);
            } else if (cached.isFile()) {
                track = new FileInputStream(cached);
            } else {
                // Neither an asset nor cached: the track is downloaded from its own path. Any
                // status other than 200, such as 404, fails the request.
                connection = (HttpURLConnection) new URL(item.path).openConnection();
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + item.path);
                }
                track = connection.getInputStream();
            }
            String name = Uri.parse(item.path).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess comes from the extension alone, and an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            // From Android Q on, the folder is given as a relative path. Earlier systems need an
            // absolute DATA path, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                publicDirectory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicDirectory, name).getAbsolutePath());
            }
            // A null URI means no row was added, and this is reported as an error.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Both streams are closed when the copy ends, including the track stream that was
            // opened above.
            try (InputStream in = track; OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // The default is set only once the whole file has been written, so it never points at
            // a partial copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // The message is the exception's toString, for example "java.io.IOException: HTTP 404
            // for " followed by the path.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because every category of an
        // intent has to be in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
