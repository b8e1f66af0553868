/*
 * Two playback kinds; isLive is true only for STREAM, and preferences store these constants by
 * name.
 */
package com.dalvitix.dev26.sinach;

/** How a track is played: a live stream, or a file with a start and an end. */
public enum StreamType
{
    STREAM, FILE;

    public boolean isLive()
    {
        return this == STREAM;
    }
}
