/*
 * A mutable record of one cached audio file, created blank by empty(): not kept, empty path,
 * status NONE and a play count of zero.
 */
package com.dalvitix.dev26.sinach;

/**
 * One entry of an AudioCacheMap: whether the downloaded file is kept, where it is, what is
 * happening to it, and how often it was played.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The "cached" flag: the file at path is a complete download to keep. */
    public boolean keep;
    /**
     * Starts as an empty string, not null, so callers can compare it without a null check.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int count;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
