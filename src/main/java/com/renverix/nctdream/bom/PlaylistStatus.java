package com.renverix.nctdream.bom;

/**
 * Status of a playlist manager's last step; its name is what the managers store in their
 * preferences and send in their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored and broadcast by name, so renaming a constant breaks names already saved.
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
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
