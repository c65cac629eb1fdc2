/*
 * Routes four AudioService broadcast actions into an Audio68318 screen: state changes, seek
 * position, now-playing text and errors. They drive the screen's title, play/pause buttons, time
 * label, blink timer and seek bar. The host is fixed at construction and holds all the state; this
 * class only reads the intent and calls host helpers.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors playback service broadcasts into the host's controls. Every update is dropped unless the
 * service is on the host's playlist, so playback of another list never moves this screen's seek
 * bar or title.
 */
public class Audio68318AudioServiceReceiver extends BroadcastReceiver {

    final Audio68318 host;

    public Audio68318AudioServiceReceiver(Audio68318 parent) {
        this.host = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked once per broadcast, before the action is examined, so every action passes the
        // same filter.
        if (host.isPlayingPlaylist()) {
            if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.torvevio.morocco16.extra.STATE");
                // valueOf throws IllegalArgumentException on an unknown state name and
                // NullPointerException when the extra is missing.
                switch (PlayerState.valueOf(playerState)) {
                    // Preparing shows the pause button as if playing and resets the bar and label
                    // to zero. It takes the title from the service when one is bound.
                    case Preparing:
                        if (host.audioService != null) {
                            host.setTrackTitle(host.audioService.getNowPlayingText());
                        }
                        Audio68318.setPlayPauseButtons(host, true);
                        Audio68318.stopTimeBlink(host);
                        if (host.seekBar != null) {
                            // The bar is zeroed only while the host still holds it; the label is
                            // reset either way.
                            host.seekBar.setProgress(0);
                        }
                        Audio68318.updateCurrentTime(host, "0:00");
                        break;
                    // Stopped resets the bar through resetSeekBar, shows play and ends the blink.
                    case Stopped:
                        Audio68318.resetSeekBar(host);
                        Audio68318.setPlayPauseButtons(host, false);
                        Audio68318.stopTimeBlink(host);
                        // Clears the title on stop unless it already shows the no_track text.
                        if (host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
                            host.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the bar from the service through host.updateSeekBar and
                    // shows pause.
                    case Playing:
                        host.updateSeekBar();
                        Audio68318.setPlayPauseButtons(host, true);
                        Audio68318.stopTimeBlink(host);
                        break;
                    // Paused shows play and starts the time label blinking; the bar stays where it
                    // was.
                    case Paused:
                        Audio68318.setPlayPauseButtons(host, false);
                        Audio68318.startTimeBlink(host);
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                BaseAdapter adapter = (BaseAdapter)host.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar on the host, the label is not updated either.
                if (host.seekBar != null) {
                    // Uses the same scale as the service duration, which updateSeekBar set as the
                    // bar's max. A missing extra moves the bar to 0.
                    int position = intent.getIntExtra(
                        "com.torvevio.morocco16.extra.SEEK_POSITION",
                        0);
                    host.seekBar.setProgress(position);
                    Audio68318.updateCurrentTime(host, Audio68318.formatTime(position));
                }
            }
            else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track label. Non-empty text is blanked while the
                // player is stopped, the same rule as the Stopped case above.
                if (text == null || text.length() == 0) {
                    // Null and empty text are treated alike.
                    text = host.getString(R.string.no_track);
                }
                else {
                    if (host.audioService != null) {
                        PlayerState playerState = host.audioService.getPlayerState();
                        // Example: the service is Stopped and the title shows a track name, so the
                        // incoming text becomes an empty title.
                        if (playerState == PlayerState.Stopped && host.statusText != null && !host.statusText.equals(host.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                // Whatever the branch, the result replaces the title, even when it is an empty
                // string.
                host.setTrackTitle(text);
            }
            else if ("com.torvevio.morocco16.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.torvevio.morocco16.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMsg != null) {
                    host.setTrackTitle(errorMsg);
                }
            }
        }
    }
}
