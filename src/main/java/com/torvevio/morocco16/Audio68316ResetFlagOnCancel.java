/*
 * Clears Audio68316's showingTrackInfo when the track info dialog is cancelled, so the flag that
 * says the dialog is up matches the screen. It pairs with the click listener for the dialog's
 * button, and no other player state changes.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Custom listener helper that allows state of track info
 * dialog to be changed to accurately reflect application
 * state when user taps on the back button
 */
final class Audio68316ResetFlagOnCancel implements DialogInterface.OnCancelListener {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316ResetFlagOnCancel(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * The back button dismisses the dialog without a click, so the flag must be cleared here as
     * well.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }

}
