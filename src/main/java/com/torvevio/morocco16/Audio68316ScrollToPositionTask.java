/*
 * Runnable that scrolls a given ScrollView to Audio68316's scrollPosition. The value is read when
 * the task runs, not when it is built, so a change to scrollPosition made after posting is still
 * honoured.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

/**
 * Custom task responsible for scrolling ScrollView to a
 * specific position
 */
final class Audio68316ScrollToPositionTask implements Runnable {
    
    //final fields
    final Audio68316 player;
    final ScrollView scrollView;
    
    //constructor
    Audio68316ScrollToPositionTask(Audio68316 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }
    
    /**
     * Only the vertical offset is restored; the horizontal position is always reset to 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, player.scrollPosition);
    }

}
