/*
 * Drives the row context menu's ringtone, notification and alarm items through the running
 * activity and checks the sound each one leaves behind. A loopback HTTP server serves a WAV file
 * for remote tracks, and a local broadcast receiver records which outcome was reported. Each test
 * walks the permission steps in order: the write-settings explanation, the settings screen with
 * request code 50, then Android's storage question. It then checks the copied file in the public
 * folder, its MediaStore row and the system default. Helpers stand in for the user and the system,
 * so every step of a test must wait for the step before it.
 */
package com.sydetia.DJsodasweet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

/** A track set as ringtone, notification or alarm sound from the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * PREFIX is stripped from received actions so that the recorded list holds short names such as
     * RINGTONE_SET.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE,
            PREFIX = "com.sydetia.DJsodasweet.SetRingtoneService.";
    /**
     * Short aliases so that the tests and pick can name the three RingtoneManager sound types.
     */
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE,
            NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION, ALARM = RingtoneManager.TYPE_ALARM;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in the order they were received; JUnit creates a new instance for each test, so the
     * list starts empty.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * The bytes the server answers with, and so the bytes a copy made over HTTP must hold.
     */
    private byte[] served;
    private Audio307958 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory the tests run in.
        served = Files.readAllBytes(new File("media/remote.wav").toPath());
        // Port 0 lets the system pick a free port; tests read it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /remote.wav is registered, so any other path, such as missing.wav, gets the
        // server's default 404.
        server.createContext("/remote.wav", e -> {
            e.sendResponseHeaders(200, served.length);
            e.getResponseBody().write(served);
            e.close();
        });
        server.start();
        Host.init();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The switch starts off, so the first pick of each test meets the write-settings
        // explanation unless the test turns it on first.
        allowWriteSettings(false);
        activity = Host.<Audio307958>launch().get();
        recycler = activity.findViewById(R.id.recycler);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent carrying categories only matches a filter that lists all of them, so DEFAULT
        // is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(PREFIX, ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the port at once, with no delay for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void alarmSoundSetThroughBothPermissions() throws Exception {
        pick(0, ALARM);
        clickDialog(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        // The switch is turned on before the screen returns, because returnFrom always reports
        // RESULT_OK and only the app-op mode shows whether the user allowed it.
        allowWriteSettings(true);
        Intent screen = returnFrom(Settings.ACTION_MANAGE_WRITE_SETTINGS, 50, null);
        assertEquals("package:" + app.getPackageName(), screen.getDataString());
        answerStorage(3, true);
        // One broadcast: the whole chain ended in a single successful run.
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertSet(ALARM, Environment.DIRECTORY_ALARMS, "morning.wav",
                app.getAssets().open("Audio307958/morning.wav").readAllBytes());
    }

    @Test
    public void remoteTrackFromItsDownloadedCopyElseOverHttp() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Row 2 is pointed at the local server so that the copy comes over HTTP; both permissions
        // are granted first, so no dialog appears.
        AudioItem remote = ((PlaylistAdapter) recycler.getAdapter()).playlist.getTrack(2);
        remote.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
        pick(2, NOTIFICATION);
        assertSet(NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote.wav", served);

        // A downloaded copy wins over HTTP; copying again replaces the file's row.
        AudioCacheMap map = new AudioCacheMap(null);
        // The cache entry is keyed by the same URL, so it is that URL's downloaded file, not HTTP,
        // that the next picks should read from.
        File copy = new File(map.newPath(remote.url));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "a copy".getBytes());
        map.setPath(remote.url, copy.getPath());
        map.setDownloaded(remote.url, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        pick(2, RINGTONE);
        pick(2, RINGTONE);
        // The ringtone file must hold "a copy", not the served WAV, which shows the cached file
        // was used.
        Uri ringtone = assertSet(RINGTONE, Environment.DIRECTORY_RINGTONES, "remote.wav",
                Files.readAllBytes(copy.toPath()));
        // removeId turns the row URI into its collection, so the count covers every row the
        // service added.
        try (Cursor rows = app.getContentResolver().query(ContentUris.removeId(ringtone),
                null, null, null, null)) {
            // Two rows and not three: picking the ringtone twice replaced its row instead of
            // adding a second.
            assertEquals(2, rows.getCount()); // notification, ringtone
        }

        // A file the server doesn't have: ERROR, and the alarm stays unset.
        remote.url = remote.url.replace("remote", "missing");
        // The cache knows only the old URL, so this pick goes over HTTP to a path the server does
        // not register, which gets a 404.
        pick(2, ALARM);
        // Notification, ringtone twice, then the failed alarm.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", broadcasts.toString());
        assertNull(sound(ALARM));
    }

    @Test
    public void refusingAnyStepLeavesTheSoundUnchanged() {
        // The explanation: Cancel, then Back. A late settings result finds nothing pending.
        pick(0, NOTIFICATION);
        // Cancel on the explanation; the second pick then dismisses it with Back.
        clickDialog(R.string.write_settings_permission_request, AlertDialog.BUTTON_NEGATIVE);
        pick(0, NOTIFICATION);
        ShadowDialog.getLatestDialog().cancel();
        Host.settle();
        allowWriteSettings(true);
        // A result for request code 50 that arrives with the switch now on must not start the
        // storage question, since nothing is waiting for it.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The settings screen left without allowing
        allowWriteSettings(false);
        pick(0, NOTIFICATION);
        clickDialog(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        // RESULT_OK comes back, but the switch is still off, so the chain stops before storage.
        returnFrom(Settings.ACTION_MANAGE_WRITE_SETTINGS, 50, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Storage denied; its explanation refused; accepted, then denied
        allowWriteSettings(true);
        pick(0, NOTIFICATION);
        // In these calls the storage request code follows the sound kind: 1 for ringtone, 2 for
        // notification, 3 for alarm.
        answerStorage(2, false);
        // With the rationale flag set, the next pick shows the file-save explanation before asking
        // Android.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(1, ALARM);
        clickDialog(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(1, ALARM);
        clickDialog(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
        answerStorage(3, false);

        assertTrue(broadcasts.isEmpty()); // the service never ran
        assertNull(sound(NOTIFICATION));
    }

    @Test
    public void noStorageLiveStreamAndNoTelephonyShowTheirToast() {
        allowWriteSettings(true);
        // Row 3 is the live stream; the check that turns it away comes only after storage is
        // granted.
        pick(3, ALARM);
        answerStorage(3, true);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the toast appears at once, with no dialog in between.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Telephony gone while the storage question is open; then the menu has no Ringtone.
        shadowOf(app).denyPermissions(STORAGE);
        pick(0, RINGTONE);
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorage(1, true);
        assertEquals("This device cannot play ringtones", ShadowToast.getTextOfLatestToast());
        // menuTitles leaves this menu open; nothing later in the test uses it.
        assertFalse(menuTitles(0).contains(app.getString(R.string.audio_context_menu_ringtone)));

        assertTrue(broadcasts.isEmpty()); // the service never ran
    }

    /** What the system's "Modify system settings" switch for the app sets. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_DEFAULT, rather than a refusal, stands for the switch never having been turned on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Long-presses a row and returns the titles of its context menu, left open. */
    private List<String> menuTitles(int position) {
        return AudioCacheTest.menu(recycler, position);
    }

    /** Picks the row's context menu item that sets the sound of type. */
    private void pick(int position, int type) {
        // Any type other than ringtone or alarm falls back to the notification item.
        int title = type == RINGTONE ? R.string.audio_context_menu_ringtone
                : type == ALARM ? R.string.audio_context_menu_alarm_sound
                : R.string.audio_context_menu_notification_sound;
        // The index comes from the menu's visible titles, so items shown or hidden per row can't
        // shift the click onto the wrong entry.
        int index = menuTitles(position).indexOf(app.getString(title));
        assertTrue(index >= 0);
        // The context menu is the latest dialog, as an AlertDialog, and the item is clicked by its
        // position in the list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.settle();
    }

    private void clickDialog(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the message makes sure the expected explanation is showing before one of its
        // buttons is pressed.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        Host.settle();
    }

    /** Returns from the screen the activity started: action, for requestCode. */
    private Intent returnFrom(String action, int requestCode, Intent result) {
        // Pops the oldest started activity that still has no answer; it fails with a null pointer
        // if the activity started none.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        // Always answers RESULT_OK, as the shadow delivers it, so callers decide the outcome
        // through app state and the result intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        Host.settle();
        return started.intent;
    }

    /** The user's answer to Android's storage question, asked with requestCode. */
    private void answerStorage(int requestCode, boolean grant) {
        // The grant is made before the answer arrives, so a permission check made in the callback
        // agrees with the result; a denial leaves the permission as it was.
        if (grant)
            shadowOf(app).grantPermissions(STORAGE);
        // The extras mirror what Android's permission screen returns: parallel arrays of names and
        // results.
        returnFrom(PackageManager.ACTION_REQUEST_PERMISSIONS, requestCode, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** The default for type: a MediaStore row of that type, its file holding expected. */
    private Uri assertSet(int type, String folder, String name, byte[] expected) throws Exception {
        // The copy is expected under its original file name in the public folder for its kind, for
        // example Alarms/morning.wav.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        Uri uri = sound(type);
        // The MediaStore column that marks the row as usable for this kind of sound.
        String flag = type == RINGTONE ? "is_ringtone" : type == ALARM ? "is_alarm" : "is_notification";
        try (Cursor row = app.getContentResolver().query(uri, new String[] {"_data", flag},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row must point at the very file checked above, and its flag must be 1.
            assertEquals(file.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // Returned so that callers can query the collection the row sits in.
        return uri;
    }

    private Uri sound(int type) {
        // Reads the default from system settings; null means that kind of sound was never set.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }
}
