package com.torvevio.morocco16;

import android.view.View;

/**
 * Custom task responsible for toggling the visibility of
 * a view to give a blinking effect
 */
final class BlinkToggleTask implements Runnable {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    BlinkToggleTask(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * Applies the current flag and then inverts it, so each run shows the opposite of the previous
     * one; a null view skips the toggle.
     */
    @Override
    public final void run() {
        if (player.blinkView != null) {
            if (player.blinkVisible) {
                player.blinkView.setVisibility(View.VISIBLE);
            } else {
                player.blinkView.setVisibility(View.INVISIBLE);
            }
            player.blinkVisible = (player.blinkVisible) ? false : true;
        }
    }

}
