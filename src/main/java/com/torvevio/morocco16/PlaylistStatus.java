/*
 * A single enum covers the manager's own states, the states of its jobs and the error codes, and
 * each value is stored and sent by name().
 */
package com.torvevio.morocco16;

/**
 * Status of a playlist manager and of the jobs it runs (PlaylistStore, PlaylistExpander). The
 * manager persists it by name() and sends it in the STATUS extra; the ERROR broadcast carries one
 * of the ERROR_ or CANCELLED_ values.
 */
enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	LOADED,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	CANCELLED,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING
}
