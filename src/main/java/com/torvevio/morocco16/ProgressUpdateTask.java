package com.torvevio.morocco16;

/**
 * Custom task responsible for updating playback progress
 * from the AudioService onto the seekbar
 * <br><br>This implementation ensures updates are pushed only
 * at one second intervals
 */
final class ProgressUpdateTask implements Runnable {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    ProgressUpdateTask(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * Reschedules itself on the seekbar every 1000 ms while the service is playing; once playback
     * stops or either reference is null, the chain ends until posted again.
     */
    @Override
    public final void run() {
        if (player.audioService == null) {
            return;
        }
        if (player.seekBar == null) {
            player.logState();
            return;
        }
        //retrieve current time elapsed from service
        final int currentTime = player.audioService.getCurrentPosition();
        //-1 means the service has no valid position
        if (currentTime != -1) {
            player.seekBar.setProgress(currentTime);
            //update tracker
            player.setElapsedTime(TimeFormatter.format(currentTime));
        } else {
            player.seekBar.setProgress(currentTime);
            // Without a valid position the label is reset instead of formatting -1.
            player.setElapsedTime("0:00");
        }
        //check if there is a need to continue updating
        if (player.audioService.isPlaying()) {
            //update only at one-second intervals
            player.seekBar.postDelayed(player.progressUpdater, 1000L);
        }
    }

}
