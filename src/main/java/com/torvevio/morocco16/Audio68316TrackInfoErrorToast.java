/*
 * Runnable for Audio68316 that reports a failed track info lookup. It removes the progress dialog
 * (id 3) and shows a long toast. Because it touches a dialog and shows a toast, it has to run on
 * the main thread.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

/**
 * Custom helper class for showing a toast to the user
 * indicating that track information could not be obtained
 */
final class Audio68316TrackInfoErrorToast implements Runnable {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316TrackInfoErrorToast(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * Unlike the fallback task, this closes the progress dialog without touching the pending item, task
     * reference or track info fields.
     */
    @Override
    public final void run() {
        //close the progress dialog
        player.removeDialog(3);
        //display toast notification indicating failure to fetch information
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
