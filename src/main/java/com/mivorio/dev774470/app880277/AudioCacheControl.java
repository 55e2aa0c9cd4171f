/*
 * Declares the operations on audio cache entries keyed by source URI: setting an entry's cached
 * flag, status and progress, queueing, starting or deleting downloads, and querying an entry and
 * its file path.
 */
package com.mivorio.dev774470.app880277;

import android.app.PendingIntent;

/**
 * What a bound caller asks of the audio cache (AudioCacheService, through ServiceBinder).
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap calls this outside its lock, and only when an entry's status actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setCached(String uri, boolean cached);

    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int progress);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);
}
