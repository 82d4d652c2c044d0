/*
 * Covers loading, expanding and saving, each with in-progress, success, error and cancelled
 * outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.quatefen.sadsongs;

/**
 * The states of the playlist service, persisted by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
