// Stand-in for the IPTV provider: media the stand-in serves itself (HLS playlists, MPEG-TS segments
// with silent MP3 audio and DVB teletext subtitles, a WAV file, PNG icons, an update package).
// Written for tests from the public formats (ISO 13818-1, EN 300 472, EN 300 706); no provider code.
package stubs.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.function.LongFunction;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
    /** Segment length in seconds; live segments start at multiples of it (epoch seconds). */
    static final int SEGMENT = 6;
    /** Segments in the live window. */
    static final int WINDOW = 6;

    private Media() {}

    // HLS ------------------------------------------------------------------------------------

    /** The live window ending at the last segment completed before now; the sequence number is start / SEGMENT. */
    static String livePlaylist(long now) {
        long last = now / SEGMENT - 1, first = last - WINDOW + 1;
        StringBuilder m = head(first, first * SEGMENT);
        for (long n = first; n <= last; n++) segment(m, n * SEGMENT, n * SEGMENT + SEGMENT);
        return m.toString();
    }

    /** A recording from utc to end (VOD); the first segment starts exactly at utc. */
    static String recordingPlaylist(long utc, long end) {
        StringBuilder m = head(0, utc).append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long a = utc; a < end; ) {
            long b = Math.min(end, (a / SEGMENT + 1) * SEGMENT);
            segment(m, a, b);
            a = b;
        }
        return m.append("#EXT-X-ENDLIST\n").toString();
    }

    private static StringBuilder head(long sequence, long start) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n')
                .append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochSecond(start)).append('\n');
    }

    private static void segment(StringBuilder m, long a, long b) {
        m.append("#EXTINF:").append(b - a).append(".000,\nseg-").append(a).append('-').append(b).append(".ts\n");
    }

    // MPEG-TS --------------------------------------------------------------------------------

    /** A teletext subtitle page of the stream: ISO 639 language and page number ("888"). */
    record Page(String lang, String page) {}

    private static final int PMT_PID = 0x1000, AUDIO_PID = 0x101, TELETEXT_PID = 0x120;
    private static final int FRAME_SIZE = 192;   // MPEG-1 Layer III, 64 kbit/s, 48 kHz, mono
    private static final int FRAME_TICKS = 2160; // 1152 samples at 48 kHz in 90 kHz ticks
    private static final int FRAMES_PER_PES = 25;
    private static final long WRAP = 1L << 33;

    /**
     * The transport stream of seconds [a, b): PAT, PMT, one audio PID per language (silent MP3
     * frames on one global 24 ms grid, so segments join without gaps), and, when pages are given,
     * one teletext PID whose page texts (texts.apply(second), one per page) change every 2 s.
     * counters holds the continuity counters per PID, so consecutive pieces of one stream join.
     */
    static byte[] tsSegment(int[] counters, long a, long b, List<String> audio, List<Page> pages, LongFunction<List<String>> texts) {
        Ts ts = new Ts(counters);
        ts.section(0, 0x00, new byte[] {0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        pmt.writeBytes(new byte[] {(byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0});
        for (int i = 0; i < audio.size(); i++) {
            byte[] lang = audio.get(i).getBytes(StandardCharsets.US_ASCII);
            pmt.writeBytes(new byte[] {0x03, (byte) (0xE0 | (AUDIO_PID + i) >> 8), (byte) (AUDIO_PID + i), (byte) 0xF0, 6,
                    0x0A, 4, lang[0], lang[1], lang[2], 0});
        }
        if (!pages.isEmpty()) {
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            for (Page p : pages) {
                int page = Integer.parseInt(p.page(), 16);
                d.writeBytes(p.lang().getBytes(StandardCharsets.US_ASCII));
                d.write(2 << 3 | (page >> 8) & 7); // type 2 = subtitle page, magazine 8 is sent as 0
                d.write(page);
            }
            pmt.writeBytes(new byte[] {0x06, (byte) (0xE0 | TELETEXT_PID >> 8), (byte) TELETEXT_PID, (byte) 0xF0,
                    (byte) (2 + d.size()), 0x56, (byte) d.size()});
            pmt.writeBytes(d.toByteArray());
        }
        ts.section(PMT_PID, 0x02, pmt.toByteArray());

        long first = Math.floorDiv(a * 125 + 2, 3), end = Math.floorDiv(b * 125 + 2, 3); // frames starting in [a, b)
        long sub = (a + 1) / 2 * 2;
        byte[] frames = new byte[FRAMES_PER_PES * FRAME_SIZE];
        for (int i = 0; i < frames.length; i += FRAME_SIZE) {
            frames[i] = (byte) 0xFF; frames[i + 1] = (byte) 0xFB; frames[i + 2] = 0x54; frames[i + 3] = (byte) 0xC0;
        }
        for (long f = first; f < end; f += FRAMES_PER_PES) {
            long pts = f * FRAME_TICKS;
            for (; !pages.isEmpty() && sub < b && sub * 90000 <= pts; sub += 2) {
                ts.pes(TELETEXT_PID, 0xBD, sub * 90000 % WRAP, true, -1, teletext(pages, texts.apply(sub)));
            }
            int n = (int) Math.min(FRAMES_PER_PES, end - f) * FRAME_SIZE;
            byte[] data = n == frames.length ? frames : java.util.Arrays.copyOf(frames, n);
            for (int i = 0; i < audio.size(); i++) {
                ts.pes(AUDIO_PID + i, 0xC0, pts % WRAP, false, i == 0 ? (pts - 1800) % WRAP : -1, data);
            }
        }
        return ts.out.toByteArray();
    }

    /** Writes 188-byte packets with per-PID continuity counters. */
    private static final class Ts {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int[] counter;

        Ts(int[] counter) {
            this.counter = counter;
        }

        void packet(int pid, boolean start, long pcr, byte[] src, int off, int len) {
            byte[] p = new byte[188];
            int adaptation = 184 - len; // bytes of the adaptation field including its length byte
            p[0] = 0x47;
            p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | counter[pid]++ & 15);
            if (adaptation > 0) {
                p[4] = (byte) (adaptation - 1);
                for (int i = 5; i < 4 + adaptation; i++) p[i] = (byte) 0xFF;
                if (adaptation > 1) p[5] = (byte) (pcr >= 0 ? 0x10 : 0);
                if (pcr >= 0) {
                    p[6] = (byte) (pcr >> 25); p[7] = (byte) (pcr >> 17); p[8] = (byte) (pcr >> 9); p[9] = (byte) (pcr >> 1);
                    p[10] = (byte) ((pcr & 1) << 7 | 0x7E); p[11] = 0;
                }
            }
            System.arraycopy(src, off, p, 188 - len, len);
            out.writeBytes(p);
        }

        /** A PSI section (one packet) with its CRC. */
        void section(int pid, int tableId, byte[] body) {
            int length = 5 + body.length + 4;
            byte[] s = new byte[4 + length];
            s[1] = (byte) tableId;
            s[2] = (byte) (0xB0 | length >> 8);
            s[3] = (byte) length;
            s[5] = 1;            // transport stream / program number 1
            s[6] = (byte) 0xC1;  // version 0, current
            System.arraycopy(body, 0, s, 9, body.length);
            int crc = crc32Mpeg(s, 1, s.length - 5);
            for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >>> 24 - 8 * i);
            packet(pid, true, -1, s, 0, s.length);
        }

        /** A PES packet with a PTS; teletext headers are padded to the 0x24 bytes EN 300 472 asks for. */
        void pes(int pid, int streamId, long pts, boolean teletext, long pcr, byte[] data) {
            int headerLength = teletext ? 0x24 : 5;
            byte[] pes = new byte[9 + headerLength + data.length];
            pes[2] = 1;
            pes[3] = (byte) streamId;
            pes[4] = (byte) ((3 + headerLength + data.length) >> 8);
            pes[5] = (byte) (3 + headerLength + data.length);
            pes[6] = (byte) 0x84;
            pes[7] = (byte) 0x80;
            pes[8] = (byte) headerLength;
            pes[9] = (byte) (0x21 | pts >> 29 & 0x0E);
            pes[10] = (byte) (pts >> 22);
            pes[11] = (byte) (pts >> 14 | 1);
            pes[12] = (byte) (pts >> 7);
            pes[13] = (byte) (pts << 1 | 1);
            for (int i = 14; i < 9 + headerLength; i++) pes[i] = (byte) 0xFF;
            System.arraycopy(data, 0, pes, 9 + headerLength, data.length);
            for (int off = 0; off < pes.length; ) {
                int len = Math.min(pes.length - off, off == 0 && pcr >= 0 ? 176 : 184);
                packet(pid, off == 0, off == 0 ? pcr : -1, pes, off, len);
                off += len;
            }
        }
    }

    static int crc32Mpeg(byte[] b, int off, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    // Teletext (EN 300 706 packets in EN 300 472 PES data units; bits go out LSB first) ---------

    private static final int[] HAMMING_8_4 =
            {0x15, 0x02, 0x49, 0x5E, 0x64, 0x73, 0x38, 0x2F, 0xD0, 0xC7, 0x8C, 0x9B, 0xA1, 0xB6, 0xFD, 0xEA};

    /** Per page: a header (erase + subtitle flags) and row 22 with its text; stuffing units fill the last TS packet. */
    static byte[] teletext(List<Page> pages, List<String> texts) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(0x10); // EBU data identifier
        for (int i = 0; i < pages.size(); i++) {
            int page = Integer.parseInt(pages.get(i).page(), 16), magazine = page >> 8 & 7;
            int[] header = new int[40];
            int[] nibbles = {page & 15, page >> 4 & 15, 0, 8, 0, 8, 0, 0}; // C4 erase, C6 subtitle
            for (int k = 0; k < 40; k++) header[k] = k < 8 ? ham(nibbles[k]) : odd(' ');
            unit(d, magazine, 0, header);
            String text = texts.get(i);
            int[] row = new int[40];
            for (int k = 0; k < 40; k++) row[k] = odd(k < text.length() ? text.charAt(k) : ' ');
            unit(d, magazine, 22, row);
        }
        while ((45 + d.size()) % 184 != 0) { // PES header bytes + data fill whole TS packets
            d.write(0xFF);
            d.write(0x2C);
            d.writeBytes(new byte[44]);
        }
        return d.toByteArray();
    }

    private static void unit(ByteArrayOutputStream d, int magazine, int row, int[] data) {
        d.writeBytes(new byte[] {0x03, 0x2C, (byte) 0xE0, (byte) 0xE4,
                (byte) ham(magazine | (row & 1) << 3), (byte) ham(row >> 1)});
        for (int b : data) d.write(b);
    }

    private static int ham(int nibble) {
        return Integer.reverse(HAMMING_8_4[nibble]) >>> 24;
    }

    /** A 7-bit character (anything outside a safe set becomes a space) with odd parity, bit-reversed. */
    private static int odd(char c) {
        int v = Character.isLetterOrDigit(c) && c < 128 || " .,:-".indexOf(c) >= 0 ? c : ' ';
        if (Integer.bitCount(v) % 2 == 0) v |= 0x80;
        return Integer.reverse(v) >>> 24;
    }

    // Progressive file, icons, update ----------------------------------------------------------

    /** A WAV of 16-bit mono PCM at 8 kHz: a quiet sine tone of hz (0 = silence) lasting seconds. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000, samples = seconds * rate, size = 44 + 2 * samples;
        java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(size - 8).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) w.putShort((short) (2000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return w.array();
    }

    /** A size x size RGB PNG: a colour computed from name, with a lighter square in the middle. */
    static byte[] png(String name, int size) {
        int h = name.hashCode();
        int[] dark = {64 + (h & 127), 64 + (h >> 8 & 127), 64 + (h >> 16 & 127)};
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                boolean inner = x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4;
                for (int c = 0; c < 3; c++) raw[i++] = (byte) (inner ? 255 - dark[c] / 4 : dark[c]);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(t);
        png.writeBytes(data);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The update download: a zip (the container of an APK) with a note naming the package and time. */
    static byte[] updatePackage(String packageName, long now) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/STAND-IN.txt"));
            zip.write(("Update stand-in for " + packageName + ", served " + Instant.ofEpochSecond(now) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
