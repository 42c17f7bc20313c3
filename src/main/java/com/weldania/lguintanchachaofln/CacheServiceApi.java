/*
 * Declares what the audio cache service offers the components bound to it, and the string names
 * that the cache's services share for intent extras and broadcasts. Every extra name is built on
 * PREFIX, and CacheFileService.answer puts the same PREFIX in front of each broadcast action it
 * sends, so senders and receivers agree only while both use these constants.
 */
package com.weldania.lguintanchachaofln;

import android.app.PendingIntent;

/**
 * What the audio cache service offers the components bound to it, and the names of the intents
 * and broadcasts that the cache's services exchange.
 */
public interface CacheServiceApi {
    /**
     * The shared start of every extra name below and of each action that CacheFileService.answer
     * builds as PREFIX, then a prefix, then a result; changing it renames all of them at once.
     */
    String PREFIX = "com.acmeapps.lguintanchachaofln.";
    String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
    String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    String EXTRA_KEY = PREFIX + "extra.KEY";
    String EXTRA_PATH = PREFIX + "extra.PATH";
    String EXTRA_FILE = PREFIX + "extra.FILE";
    String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCurrentKey(String key);

    void requestLoad(String filename);

    CacheItem getCacheItem(String key);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemSize(String key, int size);

    void setItemFlag(String key, boolean flag);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    boolean hasItemFile(String key);

    boolean isItemAvailable(String key);

    String getCacheDirectory();

    String getItemKey(String item);

    String getItemPath(String item);

    void cancelDownload(String uri);

    boolean downloadFile(String uri);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onComplete);

    boolean deleteCachedFile(String uri);
}
