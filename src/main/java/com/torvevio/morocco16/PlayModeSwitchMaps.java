/*
 * Holds lookup tables that turn the ordinal of a PlaylistMode, PlaylistStatus, PlayerState or
 * RepeatMode constant into a small case number from 1 upward. Each array is sized to its enum's
 * value count. Constants that are not listed keep 0. Code switching on these enums can index an
 * array by ordinal, so the case numbers stay fixed even if the enum constants are reordered.
 */
package com.torvevio.morocco16;

final class PlayModeSwitchMaps
{
  /**
   * Although named for PlayOrder, this table is sized and filled from PlaylistMode.
   */
  static final int[] $SwitchMap$com$torvevio$morocco16$PlayOrder = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$com$torvevio$morocco16$PlaylistResult;
  static final int[] $SwitchMap$com$torvevio$morocco16$PlayerState;
  static final int[] $SwitchMap$com$torvevio$morocco16$RepeatMode;

  static
  {
    try {
      // Each entry sits in its own try, so a constant missing at run time (NoSuchFieldError)
      // leaves only its slot at 0 and the other entries are still filled. For example, if SHUFFLE
      // had ordinal 0, slot 0 would hold 2.
      $SwitchMap$com$torvevio$morocco16$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError ignored) {
    }
    // The remaining arrays are created in this block, after the first table is filled. Their
    // entries follow the same ordinal-to-number rule.
    $SwitchMap$com$torvevio$morocco16$PlaylistResult = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$torvevio$morocco16$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignored) {
    }
    $SwitchMap$com$torvevio$morocco16$PlayerState = new int[PlayerState.values().length];
    try {
      $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignored) {
    }
    $SwitchMap$com$torvevio$morocco16$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError ignored) {
    }
    try { $SwitchMap$com$torvevio$morocco16$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError ignored) {
    }
  }
}
