/*
 * Lookup tables that map each enum constant's ordinal to a small case number, starting at 1 within
 * each table, so code can switch on these numbers. Each array is sized by its enum's constant
 * count, and any slot left unassigned stays 0. All entries are filled once, when the class is
 * first initialized.
 */
package com.torvevio.morocco16;

/**
 * Lookup tables mapping enum constants to switch cases
 */
final class EnumSwitchMaps {
    
    /**
     * For example, if SHUFFLE has ordinal 1, the block below stores 2 at index 1 and SEQUENTIAL's
     * index holds 1.
     */
    static final int[] switchMap$PlaybackOrder = new int[PlaylistMode.values().length];
    static final int[] switchMap$PlaylistError;
    static final int[] switchMap$PlayerState;
    static final int[] switchMap$RepeatMode;
    
    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0 and does not abort the rest of the static initializer.
        try {
            switchMap$PlaybackOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlaybackOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        // The remaining arrays are created inside the static block, so each is sized before its
        // own assignments run.
        switchMap$PlaylistError = new int[PlaylistStatus.values().length];
        
        try {
            switchMap$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        // Four cases, 1 to 4, for Preparing, Stopped, Playing and Paused.
        switchMap$PlayerState = new int[PlayerState.values().length];
        
        try {
            switchMap$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        // Three cases: OFF is 1, ONE_TRACK is 2 and ALL_TRACKS is 3.
        switchMap$RepeatMode = new int[RepeatMode.values().length];
        
        try {
            switchMap$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
        
        try {
            switchMap$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
            //constant not present
        }
    }

}
