/*
 * read and deliver override TrackInfoTask's hooks: read fetches the URL and parses only the
 * leading bytes it needs, and deliver passes the result to the listener. readTags picks a parser
 * from the first ten bytes. Each parser fills a four-slot array indexed by TITLE, ARTIST, ALBUM
 * and YEAR, and the filled slots are then joined into one line of text. Anything that is not RIFF
 * or ID3v2.3/2.4 yields no tags and so a null result.
 */
package com.sydetia.DJsodasweet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags of a remote audio file from its bytes: the LIST/INFO chunk of a RIFF/WAVE file
 * or the text frames of an MP3's ID3v2 tag. The metadata's text is "Artist - Title (Album, Year)",
 * leaving out what the tags lack. The bytes are parsed here rather than through the platform's
 * MediaMetadataRetriever, so the same tags are read on any host, with or without a decoder.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public interface JSoupTaskListener {
        void onGotMetadata(TrackMetadata metadata);
    }

    private static final int TITLE = 0, ARTIST = 1, ALBUM = 2, YEAR = 3;
    /**
     * Both id arrays follow the slot order TITLE, ARTIST, ALBUM, YEAR, so an id's index in its
     * array is its slot.
     */
    private static final String[] RIFF_IDS = {"INAM", "IART", "IPRD", "ICRD"};
    private static final String[] ID3_IDS = {"TIT2", "TPE1", "TALB", "TYER"};
    /** A tag block larger than this is not read (tags are small; pictures are not wanted). */
    private static final int MAX_TAG = 1 << 20;

    private final JSoupTaskListener listener;

    public MetadataTask(JSoupTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // TIMEOUT is inherited; it bounds both connecting and each read.
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try (InputStream in = connection.getInputStream()) {
            return readTags(in);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void deliver(TrackMetadata metadata) {
        listener.onGotMetadata(metadata);
    }

    /** The metadata of a file's tags, or null when it has none. */
    static TrackMetadata readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] header = new byte[10];
        // A stream shorter than ten bytes ends in an EOFException, not a null result.
        in.readFully(header);
        String[] tags = new String[4];
        // ISO-8859-1 turns each byte into one char, so the magic is compared byte for byte.
        String magic = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
        // header[3] is the ID3 major version; a v2.2 tag or any other version is not parsed and
        // gives null.
        if (magic.equals("RIFF"))
            readRiff(in, tags);
        else if (magic.startsWith("ID3") && (header[3] == 3 || header[3] == 4))
            readId3(in, header, tags);
        String main = join(" - ", tags[ARTIST], tags[TITLE]);
        String extra = join(", ", tags[ALBUM], tags[YEAR]);
        // For artist "A", title "T", year "1999" and no album: main is "A - T", extra is "1999",
        // and the text is "A - T (1999)".
        String text = extra.isEmpty() ? main : main.isEmpty() ? extra : main + " (" + extra + ")";
        return text.isEmpty() ? null : new TrackMetadata(text);
    }

    /** Finds the LIST/INFO chunk among the chunks after the RIFF header (10 bytes read). */
    private static void readRiff(DataInputStream in, String[] tags) throws IOException {
        // The RIFF header is 12 bytes (its id, size and form type), so two bytes of the form type
        // remain after the ten already read.
        skip(in, 2);
        byte[] id = new byte[4];
        while (true) {
            try {
                in.readFully(id);
            } catch (EOFException e) {
                return;
            }
            // Chunk sizes are unsigned little-endian 32-bit values, read big-endian, then
            // byte-reversed and widened to long.
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            // A LIST needs at least its 4-byte type; one larger than MAX_TAG is skipped like any
            // other chunk.
            if (new String(id, StandardCharsets.ISO_8859_1).equals("LIST") && size >= 4 && size <= MAX_TAG) {
                byte[] list = new byte[(int) size];
                in.readFully(list);
                if (new String(list, 0, 4, StandardCharsets.ISO_8859_1).equals("INFO")) {
                    // Subchunks: id, little-endian size, a NUL-terminated string, padded to even.
                    for (int pos = 4; pos + 8 <= list.length; ) {
                        int length = (list[pos + 4] & 0xff) | (list[pos + 5] & 0xff) << 8
                                | (list[pos + 6] & 0xff) << 16 | (list[pos + 7] & 0xff) << 24;
                        // A size with the top bit set turns negative here; a negative size, or one
                        // running past the list, ends the parse with what was already found.
                        if (length < 0 || pos + 8 + length > list.length)
                            return;
                        int index = indexOf(RIFF_IDS, new String(list, pos, 4, StandardCharsets.ISO_8859_1));
                        if (index >= 0)
                            tags[index] = text(list, pos + 8, length, StandardCharsets.UTF_8);
                        // Odd sizes carry a pad byte; for example, a length of 5 advances 8 + 5 +
                        // 1 = 14.
                        pos += 8 + length + (length & 1);
                    }
                    return;
                }
                // A LIST of another type has already been read whole, so only its pad byte is left
                // to skip.
                skip(in, size & 1);
            }
            else
                skip(in, size + (size & 1));
        }
    }

    /** Reads the text frames of an ID3v2.3 or v2.4 tag, whose 10-byte header is read. */
    private static void readId3(DataInputStream in, byte[] header, String[] tags) throws IOException {
        boolean v4 = header[3] == 4;
        // The tag size leaves out the 10-byte header and counts 7 bits per byte.
        int size = syncsafe(header, 6);
        // MAX_TAG is 1 << 20, 1 MiB; a larger tag is not read, and the slots stay empty.
        if (size > MAX_TAG)
            return;
        byte[] tag = new byte[size];
        in.readFully(tag);
        int pos = 0;
        // In v2.4 the extended header's size counts itself; in v2.3 it leaves out its own 4 size
        // bytes.
        if ((header[5] & 0x40) != 0 && size >= 4) // an extended header comes first
            pos = v4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
        // A zero byte where an id should be marks the padding after the last frame.
        while (pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int length = v4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            if (length < 0 || pos + 10 + length > size)
                return;
            // TDRC is v2.4's recording time and fills the year slot.
            int index = id.equals("TDRC") ? YEAR : indexOf(ID3_IDS, id);
            // A frame needs its encoding byte plus at least one more byte to hold text.
            if (index >= 0 && length > 1) {
                // The first byte names the encoding: ISO-8859-1, UTF-16 with BOM, UTF-16BE, UTF-8.
                Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                        StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                int encoding = tag[pos + 10];
                // The byte is signed, so values from 0x80 up read as negative and, like 4 and
                // above, leave the slot unset.
                if (encoding >= 0 && encoding < charsets.length)
                    tags[index] = text(tag, pos + 11, length - 1, charsets[encoding]);
            }
            pos += 10 + length;
        }
    }

    private static int syncsafe(byte[] b, int at) {
        // The bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static int indexOf(String[] ids, String id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i].equals(id))
                return i;
        return -1;
    }

    /** A tag string up to its first NUL (the terminator, or the end of the first of several values). */
    private static String text(byte[] b, int at, int length, Charset charset) {
        String s = new String(b, at, length, charset);
        int nul = s.indexOf('\0');
        // Surrounding whitespace is trimmed, so a blank value ends up empty and join skips it.
        return (nul < 0 ? s : s.substring(0, nul)).trim();
    }

    private static String join(String separator, String a, String b) {
        boolean hasA = a != null && !a.isEmpty(), hasB = b != null && !b.isEmpty();
        // Null and empty both count as absent; when neither side is present the result is "".
        return hasA && hasB ? a + separator + b : hasA ? a : hasB ? b : "";
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 before the end, so reading one byte tells a stall from the end of
            // the stream.
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
