package com.soldetro.kantalagadjdoll;

/**
 * Status of the playlist manager's last LOAD, EXPAND or SAVE, kept in its preferences by name.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
