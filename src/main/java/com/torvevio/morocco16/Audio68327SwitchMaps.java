/*
 * Maps each listed enum constant's ordinal to a case number from 1 upward, filled once during
 * class initialisation. Unlisted ordinals stay 0 and match no case.
 */
package com.torvevio.morocco16;

// Ordinal lookup tables used by switch statements over these enums.
final class Audio68327SwitchMaps {
    /**
     * Sized by PlaylistMode.values() so any ordinal indexes safely; SEQUENTIAL gives 1 and SHUFFLE
     * gives 2.
     */
    static final int[] $SwitchMap$com$torvevio$morocco16$PlaybackOrder = new int[PlaylistMode.values().length];
    /**
     * Indexed by PlaylistStatus ordinal, with ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING
     * giving 1, 2 and 3.
     */
    static final int[] $SwitchMap$com$torvevio$morocco16$PlaylistError;
    /**
     * Indexed by PlayerState ordinal, with Preparing, Stopped, Playing and Paused giving 1 to 4.
     */
    static final int[] $SwitchMap$com$torvevio$morocco16$PlayerState;
    /**
     * Indexed by RepeatMode ordinal, with OFF, ONE_TRACK and ALL_TRACKS giving 1 to 3.
     */
    static final int[] $SwitchMap$com$torvevio$morocco16$RepeatMode;

    static {
        // A separate try per entry means a constant absent at run time leaves only its own slot at
        // 0 after the NoSuchFieldError is caught.
        try {
            $SwitchMap$com$torvevio$morocco16$PlaybackOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlaybackOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Allocated in the static block rather than at the declaration, so this final field is
        // assigned once there.
        $SwitchMap$com$torvevio$morocco16$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torvevio$morocco16$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torvevio$morocco16$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
