/*
 * Holds per-URL download state for one cache: status, progress, whether a file backs the URL, and
 * that file's bare name. Every setter goes through track, which creates the entry on first use and
 * ignores null or empty URLs. Getters fall back to an empty item instead of null. newPath and
 * setPath choose and record a file name in the fixed cache folder, and getPath turns it back into
 * a full path. toJson and fromJson define the file format the loader and saver share.
 */
package com.sydetia.DJsodasweet;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, by URL. A downloaded file lives in the cache folder and an entry
 * keeps only its name, so getPath resolves it there. The map is read from worker threads (the
 * saver, CacheSyncTask) while the main thread changes it, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fileName, String path, boolean found);
    }

    /** Shared stand-in for "no cache"; nothing should be stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The cache folder under external storage: the app's own folder there, which needs no storage
    // permission from KitKat on. Fixed, because the service builds its map before it has a context.
    private static final String FOLDER = "Android/data/com.sydetia.DJsodasweet/files/audio_cache";

    /**
     * Notified on every setStatus call for a non-empty URL, even when the status is unchanged;
     * neither toJson nor merge carries it over.
     */
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isTracked(final String url) {
        // The null check comes first because ConcurrentHashMap rejects null keys.
        return null != url && items.containsKey(url);
    }

    /** Whether a downloaded file backs the URL's entry. */
    public boolean isCached(final String url) {
        // For an untracked URL this reads the empty item from getItem instead of throwing.
        return getItem(url).fileBased;
    }

    public CacheItem.Status getStatus(final String url) {
        return getItem(url).status;
    }

    public void setStatus(final String url, final CacheItem.Status status) {
        CacheItem item = track(url);
        if (null != item) {
            item.status = status;
            if (null != statusListener) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Downloaded: the entry is backed by the file setPath named. Not downloaded: it is not, and a
     * DOWNLOADED status goes back to NONE.
     */
    public void setDownloaded(final String url, final boolean downloaded) {
        CacheItem item = track(url);
        if (null != item) {
            item.fileBased = downloaded;
            // An entry in any status marked true becomes file-based with status DOWNLOADED, and
            // the listener fires; marked false later, it drops to NONE, while any status other
            // than DOWNLOADED is left as it is.
            if (downloaded && item.status != CacheItem.Status.DOWNLOADED) {
                setStatus(url, CacheItem.Status.DOWNLOADED);
            } else if (!downloaded && item.status == CacheItem.Status.DOWNLOADED) {
                setStatus(url, CacheItem.Status.NONE);
            }
        }
    }

    public void setProgress(final String url, final int progress) {
        CacheItem item = track(url);
        if (null != item) {
            item.progress = progress;
        }
    }

    /** The URL's entry, or an empty one when it is not tracked. */
    public CacheItem getItem(final String url) {
        CacheItem item = null != url ? items.get(url) : null;
        return null != item ? item : CacheItem.empty();
    }

    /**
     * A tracked URL's file path ("" before a path was set); a bare file name (no '/') resolves in
     * the cache folder; anything else gives "".
     */
    public String getPath(final String key) {
        if (null == key || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (null != item) {
            // Only the name is stored, so the path always follows getDirectory; an entry tracked
            // before setPath has an empty name and gives "".
            return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
        }
        // An untracked key without '/' is taken as a file name, so "song.mp3" gives <cache
        // folder>/song.mp3; a URL contains '/' and gives "".
        return key.indexOf('/') < 0 ? new File(getDirectory(), key).getPath() : "";
    }

    /** Sets where the URL's file goes: a path in the cache folder, of which the name is kept. */
    public void setPath(final String url, final String path) {
        CacheItem item = track(url);
        if (null != item) {
            // Only the last path segment is kept, so "/x/y/song.mp3" is stored as "song.mp3" and
            // always resolves in the cache folder.
            item.fileName = new File(path).getName();
        }
    }

    /**
     * A path in the cache folder for the URL's file: the URL's last segment made safe for a file
     * name, numbered when a file or another entry already has that name.
     */
    public String newPath(final String url) {
        // Uri.parse decodes the segment, so ".../My%20Song.mp3" gives "My Song.mp3". Every
        // character other than letters, digits, '.', '_' and '-' then becomes '_', giving
        // "My_Song.mp3".
        String name = Uri.parse(url).getLastPathSegment();
        name = null == name ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name or one starting with a dot gets a prefix, so "" becomes "audio" and ".mp3"
        // becomes "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // Only the last dot splits the name, so "a.b.mp3" gives base "a.b" and extension ".mp3";
        // dot > 0 keeps a leading dot out of the extension.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";

        final File directory = new File(getDirectory());
        String candidate = name;
        // Numbering starts at 1 and skips both files on disk and names held by other URLs'
        // entries: with My_Song.mp3 taken, the candidates are My_Song-1.mp3, then My_Song-2.mp3,
        // and so on. The URL's own entry does not block its name.
        for (int n = 1; new File(directory, candidate).exists() || isNameTaken(candidate, url); n++) {
            candidate = base + "-" + n + extension;
        }
        return new File(directory, candidate).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getPath();
    }

    /** Takes the other map's entries; where both track a URL, the other's entry wins. */
    public void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Each entry is copied, so the two maps never share a CacheItem; this map keeps its
            // own listeners.
            items.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    /** Every entry as JSON, for the cache file. */
    String toJson() throws JSONException {
        // Only the entries are written; statusListener and deleteCallback are left out, so a map
        // read back by fromJson has neither.
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("status", item.status.name())
                    .put("fileBased", item.fileBased)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("entries", entries).toString();
    }

    /** The map that toJson wrote; JSONException or IllegalArgumentException on other content. */
    static AudioCacheMap fromJson(final String json) throws JSONException {
        // A missing key or a wrong type throws JSONException, and an unknown status name throws
        // IllegalArgumentException from valueOf; a later entry with the same url replaces an
        // earlier one.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray entries = new JSONObject(json).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.fileBased = entry.getBoolean("fileBased");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(entry.getString("url"), item);
        }
        return map;
    }

    /**
     * Returning null for a null or empty URL makes every setter a no-op for it.
     */
    private CacheItem track(final String url) {
        if (null == url || url.length() == 0) {
            return null;
        }
        // putIfAbsent, as CacheSyncTask may track the same URL from its worker thread
        final CacheItem fresh = new CacheItem();
        // putIfAbsent returns the entry already there, or null when fresh was stored; either way
        // the caller gets the one instance held by the map.
        final CacheItem item = items.putIfAbsent(url, fresh);
        return null != item ? item : fresh;
    }

    private boolean isNameTaken(final String name, final String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(final CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.fileBased = item.fileBased;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
