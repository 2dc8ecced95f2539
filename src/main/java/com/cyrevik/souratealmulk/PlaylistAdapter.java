/*
 * Binds one row per track of the shown Playlist, marks the current row as activated and writes a
 * cache label from AudioCacheService. The adapter binds to that service only while its
 * RecyclerView is attached to a window, with flags 0 so the bind never starts it, and redraws all
 * rows on each cache status change. Taps and context menus pass the row's adapter position to the
 * screen's listeners.
 */
package com.cyrevik.souratealmulk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout (its `title`, `description` and
 * `cache_state` views), marks the current track and the downloaded ones, and hands taps and
 * context menus of a row to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        ViewHolder(View view) {
            super(view);
            // The row layout must hold all three ids; they are looked up once per holder, not on
            // each bind.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            cacheState = (TextView) view.findViewById(R.id.cache_state);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The screen's cache while the list is on screen; the screen's own bind starts it. */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Every status change reloads all rows, since the listener does not look up which
            // position holds the uri.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cache.setStatusListener(new CacheServiceHolder.CacheStatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheState status) {
                    notifyDataSetChanged();
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final View.OnAttachStateChangeListener listOnScreen = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // With flags 0 the connection comes up only once the service runs; cache stays null,
            // and every label empty, until then.
            context.bindService(new Intent("com.cyrevik.souratealmulk.AudioCache.action.START", null, context,
                    AudioCacheService.class), cacheConnection, 0);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // The listener is cleared before the reference is dropped, so the service stops
            // calling into a list that is off screen.
            if (cache != null) {
                cache.setStatusListener(null);
                cache = null;
            }
            context.unbindService(cacheConnection);
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        view.addOnAttachStateChangeListener(listOnScreen);
        // A RecyclerView already on a window sends no attach event, so the bind is done here; a
        // non-null window token means it is attached.
        if (view.getWindowToken() != null) {
            listOnScreen.onViewAttachedToWindow(view);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        view.removeOnAttachStateChangeListener(listOnScreen);
        // Likewise, a view that is still attached gets no detach event through the removed
        // listener, so unbind here.
        if (view.getWindowToken() != null) {
            listOnScreen.onViewDetachedFromWindow(view);
        }
    }

    @Override
    public int getItemCount() {
        // No playlist gives an empty list rather than an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so it follows inserts and moves; it can be
                // RecyclerView.NO_POSITION (-1) while the list is being updated.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current index's row is activated; rows recycled from it are reset here.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
        // Downloaded is checked first, so a cached file shows as downloaded whatever its status;
        // QUEUED and DOWNLOADING share one label, and anything else shows none.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.url) : CacheItem.CacheState.NONE;
        if (cache != null && cache.isCached(item.url)) {
            holder.cacheState.setText(R.string.cache_state_downloaded);
        } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            holder.cacheState.setText(R.string.cache_state_downloading);
        } else {
            holder.cacheState.setText("");
        }
    }
}
