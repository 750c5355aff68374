/*
 * Loads a saved cache table on the IntentService's worker thread and reports the outcome locally.
 * onHandleIntent calls read and stores the map under its file name. It then always sends one
 * broadcast whose action names the outcome. read checks the version that AudioCacheSaver wrote,
 * then rebuilds one CacheItem per record in file order.
 */
package com.mivorio.dev413647.app930293;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache table written by AudioCacheSaver from the app's private file named by the
 * FILENAME extra, publishes it with AudioCacheService.putCacheMap, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The file name is read from the request and copied unchanged into the reply, so receivers can
     * tell which load finished.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app930293.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev413647.app930293.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app930293.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // LOADED is the default and the catches replace it, so exactly one broadcast goes out
        // whether the load succeeds or throws an IOException.
        String action = BROADCAST_LOADED;
        try {
            // If read throws, putCacheMap is skipped, so a partly read table is never published.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when absent. The loader only echoes it back and leaves acting
        // on it to the receiver.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The record layout is an int version, an int count, and then per record: key, fileName,
        // keep flag, state name and progress int.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A version mismatch throws an IOException, which onHandleIntent turns into the ERROR
            // broadcast.
            if (in.readInt() != AudioCacheSaver.VERSION)
                throw new IOException("Unknown cache table version in " + filename);
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.keep = in.readBoolean();
                // The state is stored by enum name, so renaming a State constant makes valueOf
                // throw on older files.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A repeated key overwrites the earlier record.
                map.items.put(key, item);
            }
            return map;
        } finally {
            // Closing the outer stream also closes the file stream, on success and on failure.
            in.close();
        }
    }
}
