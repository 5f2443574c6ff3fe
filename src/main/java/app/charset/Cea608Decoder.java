/*
 * Turns a transport-stream payload into subtitle cue tracks. consume splits the bytes into units,
 * and decodePacket reads each 44-byte unit as a magazine and row. Row 0 sets which page each
 * configured track follows, and rows 1 to 25 are decoded into per-track row maps. flushChannel
 * joins a track's rows, drops text caught by its noise rules or equal to the last text, and writes
 * a cue sample through writeSample. packetStarted sets the PES time used for samples, and
 * packetFinished flushes pending rows at end of input or once they are over one second old.
 * lastSampleTimeUs is shared by all tracks so sample times rise strictly until seek, and
 * createTracks must run before any sample is written because writeSample uses outputs.
 */
package app.charset;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.CueEncoder;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cea608Decoder implements ElementaryStreamReader {

    /**
     * A magazine of 0 accepts every decoded magazine. A page of 0 means the track has no
     * fixed code.
     */
    public static final class Cea608Track {
        public final int trackIndex;
        /**
         * Picks the character mapping in mapChar and becomes the output track's language; "und"
         * with magazine 0 and page 0 marks an undetermined entry in the constructor.
         */
        public final String language;
        public final int magazine;
        public final int page;

        public Cea608Track(String language, int trackIndex, int magazine, int page) {
            this.language = language;
            this.trackIndex = trackIndex;
            this.magazine = magazine;
            this.page = page;
        }
    }

    /**
     * Parser states for consume: look for a unit start, read its two-byte type and length, collect
     * a 44-byte unit, or skip a unit of any other type or length.
     */
    private static final int STATE_SEARCHING_FOR_SYNC = 0;
    private static final int STATE_READING_TYPE = 1;
    private static final int STATE_READING_CONTROL = 2;
    private static final int STATE_SKIPPING = 3;

    /**
     * Either the caller's list or the built-in one; its indices match outputs and channelStates.
     */
    private final List<Cea608Track> channels;
    /**
     * Filled by createTracks; entries stay null until then.
     */
    private final TrackOutput[] outputs;
    private final CueEncoder cueEncoder;
    /**
     * Holds the unit type at index 0, the length at index 1 and the unit's 44 bytes from index 2,
     * which is why it is 46 bytes long.
     */
    private final ParsableByteArray ccBuffer;
    private final ChannelState[] channelStates;
    private TimestampAdjuster timestampAdjuster;
    private int state;
    /**
     * Length of the unit being read or skipped; byteIndex counts its bytes consumed so far, or the
     * header bytes while in STATE_READING_TYPE.
     */
    private int targetLength;
    private int byteIndex;
    /**
     * Time of the current PES packet, used as the timestamp of samples written while it is being
     * parsed.
     */
    private long lastTimeUs = C.TIME_UNSET;
    /**
     * Time of the last sample written on any track, with -1 meaning none since construction or
     * seek.
     */
    private long lastSampleTimeUs = -1;

    /**
     * parityTable gives -1 for a byte that fails lookup; reverseBitTable gives each byte with its
     * bit order reversed.
     */
    private static final int[] parityTable = new int[256];
    private static final int[] reverseBitTable = new int[256];

    static {
        // Maps each code byte, and every byte one bit away from it, to its 4-bit value; all else stays -1.
        Arrays.fill(parityTable, -1);
        int[] oddParityData = {0x15, 0x02, 0x49, 0x5E, 0x64, 0x73, 0x38, 0x2F, 0xD0, 0xC7, 0x8C, 0x9B, 0xA1, 0xB6, 0xFD, 0xEA};
        for (int i = 0; i < oddParityData.length; i++) {
            int code = oddParityData[i];
            parityTable[code] = i;
            for (int j = 0; j < 8; j++) {
                int oneBitOff = code ^ (1 << j);
                parityTable[oneBitOff] = i;
            }
        }

        for (int i = 0; i < 256; i++) {
            // Integer.reverse moves bit 0 to bit 31, and the shift brings the top byte down, so
            // 0x01 becomes 0x80 and 0x03 becomes 0xC0.
            reverseBitTable[i] = Integer.reverse(i) >>> 24;
        }
    }

    /**
     * The list counts as undetermined only if every entry has language "und", magazine 0 and page
     * 0. An empty list also keeps allUndetermined true, so channels is never empty.
     */
    public Cea608Decoder(List<Cea608Track> channels) {
        boolean allUndetermined = true;
        for (Cea608Track t : channels) {
            if (!"und".equals(t.language) || t.magazine != 0 || t.page != 0) {
                allUndetermined = false;
                break;
            }
        }

        // Without any specific track, the built-in track list is used.
        if (allUndetermined) {
            // Order matters: a text row goes to the first matching selected track that decodes it
            // to non-empty text, so the catch-all entry with magazine 0 is last.
            ArrayList<Cea608Track> expanded = new ArrayList<>();
            expanded.add(new Cea608Track("ita", 0, 7, 0x77));
            expanded.add(new Cea608Track("ita", 0, 3, 0x33));
            expanded.add(new Cea608Track("rus", 0, 8, 0x88));
            expanded.add(new Cea608Track("rus", 0, 8, 0xFF));
            expanded.add(new Cea608Track("und", 0, 0, 0));
            this.channels = expanded;
        } else {
            this.channels = channels;
        }

        // One output and one state per track, sharing the track's index.
        this.outputs = new TrackOutput[this.channels.size()];
        this.channelStates = new ChannelState[this.channels.size()];
        for (int i = 0; i < channelStates.length; i++) {
            channelStates[i] = new ChannelState();
        }
        this.ccBuffer = new ParsableByteArray(46);
        this.cueEncoder = new CueEncoder();
        state = STATE_SEARCHING_FOR_SYNC;
    }

    /**
     * Reverses each byte's bits, keeps the low seven with the 0x7F mask and maps that code. Codes
     * below 0x20 and 0x7F become spaces, so the result has one character per input byte; raw 0x82
     * reverses to 0x41 and goes through mapChar.
     */
    private String decodeText(byte[] rawText, String language, int nationalOption) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rawText.length; i++) {
            int character = rawText[i] & 0xFF;
            character = reverseBitTable[character] & 0x7F;
            if (character < 0x20 || character == 0x7F) {
                builder.append(' ');
            } else {
                builder.append(mapChar(character, language, nationalOption));
            }
        }
        return builder.toString();
    }

    /**
     * Encodes the cues with the given duration and writes them as one key-frame sample at
     * eventTime. Empty text gives an empty cue list, which clears the shown cue under the replace
     * behavior set in createTracks.
     */
    private void writeSample(int trackIndex, long eventTime, long duration, String text) {
        List<Cue> cues;
        if (text.isEmpty()) {
            cues = Collections.emptyList();
        } else {
            // The cue's end edge sits at 90 percent of the display height.
            Cue.Builder builder = new Cue.Builder().setText(text).setLine(0.90f, Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END);
            cues = Collections.singletonList(builder.build());
        }

        byte[] encoded = cueEncoder.encode(cues, duration);
        outputs[trackIndex].sampleData(new ParsableByteArray(encoded), encoded.length);
        outputs[trackIndex].sampleMetadata(eventTime, C.BUFFER_FLAG_KEY_FRAME, encoded.length, 0, null);
    }

    /**
     * Does nothing unless rows are pending; in every other case it clears pending, even when the
     * text is dropped.
     */
    private void flushChannel(int channelIndex, long timeUs) {
        ChannelState state = channelStates[channelIndex];
        if (!state.pending) {
            return;
        }
        // Cleared first so the one-second timeout in packetFinished starts over for rows added
        // later.
        state.pendingTimeUs = C.TIME_UNSET;

        long sampleTS = lastTimeUs;
        // With no PES time yet, the sample gets 0 as the first sample, or one microsecond after
        // the last one.
        if (sampleTS == C.TIME_UNSET) {
            sampleTS = (lastSampleTimeUs == -1) ? 0 : lastSampleTimeUs + 1;
        }

        // Keeps times strictly increasing across all tracks: with lastSampleTimeUs and lastTimeUs
        // both 5,000,000, this sample gets 5,000,001. The counter moves even if the text is
        // dropped below.
        lastSampleTimeUs = (sampleTS <= lastSampleTimeUs) ? lastSampleTimeUs + 1 : sampleTS;
        sampleTS = lastSampleTimeUs;

        StringBuilder textBuilder = new StringBuilder();
        int rowCount = 0;
        // Rows 1 to 23 in order, one per line, leaving out rows under three characters after
        // trimming or made mostly of punctuation.
        for (int i = 1; i <= 23; i++) {
            String line = state.captionRows.get(i);
            if (line != null && !line.isEmpty()) {
                String trimmed = line.trim();
                if (trimmed.length() < 3 || isMostlyPunctuation(trimmed)) continue;

                if (textBuilder.length() > 0) textBuilder.append('\n');
                textBuilder.append(line);
                rowCount++;
            }
        }

        // A track counts as default when it has its own code and no code has been latched as
        // repeatPage.
        boolean isDefault = (channels.get(channelIndex).page != 0) && (state.repeatPage == -1);

        // A non-default track whose page keeps more than two rows and is not a built-in code is
        // dropped, for example three rows on code 0x12.
        if (!isDefault && rowCount > 2 && !isBuiltInPage(state.page)) {
            state.pending = false;
            return;
        }

        String summary = textBuilder.toString().trim();

        // An empty summary skips these checks, so a page with no kept rows writes an empty sample
        // unless the last text was already empty.
        if (!summary.isEmpty() && (isNoiseText(summary) || (!isDefault && startsWithPageMarker(summary)))) {
            state.pending = false;
            return;
        }

        // lastText survives reset(), so a page repeated later with the same text is not written
        // again.
        if (summary.equals(state.lastText)) {
            state.pending = false;
            return;
        }

        // Each cue lasts 4,000,000 microseconds, four seconds, unless a later sample replaces it.
        writeSample(channelIndex, sampleTS, 4000000, summary);
        state.lastText = summary;
        state.pending = false;
    }

    private static int decodeParity(int rawByte) {
        // Gives 0 to 15, or -1 when the byte fails lookup.
        return parityTable[rawByte & 0xFF];
    }

    /**
     * True when more than half of the characters are in the set, so "--a" counts, with 2 against a
     * limit of 1.
     */
    private boolean isMostlyPunctuation(String text) {
        int punct = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ',' || c == '.' || c == '-' || c == '_' || c == '=' || c == '/' || c == '#' || c == '*') {
                punct++;
            }
        }
        return punct > (text.length() / 2);
    }

    private boolean isNoiseText(String text) {
        // Checks in order: the keyword list, a text with only digits, spaces and punctuation, no
        // letters at all, symbol and digit counts against letters, then a run of ten spaces.
        if (text.isEmpty()) return true;
        String lower = text.toLowerCase();
        if (lower.contains("meteo") || lower.contains("tempo") || lower.contains("mare:") || lower.contains("tendenza:") ||
                lower.contains("servizio meteorologico") || lower.contains("previsioni") || lower.contains("isolati temporali") ||
                lower.contains("borsa ") || lower.contains("indici ") || lower.contains("oroscopo") || lower.contains("pag.") || lower.contains("pagina")) {
            return true;
        }
        // Matches text made only of digits, whitespace, ASCII punctuation and the listed quote and
        // angle marks.
        if (text.matches("^[0-9\\s\\p{Punct}«»<>]+$")) return true;

        int letters = 0, digits = 0, other = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) letters++;
            else if (Character.isDigit(c)) digits++;
            else if (!Character.isWhitespace(c)) other++;
        }
        if (letters == 0) return true;
        // For example "Ore 21:30" has 3 letters, 4 digits and 1 other character, so digits
        // outweigh fewer than ten letters and it counts as noise.
        if (other > letters || (digits > letters && letters < 10)) return true;
        return text.contains("          ");
    }

    /**
     * These are the codes of the built-in track list.
     */
    private boolean isBuiltInPage(int code) {
        return code == 0x77 || code == 0x88 || code == 0x33 || code == 0xFF;
    }

    private boolean startsWithPageMarker(String text) {
        String lower = text.toLowerCase();
        // Case-insensitive prefixes; the summary passed in is already trimmed.
        return lower.startsWith("pag.") || lower.startsWith("index") || lower.startsWith("sommario") || lower.startsWith("p.");
    }

    /**
     * Cyrillic languages index the alphabet directly. Others use their language's substitutions,
     * then the table chosen by nationalOption, then the raw character, with 0x23 turned into U+00A3.
     */
    private char mapChar(int character, String language, int nationalOption) {
        // decodeText only passes codes 0x20 to 0x7E, so the alphabet index runs from 0 to 94.
        boolean needsCyrillic = "rus".equals(language) || "ukr".equals(language) || "bel".equals(language);
        if (needsCyrillic) {
            return CharacterTables.getAlphabet().charAt(character - 0x20);
        }

        // A null language gives no substitutions, leaving only the nationalOption table.
        Map<Integer, Character> subs = (language != null) ? (Map<Integer, Character>) CharacterTables.getSubstitutions().get(language) : null;
        // The nationalOption table is used only when the language has no substitutions of its own.
        if ((subs == null || subs.isEmpty()) && nationalOption != 0) {
            String secondary = CharacterTables.getLanguageCode(nationalOption);
            subs = (Map<Integer, Character>) CharacterTables.getSubstitutions().get(secondary);
        }

        if (subs != null) {
            Character override = subs.get(character);
            if (override != null) return override;
        }

        return (character == 0x23) ? 0xA3 : (char) character;
    }

    /**
     * Layout: one skipped byte, a type byte (0x27 or 0xE4), two address bytes, then either eight
     * control bytes or 40 text bytes.
     */
    private void decodePacket(ParsableByteArray packet) {
        if (packet.bytesLeft() < 43) return;

        packet.skipBytes(1);
        // consume passes a buffer positioned after the unit header, so this reads the unit's
        // second byte.
        int type = packet.readUnsignedByte();
        if (type != 0x27 && type != 0xE4) return;
        if (packet.bytesLeft() < 2) return;

        int magazineAndRow = packet.readUnsignedByte();
        int rowHigh = packet.readUnsignedByte();

        // Both address bytes are bit-reversed and then parity-decoded; if either fails, the whole
        // packet is dropped.
        magazineAndRow = decodeParity(reverseBitTable[magazineAndRow & 0xFF]);
        rowHigh = decodeParity(reverseBitTable[rowHigh & 0xFF]);
        if (magazineAndRow < 0 || rowHigh < 0) return;

        // The magazine is 1 to 8, with 0 read as 8. The row uses bit 3 of magazineAndRow plus rowHigh shifted left
        // by one. For example, magazineAndRow=0x9 and rowHigh=0x2 give magazine 1, row 5.
        int magazine = magazineAndRow & 0x07;
        if (magazine == 0) magazine = 8;
        int row = ((magazineAndRow & 0x08) >> 3) | (rowHigh << 1);

        // Row 0 carries control data: page units, page tens, S1, S2 with C4, S3, S4 with C5 and
        // C6, C7 to C10, C11 to C14. Only the page, C4, C6 and C12 to C14 are used.
        if (row == 0) {
            if (packet.bytesLeft() < 8) return;
            // Each control byte is bit-reversed here and parity-decoded below; the bytes not used
            // are still read so the later ones line up.
            int pageUnits = reverseBitTable[packet.readUnsignedByte() & 0xFF];
            int pageTens = reverseBitTable[packet.readUnsignedByte() & 0xFF];
            packet.readUnsignedByte();
            int subcodeS2 = reverseBitTable[packet.readUnsignedByte() & 0xFF];
            packet.readUnsignedByte();
            int subcodeS4 = reverseBitTable[packet.readUnsignedByte() & 0xFF];
            packet.readUnsignedByte();
            int controlC11ToC14 = reverseBitTable[packet.readUnsignedByte() & 0xFF];

            pageUnits = decodeParity(pageUnits);
            pageTens = decodeParity(pageTens);
            subcodeS2 = decodeParity(subcodeS2);
            controlC11ToC14 = decodeParity(controlC11ToC14);
            subcodeS4 = decodeParity(subcodeS4);

            // Without decodable page digits no track changes page, and the rest of the unit is
            // skipped.
            if (pageUnits < 0 || pageTens < 0) {
                packet.skipBytes(Math.min(packet.bytesLeft(), 32));
                return;
            }

            // Range 0x00 to 0xFF. For example, pageUnits=7 and pageTens=7 give 0x77.
            int page = (pageTens << 4) | pageUnits;
            // A byte that failed lookup leaves erasePage and subtitle off and nationalOption at 0.
            boolean erasePage = (subcodeS2 >= 0) && ((subcodeS2 & 8) != 0);
            boolean subtitle = (subcodeS4 >= 0) && ((subcodeS4 & 8) != 0);
            // The value decoded from C11 to C14 is shifted right by one and kept to three bits, so
            // 6 gives 3.
            int nationalOption = (controlC11ToC14 >= 0) ? ((controlC11ToC14 >> 1) & 0x07) : 0;

            // Tracks whose magazine matches, or whose magazine is 0, take this page header.
            for (int i = 0; i < channels.size(); i++) {
                Cea608Track channel = channels.get(i);
                if (magazine == channel.magazine || channel.magazine == 0) {
                    ChannelState state = channelStates[i];
                    // A track with its own code needs an exact match. Otherwise it needs subtitle
                    // or a built-in code. A latched repeatPage always qualifies.
                    boolean validSelection = !(channel.page != 0 ? (page != channel.page) : (!subtitle && !isBuiltInPage(page)));
                    if (state.repeatPage != -1 && page == state.repeatPage) {
                        validSelection = true;
                    }

                    // The old page's rows are flushed before reset() clears them, timed at the
                    // current lastTimeUs.
                    if (state.page != -1 && state.pending && (page != state.page || erasePage)) {
                        flushChannel(i, lastTimeUs);
                    }

                    // A new code or erasePage starts a fresh page. The same code without erasePage keeps
                    // the rows and only updates selection.
                    if (page != state.page || erasePage) {
                        state.reset();
                        state.page = page;
                        state.subtitleFlag = subtitle;
                        state.selected = validSelection;
                        state.nationalOption = nationalOption;
                        state.startTimeUs = lastTimeUs;

                        // erasePage writes an empty sample to clear the display, using the same
                        // strictly increasing timestamp rule as flushChannel.
                        if (erasePage && state.selected) {
                            long clearTS = (lastTimeUs == C.TIME_UNSET) ? ((lastSampleTimeUs == -1) ? 0 : lastSampleTimeUs + 1) : lastTimeUs;
                            clearTS = (clearTS <= lastSampleTimeUs) ? lastSampleTimeUs + 1 : clearTS;
                            lastSampleTimeUs = clearTS;
                            // The clear sample has no duration and empty text, which writeSample
                            // turns into an empty cue list.
                            writeSample(i, clearTS, C.TIME_UNSET, "");
                            // Marks the display as empty, so a later empty flush writes nothing
                            // and a later non-empty page is written.
                            state.lastText = "";
                        }
                    } else {
                        state.selected = validSelection;
                    }
                }
            }
            // Row 0 uses 12 of the 44 bytes; the 32 left are skipped.
            packet.skipBytes(Math.min(packet.bytesLeft(), 32));
        } else if (row >= 1 && row <= 25) {
            byte[] text = new byte[40];
            packet.readBytes(text, 0, text.length);
            // A byte with an even count of set bits fails parity; one such byte is tolerated, but
            // two or more drop the row for all tracks.
            int parityErrors = 0;
            for (byte c : text) {
                if (Integer.bitCount(c & 0xFF) % 2 == 0) parityErrors++;
            }
            if (parityErrors > 1) return;

            for (int i = 0; i < channels.size(); i++) {
                Cea608Track channel = channels.get(i);
                if (magazine == channel.magazine || channel.magazine == 0) {
                    ChannelState state = channelStates[i];
                    // A track with no page since its last reset ignores text rows.
                    if (state.page == -1) continue;

                    // Counts rows seen under each code. On the sixth row, a subtitle or
                    // built-in code other than the track's own is latched. reset() never clears
                    // usageCounts or repeatPage, so the latch stays.
                    int pageUsage = state.usageCounts.containsKey(state.page) ? state.usageCounts.get(state.page) : 0;
                    pageUsage++;
                    state.usageCounts.put(state.page, pageUsage);

                    if (pageUsage > 5 && state.repeatPage == -1 && channel.page != state.page && (state.subtitleFlag || isBuiltInPage(state.page)) && state.page != -1) {
                        state.repeatPage = state.page;
                        state.selected = true;
                    }

                    if (state.selected) {
                        // Decoded with the track's language and the page's nationalOption, then
                        // trimmed.
                        String decodedText = decodeText(text, channel.language, state.nationalOption).trim();
                        if (!decodedText.isEmpty()) {
                            state.captionRows.put(row, decodedText);
                            state.pending = true;
                            // Keeps the time of the earliest row still waiting, which
                            // packetFinished uses for its timeout.
                            state.pendingTimeUs = (state.pendingTimeUs == C.TIME_UNSET) ? lastTimeUs : state.pendingTimeUs;
                            // Built-in codes are flushed on every row, so each new row writes the
                            // page text so far.
                            if (isBuiltInPage(state.page)) {
                                flushChannel(i, lastTimeUs);
                            }
                            // The first track that takes a non-empty row consumes it; later tracks
                            // on the same magazine never see it.
                            return;
                        }
                    }
                }
            }
        } else {
            // Row numbers run up to 31; rows above 25 carry no text here and their 40 bytes are
            // skipped.
            packet.skipBytes(Math.min(packet.bytesLeft(), 40));
        }
    }

    /**
     * Clears timing and page state. Per-track repeatPage, usage counts and lastText are kept.
     */
    @Override
    public void seek() {
        // Until packetStarted gives a new time, the next sample falls back to 0.
        lastTimeUs = C.TIME_UNSET;
        lastSampleTimeUs = -1;
        for (ChannelState state : channelStates) {
            state.reset();
        }
        state = STATE_SEARCHING_FOR_SYNC;
        byteIndex = 0;
    }

    @Override
    public void consume(ParsableByteArray sample) {
        // state, byteIndex and ccBuffer carry a partial unit across calls, so a unit may span
        // several samples.
        while (sample.bytesLeft() > 0) {
            switch (state) {
                case STATE_SEARCHING_FOR_SYNC:
                    int b = sample.readUnsignedByte();
                    // A byte in 0x10 to 0x1F, 0x99 or 0x2C is dropped and the next two bytes are
                    // read as type and length; any other byte except 2 or 3 is skipped while
                    // searching.
                    boolean isCC = (b >= 0x10 && b <= 0x1F) || b == 0x99 || b == 0x2C;
                    if (isCC) {
                        state = STATE_READING_TYPE;
                        byteIndex = 0;
                    } else if (b == 2 || b == 3) {
                        ccBuffer.getData()[0] = (byte) b;
                        byteIndex = 1;
                        state = STATE_READING_TYPE;
                    }
                    break;
                case STATE_READING_TYPE:
                    // Reads only the header bytes still missing, so a header split across samples
                    // is rejoined.
                    int read = Math.min(sample.bytesLeft(), 2 - byteIndex);
                    sample.readBytes(ccBuffer.getData(), byteIndex, read);
                    byteIndex += read;
                    if (byteIndex == 2) {
                        int unitType = ccBuffer.getData()[0] & 0xFF;
                        int unitLength = ccBuffer.getData()[1] & 0xFF;
                        // Only types 2, 3, 0x99 and 0x2C with length 0x2C, which is 44, are
                        // decoded; type 2 with length 0x10 skips 16 bytes instead.
                        if ((unitType == 2 || unitType == 3 || unitType == 0x99 || unitType == 0x2C) && unitLength == 0x2C) {
                            targetLength = unitLength;
                            state = STATE_READING_CONTROL;
                        } else {
                            targetLength = unitLength;
                            state = STATE_SKIPPING;
                        }
                        byteIndex = 0;
                    }
                    break;
                case STATE_READING_CONTROL:
                    // targetLength is 44 here, since only units of that length enter this state,
                    // so the unit fills ccBuffer indices 2 to 45.
                    read = Math.min(sample.bytesLeft(), targetLength - byteIndex);
                    int length = targetLength;
                    if (byteIndex + read <= 44) {
                        sample.readBytes(ccBuffer.getData(), byteIndex + 2, read);
                    } else {
                        if (byteIndex < 44) {
                            int firstChunk = 44 - byteIndex;
                            sample.readBytes(ccBuffer.getData(), byteIndex + 2, firstChunk);
                            sample.skipBytes(read - firstChunk);
                        } else {
                            sample.skipBytes(read);
                        }
                    }
                    byteIndex += read;
                    if (byteIndex >= length) {
                        if (length == 44) {
                            // Position 2 skips the type and length so decodePacket sees the unit
                            // alone.
                            ccBuffer.setPosition(2);
                            decodePacket(ccBuffer);
                        }
                        state = STATE_SEARCHING_FOR_SYNC;
                        byteIndex = 0;
                    }
                    break;
                case STATE_SKIPPING:
                    // Skips across samples until the unit's full length is consumed.
                    read = Math.min(sample.bytesLeft(), targetLength - byteIndex);
                    sample.skipBytes(read);
                    byteIndex += read;
                    if (byteIndex >= targetLength) {
                        state = STATE_SEARCHING_FOR_SYNC;
                        byteIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void packetFinished(boolean isEndOfInput) {
        for (int i = 0; i < channelStates.length; i++) {
            ChannelState state = channelStates[i];
            if (state.pending) {
                if (isEndOfInput) {
                    flushChannel(i, lastTimeUs);
                } else if (lastTimeUs != C.TIME_UNSET && state.pendingTimeUs != C.TIME_UNSET && lastTimeUs - state.pendingTimeUs > 1000000L) {
                    flushChannel(i, lastTimeUs);
                }
            }
        }
    }

    /**
     * The pesTimeUs becomes the timestamp for later samples. Pending rows and lastSampleTimeUs are
     * kept; only the parser restarts.
     */
    @Override
    public void packetStarted(long pesTimeUs, int flags) {
        if (pesTimeUs != C.TIME_UNSET) {
            lastTimeUs = pesTimeUs;
        } else if (timestampAdjuster != null && timestampAdjuster.isInitialized()) {
            lastTimeUs = timestampAdjuster.getFirstSampleTimestampUs();
        }
        // A partly read unit from the earlier packet is discarded, since the parser restarts at
        // the sync search.
        state = STATE_SEARCHING_FOR_SYNC;
        byteIndex = 0;
    }

    @Override
    public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator gen) {
        // Tracks are created once; a later call keeps the first set of outputs.
        if (outputs.length > 0 && outputs[0] != null) {
            return;
        }
        for (int i = 0; i < outputs.length; i++) {
            Cea608Track channel = channels.get(i);
            // Each track gets its own new ID, in list order.
            gen.generateNewId();
            TrackOutput trackOutput = output.track(gen.getTrackId(), C.TRACK_TYPE_TEXT);
            // Selection flags 3 are default plus forced. Each page replaces the one shown, so the
            // clearing sample may have no duration.
            trackOutput.format(new Format.Builder().setId(gen.getFormatId()).setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES).setLanguage(channel.language).setSelectionFlags(3).setRoleFlags(C.ROLE_FLAG_SUBTITLE).setAccessibilityChannel(2).setCueReplacementBehavior(Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE).build());
            outputs[i] = trackOutput;
        }
    }

    /**
     * Page state for one track. reset() keeps usageCounts, repeatPage and lastText.
     */
    private static final class ChannelState {
        /**
         * Row number to trimmed text for the current page; filled only while the track is
         * selected.
         */
        final Map<Integer, String> captionRows = new HashMap<>();
        /**
         * Page code to the number of text rows seen under it; kept across reset() and seek.
         */
        final Map<Integer, Integer> usageCounts = new HashMap<>();
        long startTimeUs = C.TIME_UNSET;
        long pendingTimeUs = C.TIME_UNSET;
        long timeUs = C.TIME_UNSET;
        /**
         * Current page code, or -1 when no header has been taken since the last reset.
         */
        int page = -1;
        /**
         * Latched page code, or -1; once set it stays and makes that code selected on later
         * headers.
         */
        int repeatPage = -1;
        boolean subtitleFlag;
        int nationalOption = 0;
        /**
         * Whether text rows are stored for the current page.
         */
        boolean selected;
        /**
         * True when rows were stored after the last flush.
         */
        boolean pending;
        /**
         * Last text written for this track, compared in flushChannel to skip repeats.
         */
        String lastText = "";

        void reset() {
            captionRows.clear();
            startTimeUs = C.TIME_UNSET;
            pendingTimeUs = C.TIME_UNSET;
            pending = false;
            page = -1;
            subtitleFlag = false;
            selected = false;
            nationalOption = 0;
        }
    }
}
