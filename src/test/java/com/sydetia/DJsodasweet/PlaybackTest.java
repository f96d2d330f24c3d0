/*
 * Drives the audio screen the way a user would and checks the AudioService state, the screen's
 * texts and each row's state text. Every test calls launch first, which fills activity and
 * service. Each tap, click or menu action is followed by Host.settle, so the assertions see the
 * state after the work the action started has finished. Time moves only through Host.advance, so
 * positions, durations and the blink of the current time are checked against exact clock steps.
 * Row indices follow the playlist order: row 0 Morning Tone, 1 Evening Tone, 2 Remote Tone, 3 the
 * live stream.
 */
package com.sydetia.DJsodasweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydetia.DJsodasweet.AudioService.PlayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The player controls of the audio screen and the AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String REMOTE = "http://localhost:8307/remote.wav";

    private Audio307958 activity;
    private AudioService service;

    /**
     * The service is fetched after the launch, so it is the instance the screen is bound to.
     */
    private void launch() throws Exception {
        Host.init();
        activity = Host.<Audio307958>launch().get();
        service = Host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItsTrackFromWhereItIs() throws Exception {
        launch();
        tap(0);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(Arrays.asList("Playing", "", "", ""), rowStates());
        assertFalse(service.isStreaming());
        // The position follows the clock; the screen polls it each second
        long start = SystemClock.uptimeMillis() - service.getPosition();
        Host.advance(1000);
        assertEquals(SystemClock.uptimeMillis() - start, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        // A remote file with a downloaded copy plays that copy
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File copy = new File(cache.newPath(REMOTE));
        copy.getParentFile().mkdirs();
        Files.copy(new File("media/remote.wav").toPath(), copy.toPath());
        cache.setPath(REMOTE, copy.getPath());
        cache.setDownloaded(REMOTE, true);
        tap(2);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("Remote Tone", text(R.id.track_title));
        assertEquals(4000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(Arrays.asList("", "", "Playing", ""), rowStates());

        // A live stream is streamed and has no end
        tap(3);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(R.id.time_total));
        Host.advance(600_000);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("10:00", text(R.id.time_current));
    }

    @Test
    public void playPauseStopPrevAndNextButtonsDriveTheService() throws Exception {
        launch();
        tap(0);
        Host.advance(500);
        click(R.id.pause);
        assertEquals(PlayState.Paused, service.getState());
        assertEquals(Arrays.asList("Paused", "", "", ""), rowStates());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused, and stands still
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time is hidden after 500 ms and shown again after another 500
        // ms. The position read before the blink must not change.
        int paused = service.getPosition();
        Host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(paused, service.getPosition());

        // Play resumes where it paused
        long before = SystemClock.uptimeMillis();
        click(R.id.play);
        assertEquals(PlayState.Playing, service.getState());
        assertTrue(service.getPosition() >= paused);
        assertTrue(service.getPosition() <= paused + SystemClock.uptimeMillis() - before);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(Arrays.asList("", "Playing", "", ""), rowStates());
        click(R.id.prev);
        assertEquals("Morning Tone", service.getTrackTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertEquals(PlayState.Stopped, service.getState());
        assertEquals(Arrays.asList("", "", "", ""), rowStates());
        assertEquals("0:00", text(R.id.time_current));

        tap(1);
        assertEquals(PlayState.Playing, service.getState());
        // The menu's stop differs from the stop button: after it the service has no track at all,
        // not just a stopped one.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals(PlayState.Stopped, service.getState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void seekBarAndRowMenuSeekPauseAndStopTheTrack() throws Exception {
        launch();
        tap(1);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track's duration, 3000 ms for Evening Tone. A user change to
        // 2500 seeks there, and the time shows "0:02" because seconds are truncated.
        assertEquals(3000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        Host.settle();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2500, bar.getProgress());

        // The row's context menu: pause, rewind, stop, play
        activity.onContextItemSelected(rowItem(16, 1));
        Host.settle();
        assertEquals(PlayState.Paused, service.getState());
        // Rewind on another row leaves the current track where it is
        int paused = service.getPosition();
        // Rewinding row 0 while row 1 is current must not move the current position; only
        // rewinding row 1 sets it to 0.
        activity.onContextItemSelected(rowItem(18, 0));
        Host.settle();
        assertEquals(paused, service.getPosition());
        activity.onContextItemSelected(rowItem(18, 1));
        Host.settle();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        activity.onContextItemSelected(rowItem(17, 1));
        Host.settle();
        assertEquals(PlayState.Stopped, service.getState());
        activity.onContextItemSelected(rowItem(14, 0));
        Host.settle();
        assertEquals("Morning Tone", service.getTrackTitle());
        assertEquals(PlayState.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatDecideWhatPlaysNext() throws Exception {
        launch();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ColorFilter untinted = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(untinted, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleModeValue());
        // originalTracks holds the play order once shuffle is on. It is a permutation of tracks,
        // so both hold the same items as sets.
        List<AudioItem> order = list.originalTracks;
        assertEquals(new HashSet<>(list.tracks), new HashSet<>(order));
        // A finished track is followed by the next one of the shuffled order
        int first = order.get(0).isAsset() ? 0 : order.get(1).isAsset() ? 1 : 2;
        tap(list.tracks.indexOf(order.get(first)));
        Host.advance(service.getDuration() + 10);
        assertSame(order.get(first + 1), service.getCurrentItem());

        // A shuffle that left Morning Tone last: at the list's end
        List<AudioItem> tracks = list.tracks;
        // The order is overwritten with Morning Tone last: Evening Tone, stream, Remote Tone,
        // Morning Tone. The end of Morning Tone, 2000 ms plus 10, then reaches the end of the
        // order.
        list.originalTracks = new ArrayList<>(Arrays.asList(tracks.get(1), tracks.get(3), tracks.get(2),
                tracks.get(0)));
        // repeat OFF stops
        tap(0);
        Host.advance(2010);
        assertEquals(PlayState.Stopped, service.getState());
        assertEquals(Arrays.asList("", "", "", ""), rowStates());
        // ALL_TRACKS (menu) wraps to the first of the order
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeValue());
        tap(0);
        // With ALL_TRACKS the end of the order wraps to its first item, tracks.get(1), which is
        // Evening Tone.
        Host.advance(2010);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The button cycles ALL_TRACKS, OFF, ONE_TRACK; ONE_TRACK plays the track again
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        tap(0);
        // With ONE_TRACK, 2500 ms runs past Morning Tone's 2-second end, and the same track is
        // still playing.
        Host.advance(2500);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("Morning Tone", service.getTrackTitle());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleModeValue());
        assertEquals(untinted, shuffle.getColorFilter());
    }

    @Test
    public void shareSendsWhatPlaysAndGotoCurrentTrackToasts() throws Exception {
        launch();
        tap(0);
        assertEquals("Listening to Morning Tone", share());
        tap(3);
        // For a stream the shared text also carries its URL after the title.
        assertEquals("Listening to Sweet Radio http://localhost:8308/stream", share());
        // The row's Share tells of that row's track
        assertTrue(activity.onContextItemSelected(rowItem(4, 1)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Evening Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Go to current track scrolls to the row that plays; with none it says so
        List<AudioItem> tracks = service.getPlaylist().tracks;
        // Forty copies of Evening Tone make 44 rows. Row 43 is then started through group 14, so
        // the playing row lies far below the first screen of laid-out rows.
        tracks.addAll(java.util.Collections.nCopies(40, tracks.get(1)));
        activity.onContextItemSelected(rowItem(14, 43));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        Host.settle();
        // Before going to the current track, row 43 has no view holder because it is not laid out;
        // after the scroll it has one.
        assertNull(list.findViewHolderForAdapterPosition(43));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Host.settle();
        assertNotNull(list.findViewHolderForAdapterPosition(43));
        click(R.id.stop);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playForAListTheServiceLacksLoadsItThenPlays() throws Exception {
        launch();
        // The id is read before Host.init replaces the service, so the intent names the list the
        // new service has to load.
        String id = service.getPlaylist().id;
        // A new process, where the service holds no list: the download-and-play PendingIntent
        Host.init();
        service = Host.service(AudioService.class);
        assertNull(service.getPlaylist());
        Application app = RuntimeEnvironment.getApplication();
        // The intent carries the track index, the playlist id, and a PendingIntent that starts the
        // manager's load of the saved list. The service is expected to run that load, take the
        // list with this id and play index 1, Evening Tone.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.sydetia.DJsodasweet.extra.TRACK_INDEX", 1);
        play.putExtra("com.sydetia.DJsodasweet.extra.PLAYLIST_ID", id);
        play.putExtra("com.sydetia.DJsodasweet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio307958_PlaylistManager.createLoadIntent(app, "Audio307958_playlist.json"), 0));
        Host.startService(play);
        assertEquals(id, service.getPlaylist().id);
        assertEquals(PlayState.Playing, service.getState());
        assertEquals("Evening Tone", service.getTrackTitle());
        assertEquals(PlayState.Playing, service.getPlaylist().playerState);
    }

    @Test
    public void aTrackThatCantBePlayedShowsAnErrorAndStops() throws Exception {
        launch();
        List<AudioItem> tracks = service.getPlaylist().tracks;
        // An asset missing from the package: the player can't be given it
        tracks.get(0).url = "missing.wav";
        tap(0);
        assertEquals(PlayState.Stopped, service.getState());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
        // A server that doesn't answer: the player fails while preparing
        tracks.get(2).url = "http://localhost:1/remote.wav";
        tap(2);
        assertEquals(PlayState.Stopped, service.getState());
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        assertEquals(Arrays.asList("", "", "", ""), rowStates());
        assertEquals(-1, service.getPosition());
    }

    private void tap(int row) {
        // The returned texts are discarded; the call is made only for its effect on the list
        // before getChildAt looks up the row.
        AppStartTest.rows(activity, R.id.row_title);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One entry per laid-out row with its state text; a row that is not current gives "".
     */
    private List<String> rowStates() {
        return AppStartTest.rows(activity, R.id.row_state);
    }

    /**
     * Each share is expected to start exactly one ACTION_SEND activity; its text extra is what the
     * user would send.
     */
    private String share() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A row context menu item as onCreateItemContextMenu makes it: group the action, id the row. */
    private static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /**
     * The screen keeps its shuffle and repeat choices in this preferences file under the keys
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.sydetia.DJsodasweet.AudioActivity", Context.MODE_PRIVATE);
    }
}
