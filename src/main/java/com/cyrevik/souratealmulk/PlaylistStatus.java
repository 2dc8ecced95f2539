package com.cyrevik.souratealmulk;

/**
 * What a playlist manager is doing or last did with a screen's list.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
