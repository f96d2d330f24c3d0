/*
 * Stands in for the parts of an Android process the tests need: one static set of service
 * instances, a queue that replaces the AsyncTask executor, and a start id counter, all reset by
 * init. launch starts the manifest's launcher activity. settle then loops, delivering started
 * intents to services, running queued tasks and idling loopers, until a round finds nothing to do.
 * The MediaPlayer shadow takes durations from the actual bytes: asset descriptors are tracked by
 * key, WAV headers are parsed, and live streams get no end.
 */
package com.sydetia.DJsodasweet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host's part that Robolectric leaves out, shared by the tests and Launcher. Robolectric records
 * startService and bindService but runs no service: Host hands each bound service's real binder to
 * the binding, delivers each started intent to one real instance of its service (created once),
 * runs the AsyncTasks and idles the loopers until the app is quiet. MediaPlayer is shadowed:
 * installMedia gives it the media info a device's decoder would.
 */
public final class Host {
    /**
     * One instance per service class, so every started intent and every bind reaches the same
     * object until init clears the map.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTasks wait here instead of running. settle runs each one on its own thread, and the
     * main looper idled afterwards delivers the result.
     */
    private static final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * Raised before each delivered intent, so the first start id after init is 1.
     */
    private static int startId;

    private Host() {
    }

    /** A fresh process: call first in each test. */
    public static void init() {
        services.clear();
        tasks.clear();
        startId = 0;
        // Statics of the app outlive a test in Robolectric's shared class loader; a new process
        // starts without them.
        Audio307958_PlaylistManager.setSharedPlaylist(null);
        clearStatic(AudioCacheService.class, "cacheMaps");
        // Nulling the singleton drops every receiver registered earlier, so receivers must
        // register after init.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // Tasks are only queued here, so they run inside settle, in the order they were submitted.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Done before any launch, so the app's binds never reach settle as started intents.
        ignoreBindsAsStarts();
        installMedia();
        installProviders();
        // The services the app binds, with the intents it binds them with
        bindable(AudioService.class, "com.sydetia.DJsodasweet.audio.action.START",
                "com.sydetia.DJsodasweet.audio.action.PLAY");
        // The cast passes one null action rather than a null array, so the loop registers a
        // binding for an intent with no action.
        bindable(AudioCacheService.class, (String) null);
    }

    /** Starts the app as a launcher does: the MAIN/LAUNCHER activity of the manifest. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager answers from the manifest, so the tests follow whichever activity is
        // marked MAIN/LAUNCHER.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, post-create, resume and visible; settle
        // then finishes the work those steps started.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** The one instance of a service, created on first use. */
    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Created and sent onCreate once; later calls reuse it, so its state lasts until init.
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Starts a service as the app would, and lets it run. */
    public static void startService(Intent intent) {
        // Robolectric only records the start, and settle is what delivers it.
        RuntimeEnvironment.getApplication().startService(intent);
        settle();
    }

