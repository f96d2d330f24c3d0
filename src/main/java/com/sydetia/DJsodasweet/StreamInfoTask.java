/*
 * Fetches a SHOUTcast server's status page from the host and port of a stream URL and turns it
 * into TrackMetadata. read downloads the page into a capped buffer and hands the text to parse,
 * which returns null for anything not shaped like a status page. deliver passes the result to the
 * TaskListener given to the constructor.
 */
package com.sydetia.DJsodasweet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page /7.html of a live stream's server. Its body holds
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"; the
 * song title, which may itself contain commas, becomes the metadata's text.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public interface TaskListener {
        void onGotStreamInfo(TrackMetadata metadata);
    }

    /** The status page is a line of text; more than this is not one. */
    private static final int MAX_PAGE = 64 * 1024;

    private final TaskListener listener;

    public StreamInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the scheme, host and port are kept, so the stream's own path is replaced by
        // /7.html; a URL with no port keeps -1, which means the scheme's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // A SHOUTcast v1 server answers /7.html only to a browser; to anything else it sends the
        // stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so up to one more buffer, 4095 bytes, beyond
            // MAX_PAGE may be kept.
            while (out.size() < MAX_PAGE && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** The metadata of a status page, or null when the page is not one. */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        // Tags are searched in a lower-cased copy so that <BODY> matches too; a page with no body
        // tag is not a status page.
        int start = lower.indexOf("<body>");
        if (start < 0)
            return null;
        start += "<body>".length();
        int end = lower.indexOf("</body>", start);
        // The limit of 7 keeps any commas in the title: "5,1,9,100,7,128,A, B" yields the title
        // "A, B". A missing closing tag takes the rest of the page.
        String[] fields = page.substring(start, end < 0 ? page.length() : end).trim().split(",", 7);
        if (fields.length < 7)
            return null;
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }

    @Override
    protected void deliver(TrackMetadata metadata) {
        listener.onGotStreamInfo(metadata);
    }
}
