/*
 * Tests the playlist manager service by sending it LOAD, EXPAND, SAVE and CANCEL intents and
 * watching the local broadcasts it sends back, the status it records, and the playlist it shares.
 * setUp registers a receiver that appends every matching broadcast to the broadcasts list. only
 * takes exactly one broadcast off that list, so each check sees only what arrived since the
 * previous one, while received looks without removing. fullPlaylist and writeFile produce a saved
 * file with every field set. seedAsTheScreenDoes shares the empty seed that an expansion builds
 * on. The last test instead drives the manager through the screen's refresh and restart.
 */
package com.sydetia.DJsodasweet;

import static com.sydetia.DJsodasweet.Audio307958_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, and the screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio307958_playlist.json";
    private static final String ID = "Audio307958/playlist_790577_591227_307958";
    private static final long DAY = 86400000L;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.init();
        app = RuntimeEnvironment.getApplication();
        // The filter lists every action the manager answers with. It also has CATEGORY_DEFAULT so
        // that broadcasts carrying that category still match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
                PLAYLIST_SAVED, ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadAcceptsOnlyAFreshReadableFile() throws IOException {
        Playlist saved = fullPlaylist();
        writeFile(saved);
        // A fresh readable file gives FRESH, one PLAYLIST_LOADED carrying the list's id, and a
        // shared playlist equal in every field to the one written.
        load(FILE, DAY);
        assertStatus(PlaylistStatus.FRESH);
        assertEquals(ID, only(PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertSamePlaylist(saved, getSharedPlaylist());

        // Two days old: too old for a day, but any age is fine with max age 0
        File file = app.getFileStreamPath(FILE);
        // Backdating the file by two days makes it older than the one-day limit, so it is STALE
        // and not loaded. The load intent the app builds accepts the same file and reports FRESH.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        load(FILE, DAY);
        assertNotLoaded(PlaylistStatus.STALE);
        Host.startService(createLoadIntent(app, FILE));
        assertStatus(PlaylistStatus.FRESH);
        only(PLAYLIST_LOADED);

        assertTrue(file.delete());
        load(FILE, DAY);
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A JSON file cut off mid-array fails to parse and gives ERROR_LOADING with
            // PLAYLIST_NOT_LOADED.
            out.write("{\"id\": \"Audio307958/x\", \"tracks\": [garbage".getBytes(StandardCharsets.UTF_8));
        }
        load(FILE, DAY);
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);

        // An empty file name ends in the same status, but it is reported through ERROR, not
        // PLAYLIST_NOT_LOADED.
        load("", DAY);
        assertStatus(PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), only(ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws IOException {
        seedAsTheScreenDoes();
        getSharedPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getSharedPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With save on, exactly two broadcasts arrive in this order: EXPANDED with the id, then
        // SAVED. The final status is SAVED.
        Host.startService(expandIntent(R.array.Audio307958_track_titles, true));
        assertEquals(2, broadcasts.size());
        assertEquals(PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertStatus(PlaylistStatus.SAVED);

        Playlist expanded = getSharedPlaylist();
        assertEquals("Audio307958", expanded.folder);
        assertEquals(0, expanded.getCurrentIndex());
        // The seed's class name and modes carry over; a shuffled list has its play order
        assertEquals(Arrays.asList(Audio307958.class.getName(), Playlist.ShuffleMode.SHUFFLE,
                Playlist.RepeatMode.ALL_TRACKS), Arrays.asList(expanded.className, expanded.shuffleMode,
                expanded.repeatMode));
        // Shuffle is on, so originalTracks is the play order and must be a permutation of tracks.
        assertEquals(new HashSet<>(expanded.tracks), new HashSet<>(expanded.originalTracks));
        String[] titles = app.getResources().getStringArray(R.array.Audio307958_track_titles);
        AudioItem.StreamType[] types = {AudioItem.StreamType.ASSET, AudioItem.StreamType.ASSET,
                AudioItem.StreamType.FILE, AudioItem.StreamType.LIVE};
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getTrack(i).title);
            assertEquals(types[i], expanded.getTrack(i).stream);
        }
        // Reading the saved file back gives the same playlist, field for field, as the expansion
        // shared.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertSamePlaylist(expanded, new Playlist(loader, app));
    }

    @Test
    public void badInputEndsInErrorExpanding() {
        seedAsTheScreenDoes();
        // One title for four files
        Host.startService(expandIntent(R.array.activity_000_classes, false));
        assertExpandError(ID);
        // Titles where the types belong: no type is known
        Intent intent = expandIntent(R.array.Audio307958_track_titles, false);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio307958_track_titles);
        Host.startService(intent);
        assertExpandError(ID);
        // Nothing to expand
        setSharedPlaylist(null);
        Host.startService(expandIntent(R.array.Audio307958_track_titles, false));
        assertExpandError(null);
    }

    @Test
    public void saveWritesEveryFieldAndNeedsAPlaylistAndAName() {
        Playlist playlist = fullPlaylist();
        setSharedPlaylist(playlist);
        Host.startService(saveIntent(FILE));
        assertStatus(PlaylistStatus.SAVED);
        assertEquals(FILE, only(PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Clearing the shared list before loading proves the loaded list comes from the file, not
        // from memory.
        setSharedPlaylist(null);
        Host.startService(createLoadIntent(app, FILE));
        only(PLAYLIST_LOADED);
        assertSamePlaylist(playlist, getSharedPlaylist());

        // A save with no shared playlist, or with an empty file name, records ERROR_SAVING and
        // sends one ERROR broadcast.
        setSharedPlaylist(null);
        Host.startService(saveIntent(FILE));
        assertStatus(PlaylistStatus.ERROR_SAVING);
        only(ERROR);

        setSharedPlaylist(playlist);
        Host.startService(saveIntent(""));
        assertStatus(PlaylistStatus.ERROR_SAVING);
        only(ERROR);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws IOException {
        // An expansion before the cancel: the manager's expander is then cancelled with it
        seedAsTheScreenDoes();
        Host.startService(expandIntent(R.array.Audio307958_track_titles, false));
        only(PLAYLIST_EXPANDED);
        writeFile(fullPlaylist());
        setSharedPlaylist(null);

        // The CANCEL reaches onStartCommand before the next intent's work runs on the worker
        Audio307958_PlaylistManager manager = Host.service(Audio307958_PlaylistManager.class);
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio307958_PlaylistManager.class),
                0, 1);
        load(FILE, 0L);
        assertStatus(PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), only(ERROR).getStringExtra(EXTRA_STATUS));
        // A cancelled load leaves no shared playlist.
        assertNull(getSharedPlaylist());

        seedAsTheScreenDoes();
        Playlist seed = getSharedPlaylist();
        Host.startService(expandIntent(R.array.Audio307958_track_titles, true));
        // The cancelled expansion sends only ERROR broadcasts with CANCELLED_EXPANDING, even
        // though it was asked to save. The shared seed stays the same object.
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse(broadcasts.isEmpty());
        for (Intent intent : broadcasts) {
            assertEquals(ERROR, intent.getAction());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                    intent.getStringExtra(EXTRA_STATUS));
        }
        assertEquals(seed, getSharedPlaylist());
    }

    @Test
    public void screenRefreshesAndRestartsThroughTheManager() throws Exception {
        // A first launch ends with the list expanded and saved, so the status is SAVED before the
        // refresh.
        ActivityController<Audio307958> controller = Host.launch();
        Audio307958 activity = controller.get();
        assertStatus(PlaylistStatus.SAVED);
        broadcasts.clear();

        // The refresh item spins from the request until the list is expanded
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded from the request until the expansion is
        // broadcast and handled.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(received(PLAYLIST_EXPANDED));
        assertStatus(PlaylistStatus.SAVED);

        // Back after a save: the saved list loads
        controller.stop();
        Host.settle();
        broadcasts.clear();
        controller.restart();
        Host.settle();
        assertTrue(received(PLAYLIST_LOADED));
        assertFalse(received(PLAYLIST_EXPANDED));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        // Back after an expansion (one that ended while the screen was away): it expands again
        controller.stop();
        Host.settle();
        // An expansion without saving finishes while the screen is stopped, so the status is
        // EXPANDED. On restart the screen expands again instead of loading.
        seedAsTheScreenDoes();
        Host.startService(expandIntent(R.array.Audio307958_track_titles, false));
        assertStatus(PlaylistStatus.EXPANDED);
        broadcasts.clear();
        controller.restart();
        Host.settle();
        assertTrue(received(PLAYLIST_EXPANDED));
        assertFalse(received(PLAYLIST_LOADED));
    }

    /** Every field set, none to its default, the list shuffled. */
    private static Playlist fullPlaylist() {
        // Four parallel arrays give three tracks, one entry per track. The current index 2 and the
        // album, artist and year on track 1 are all set away from their defaults, so a field lost
        // in a save and load shows up.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "owner");
        expander.className = Audio307958.class.getName();
        expander.source = "source";
        expander.artwork = "art.png";
        expander.extras = "{\"x\":1}";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.setTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"asset", "url", "stream"});
        Playlist playlist = expander.build();
        playlist.name = "Name";
        playlist.setCurrentIndex(2);
        AudioItem b = playlist.getTrack(1);
        b.album = "Album";
        b.artist = "Artist";
        b.year = "1999";
        return playlist;
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertNotNull(actual);
        assertEquals(fields(expected), fields(actual));
    }

    /**
     * The fields are compared as one list, so a failure shows every field side by side. tracks and
     * originalTracks are compared item by item through the items' equals.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.ownerId, p.name, p.className, p.folder, p.source, p.artwork, p.extras,
                p.tracks, p.originalTracks, p.position, p.shuffleMode, p.repeatMode, p.expandMode);
    }

    private void writeFile(Playlist playlist) throws IOException {
        // The file is written to the app's private files under FILE, the same name the load
        // intents read.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    /** The empty seed the screen shares before it asks for an expansion. */
    private void seedAsTheScreenDoes() {
        // The seed has only an id and a class name and no tracks; the expansion is expected to
        // fill it from the resource arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = ID;
        seed.className = Audio307958.class.getName();
        setSharedPlaylist(seed.build());
    }

    private void load(String filename, long maxAge) {
        Intent intent = new Intent(ACTION_LOAD, null, app, Audio307958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        Host.startService(intent);
    }

    /**
     * The files, descriptions and track types arrays are fixed; only the titles array and whether
     * to save afterwards vary between tests.
     */
    private Intent expandIntent(int titles, boolean save) {
        Intent intent = new Intent(ACTION_EXPAND, null, app, Audio307958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio307958_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio307958_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio307958_track_types);
        intent.putExtra(EXTRA_FILENAME, FILE);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    private Intent saveIntent(String filename) {
        Intent intent = new Intent(ACTION_SAVE, null, app, Audio307958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    private void assertStatus(PlaylistStatus expected) {
        assertEquals(expected, loadStatus(app));
    }

    /**
     * A file that is not loaded sets the status and sends exactly one PLAYLIST_NOT_LOADED naming
     * that status.
     */
    private void assertNotLoaded(PlaylistStatus expected) {
        assertStatus(expected);
        assertEquals(expected.name(), only(PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    /**
     * playlistId is null when no seed was shared, since the error then names no list.
     */
    private void assertExpandError(String playlistId) {
        assertStatus(PlaylistStatus.ERROR_EXPANDING);
        Intent error = only(ERROR);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
        assertEquals(playlistId, error.getStringExtra(EXTRA_PLAYLIST_ID));
    }

    /**
     * Unlike only, this leaves the list untouched and ignores other broadcasts, for screen flows
     * where the exact count varies.
     */
    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The one broadcast since the last call, which must have this action. */
    private Intent only(String action) {
        // Exactly one broadcast must be waiting; removing it keeps the next check from seeing it
        // again.
        assertEquals(1, broadcasts.size());
        Intent intent = broadcasts.remove(0);
        assertEquals(action, intent.getAction());
        return intent;
    }
}
