package com.melrolio.BeethovenClassicalMusicFree;

/**
 * The status of a playlist manager's latest load, expand or save. Stored and broadcast by name.
 */
public enum PlaylistStatus
{
    /**
     * Names are stored and broadcast, so renaming a value changes what stored data and receivers
     * read.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
