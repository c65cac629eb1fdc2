/*
 * Adapts a Playlist to a list view, drawing each row from the playlist and, once it is set, the
 * cache. Row state is read afresh in getView, so after the current index, player state or cache
 * status changes the screen must call setPlaylist or notifyDataSetChanged to redraw. Recycled rows
 * are reused as given, so every view a row shows is set on every call rather than left from
 * another track.
 */
package com.torvevio.morocco16;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per track of its playlist, in the screen's row layout
 * (R.id.title_text and R.id.description_text). The current track is shown in bold, with the
 * play or pause sign while the playlist's player state is Preparing, Playing or Paused. A track
 * whose file is in the screen's cache carries the download-done sign at the right, one being
 * downloaded or queued the download sign.
 */
final class PlaylistAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	/**
	 * May be null; the adapter then shows no rows.
	 */
	private Playlist playlist;

	/**
	 * The screen's cache, handed over by the screen once its cache service is bound.
	 */
	AudioCache cache;


	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}


	/**
	 * Shows another playlist, or the same one after it changed.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}


	@Override
	public int getCount()
	{
		return playlist != null ? playlist.size() : 0;
	}


	@Override
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}


	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they do not follow a track when the playlist changes.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);

		AudioItem item = (AudioItem) getItem(position);
		boolean current = playlist != null && playlist.isCurrentIndex(position);

		TextView titleText = (TextView) row.findViewById(R.id.title_text);
		if (titleText != null)
		{
			String title = "";
			if (item != null)
				title = item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
			titleText.setText(title);
			titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

			// sign and mark start at 0, which clears any icon left on a recycled row when neither
			// applies.
			int sign = 0;
			if (current)
			{
				// Stopped leaves the current track bold but without a sign.
				PlayerState state = playlist.getPlayerState();
				if (state == PlayerState.Playing || state == PlayerState.Preparing)
					sign = android.R.drawable.ic_media_play;
				else if (state == PlayerState.Paused)
					sign = android.R.drawable.ic_media_pause;
			}
			int mark = 0;
			if (cache != null && item != null)
			{
				CacheItemState cacheState = cache.getStatus(item.getUri());
				// hasFile is checked before the status, so a cached file shows done whatever state
				// the cache reports for it.
				if (cache.hasFile(item.getUri()))
					mark = android.R.drawable.stat_sys_download_done;
				else if (cacheState == CacheItemState.DOWNLOADING || cacheState == CacheItemState.QUEUED)
					mark = android.R.drawable.stat_sys_download;
			}
			titleText.setCompoundDrawablesWithIntrinsicBounds(sign, 0, mark, 0);
		}

		TextView descriptionText = (TextView) row.findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			String description = item != null ? item.getDescription() : "";
			descriptionText.setText(description);
			// An empty description hides the line, so the row shrinks to the title.
			descriptionText.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		}

		return row;
	}
}
