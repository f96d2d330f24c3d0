/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file, checks its age and
 * stores the result in the static shared playlist. An expand builds a new playlist from that
 * shared one plus four string-array resources, replaces it, and may save it; a save writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in the instance field and in
 * private SharedPreferences, which the static isLoading, isExpanding, isSaving and loadStatus
 * helpers read. Cancellation arrives through onStartCommand on the main thread and reaches the
 * worker through the volatile cancelled flag and the loader and expander fields.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sydetia.DJsodasweet.Playlist.PlaylistExpander;
import com.sydetia.DJsodasweet.Playlist.PlaylistExpander.ExpanderState;
import com.sydetia.DJsodasweet.Playlist.PlaylistLoader;
import com.sydetia.DJsodasweet.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands Playlists.
 * Does work asynchronously.
 */
public class Audio307958_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy and broadcastError, hence
     * volatile. It belongs to this instance only; code outside reads the copy persisted in
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance: a successful LOAD or EXPAND stores its result
     * here, and a later EXPAND or SAVE, possibly on a new instance, reads it. Null until a load or
     * expand succeeds or setSharedPlaylist is called.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Set on the main thread by onStartCommand for ACTION_CANCEL and never cleared on this
     * instance, so later LOAD and EXPAND requests it handles take their cancelled branches.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader of the most recent load or save, replaced by each one; onStartCommand and
     * onDestroy mark it CANCELLED from the main thread, and the load path reads its state
     * afterwards.
     */
    private volatile PlaylistLoader loader;
    /**
     * The expander of the most recent expand. It is kept after that run finishes, so its cancelled
     * state still affects the checks in later LOAD and EXPAND requests.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set in onCreate; every result and error broadcast goes through it, so none leaves this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Load a playlist from a file in a background thread.
     * The playlist is broadcast to any listeners when the thread finishes.
     */
    public static final String ACTION_LOAD =
            "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.action.LOAD";

    /**
     * Start a background thread to expand a playlist.
     * The status of the expand operation can be tracked by looking
     * at the status or by waiting for a PLAYLIST_EXPANDED message.
     */
    public static final String ACTION_EXPAND =
            "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.action.EXPAND";

    /**
     * Start a background thread to save a playlist.
     * The status of the save operation can be tracked by looking
     * at the status or by waiting for a PLAYLIST_SAVED message.
     */
    public static final String ACTION_SAVE =
            "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.action.SAVE";

    /**
     * Cancel the current pending playlist operation, if possible,
     * and stop this PlaylistManager instance.
     */
    public static final String ACTION_CANCEL =
            "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.action.CANCEL";

    /**
     * The filename of the file from which to load/save the playlist.
     */
    public static final String EXTRA_FILENAME = 
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.FILENAME";

    /**
     * The max age of the file from which to load the playlist;
     * 0 or less accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used with ACTION_EXPAND.
     * Resource id of a string array with file names.
     * 
     */
    public static final String EXTRA_FILES_RES_ID =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Used with ACTION_EXPAND.
     * Resource id of a string array with track titles.
     * 
     */
    public static final String EXTRA_TITLES_RES_ID =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Used with ACTION_EXPAND.
     * Resource id of a string array with track descriptions.
     * 
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Used with ACTION_EXPAND.
     * Resource id of a string array with track types.
     * 
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used with ACTION_EXPAND.
     * True to save the expanded playlist to EXTRA_FILENAME.
     * 
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
    
    /**
     * Default age limit when a LOAD intent omits EXTRA_MAX_AGE_MILLISECS: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, one day, which fits in int before widening to long.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Broadcast when a playlist has finished loading
     * and is ready for use.
     */
    public static final String PLAYLIST_LOADED =
        "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a Playlist has been saved successfully.
     */
    public static final String PLAYLIST_SAVED =
        "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when an attempt to load a Playlist has failed.
     */
    public static final String PLAYLIST_NOT_LOADED =
        "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast when a playlist has been expanded. Send the new playlist's id.
     */
    public static final String PLAYLIST_EXPANDED =
        "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when any playlist-related error occurs.  Send the status.
     */
    public static final String ERROR =
        "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.broadcast.ERROR";

    /**
     * The id of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status of a playlist operation.
     */
    public static final String EXTRA_STATUS =
    		"com.sydetia.DJsodasweet.PlaylistManager.extra.STATUS";
    
	/**
	 * Every ACTION_ and broadcast constant above begins with this string; the EXTRA_ keys use a
	 * different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.";
	}

    /**
     * Reads the persisted status, so it works from any context without a service instance;
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand saves its result when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has written the STATUS key. The stored string goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant. The preferences file name must match the one setStatus writes.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(
                "com.sydetia.DJsodasweet.Audio307958.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0L accepts a file of any
     * age, overriding the one-day default used when the extra is absent; the literals equal
     * ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.sydetia.DJsodasweet.Audio307958.PlaylistManager.action.LOAD",
                null, context, Audio307958_PlaylistManager.class);
        intent.putExtra(
                "com.sydetia.DJsodasweet.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.sydetia.DJsodasweet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    public Audio307958_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audio307958_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, because onHandleIntent and its helpers broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // cancel any inprocess playlist creation
    @Override
    public void onDestroy() {
        // While this instance's status is SAVING, the loader's state is not changed; otherwise a
        // loader still LOADING or SAVING is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
            loader != null && 
            (loader.state == LoaderState.LOADING ||
             loader.state == LoaderState.SAVING)) {
            loader.state = LoaderState.CANCELLED;
        }
        // An expander that is RUNNING or ABORTED is cancelled; one in any other state keeps it.
        if (expander != null &&
            (expander.state == ExpanderState.RUNNING ||
             expander.state == ExpanderState.ABORTED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	// A null intent is ignored without touching status.
    	if (intent == null) {
    		return;
    	}
    	final String action = intent.getAction();
		if (Audio307958_PlaylistManager.ACTION_LOAD.equals(action)) {
			// Status is persisted as LOADING before the filename is checked, so isLoading reports
			// true from here on.
			setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(Audio307958_PlaylistManager.EXTRA_FILENAME);
        	// An intent without this extra gets the one-day MAX_AGE_MILLISECS; a value of 0 or
        	// less disables the age check in loadPlaylist.
        	long max_age = intent.getLongExtra(Audio307958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        			MAX_AGE_MILLISECS);
        	final Playlist playlist;
        	// A null or empty filename fails at once with ERROR_LOADING, and the error broadcast
        	// then carries no filename when it was null.
        	if (filename == null || filename.equals("")) {
        		playlist = null;
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
	        	playlist = loadPlaylist(filename, max_age);
	
	            // Checked after the load finishes. A cancel flag, a loader whose isDone() is true,
	            // or a cancelled expander left by an earlier expand each turn the result into
	            // CANCELLED_LOADING, even if a playlist was read.
	            if (cancelled ||
	                (loader != null &&
	                 loader.isDone()) ||
	                (expander != null && expander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	            } else if (playlist != null) {
		            final Intent _intent = new Intent();
		            _intent.setAction(Audio307958_PlaylistManager.PLAYLIST_LOADED);
		            _intent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The loaded playlist becomes the source for later EXPAND and SAVE requests
		            // before listeners are told.
		            sharedPlaylist = playlist;
		            _intent.putExtra(EXTRA_FILENAME, filename);
		            _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(_intent);
	            } else {
	                // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
	                // carries the status it recorded, such as STALE or NOT_FOUND.
	                final Intent _intent = new Intent();
	                _intent.setAction(PLAYLIST_NOT_LOADED);
	                _intent.addCategory(Intent.CATEGORY_DEFAULT);
	                _intent.putExtra(EXTRA_STATUS, status.name());
	                _intent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(_intent);
	            }
        	}
		} else if (Audio307958_PlaylistManager.ACTION_EXPAND.equals(action)) {
	    	final Playlist playlist;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static shared playlist, so a LOAD or
            // setSharedPlaylist must come first; with none, the request ends in ERROR_EXPANDING.
            Playlist source_playlist = sharedPlaylist;
            if (source_playlist != null) {
	            String playlist_id = source_playlist.id;
	            // Each missing resource-id extra reads as 0; the getStringArray calls below need
	            // all four to name real string-array resources.
	            int files_id = intent.getIntExtra(Audio307958_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            int titles_id = intent.getIntExtra(Audio307958_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            int descriptions_id = intent.getIntExtra(Audio307958_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int track_types_id = intent.getIntExtra(Audio307958_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saving needs the flag set and a filename other than the empty string. A null
	            // filename with the flag set still reaches savePlaylist, which rejects it and
	            // broadcasts ERROR_SAVING.
	            boolean save_playlist = ! "".equals(filename) &&
	                                       intent.getBooleanExtra(
	                                       Audio307958_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
	                                       false);
	    		// A cancel received before this point skips the expansion; the checks after this
	    		// branch still run with a null playlist.
	    		if (cancelled) {
		    		playlist = null;
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, source_playlist.id);	    			
	    		} else if (source_playlist != null) {
	                Resources resources = getResources();
	                if (resources != null) {
	        			// The new expander replaces this.expander, so onStartCommand and onDestroy
	        			// can cancel this run. It takes the source's id and owner, and the lines
	        			// below copy the source's tracks and settings into it.
	        			this.expander = new PlaylistExpander(source_playlist.id,
	        					source_playlist.ownerId);
	        			if (this.expander != null) {
	        				String[] fileitems =
	                            resources.getStringArray(files_id);
	        				String[] titleitems =
	                            resources.getStringArray(titles_id);
	        				String[] descitems =
	                            resources.getStringArray(descriptions_id);
	        				String[] trackitems =
	                            resources.getStringArray(track_types_id);
	        				this.expander.source = source_playlist.source;
	        				this.expander.tracks = source_playlist.tracks;
	        				this.expander.artwork = source_playlist.artwork;
	        				this.expander.extras = source_playlist.extras;
	        				this.expander.className = source_playlist.className;
	        				this.expander.expandMode = source_playlist.expandMode;
	        				this.expander.shuffleMode = source_playlist.shuffleMode;
	        				this.expander.repeatMode = source_playlist.repeatMode;
	        				// expand takes the four resource arrays, and build() returns the
	        				// Playlist that replaces the shared one on success.
	        				playlist = this.expander.expand(
	                        fileitems,
	                        titleitems,
	                        descitems,
	                        trackitems).build();
	        			} else {
	        				playlist = null;
	        			}
	                } else {
		    			playlist = null;
	                }
	    		} else {
	    			playlist = null;
	    		}
	            
	            // A cancel that reached the expander during expand wins over its result, which is
	            // then dropped without being stored or broadcast.
	            if (expander != null && expander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist_id);
	            } else if (playlist != null) {
			         	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService hears about the new playlist before local listeners get
				    	// PLAYLIST_EXPANDED.
				    	AudioService.playlistExpanded(playlist);
			            final Intent _intent = new Intent();
			            _intent.setAction(
			                Audio307958_PlaylistManager.PLAYLIST_EXPANDED);
			            _intent.addCategory(Intent.CATEGORY_DEFAULT);
			            sharedPlaylist = playlist;
			            _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(_intent);
			            // Saving runs after the broadcast on the same worker thread and moves
			            // status on to SAVED or ERROR_SAVING.
			            if (save_playlist) {
		            		savePlaylist(playlist, filename);
			       		}
	            	} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlist_id);	            	
	            	}
            } else {
	        	// With no shared playlist, the error broadcast carries neither filename nor
	        	// playlist id.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null,null);	            	
            }
		} else if (Audio307958_PlaylistManager.ACTION_SAVE.equals(action)) {		
        	setStatus(PlaylistStatus.SAVING);
        	// SAVE always writes the shared playlist; when it is null, or the filename is null or
        	// empty, savePlaylist reports ERROR_SAVING.
        	Playlist playlist = sharedPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
		} else if (Audio307958_PlaylistManager.ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
		}
    }
    
    /**
     * Runs on the main thread for each startService call before the intent is queued, so a CANCEL
     * takes effect while an earlier request is still being handled on the worker thread. The
     * CANCEL intent is still passed to super and later reaches onHandleIntent, which does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio307958_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf() ignores start ids, so the service is stopped even if other requests
            	// are queued; onDestroy then applies its own cancellation checks.
            	this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Does nothing but report ERROR_SAVING when the playlist is null or the filename null or
     * empty. On success it returns early after broadcasting PLAYLIST_SAVED; an IOException from
     * opening, writing, flushing or closing ends at the outer catch and falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null &&
        		filename != null &&
				! filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
    		// Stored in the field, replacing any loader from an earlier load or save.
    		this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.state = LoaderState.SAVING;
                DataOutputStream output = null;
                try {
                    // openFileOutput with MODE_PRIVATE creates or truncates the file in the app's
                    // internal storage.
                    output = new DataOutputStream(
                    		new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(output);
                    loader.state = LoaderState.SAVED;
                } catch (IOException ex) {
                    loader.state = LoaderState.FAILED;
        			// Rethrown after marking the loader FAILED, so the outer catch turns it into
        			// ERROR_SAVING.
        			throw ex;
                } finally {
                    if (output != null) {
    	            	try {
    						// close runs in a nested finally, so the file is closed even when
    						// flush throws.
    						output.flush();
    	            	} catch (IOException ex2) {
    	            		throw ex2;
    	            	} finally {
    		            	output.close();
    	            	}
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                final Intent _intent = new Intent();
                _intent.setAction(Audio307958_PlaylistManager.PLAYLIST_SAVED);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                _intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(_intent);
                return;
            } catch(IOException ex) {
            	ex.printStackTrace();
            }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,null);
    }
    
    /**
     * Returns a playlist only when the loader read the file and its age is within max_age;
     * otherwise it returns null, with the reason recorded in status for the caught and stale
     * cases.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist result;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
	    	try {
	            // Time is taken before the read, so the age does not include how long loading
	            // took. Example: max_age 86,400,000 and a file modified two hours before now gives
	            // age 7,200,000, which passes and yields FRESH; a file three days old gives
	            // 259,200,000 and STALE.
	            long now = System.currentTimeMillis();
	            // load from internal storage
	            loader.load(this, filename);
	            // if the file exists and loaded OK and 
	            // was updated recently instantiate Playlist directly.
	            // else return null
	            if (loader.isDone() ||
	                loader.state == LoaderState.FAILED) {
	                // A loader that reports isDone() or FAILED yields null without changing
	                // status.
	                result = null;
	            } else {
		            final long ageInMilliseconds =
		                now - loader.lastModified;
		            // A modification time later than now gives a negative age, which fails this
		            // check and marks the file STALE unless max_age is 0 or less.
		            if (max_age <= 0L ||
		                (0L <= ageInMilliseconds &&
		                 ageInMilliseconds <= max_age)) {
			            result = new Playlist(loader, this);
			            setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told about the fresh playlist before onHandleIntent
		            	// stores it and broadcasts.
		            	AudioService.playlistLoaded(result);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
			            return null;
		            }
	            }
	        } catch (FileNotFoundException ex) {
            	// FileNotFoundException is caught before IOException because it is a subclass of
            	// it; this order lets a missing file be reported as NOT_FOUND rather than
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
	            result = null;
	    	} catch (IOException ex2) {
	            ex2.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	            result = null;
	        }
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Updates the instance field and the persisted copy read by loadStatus; commit writes
     * synchronously, so a status read right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs =
        		getSharedPreferences(
                 "com.sydetia.DJsodasweet.Audio307958.PlaylistManager",
                 Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (null != prefEditor) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename,
                                   String playlist_id) {
        final Intent _intent = new Intent();
        _intent.setAction(ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(_intent);
    }
}
