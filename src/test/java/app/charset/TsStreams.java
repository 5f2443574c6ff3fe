/*
 * Builds transport stream bytes for the tests by appending 188-byte packets to one buffer.
 * packet() lays out the header, an adaptation field with an optional PCR, and the payload, while
 * pes(), pat() and pmt() wrap their data as PES packets or PSI sections before handing it on to
 * packet(). Continuity counters are kept per PID across all calls, so packets have to be written
 * in stream order. Static helpers build teletext data units and PMT stream entries, make an
 * ExtractorInput over the finished bytes, and drive an extractor to the end with extract().
 */
package app.charset;

import androidx.media3.common.util.Util;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Writes small transport streams (PSI, PES, PCR) and DVB teletext data units for the tests. */
final class TsStreams {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * There is one 4-bit continuity counter for each possible 13-bit PID, 0 to 0x1FFF.
     */
    private final int[] counters = new int[0x2000];

    /** One 188-byte packet; a pcr90k below 0 means no PCR. Short payloads are padded with stuffing. */
    TsStreams packet(int pid, boolean start, long pcr90k, byte[] payload) {
        byte[] p = new byte[188];
        // The 0xFF fill also serves as adaptation-field stuffing between the flags and the
        // payload, which is copied to the end of the packet.
        Arrays.fill(p, (byte) 0xFF);
        // An adaptation field is needed either to carry a PCR or to pad a payload shorter than the
        // 184 bytes after the header.
        boolean adaptation = pcr90k >= 0 || payload.length < 184;
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        // 0x30 marks an adaptation field plus payload and 0x10 marks payload only. The counter is
        // masked to 4 bits, so it wraps after 15.
        p[3] = (byte) ((adaptation ? 0x30 : 0x10) | counters[pid]++ & 0x0F);
        if (adaptation) {
            // The adaptation field length counts the bytes after this byte up to the payload,
            // which is 183 minus the payload length. A 183-byte payload gives length 0 and no
            // flags byte.
            p[4] = (byte) (183 - payload.length);
            if (payload.length < 183) p[5] = (byte) (pcr90k >= 0 ? 0x10 : 0);
            if (pcr90k >= 0) {
                int[] shifts = {25, 17, 9, 1};
                // The 33-bit PCR base is written big-endian: these four bytes take bits 32 to 1,
                // and p[10] puts bit 0 above the reserved bits. For example, 90000 gives 0, 0,
                // 0xAF, 0xC8 and then 0x7E.
                for (int i = 0; i < 4; i++) p[6 + i] = (byte) (pcr90k >> shifts[i]);
                p[10] = (byte) ((pcr90k & 1) << 7 | 0x7E);
                p[11] = 0;
            }
        }
        System.arraycopy(payload, 0, p, 188 - payload.length, payload.length);
        out.write(p, 0, 188);
        return this;
    }

    /** A PES packet (private stream 1, PTS only) split over as many TS packets as it needs. */
    TsStreams pes(int pid, long pts90k, byte[] data) {
        // The 14 header bytes are the start code 00 00 01 (with the first two bytes left zero),
        // the stream id, two length bytes, two flag bytes, the header length and five PTS bytes.
        byte[] pes = new byte[14 + data.length];
        pes[2] = 1;
        pes[3] = (byte) 0xBD;
        pes[4] = (byte) ((8 + data.length) >> 8);
        // The PES packet length counts what follows it: 3 flag and length bytes, 5 PTS bytes and
        // the data.
        pes[5] = (byte) (8 + data.length);
        pes[6] = (byte) 0x84;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pes[9] = (byte) (0x21 | (pts90k >> 29) & 0x0E);
        pes[10] = (byte) (pts90k >> 22);
        pes[11] = (byte) (pts90k >> 14 | 1);
        pes[12] = (byte) (pts90k >> 7);
        pes[13] = (byte) (pts90k << 1 | 1);
        System.arraycopy(data, 0, pes, 14, data.length);
        // Each TS packet carries at most 184 payload bytes. Only the first packet sets the start
        // flag, and packet() pads a shorter last chunk.
        for (int i = 0; i < pes.length; i += 184) {
            packet(pid, i == 0, -1, Arrays.copyOfRange(pes, i, Math.min(i + 184, pes.length)));
        }
        return this;
    }

