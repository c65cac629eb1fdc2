package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Custom listener helper that cancels the track info fetching
 * task when the user cancels the progress dialog
 */
final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
    
    //final fields
    final Audio68315 player;
    
    //constructor
    CancelTrackInfoOnCancel(Audio68315 player) {
        this.player = player;
    }
    
    /**
     * Only acts while a task reference is held, so cancelling after the task was cleared changes
     * nothing.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        //cancel the loading task
        if (player.trackInfoTask != null) {
            //cancel task
            player.trackInfoTask.cancel(true);
            player.clearTrackInfoTask();
            player.clearTrackInfoItem();
            //close the progress dialog
            player.removeDialog(3);
        }
    }

}
