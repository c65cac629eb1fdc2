/*
 * Clears Audio68316's showingTrackInfo when a track info dialog button is pressed. The button id
 * is ignored, so every button has the same effect, and no other player state changes.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Custom listener helper that allows state of track info
 * dialog to be changed to accurately reflect application
 * state when user taps on the dialog button
 */
final class Audio68316ResetFlagOnClick implements DialogInterface.OnClickListener {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316ResetFlagOnClick(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * Pairs with the cancel listener, so showingTrackInfo is false once the dialog closes by
     * either route.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        player.showingTrackInfo = false;
    }

}
