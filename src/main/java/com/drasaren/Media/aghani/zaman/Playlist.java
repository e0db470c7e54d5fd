package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks, the current one, and how playback moves through them.
 *
 * An album's content is four parallel resource arrays: R.array.<Id>_track_files,
 * _track_titles, _track_descriptions and _track_types. Each entry of _track_types is one of:
 * <ul>
 * <li>"asset": a bundled file; _track_files holds its name inside the playlist's asset folder,
 * src/main/assets/<folder>/, where folder is the playlist id's part before its last '/'
 * (for the id "Audio479165/playlist_909424_794654_479165" that is "Audio479165").</li>
 * <li>"remote": an audio file at the http(s) URL in _track_files; it can be cached.</li>
 * <li>"stream": a live stream at the http(s) URL in _track_files.</li>
 * <li>"feed": an RSS podcast feed at the URL in _track_files. It makes the album expandable
 * (isExpandable): the expander fetches the feed and puts one "remote" track per &lt;item&gt;
 * with an &lt;enclosure url&gt; in its place (the item's title and description; the entry's own
 * title and description are not used).</li>
 * </ul>
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    // The class name of the screen the playlist belongs to.
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // The assets sub-folder of the ASSET tracks; null or empty means the assets root.
    public String folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // The play order in SHUFFLE mode: a permutation of the item indexes.
    private int[] shuffledOrder;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /** True when the album's track types hold a feed, which has to be expanded into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. The
     * comparisons keep no state between calls, so there is nothing to reset.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** This very object: the screens use it to tell their own instance from a copy. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same album's playlist, though perhaps another copy with other tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new SHUFFLE order. The current track comes first, so a shuffled playlist plays
     * every other track before it comes round again.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        int[] newOrder = new int[order.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = order.get(i);
        shuffledOrder = newOrder;
    }

    /**
     * Moves to the next track in the play order and tells whether there is one to play. With
     * ONE_TRACK a track that ended plays again, while a MANUAL next moves on as with ALL_TRACKS;
     * ALL_TRACKS goes round from the last track to the first; OFF stops at the last track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC &&
                isValidIndex(currentIndex))
            return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in the play order; only a repeat mode goes round to the last. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        if (shuffledOrder == null || shuffledOrder.length != items.size())
            shuffle();
        return shuffledOrder;
    }

    private int positionOf(int index) {
        int[] order = playOrder();
        if (order == null || index == -1)
            return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        return (order == null) ? position : order[position];
    }

    /**
     * Builds a playlist from an album's four resource arrays, expanding each feed entry into the
     * tracks the feed lists. Screens use it with their own context; the playlist managers give
     * the id and asset folder of the playlist they expand.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds one track per entry; a feed entry adds the tracks of the feed it names. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == State.PENDING)
                state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        state = State.FAILED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            if (state == State.RUNNING)
                state = State.DONE;
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            URLConnection connection = new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null, description = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT &&
                        state == State.RUNNING; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null)
                            items.add(new AudioItem(title != null ? title : "",
                                    description != null ? description : "", enclosure,
                                    AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                in.close();
            }
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            // Bundled files sit in the assets folder named by the id's first part.
            String assetFolder = folder;
            if (assetFolder == null && id != null && id.lastIndexOf('/') > 0)
                assetFolder = id.substring(0, id.lastIndexOf('/'));
            Playlist p = new Playlist(id, assetFolder, new ArrayList<>(items));
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a file in the app's files folder and loads it back, with the time the
     * file was last written. A load is cancelled by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        // When the loaded file was last written, in milliseconds since the epoch.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile())
                throw new FileNotFoundException(file.getPath());
            timestamp = file.lastModified();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; )
                    text.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED)
                return;
            try {
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException ex) {
                ex.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title)
                        .put("description", item.description).put("uri", item.uri)
                        .put("type", item.type.name()).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year));
            }
            return new JSONObject().putOpt("id", p.id).putOpt("folder", p.folder)
                    .putOpt("ownerClassName", p.ownerClassName)
                    .putOpt("source", p.source != null ? p.source.name() : null)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("items", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("title"), t.getString("description"),
                        t.getString("uri"), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null),
                    json.optString("folder", null), items);
            p.ownerClassName = json.optString("ownerClassName", null);
            if (json.has("source"))
                p.source = PlaylistSource.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
