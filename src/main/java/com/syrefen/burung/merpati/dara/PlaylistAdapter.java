/*
 * A RecyclerView adapter that reads rows straight from the shared Playlist by index and keeps no
 * copy of the items. Each bind asks the playlist for the item and for whether it is current. Each
 * view holder passes taps and context-menu requests to the adapter's listeners with
 * getAdapterPosition(). That position can be RecyclerView.NO_POSITION (-1) while an update is
 * pending. Swapping the list through setPlaylist redraws every row.
 */
package com.syrefen.burung.merpati.dara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each from the screen's row layout, with a mark on the
 * current track. Taps and context menus go to the screen by row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface PlaylistItemListener {
		void onTrackClick(int position);
	}

	public interface PlaylistContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		/**
		 * Switched between VISIBLE and INVISIBLE, never GONE, so the row keeps the same layout
		 * either way.
		 */
		final View mark;
		final PlaylistAdapter adapter;

		ViewHolder(View row, PlaylistAdapter adapter) {
			super(row);
			this.adapter = adapter;
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			mark = row.findViewById(R.id.now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			adapter.itemListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			adapter.menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final PlaylistItemListener itemListener;
	private final PlaylistContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null, and the list then counts as empty. onBindViewHolder uses it unchecked because
	 * it only runs when getItemCount is above zero.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the old and new playlists may differ in any row.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false), this);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A track without a title shows its address
		holder.title.setText(item.title.length() > 0 ? item.title : item.url);
		holder.description.setText(item.description);
		// The mark is set only on bind, so after the current index changes, the old and new rows
		// must be rebound for the mark to move.
		holder.mark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}
}
