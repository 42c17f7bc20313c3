package com.weldania.lguintanchachaofln;

/**
 * One entry of the audio cache: where a URI's file is kept, its size, whether the file is
 * downloaded (the flag), and its status.
 */
public class CacheItem {
    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    final String key;
    String path;
    int size;
    boolean flag;
    CacheStatus status;

    CacheItem(String key, String path, int size, boolean flag, CacheStatus status) {
        this.key = key;
        this.path = path;
        this.size = size;
        this.flag = flag;
        this.status = status;
    }

    /** An item for a URI that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem("", "", 0, false, CacheStatus.READY);
    }

    CacheStatus getStatus() {
        return status;
    }
}
