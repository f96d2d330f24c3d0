/*
 * Each request runs on the IntentService worker thread and takes the track, folder and sound type
 * from extras named with PREFIX. onHandleIntent picks the public folder with directoryFor and
 * streams the track from open into a file there. It then hands the file to register for a
 * MediaStore Uri and makes that Uri the default for the type. The result starts as ERROR and
 * becomes RINGTONE_SET only after every step succeeds, so exactly one broadcast follows, whichever
 * step fails.
 */
package com.sydetia.DJsodasweet;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The track is copied
 * into the public folder for that sound type, registered with MediaStore and made the default
 * with RingtoneManager; then RINGTONE_SET is broadcast locally, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.sydetia.DJsodasweet.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            // The file takes the URL's last path segment, so a track ending in /shows/intro.mp3
            // becomes intro.mp3 in the folder, replacing any earlier file of that name.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name);
            // Try-with-resources closes both streams before register runs, so MediaStore sees the
            // whole file; a read or write failure skips straight to the catch without registering
            // anything.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            Uri uri = register(file, item.title != null && item.title.length() > 0 ? item.title : name, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a missing item extra or a URL with no path
            // segment ends in the ERROR broadcast instead of an uncaught exception.
            Log.w(TAG, "Unable to set sound type " + type, e);
        }
        Intent msgIntent = new Intent(PREFIX + result);
        // The action is PREFIX plus RINGTONE_SET or ERROR; because CATEGORY_DEFAULT is added, a
        // receiver's IntentFilter must list that category to match.
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

    private static String directoryFor(int type) {
        // Any other type, such as TYPE_ALL or an unknown value, is stored in the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset comes from the playlist's assets folder; a remote file from its downloaded copy
     * when the shared cache has one, else straight from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened by relative path, so folder "shows" and url "intro.mp3" open
        // "shows/intro.mp3".
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.url);
        AudioCacheMap map = AudioCacheService.getCache(AudioService.AUDIO_CACHE_FILENAME);
        if (map != null && map.isCached(item.url))
            return new FileInputStream(map.getPath(item.url));
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request and waits for the status; any status but 200
        // disconnects and fails the whole operation.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Adds the file to MediaStore as a sound of the given type. A row left by an earlier copy to
     * the same path is removed first, as MediaStore keeps one row per file.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one IS_ flag is 1 for each of the three known types, matching the folder chosen
        // by directoryFor.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM ? 1 : 0);
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table from where the path
        // lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException("MediaStore refused " + path);
        return uri;
    }
}
