/*
 * Keeps an Audio68327's playback controls in step with the audio service's broadcasts. The action
 * picks state, position, now-playing text or error handling, and each branch writes the activity's
 * title, buttons, seek bar, time label or blink. Only the activity reference is stored.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68327_AudioServiceReceiver
  extends BroadcastReceiver
{
  /**
   * Set once in the constructor; every branch writes through it.
   */
  final Audio68327 activity;
  
  public Audio68327_AudioServiceReceiver(Audio68327 paramAudio68327)
  {
    this.activity = paramAudio68327;
  }
  
  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist, so another
   * screen's playback never changes this UI. After any state change the list is redrawn so row
   * indicators follow the service.
   */
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    if (this.activity.isPlayingPlaylist())
    {
      if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = paramIntent.getStringExtra("com.torvevio.morocco16.extra.STATE");
        // valueOf throws if the state extra is missing or not a PlayerState name.
        switch (PlayerState.valueOf(stateName))
        {
        // Preparing sets the bar to 0 and the time label to 0:00, and shows the service's current
        // now-playing text when the service is bound.
        case Preparing: 
          if (this.activity.audioService != null) {
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          }
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopBlinking();
          if (this.activity.seekBar != null) {
            this.activity.seekBar.setProgress(0);
          }
          this.activity.setCurrentTime("0:00");
          break;
        case Stopped: 
          // Stopped resets the bar through resetSeekBar and blanks the title unless it already
          // shows the no_track placeholder.
          this.activity.resetSeekBar();
          this.activity.updatePlayPauseButtons(false);
          this.activity.stopBlinking();
          if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
            this.activity.setTrackTitle("");
          }
          break;
        case Playing: 
          // Playing redraws the playback state through refreshPlaybackUi.
          this.activity.refreshPlaybackUi();
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopBlinking();
          break;
        // While paused, the elapsed time blinks; Playing, Preparing and Stopped stop the blinking.
        case Paused: 
          this.activity.updatePlayPauseButtons(false);
          this.activity.startBlinking();
          break;
        default: 
          break;
        }
        // A null adapter skips the redraw.
        BaseAdapter localBaseAdapter = (BaseAdapter)this.activity.getListAdapter();
        if (localBaseAdapter != null) {
          localBaseAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action))
      {
        if (this.activity.seekBar != null)
        {
          // SEEK_POSITION defaults to 0, so a broadcast without it moves the bar back to the
          // start.
          int position = paramIntent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(position);
          this.activity.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the no_track placeholder. While stopped, a title other than that
        // placeholder is blanked.
        String nowPlayingText = paramIntent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
        // Example: "News" arriving while Stopped with "Song" showing becomes ""; with no_track
        // showing, or while the player is not stopped, "News" is shown; a null or "" text becomes
        // the no_track string.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((this.activity.audioService != null) && (this.activity.audioService.getPlayerState() == PlayerState.Stopped) && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(nowPlayingText);
      }
      else if ((!"com.torvevio.morocco16.broadcast.TRACK_CHANGED".equals(action)) && ("com.torvevio.morocco16.broadcast.ERROR".equals(action)))
      {
        String errorMessage = paramIntent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
        // A null message leaves the title as it is.
        if (errorMessage != null) {
          this.activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
