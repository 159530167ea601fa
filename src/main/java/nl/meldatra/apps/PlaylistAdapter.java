/*
 * Binds each track of the current Playlist to a row inflated from the given layout, showing its
 * title and description and marking the current index. Row clicks and context-menu requests go to
 * the two callbacks with the row's adapter position. setPlaylist swaps the data and redraws every
 * row, and a null playlist shows no rows.
 */
package nl.meldatra.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The playlist's rows: title and description, with the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface RowClickListener {
		void onRowClick(int track);
	}

	public interface ContextMenuBuilder {
		void onCreateRowContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final RowClickListener clickListener;
	private final ContextMenuBuilder menuBuilder;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then reports zero rows, so onBindViewHolder is not called.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, RowClickListener clickListener, ContextMenuBuilder menuBuilder,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuBuilder = menuBuilder;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Full refresh, since the new playlist may differ in size and current track.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.get(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the marker's space, so rows stay aligned. The marker
		// follows the current index only when the row is bound again.
		holder.marker.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View marker;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			marker = row.findViewById(R.id.now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is pending;
			// the listener receives that value unchanged.
			clickListener.onRowClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuBuilder.onCreateRowContextMenu(menu, getAdapterPosition());
		}
	}
}
