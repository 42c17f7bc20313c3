package com.weldania.lguintanchachaofln;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the file of that name, and answers SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(CacheServiceApi.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent extras = new Intent();
        extras.putExtra(CacheServiceApi.EXTRA_FILENAME, filename);
        answer("AudioCacheSaver.broadcast.", result, extras);
    }
}
