/*
 * Turns user drags of Audio68316's seek bar into seeks in AudioService and keeps the elapsed-time
 * label in step. Touch start and stop are ignored.
 */
package com.torvevio.morocco16;

import android.widget.SeekBar;

/**
 * Custom listener class to handle events from the seekbar
 * for changing the playback position in the audio item
 */
final class Audio68316SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316SeekBarListener(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * Only changes made by the user are acted on; setProgress calls from code report user as false
     * and would otherwise cause a seek.
     */
    @Override //OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        // With no service bound, a drag changes neither playback nor the label.
        if (user && player.audioService != null) {
            //seek in AudioService only when it is on this playlist
            if (player.isPlayingPlaylist()) {
                // progress goes to seekTo unchanged, so the bar's scale must match the service's
                // position units.
                player.audioService.seekTo(progress);
            }
            // The elapsed label follows the thumb even when the service is on another playlist.
            final String elapsedText = TimeFormatter.format(progress);
            player.setElapsedTime(elapsedText);
            return;
        }
    }
    
    /**
     * Only onProgressChanged acts, so a drag seeks on every move, not once when the thumb is
     * released.
     */
    @Override //OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        //not used
    }
    
    @Override //OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        //not used
    }

}
