package com.mivorio.dev774470.app880277;

/**
 * One URI's entry in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    boolean cached;
    /**
     * The file's name in the map's folder; null until one is given.
     */
    String fileName;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
