package com.mivorio.dev325277.app455805;

/**
 * Status of the playlist manager's current or last job. The manager stores its name in shared
 * preferences and sends it with its ERROR broadcast.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    // The saved file was read and is younger than the maximum age.
    FRESH,
    // The saved file is older than the maximum age (or dated in the future).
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
