/*
 * Owns one MediaPlayer and a Stopped, Preparing, Playing and Paused state machine. Commands arrive
 * as start intents dispatched by onStartCommand or as calls from the bound screen. Each new track
 * goes through playTrack, which releases the old player, sets the source and prepares
 * asynchronously; onPrepared, onCompletion and onError then drive the next steps. A playlist not
 * yet held is requested through a PendingIntent and comes back through the static handOver on the
 * main thread.
 */
package com.sydetia.DJsodasweet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The audio screen binds it to read its state and hands it its
 * playlist; the player controls start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. It
 * reports through local broadcasts (category DEFAULT) and keeps playlist.playerState and
 * playlist.position on the track it plays, so the list's rows show it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player. Preparing means a player is preparing and starts when ready. Paused
     * may hold either a prepared player or one still preparing.
     */
    public enum PlayState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.sydetia.DJsodasweet.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.sydetia.DJsodasweet.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.sydetia.DJsodasweet.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sydetia.DJsodasweet.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.sydetia.DJsodasweet.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.sydetia.DJsodasweet.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.sydetia.DJsodasweet.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.sydetia.DJsodasweet.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.sydetia.DJsodasweet.broadcast.";
    private static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /** The shared cache file that holds the downloaded copies of remote tracks. */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, for the playlist manager's static hand-over. Set in onCreate and
     * cleared in onDestroy, on the main thread.
     */
    private static AudioService instance;

    /** The index PLAY falls back to when it names no track, and the one play-on-load plays. */
    public int startIndex;

    /**
     * Null until a screen or handOver sets it; NEXT, PREV and a PLAY of the held list do nothing
     * while it is null.
     */
    private Playlist playlist;
    private PlayState state = PlayState.Stopped;
    /**
     * Replaced for every track; callbacks from an older, released player are ignored by comparing
     * against this field.
     */
    private MediaPlayer player;
    /** The player finished preparing: position, duration and seeking are valid. */
    private boolean prepared;
    /**
     * Set by setSource: true when the source is a URL rather than an asset or a downloaded file.
     */
    private boolean streaming;
    /**
     * The last track given to playTrack; it is not cleared on stop, so hasTrack and isStreaming
     * also check the state.
     */
    private AudioItem currentItem;
    /** A seek asked for while the track was still preparing, applied once it is prepared; -1 none. */
    private int pendingSeek = -1;
    /** Waiting for the manager to load the playlist with this id, then playing startIndex. */
    private boolean playOnLoad;
    /**
     * The playlist id a pending play-on-load waits for; setPlayOnLoad(false) clears it.
     */
    private String awaitedPlaylistId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing is resumed after the system restarts the service: it comes back stopped.
        if (intent == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // advance picks the next index by Playlist's rules and returns false when there is
            // none, in which case the player is left as it is.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREV.equals(action)) {
            // The same applies to previous.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        // START only makes sure the service runs; the binding that carries it does the rest.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service doesn't hold (download and play) asks the manager to
     * load it and plays TRACK_INDEX when it arrives. Otherwise PLAY without a track resumes a
     * paused track or plays the current one (startIndex when there is none); PLAY of the track
     * that is already on keeps it going, resuming it when paused.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // If the service holds list "a" and a PLAY for list "b" with TRACK_INDEX 3 arrives,
        // startIndex becomes 3, "b" is awaited, and the load PendingIntent is fired. A request
        // without that PendingIntent is dropped, and a cancelled one clears the wait again.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // A missing index of -1 becomes 0, the list's first track.
                startIndex = Math.max(index, 0);
                awaitedPlaylistId = playlistId;
                setPlayOnLoad(true);
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    setPlayOnLoad(false);
                }
            }
            return;
        }
        if (playlist == null)
            return;
        if (index < 0) {
            if (state == PlayState.Paused) {
                resume();
                return;
            }
            // With no valid current index, for example before anything has played, PLAY goes to
            // startIndex.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        if (!playlist.isPlayableAt(index))
            return;
        // A PLAY of the track already loaded moves the list's index to it without restarting; only
        // a Stopped service or a different URL starts over.
        if (state != PlayState.Stopped && AudioItem.isSameTrack(playlist.getTrack(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayState.Paused)
                resume();
            return;
        }
        playTrack(index);
    }

    /** Starts the track at index from its beginning, in a new MediaPlayer. */
    private void playTrack(int index) {
        AudioItem item = playlist.getTrack(index);
        // The previous player is released before the new one is built, so only one MediaPlayer
        // exists at a time and its late callbacks fail the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED goes out only for a different URL, so replaying the same track after an
        // error or a stop sends no change.
        boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        // A seek still pending for the previous track must not apply to the new one.
        pendingSeek = -1;
        if (changed)
            broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));

        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // player is assigned before setSource, so that fail, through releasePlayer, frees this
        // player when the source can't be set.
        player = mp;
        try {
            setSource(mp, item);
        }
        catch (IOException e) {
            fail();
            return;
        }
        // Preparing is set before prepareAsync, so onPrepared, which starts playback only in
        // Preparing, finds the state already in place.
        setState(PlayState.Preparing);
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        mp.prepareAsync();
    }

    /**
     * An asset plays from the playlist's folder under assets/; a remote file from its downloaded
     * copy when the shared cache has one, else streamed from its URL, as a live stream always is.
     */
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            // A track "intro.mp3" in a playlist whose folder is "music" opens the asset
            // "music/intro.mp3"; openFd throws an IOException for a compressed asset, and
            // playTrack reports it through fail.
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed in every case, failure included.
                afd.close();
            }
            return;
        }
        String path = null;
        if (item.isDownloadable()) {
            AudioCacheMap map = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
            // Live streams are never looked up, and a remote file the cache does not back falls
            // through to streaming its URL.
            if (map != null && map.isCached(item.url))
                path = map.getPath(item.url);
        }
        streaming = path == null;
        mp.setDataSource(path != null ? path : item.url);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        // A seek made while preparing is applied before playback starts, so the track begins at
        // that position.
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        // A pause that came while preparing holds the prepared track.
        if (state == PlayState.Preparing) {
            mp.start();
            setState(PlayState.Playing);
        }
    }

    /** A finished track moves on by the repeat and shuffle modes, or stops at the list's end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // When advance finds no next track, for example after the last track with repeat off, the
        // player is released, the state goes to Stopped, and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.Advance.COMPLETION)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            releasePlayer();
            setState(PlayState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * The current track can't be played: Stopped, then ERROR with the message the screen shows.
     * In that order, since the screen blanks its title on Stopped.
     */
    private void fail() {
        releasePlayer();
        setState(PlayState.Stopped);
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play, getTrackTitle())));
        // stopSelf ends only the started state; while the screen stays bound, the service lives on
        // and keeps its playlist.
        stopSelf();
    }

    private void pause() {
        if (state == PlayState.Playing) {
            // Only a player in Playing has been started, so only then is pause called on it.
            player.pause();
            setState(PlayState.Paused);
        }
        else if (state == PlayState.Preparing) {
            setState(PlayState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayState.Playing);
        }
        else {
            // The track is not prepared yet, so going back to Preparing lets onPrepared start
            // playback when preparation ends.
            setState(PlayState.Preparing);
        }
    }

    private void stop() {
        // Stopping also cancels a pending play-on-load, so a playlist that arrives later does not
        // start playing.
        playOnLoad = false;
        if (state != PlayState.Stopped) {
            releasePlayer();
            setState(PlayState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player, so position and duration report -1
        // after any release.
        prepared = false;
    }

    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Every call broadcasts, even when the new state equals the old one.
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The manager loaded a playlist (on its worker thread). A service waiting for that list takes
     * it and plays the track it was asked for.
     */
    public static void playlistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /** The manager expanded a playlist; handled as a load. */
    public static void playlistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        // Posting to the main looper runs the check and playTrack on the thread where instance,
        // playOnLoad and the player are otherwise used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list with id "b" arriving while the service awaits "b" clears the wait,
                // becomes the playlist, and has startIndex played if that index is playable; any
                // other list, or one arriving when nothing is awaited, is ignored.
                if (service != null && list != null && service.playOnLoad
                        && list.id != null && list.id.equals(service.awaitedPlaylistId)) {
                    service.setPlayOnLoad(false);
                    service.setPlaylist(list);
                    if (list.isPlayableAt(service.startIndex))
                        service.playTrack(service.startIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; it shows the service's state from now on. */
    public void setPlaylist(Playlist newPlaylist) {
        // The new list takes the current state at once, so its rows show, for example, Playing
        // without waiting for the next state change.
        playlist = newPlaylist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
        if (!playOnLoad)
            awaitedPlaylistId = null;
    }

    public PlayState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return state == PlayState.Preparing || state == PlayState.Playing;
    }

    /** The current track plays from the network rather than from an asset or a downloaded file. */
    public boolean isStreaming() {
        return state != PlayState.Stopped && streaming;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlayState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, "" with none. */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** In ms; -1 until the track is prepared. */
    public int getPosition() {
        // Guarded by prepared because before preparation there is either no player or one whose
        // position is not yet valid.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 until the track is prepared, and for a stream without an end. */
    public int getDuration() {
        if (!prepared)
            return -1;
        int duration = player.getDuration();
        // A duration of 0 or less means the player has none, as for a live stream, and maps to -1.
        return duration > 0 ? duration : -1;
    }

    /** Seeks the current track and reports the new position. */
    public void seekTo(int ms) {
        if (state == PlayState.Stopped)
            return;
        // Before preparation the seek is stored for onPrepared to apply; the broadcast reports the
        // requested position either way.
        if (prepared)
            player.seekTo(ms);
        else
            pendingSeek = ms;
        broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is not kept, and getRepeatModeValue then reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeValue() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let callers build start intents for onStartCommand without the private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
