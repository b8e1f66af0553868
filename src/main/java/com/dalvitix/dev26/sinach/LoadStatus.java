/*
 * Named states of one playlist operation, grouped by phase: loading, expanding a playlist file,
 * and saving.
 */
package com.dalvitix.dev26.sinach;

/** Where a playlist manager's last load, expand or save stands; stored and broadcast by name. */
public enum LoadStatus
{
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, SAVED, ERROR_SAVING
}
