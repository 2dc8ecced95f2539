/*
 * Holds a list's metadata, its tracks and a current index, and moves that index through a play
 * order that is either list order or a shuffled permutation kept in order. PlaylistBuilder fills
 * tracks from resource arrays or RSS feeds and build() makes the Playlist; PlaylistLoader saves a
 * Playlist as private JSON and opens and reads one back. Metadata fields are copied one by one in
 * build(), save() and read(), so a new field must be added to each of them that should carry it.
 */
package com.cyrevik.souratealmulk;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, the current track, its play order and modes. The screen, its
 * playlist manager and the playback service share one instance.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked, or a track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by every list, so reseed() affects all of them.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String notes;
    public String author;
    public String version;
    public String category;
    public String iconName;
    public String tags;
    public String link;
    public String url;
    public String artist;
    public String tag;
    public String imageName;
    public String language;
    public String artwork;
    /**
     * Stays empty after build(); only read() sets it, from a saved file.
     */
    public String folder = "";
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither playbackState nor source is saved, so a list read back has Stopped and AUTOMATIC.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the given list itself; no Playlist method adds or removes tracks,
     * which keeps order a permutation of 0..size-1.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no track is current, as in a new list; setters only ever change it to a valid
     * position.
     */
    private int currentIndex = -1;

    /**
     * order starts as 0, 1, ..., size-1, so a list set to SHUFFLE plays in list order until
     * shuffle() is called.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Whether a list of these track types has entries (feeds) that are expanded in the background. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only positions present in both arrays are checked: with three types and two files, the
        // third type is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.of(types[i]) == AudioItem.StreamType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Gives the shuffle a new seed. */
    public static void reseed() {
        // Seeding from nanoTime gives a different shuffle sequence after each call.
        random.setSeed(System.nanoTime());
    }

    public int size() {
        return items.size();
    }

    /** The same list: the same object, or a list built under the same id. */
    public boolean isSameAs(Playlist other) {
        // Two distinct lists whose ids are null are never the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameObject(Playlist other) {
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists in different modes never match, even if their orders agree. Tracks are then
        // compared pairwise with AudioItem.matches in play order, so a SHUFFLE list is compared by
        // its shuffled order.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!itemAt(playPosition(i)).matches(other.itemAt(other.playPosition(i)))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an invalid one leaves it as it is. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * Returns whether the index was taken: 5 in a 3-track list leaves the current index as it was
     * and returns false.
     */
    public boolean selectIndex(int index) {
        setCurrentIndex(index);
        return isValidIndex(index);
    }

    /** Whether the index is the current track's. */
    public boolean isCurrentIndex(int index) {
        // No range check, so with no current track -1 counts as current.
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem get() {
        return itemAt(currentIndex);
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * A null url never matches, since entries with a null url are skipped and equals(null) is
     * false, so -1 comes back.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** A new play order; the current track comes first in it. */
    public void shuffle() {
        // Example: order shuffled to [2, 0, 1] with current index 1 becomes [1, 2, 0], so the
        // playing track stays first. With no current track the plain shuffle is kept.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The index of the n-th track to play. */
    private int playPosition(int n) {
        // In SEQUENTIAL mode play order is list order and order is ignored; orderOf below is the
        // inverse mapping.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(n) : n;
    }

    private int orderOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /** Moves back one track in the play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track n is 0 and the first track in play order becomes current.
        // From play position 0, n is -1 and wraps: in a 4-track list it moves to position 3.
        int n = isValidIndex(currentIndex) ? orderOf(currentIndex) - 1 : 0;
        currentIndex = playPosition(n < 0 ? size() - 1 : n);
        return true;
    }

    /**
     * Moves on in the play order. At the end of a track, repeat one stays on it and, past the last
     * track, only repeat all starts over; the user's next always goes round. Returns false when
     * there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat one holds only for a completed track; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int n = isValidIndex(currentIndex) ? orderOf(currentIndex) + 1 : 0;
        // Past the end: a 3-track list at play position 2 gives n = 3. A COMPLETED advance without
        // ALL_TRACKS returns false and keeps the current track; otherwise play restarts at
        // position 0.
        if (n >= size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            n = 0;
        }
        currentIndex = playPosition(n);
        return true;
    }

    private static String[] strings(Context context, int res) {
        return context.getResources().getStringArray(res);
    }

    private static String at(String[] array, int i) {
        // Shorter parallel arrays yield "" for missing entries instead of throwing.
        return i < array.length ? array[i] : "";
    }

    /**
     * Builds a list: from a screen's four resource arrays, or by expanding feeds into their
     * episodes off the main thread.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks starts, RUNNING while it runs, DONE once it returns, also after
         * a cancel.
         */
        private enum State { PENDING, RUNNING, DONE }

        public String id;
        public String title;
        public String description;
        public String notes;
        public String author;
        public String version;
        public String category;
        public String iconName;
        public String tags;
        public String link;
        public String url;
        public String artist;
        public String tag;
        public String imageName;
        public String language;
        public String artwork;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so another thread can cancel, or poll the state, while addTracks runs.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // Keeps the name of the context's class; id and title stay null.
            this.className = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays, as they are. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = strings(context, filesRes);
            String[] titles = strings(context, titlesRes);
            String[] descriptions = strings(context, descriptionsRes);
            String[] types = strings(context, typesRes);
            // The files array sets the count; FEED entries are kept here as single tracks, not
            // expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.StreamType.of(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the entries, each feed fetched and replaced by its episodes; a feed that cannot be
         * fetched adds nothing. Stops early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // cancelled is checked before each entry and inside the feed parser, so a cancel keeps
            // the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.StreamType type = AudioItem.StreamType.of(at(types, i));
                // A failing feed is logged and skipped, and the loop goes on with the next entry.
                if (type == AudioItem.StreamType.FEED) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            state = State.DONE;
            return this;
        }

        /** Each RSS item with an enclosure becomes a remote track. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML itself.
                parser.setInput(in, null);
                // episode is non-null only between <item> and </item>, so the channel's own title
                // and description are ignored.
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.StreamType.REMOTE);
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag.
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item with no enclosure url is dropped. Kept episodes get the
                        // builder's title as album, so title must be set before addTracks.
                        if (episode != null && episode.url != null) {
                            episode.album = title;
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // The items are copied, so later additions to the builder do not reach the built list.
            // folder is not copied and stays empty, and the current index starts at -1.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.notes = notes;
            playlist.author = author;
            playlist.version = version;
            playlist.category = category;
            playlist.iconName = iconName;
            playlist.tags = tags;
            playlist.link = link;
            playlist.url = url;
            playlist.artist = artist;
            playlist.tag = tag;
            playlist.imageName = imageName;
            playlist.language = language;
            playlist.artwork = artwork;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {

        /**
         * state is public and volatile, so another thread can set CANCELLED to stop open between
         * buffers.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long savedTimeMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is not a saved list leaves the loader failed. */
        public void open(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs once per 8192-byte buffer; a cancelled open returns with
                // state CANCELLED and json left unset.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // Text that is not a JSON object, or one without "saved", throws JSONException,
                // which sets FAILED without rethrowing; read errors set FAILED and are rethrown.
                json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("saved");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Needs a successful open first, since it reads json. A missing url or type, or an unknown
         * enum name, becomes an IOException.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // title and description default to "" when missing, while album, artist and
                    // year default to null.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
                            AudioItem.StreamType.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.notes = json.optString("notes", null);
                p.author = json.optString("author", null);
                p.version = json.optString("version", null);
                p.category = json.optString("category", null);
                p.iconName = json.optString("iconName", null);
                p.tags = json.optString("tags", null);
                p.link = json.optString("link", null);
                p.url = json.optString("url", null);
                p.artist = json.optString("artist", null);
                p.tag = json.optString("tag", null);
                p.imageName = json.optString("imageName", null);
                p.language = json.optString("language", null);
                p.artwork = json.optString("artwork", null);
                p.folder = json.optString("folder", "");
                p.className = json.optString("className", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index outside the list, e.g. 5 for a 3-track list, is ignored and leaves
                // -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Needs the PlaylistLoader(Playlist) constructor; it walks the outer class's
                // private items directly.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.stream.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // org.json drops a key whose value is null on put, so null fields are left out;
                // read() then gives its defaults, e.g. a null item title comes back as "".
                JSONObject out = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("notes", playlist.notes).put("author", playlist.author).put("version", playlist.version)
                        .put("category", playlist.category).put("iconName", playlist.iconName).put("tags", playlist.tags)
                        .put("link", playlist.link).put("url", playlist.url).put("artist", playlist.artist)
                        .put("tag", playlist.tag).put("imageName", playlist.imageName)
                        .put("language", playlist.language).put("artwork", playlist.artwork)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("items", array);
                // MODE_PRIVATE replaces any existing file of that name with the whole new text.
                try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
