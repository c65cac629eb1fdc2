/*
 * Holds the same four ordinal-to-case tables as SwitchMapHolder, with the same numbering. Each
 * array is sized from its enum's values() at class initialization. Listed constants get 1, 2, 3
 * and so on in the order shown, and every other slot stays 0.
 */
package com.torvevio.morocco16;

final class SwitchMapHolderB {
	/**
	 * Sized and indexed by PlaylistMode, so SEQUENTIAL reads 1 and SHUFFLE reads 2.
	 */
	static final int[] $SwitchMap$com$torvevio$morocco16$ShuffleMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$torvevio$morocco16$PlaylistError;
	static final int[] $SwitchMap$com$torvevio$morocco16$PlayerState;
	static final int[] $SwitchMap$com$torvevio$morocco16$RepeatMode;

	static {
		// If a referenced constant no longer exists at run time, NoSuchFieldError is caught, and
		// that one entry stays 0 while the rest still fill in.
		try {
			$SwitchMap$com$torvevio$morocco16$ShuffleMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$ShuffleMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		// PlaylistStatus ordinals map ERROR_SAVING to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to
		// 3.
		$SwitchMap$com$torvevio$morocco16$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// PlayerState runs Preparing 1, Stopped 2, Playing 3 and Paused 4, so a lookup with
		// Playing's ordinal yields 3.
		$SwitchMap$com$torvevio$morocco16$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		// RepeatMode gives OFF 1, ONE_TRACK 2 and ALL_TRACKS 3, and any constant added later reads
		// 0.
		$SwitchMap$com$torvevio$morocco16$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
