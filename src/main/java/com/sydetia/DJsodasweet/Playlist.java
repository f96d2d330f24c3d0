/*
 * Keeps a list's tracks in display order in tracks, with position as an index into them.
 * originalTracks optionally holds a shuffled order, which advance and previous walk instead when
 * shuffleMode is SHUFFLE. Every move goes through the play order and then looks the chosen track
 * up in tracks, so position always stays a display index. PlaylistExpander builds a fresh list
 * from parallel arrays, and PlaylistLoader round-trips every field but playerState through JSON.
 * Both check a volatile state flag between tracks so another thread can cancel them, and
 * checkState enforces the main-thread rule for handing lists around.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen with the way they are played: the current track, the shuffle and
 * repeat modes and, while shuffled, the play order. PlaylistExpander builds one from the track
 * arrays, PlaylistLoader saves it to and loads it from a private JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL) or the track ended (COMPLETION). */
    public enum Advance { MANUAL, COMPLETION }

    public String id;
    public String ownerId;
    public String name;
    public String className;
    /** The part of id before '/': the folder under assets/ that holds the ASSET tracks. */
    public String folder;
    public String source;
    public String artwork;
    public String extras;
    /** The tracks in the order the list shows them. */
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    /** The shuffled play order made by shuffle(); null when the list was never shuffled. */
    public ArrayList<AudioItem> originalTracks;
    /** Index into tracks of the current track, -1 for none. */
    public int position = -1;
    /**
     * These are the modes of a list built or loaded without its own: sequential, no repeat,
     * automatic expansion.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** What the player does with the current track; the list's rows show it. */
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    Playlist() {
    }

    /**
     * The playlist the loader read. The context is the one the manager loads with; nothing in the
     * saved file depends on it.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Requires a loader that holds a playlist, meaning one that ended LOADED or was built with
        // one. The track lists are shared with that playlist, not copied, and playerState starts
        // as Stopped.
        Playlist read = loader.playlist;
        id = read.id;
        ownerId = read.ownerId;
        name = read.name;
        className = read.className;
        folder = read.folder;
        source = read.source;
        artwork = read.artwork;
        extras = read.extras;
        tracks = read.tracks;
        originalTracks = read.originalTracks;
        position = read.position;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        expandMode = read.expandMode;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < tracks.size();
    }

    public AudioItem getTrack(int i) {
        // Out-of-range indexes, including -1, answer null rather than throwing.
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public String getTrackUrl(int i) {
        AudioItem item = getTrack(i);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    /**
     * No range check is made; any int, including -1, is accepted.
     */
    public void setCurrentIndex(int i) {
        position = i;
    }

    /** A track is there and has somewhere to play from. */
    public boolean isPlayableAt(int i) {
        AudioItem item = getTrack(i);
        // normalize belongs to AudioItem; an item whose normalized url is empty counts as not
        // playable.
        return item != null && AudioItem.normalize(item.url).length() > 0;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two lists without an id never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order; tracks keeps the order the list shows. */
    public void shuffle() {
        // The order is a copy, so shuffling never reorders tracks, and each call draws a fresh
        // order.
        originalTracks = new ArrayList<>(tracks);
        Collections.shuffle(originalTracks);
    }

    /**
     * Moves to the next track of the play order. A finished track repeats under ONE_TRACK; at the
     * end of the order a finished track stops the list unless it repeats ALL_TRACKS, while the
     * user's "next" always wraps to the first.
     *
     * @return true when there is a track to play; false leaves position as it was
     */
    public boolean advance(Advance how) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats: a manual next under ONE_TRACK moves on, and with no
        // current track the list goes on to the first.
        if (how == Advance.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        List<AudioItem> order = playOrder();
        // With no current track indexIn gives -1, so next is 0, the start of the play order.
        int next = indexIn(order, getCurrentTrack()) + 1;
        // With tracks A, B, C, position on C and SEQUENTIAL order, a COMPLETION with repeat OFF
        // returns false, while MANUAL or ALL_TRACKS goes on to A.
        if (next >= order.size()) {
            if (how == Advance.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // moveTo maps the chosen play-order item back to its index in tracks.
        return moveTo(order.get(next));
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        List<AudioItem> order = playOrder();
        int current = indexIn(order, getCurrentTrack());
        // From the first track, or with no current track, this wraps to the last; with three
        // tracks that is index 2.
        int prev = current <= 0 ? order.size() - 1 : current - 1;
        return moveTo(order.get(prev));
    }

    private List<AudioItem> playOrder() {
        // The shuffled order counts only while the mode is SHUFFLE; switching back to SEQUENTIAL
        // keeps originalTracks but walks tracks.
        if (shuffleMode == ShuffleMode.SHUFFLE && originalTracks != null && !originalTracks.isEmpty()) {
            return originalTracks;
        }
        return tracks;
    }

    private boolean moveTo(AudioItem item) {
        // A track of the play order that tracks no longer holds gives false and leaves position
        // unchanged.
        int i = indexIn(tracks, item);
        if (i < 0) {
            return false;
        }
        position = i;
        return true;
    }

    /**
     * The same object first, so a list holding one track twice keeps its place; then an equal
     * one, for a play order copied from another instance of the list.
     */
    private static int indexIn(List<AudioItem> list, AudioItem item) {
        if (item == null) {
            return -1;
        }
        // Identity is tried before equals, which is whatever AudioItem defines or inherits.
        for (int i = 0, n = list.size(); i < n; ++i) {
            if (list.get(i) == item) {
                return i;
            }
        }
        // Gives -1 for an item found neither way.
        return list.indexOf(item);
    }

    /** Playlists are handed between the activity and the service on the main thread only. */
    public static void checkState() {
        // Compares loopers, so any thread other than the main one throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** Whether the app keeps its list through the playlist manager (load, expand, save). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static String folderOf(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        // "rock/live" gives "rock", an id without '/' is its own folder, and null stays null.
        return slash < 0 ? id : id.substring(0, slash);
    }

    /**
     * Reads a playlist from and writes it to a private JSON file. The manager's worker thread
     * loads while onStartCommand may set state to CANCELLED; a load checks it between tracks.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * It is volatile because another thread sets CANCELLED while a load runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The modification time of the file loaded, in ms since the epoch. */
        public long lastModified;
        /**
         * Set by load on success or by the writing constructor; read by Playlist's loader
         * constructor and by write.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Loads the private file. Ends LOADED, or CANCELLED when cancelled meanwhile.
         *
         * @throws java.io.FileNotFoundException when there is no such file (state FAILED)
         * @throws IOException when it can't be read or isn't a playlist (state FAILED)
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                String text;
                try (FileInputStream input = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = input.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    // The whole file is read into memory and decoded as UTF-8, the encoding write
                    // uses.
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // It is taken before parsing, so it is set even when the content turns out not to
                // be a playlist.
                lastModified = context.getFileStreamPath(filename).lastModified();
                Playlist read = fromJson(new JSONObject(text));
                // A cancel that came meanwhile stands: the load is dropped.
                if (read != null && state != LoaderState.CANCELLED) {
                    playlist = read;
                    state = LoaderState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException ex) {
                // IllegalArgumentException comes from valueOf on an unknown enum name, such as a
                // shuffleMode of "RANDOM".
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, ex);
            } catch (IOException ex) {
                // FileNotFoundException, which openFileInput throws for a missing file, is caught
                // here too.
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        /** Writes the playlist as JSON, every field but the live player state. */
        public void write(DataOutputStream output) throws IOException {
            try {
                // The stream is neither flushed nor closed here; the caller owns it.
                output.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        /** Stopped without a playlist: true once cancelled. */
        public boolean isDone() {
            return state == LoaderState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // orNull keeps a null field as an explicit JSON null, which string() reads back as
            // null.
            json.put("id", orNull(p.id));
            json.put("ownerId", orNull(p.ownerId));
            json.put("name", orNull(p.name));
            json.put("className", orNull(p.className));
            json.put("folder", orNull(p.folder));
            json.put("source", orNull(p.source));
            json.put("artwork", orNull(p.artwork));
            json.put("extras", orNull(p.extras));
            json.put("position", p.position);
            // Enums are saved by name, so renaming a constant makes a file holding the old name
            // fail to load.
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("tracks", toJson(p.tracks));
            // A JSON null keeps a never-shuffled list apart from one with an empty play order.
            json.put("originalTracks", p.originalTracks == null ? JSONObject.NULL : toJson(p.originalTracks));
            return json;
        }

        private static JSONArray toJson(List<AudioItem> items) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject json = new JSONObject();
                json.put("url", orNull(item.url));
                json.put("title", orNull(item.title));
                json.put("description", orNull(item.description));
                json.put("album", orNull(item.album));
                json.put("artist", orNull(item.artist));
                json.put("year", orNull(item.year));
                // Each item's stream must be non-null; its name is read back through
                // StreamType.valueOf.
                json.put("stream", item.stream.name());
                array.put(json);
            }
            return array;
        }

        /** The playlist in the JSON, or null when cancelled while reading its tracks. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.ownerId = string(json, "ownerId");
            p.name = string(json, "name");
            p.className = string(json, "className");
            p.folder = string(json, "folder");
            p.source = string(json, "source");
            p.artwork = string(json, "artwork");
            p.extras = string(json, "extras");
            // position is taken as saved, without checking it against the tracks; getTrack answers
            // null when it is out of range.
            p.position = json.getInt("position");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.tracks = tracksOf(json.getJSONArray("tracks"));
            if (p.tracks == null) {
                return null;
            }
            // isNull is also true for a missing key, which leaves originalTracks null.
            if (!json.isNull("originalTracks")) {
                p.originalTracks = tracksOf(json.getJSONArray("originalTracks"));
                if (p.originalTracks == null) {
                    return null;
                }
            }
            return p;
        }

        private ArrayList<AudioItem> tracksOf(JSONArray array) throws JSONException {
            ArrayList<AudioItem> items = new ArrayList<>();
            for (int i = 0, n = array.length(); i < n; ++i) {
                // The check runs before each track, so a cancel stops even a long list within one
                // item.
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                JSONObject json = array.getJSONObject(i);
                // The constructor takes url, title, description and stream type; album, artist and
                // year are set afterwards.
                AudioItem item = new AudioItem(string(json, "url"), string(json, "title"),
                        string(json, "description"), AudioItem.StreamType.valueOf(json.getString("stream")));
                item.album = string(json, "album");
                item.artist = string(json, "artist");
                item.year = string(json, "year");
                items.add(item);
            }
            return items;
        }

        private static Object orNull(String value) {
            return value == null ? JSONObject.NULL : value;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // A missing key and a JSON null both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from four parallel string arrays, one entry per track: file, title,
     * description and type ("asset", "url" or "stream"). The manager expands on its worker thread
     * while onStartCommand may cancel; the expansion checks between entries.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { IDLE, FROM_RESOURCES, RUNNING, DONE, ABORTED, CANCELLED }

        public String id;
        public String ownerId;
        public String className;
        public String source;
        public String artwork;
        public String extras;
        /**
         * Any of the three modes left null keeps Playlist's default in build.
         */
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * It is volatile because cancel() comes from another thread while expand runs.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public ArrayList<AudioItem> tracks = new ArrayList<>();

        /** An expander for a list of this app; the caller sets its id. */
        public PlaylistExpander(Context context) {
            // id starts as null and ownerId is the app's package name.
            this(null, context.getPackageName());
        }

        public PlaylistExpander(String id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }

        /** Takes the tracks from the arrays at once; bad arrays leave it ABORTED. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Called on its own, it keeps the current state when the arrays are good; expand then
            // turns RUNNING into DONE.
            ArrayList<AudioItem> items = tracksOf(files, titles, descriptions, types);
            if (items != null) {
                tracks = items;
            } else if (state != ExpanderState.CANCELLED) {
                // A cancel is not overwritten by ABORTED, and in both cases tracks keeps its old
                // contents.
                state = ExpanderState.ABORTED;
            }
        }

        /**
         * Replaces the tracks with the arrays' entries: DONE, ABORTED for arrays of different
         * lengths, a missing array or an unknown type, or CANCELLED when cancel() came first.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the start wins, and nothing is read.
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // Still RUNNING means neither setTracks nor a cancel changed the state.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** The playlist expanded, or null when aborted or cancelled. */
        public Playlist build() {
            // Any other state builds, IDLE included, from whatever tracks holds.
            if (state == ExpanderState.ABORTED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerId = ownerId;
            playlist.className = className;
            playlist.folder = folderOf(id);
            playlist.source = source;
            playlist.artwork = artwork;
            playlist.extras = extras;
            // The list is a copy, so later changes to the expander's tracks don't reach the built
            // playlist.
            playlist.tracks = new ArrayList<>(tracks);
            // The first track is current, or -1 for an empty list.
            playlist.position = tracks.isEmpty() ? -1 : 0;
            if (expandMode != null) {
                playlist.expandMode = expandMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // A list built to play shuffled needs its play order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** The tracks of the arrays, or null when they are bad or cancel() came meanwhile. */
        private ArrayList<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions,
                                              String[] types) {
            // Three files with two titles give null, as does any missing array.
            if (files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                return null;
            }
            ArrayList<AudioItem> items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; ++i) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                AudioItem.StreamType stream;
                // Types must match exactly: "Asset" or a null entry is unknown and aborts the
                // whole list.
                if ("asset".equals(types[i])) {
                    stream = AudioItem.StreamType.ASSET;
                } else if ("url".equals(types[i])) {
                    stream = AudioItem.StreamType.FILE;
                } else if ("stream".equals(types[i])) {
                    stream = AudioItem.StreamType.LIVE;
                } else {
                    return null;
                }
                // Files, titles and descriptions are taken as given, nulls included.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], stream));
            }
            return items;
        }
    }
}