    TsStreams pat(int pmtPid) {
        // The PAT body is program number 1 followed by the PMT PID under three reserved bits.
        return section(0, 0, new byte[] {0, 1, (byte) (0xE0 | pmtPid >> 8), (byte) pmtPid});
    }

    /** A PMT for program 1; each stream is an entry made by {@link #stream}. */
    TsStreams pmt(int pmtPid, int pcrPid, byte[]... streams) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // This is the PCR PID with its reserved bits, followed by a program info length of 0,
        // where 0xF0 sets only reserved bits.
        body.write(0xE0 | pcrPid >> 8);
        body.write(pcrPid);
        body.write(0xF0);
        body.write(0);
        for (byte[] stream : streams) body.write(stream, 0, stream.length);
        return section(pmtPid, 2, body.toByteArray());
    }

    static byte[] stream(int streamType, int pid, int... descriptors) {
        byte[] entry = new byte[5 + descriptors.length];
        entry[0] = (byte) streamType;
        entry[1] = (byte) (0xE0 | pid >> 8);
        entry[2] = (byte) pid;
        entry[3] = (byte) 0xF0;
        // The ES info length is the count of descriptor ints, each written as one byte. Callers
        // therefore pass the tag, length and body bytes already flattened.
        entry[4] = (byte) descriptors.length;
        for (int i = 0; i < descriptors.length; i++) entry[5 + i] = (byte) descriptors[i];
        return entry;
    }

    private TsStreams section(int pid, int tableId, byte[] body) {
        // The section length counts the 5 bytes of id, version and section numbers, then the body
        // and the 4-byte CRC.
        int length = 5 + body.length + 4;
        // s[0] stays 0 as the pointer field; the table id and two length bytes follow it.
        byte[] s = new byte[1 + 3 + length];
        s[1] = (byte) tableId;
        s[2] = (byte) (0xB0 | length >> 8);
        s[3] = (byte) length;
        s[5] = 1;
        s[6] = (byte) 0xC1;
        System.arraycopy(body, 0, s, 9, body.length);
        // The CRC-32 runs from the table id to the byte before the CRC and is stored big-endian in
        // the last four bytes.
        int crc = Util.crc32(s, 1, s.length - 4, 0xFFFFFFFF);
        for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return packet(pid, true, -1, s);
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /** The input from position to the end, as an extractor sees it after a seek. */
    static ExtractorInput input(byte[] data, long position) {
        // ByteArrayInputStream caps the length at the end of the array, so passing data.length
        // reads from position to the end.
        ByteArrayInputStream stream = new ByteArrayInputStream(data, (int) position, data.length);
        // The input reports position as its start and data.length as its total length.
        return new DefaultExtractorInput((buffer, offset, length) -> {
            int read = stream.read(buffer, offset, length);
            return read < 0 ? androidx.media3.common.C.RESULT_END_OF_INPUT : read;
        }, position, data.length);
    }

    /** Reads all of data with the extractor, following its seeks. */
    static RecordingOutput extract(Extractor extractor, byte[] data) throws IOException {
        RecordingOutput output = new RecordingOutput();
        extractor.init(output);
        PositionHolder holder = new PositionHolder();
        ExtractorInput input = input(data, 0);
        int result;
        // Each RESULT_SEEK replaces the input with one that starts at the requested position, and
        // reading stops at end of input.
        while ((result = extractor.read(input, holder)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) input = input(data, holder.position);
        }
        return output;
    }

    // Teletext, as EN 300 706 / EN 300 472 lay it out: bytes go out least significant bit first.

    /** The Hamming 8/4 code byte of a nibble, computed from the parity equations. */
    static int hamming(int n) {
        int d1 = n & 1, d2 = n >> 1 & 1, d3 = n >> 2 & 1, d4 = n >> 3 & 1;
        // Each parity bit is odd parity over its data bits, and p4 covers all seven other bits.
        // Nibble 0 gives p1 = p2 = p3 = 1 and p4 = 0, which is byte 0x15, written reversed as
        // 0xA8.
        int p1 = 1 ^ d1 ^ d3 ^ d4, p2 = 1 ^ d1 ^ d2 ^ d4, p3 = 1 ^ d1 ^ d2 ^ d3;
        int p4 = 1 ^ p1 ^ d1 ^ p2 ^ d2 ^ p3 ^ d3 ^ d4;
        return reverse(p1 | d1 << 1 | p2 << 2 | d2 << 3 | p3 << 4 | d3 << 5 | p4 << 6 | d4 << 7);
    }

    static int reverse(int b) {
        // Reversing all 32 bits and shifting down by 24 mirrors the low byte, so 0x01 becomes
        // 0x80.
        return Integer.reverse(b) >>> 24;
    }

    /** A 7-bit character with its odd parity bit. */
    static int text(int c) {
        // Bit 7 is set when the 7 bits hold an even count of ones, so every byte ends with an odd
        // count.
        return reverse(c | (Integer.bitCount(c) % 2 == 0 ? 0x80 : 0));
    }

    /** Page header (packet 0): page number as two hex digits, erase (C4), subtitle (C6), national option (C12-C14). */
    static byte[] header(int magazine, int page, boolean erase, boolean subtitle, int national) {
        int[] data = new int[40];
        // Nibbles 0 and 1 are the page units and tens. C4 and C6 are the top bits of nibbles 3 and
        // 5, and the national option fills the top three bits of nibble 7. Bytes 8 to 39 of the
        // header are spaces.
        int[] nibbles = {page & 0xF, page >> 4, 0, erase ? 8 : 0, 0, subtitle ? 8 : 0, 0, national << 1};
        for (int i = 0; i < 40; i++) data[i] = i < 8 ? hamming(nibbles[i]) : text(' ');
        return unit(magazine, 0, data);
    }

    /** A display row; the string holds 7-bit teletext codes, padded with spaces to 40. */
    static byte[] row(int magazine, int row, String codes) {
        int[] data = new int[40];
        for (int i = 0; i < 40; i++) data[i] = text(i < codes.length() ? codes.charAt(i) : ' ');
        return unit(magazine, row, data);
    }

    private static byte[] unit(int magazine, int row, int[] data) {
        byte[] unit = new byte[46];
        unit[0] = 0x03;
        // 0x2C is 44, the count of bytes after the id and length bytes in this 46-byte unit.
        unit[1] = 0x2C;
        unit[2] = (byte) 0xE0;
        unit[3] = (byte) 0xE4;
        // The first address byte holds the magazine, where 8 becomes 0, together with the row's
        // low bit. The second holds row >> 1, so row 23 gives low bit 1 and then 11.
        unit[4] = (byte) hamming(magazine & 7 | (row & 1) << 3);
        unit[5] = (byte) hamming(row >> 1);
        for (int i = 0; i < 40; i++) unit[6 + i] = (byte) data[i];
        return unit;
    }

    /** A teletext PES payload: data identifier 0x10, the units, then one stuffing unit. */
    static byte[] teletext(byte[]... units) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x10);
        for (byte[] unit : units) payload.write(unit, 0, unit.length);
        byte[] stuffing = new byte[46];
        Arrays.fill(stuffing, (byte) 0xFF);
        // The stuffing unit keeps the same 44-byte length as the data units.
        stuffing[1] = 0x2C;
        payload.write(stuffing, 0, stuffing.length);
        return payload.toByteArray();
    }
}
