/*
 * Holds only the AdPosition choices that screens pass to AdLoader.load.
 */
package com.dalvitix.dev26.sinach;

/** Where a screen places its ad layout. */
public final class AdLayout
{
    public enum AdPosition
    {
        CONTENT, DEFAULT, BOTTOM
    }
}