    /** Lets time pass on the main looper, then settles. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Runs started services, tasks and loopers until nothing is left to do. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        // Bounded at 1000 rounds, so work that keeps requeueing itself fails the test instead of
        // hanging it.
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            // Each intent goes to the single instance with a fresh start id; services started from
            // onStartCommand are picked up in this same pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                busy = true;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            while (!tasks.isEmpty()) {
                busy = true;
                // Runs on the calling thread, and a task may queue more tasks, which this loop
                // also drains.
                tasks.poll().run();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The other loopers are idled too, skipping those whose thread has ended.
                if (looper != main && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // The main looper counts as work only when it is not idle, so settle ends once a round
            // finds every source empty.
            if (!shadowOf(main).isIdle()) {
                busy = true;
                shadowOf(main).idle();
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the app never settles");
    }

    /**
     * Registers the real binder for each action, so the app's bindService with a matching intent
     * connects to the same instance that settle starts.
     */
    private static void bindable(Class<? extends Service> cls, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // onBind is called here, once for each action, rather than when the app binds.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** Robolectric records each bindService as a started service too; a bind starts nothing. */
    private static void ignoreBindsAsStarts() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            // Swaps Robolectric's private list of started services for one that drops additions
            // made from inside bindService, found by walking the call stack.
            field.set(instrumentation, new ArrayList<Intent.FilterComparison>() {
                @Override
                public boolean add(Intent.FilterComparison intent) {
                    // When a frame named bindService is on the stack, add reports true without
                    // storing the intent.
                    return StackWalker.getInstance().walk(frames -> frames.anyMatch(
                            frame -> frame.getMethodName().equals("bindService"))) || super.add(intent);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // A null target writes the static field; an instance field would throw
            // NullPointerException, which the catch does not wrap.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MediaPlayer's media info, as a device's decoder would find it (playback issue). */
    private static void installMedia() {
        // An asset reaches MediaPlayer as a FileDescriptor and an offset: the key names both, so
        // the provider reads the file through that descriptor.
        final Map<String, FileDescriptor> descriptors = new HashMap<>();
        // Turns each descriptor source into a string key of its identity hash and offset, such as
        // "fd:12345@640"; mediaInfo takes the offset back out of the key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            // Kept until mediaInfo takes it out with remove, so each descriptor is read once.
            descriptors.put(key, fd);
            return key;
        });
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player's shadow is kept so that a failing source can be matched back to the
        // players that were given it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = sourceKey(source);
            try {
                return mediaInfo(key, descriptors.remove(key));
            } catch (IOException e) {
                // A source the decoder can't read never prepares: prepareAsync ends in an error,
                // as on a device.
                final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(0, -1);
                // Posted to the main looper, so the error fires after the call that asked for the
                // info has returned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (ShadowMediaPlayer shadow : players) {
                        // Only players that hold this info and are still preparing get the error.
                        if (shadow.getMediaInfo() == failing
                                && shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                            shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                                    MediaPlayer.MEDIA_ERROR_IO);
                        }
                    }
                });
                return failing;
            }
        });
    }

    /**
     * Reads DataSource's private string, which is a path, a URL or a descriptor key built above.
     */
    private static String sourceKey(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a decoder finds at a source: an asset's descriptor, a file path or an http URL of a WAV
     * file has the duration its header gives; a live stream (an URL ending in /stream, or a server
     * that gives no length) has none and never completes.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(String key, FileDescriptor fd)
            throws IOException {
        if (fd != null) {
            // Not closed: the descriptor belongs to the app's AssetFileDescriptor.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // The part of the key after '@' is the asset's start offset within the descriptor's
            // file.
            channel.position(Long.parseLong(key.substring(key.indexOf('@') + 1)));
            return new ShadowMediaPlayer.MediaInfo(
                    wavDuration(Channels.newInputStream(channel)), 0);
        }
        if (key.startsWith("http://") || key.startsWith("https://")) {
            // A URL ending in /stream counts as live without any request.
            if (key.endsWith("/stream")) {
                return endlessStream();
            }
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(key).openConnection();
            // Short timeouts, so a dead server fails the prepare quickly.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(key + ": HTTP " + connection.getResponseCode());
                }
                // A length that is not given, as with a chunked response, marks a stream.
                if (connection.getContentLengthLong() < 0) {
                    return endlessStream();
                }
                // Only the header is needed, and the rest of the body is left unread.
                try (InputStream in = connection.getInputStream()) {
                    return new ShadowMediaPlayer.MediaInfo(wavDuration(in), 0);
                }
            } finally {
                connection.disconnect();
            }
        }
        // A file: URI becomes its path, and anything else is taken as a plain path.
        String path = key.startsWith("file:") ? Uri.parse(key).getPath() : key;
        try (InputStream in = new FileInputStream(path)) {
            return new ShadowMediaPlayer.MediaInfo(wavDuration(in), 0);
        }
    }

    /** No duration, and no completion: its only event lies 24 days ahead. */
    private static ShadowMediaPlayer.MediaInfo endlessStream() {
        // A duration of -1 and no default events, so the player never completes.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.events.clear();
        info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return info;
    }

    /** The play time in ms of a RIFF/WAVE stream: its data chunk's size over the fmt byte rate. */
    private static int wavDuration(InputStream input) throws IOException {
        // Buffered, so the many small reads and skips do not each reach the underlying stream.
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] id = new byte[4];
        in.readFully(id);
        // The RIFF size is skipped; the chunks are walked until data.
        in.readInt();
        byte[] wave = new byte[4];
        in.readFully(wave);
        if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
            throw new IOException("not a WAV file");
        }
        long byteRate = 0;
        while (true) {
            in.readFully(id);
            // Chunk sizes are little-endian unsigned 32-bit values, while DataInputStream reads
            // big-endian, hence the byte reversal.
            long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("data")) {
                if (byteRate <= 0) {
                    throw new IOException("WAV data before its format");
                }
                // For example, a data size of 88200 at a byte rate of 44100 gives 88200 * 1000 /
                // 44100 = 2000 ms.
                return (int) (size * 1000 / byteRate);
            }
            // Chunks are padded to an even size.
            long skip = size + (size & 1);
            if (chunk.equals("fmt ")) {
                // The fmt body is read whole; its byte rate is the little-endian int at offset 8,
                // after the format code, channel count and sample rate.
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                byteRate = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
                        & 0xffffffffL;
                // The fmt body is already consumed, so only its pad byte is left to skip.
                skip -= size;
            }
            while (skip > 0) {
                // skip may move less than asked, and zero or less means the stream has ended.
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    throw new EOFException("truncated WAV chunk " + chunk);
                }
                skip -= skipped;
            }
        }
    }

    /** Content providers the host has and Robolectric lacks (ringtone issue). */
    private static void installProviders() {
        // MediaStore, where SetRingtoneService registers the sounds it sets
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /**
     * Activity's managed dialogs as Android runs them, where Robolectric's ShadowActivity differs:
     * showDialog prepares the dialog on every show, not only when it creates it, and removeDialog
     * dismisses it. robolectric.properties installs it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Dialogs made by onCreateDialog, keyed by id and kept across shows until removeDialog.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                // Created through the activity's own onCreateDialog, called by reflection; a null
                // result means there is no dialog for this id.
                dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                if (dialog == null)
                    return false;
                dialogs.put(id, dialog);
            }
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Taken out of the map, so the next showDialog for this id creates the dialog anew.
            Dialog dialog = dialogs.remove(id);
            if (dialog != null)
                dialog.dismiss();
        }
    }
}
