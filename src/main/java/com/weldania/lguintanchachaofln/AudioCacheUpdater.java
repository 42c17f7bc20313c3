package com.weldania.lguintanchachaofln;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file at PATH) in the cache map of another
 * cache file (AUDIO_CACHE_FILENAME), registered or saved, and saves that map. Answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(CacheServiceApi.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(CacheServiceApi.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(CacheServiceApi.EXTRA_KEY);
        String path = intent.getStringExtra(CacheServiceApi.EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.lookupCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        answer("AudioCacheUpdater.broadcast.", result, intent);
    }
}
