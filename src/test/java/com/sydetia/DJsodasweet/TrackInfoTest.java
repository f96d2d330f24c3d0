/*
 * Opens Track info from the row context menu and checks the progress dialog, then the info dialog
 * that follows it. A loopback HTTP server answers from the pages map and counts requests for the
 * stream's status page, /7.html. Tests point a playlist row at a URL, pick Track info, and read
 * the dialog's text views. These cover a stream's status line, tags read from WAV, MP3 and asset
 * files, and every failure, each of which must leave only the title and description visible. The
 * id3 helper builds a small MP3 whose tags the dialog must show.
 */
package com.sydetia.DJsodasweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The row context menu's Track info, from the progress dialog to the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist positions of the asset row, the file row and the live-stream row.
     */
    private static final int ASSET = 0, FILE = 2, STREAM = 3;
    /**
     * Expected texts are joined with the platform separator, since the dialog's lines are compared
     * with it.
     */
    private static final String NL = System.getProperty("line.separator");

    /** What the test server answers, by path; a path not here answers 404. */
    private final Map<String, byte[]> pages = new HashMap<>();
    /**
     * Counts only requests for /7.html, so a test can tell whether a status fetch ever reached the
     * server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Audio307958 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" catches every path, so pages alone decides what exists.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html"))
                statusRequests.incrementAndGet();
            byte[] body = pages.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pages.put("/remote.wav", Files.readAllBytes(Paths.get("media/remote.wav")));
        Host.init();
        activity = Host.<Audio307958>launch().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void liveStreamShowsSongStatusListenersAndBitrate() {
        // The stream URL itself is never served; the status line comes from /7.html on the same
        // host.
        AudioItem track = track(STREAM, base + "/stream");
        // Reading from the asserted output: current 3, status 1, peak 7, max 100, unique 2,
        // bitrate 128, and the song is everything after the sixth comma, its own comma included.
        status("3,1,7,100,2,128,Soda, Sweet - Live");
        select(STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        Host.settle();
        // The progress dialog stays up until the fetch is done and is dismissed before the info
        // dialog appears.
        assertFalse(progress.isShowing());
        Dialog info = shownInfo();
        assertEquals(track.title + NL + NL + "Soda, Sweet - Live", text(info, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 3 current, 2 unique" + NL + "Peak listeners: 7" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(track.description, text(info, R.id.description_text));

        // Status 0 is offline; an empty song title leaves the title alone.
        status("0,0,7,100,0,128,");
        select(STREAM);
        Host.settle();
        info = shownInfo();
        assertEquals(track.title, text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline" + NL + "Listeners: 0 current, 0 unique"));
    }

    @Test
    public void remoteFileAndAssetShowTheirTags() {
        // The tags come from the bytes of media/remote.wav.
        AudioItem file = track(FILE, base + "/remote.wav");
        select(FILE);
        Host.settle();
        Dialog info = shownInfo();
        assertEquals(file.title + NL + NL + "DJ Soda - Remote Tone", text(info, R.id.title_text));
        assertEquals(file.description, text(info, R.id.description_text));

        // An MP3's ID3v2 text frames
        pages.put("/song.mp3", id3("TIT2", "Song", "TPE1", "Band", "TALB", "Album", "TYER", "1999"));
        // This is the same row object as file, so file.title still holds its title.
        track(FILE, base + "/song.mp3");
        select(FILE);
        Host.settle();
        assertEquals(file.title + NL + NL + "Band - Song (Album, 1999)", text(shownInfo(), R.id.title_text));

        // null keeps the asset row's own location, so the tags come from its bundled file.
        AudioItem asset = track(ASSET, null);
        select(ASSET);
        Host.settle();
        info = shownInfo();
        assertEquals(asset.title + NL + NL + "Soda Sweet - Morning Tone (Tones, 2026)",
                text(info, R.id.title_text));
        assertEquals(asset.description, text(info, R.id.description_text));
    }

    @Test
    public void failuresAndNothingFoundShowOnlyTitleAndDescription() throws Exception {
        // Malformed status pages, and none at all
        track(STREAM, base + "/stream");
        // Too few fields, a first field that is not a number, no HTML wrapper, and finally no page
        // at all, which gets a 404.
        for (String page : new String[] {"<html><body>3,1,7</body></html>",
                "<html><body>x,1,7,100,2,128,Song</body></html>", "3,1,7,100,2,128,Song", null}) {
            if (page == null)
                pages.remove("/7.html");
            else
                pages.put("/7.html", page.getBytes(StandardCharsets.UTF_8));
            assertOnlyTitleAndDescription(STREAM);
        }
        // A file without tags, a file that is not there, an unreachable server
        pages.put("/plain.wav", new byte[] {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'});
        track(FILE, base + "/plain.wav");
        assertOnlyTitleAndDescription(FILE);
        track(FILE, base + "/missing.wav");
        assertOnlyTitleAndDescription(FILE);
        int closedPort;
        // Bound and then closed at the end of the block, so nothing listens on the port and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        track(STREAM, "http://127.0.0.1:" + closedPort + "/stream");
        assertOnlyTitleAndDescription(STREAM);
        // An asset that can't be opened
        track(ASSET, "missing.wav");
        assertOnlyTitleAndDescription(ASSET);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        track(STREAM, base + "/stream");
        status("3,1,7,100,2,128,Song");
        select(STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before any background work has run, so no request should reach the server.
        progress.cancel();
        ShadowLooper.idleMainLooper();
        Host.settle();
        assertFalse(progress.isShowing());
        assertEquals(0, statusRequests.get());
        // The latest dialog is still the progress dialog, so no info dialog was ever shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());

        // The next request starts a new fetch with a new progress dialog.
        select(STREAM);
        // A fresh fetch creates its own progress dialog rather than reusing the cancelled one.
        assertTrue(ShadowDialog.getLatestDialog() != progress);
        Host.settle();
        assertEquals(1, statusRequests.get());
        assertTrue(text(shownInfo(), R.id.title_text).endsWith("Song"));
    }

    /** The playlist's track at a position, pointed at url unless that is null. */
    private AudioItem track(int position, String url) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem track = ((PlaylistAdapter) recycler.getAdapter()).playlist.getTrack(position);
        // The row object is changed in place, so the adapter and later lookups see the new URL.
        if (url != null)
            track.url = url;
        return track;
    }

    private void status(String line) {
        // Wraps the comma-separated line in the HTML body that the status parser expects.
        pages.put("/7.html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The row context menu's Track info on a row. */
    private void select(int position) {
        // The item id carries the row position, and group 6 is the Track info group; the handler
        // must report that it consumed the item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    private Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is a support AlertDialog, which tells it apart from the platform
        // ProgressDialog shown earlier.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertOnlyTitleAndDescription(int position) {
        AudioItem track = track(position, null);
        select(position);
        Host.settle();
        Dialog info = shownInfo();
        assertEquals(track.title, text(info, R.id.title_text));
        assertEquals(track.description, text(info, R.id.description_text));
        // Every optional line must be hidden, not just left empty.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Reading a view's text also checks that it is showing.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** An ID3v2.3 tag of ISO-8859-1 text frames (id, text, ...) before a bare MPEG frame header. */
    private static byte[] id3(String... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each frame is its four-character id, a four-byte size, two flag bytes and a zero
        // encoding byte, then the text; the size counts the encoding byte, so "Song" gives
        // 4+4+2+1+4 = 15 bytes.
        for (int i = 0; i < frames.length; i += 2) {
            byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
            body.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            // A single size byte holds only texts shorter than 255 bytes.
            body.writeBytes(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            body.writeBytes(text);
        }
        int size = body.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The tag size fills the last two bytes, 7 bits each, which covers bodies under 16384
        // bytes; the frames in the remote-file test total 15+15+16+15 = 61, so they are 0 and 61.
        file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        file.writeBytes(body.toByteArray());
        // Audio data follows the tag, so the file parses as MP3 beyond its header.
        file.writeBytes(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
        return file.toByteArray();
    }
}
