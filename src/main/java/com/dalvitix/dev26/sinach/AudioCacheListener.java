/*
 * AudioCacheMap.setStatus calls StatusListener after each change, outside the map's lock.
 */
package com.dalvitix.dev26.sinach;

/**
 * Marks the owner of the audio cache; StatusListener hears of every status change of an item.
 */
public interface AudioCacheListener {

    interface StatusListener {
        /** The first argument is the item's key (its source URL). */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
