package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Custom listener helper that allows state of track info
 * dialog to be changed to accurately reflect application
 * state when user taps on the dialog button
 */
final class ResetFlagOnClick implements DialogInterface.OnClickListener {
    
    //final fields
    final Audio68315 player;
    
    //constructor
    ResetFlagOnClick(Audio68315 player) {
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
