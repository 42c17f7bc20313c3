package com.weldania.lguintanchachaofln;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map file (FILENAME), registers the map under its name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(CacheServiceApi.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getMaxCacheSize());
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent extras = new Intent();
        extras.putExtra(CacheServiceApi.EXTRA_FILENAME, filename);
        extras.putExtra(CacheServiceApi.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(CacheServiceApi.EXTRA_MERGE_AND_DELETE, false));
        answer("AudioCacheLoader.broadcast.", result, extras);
    }
}
