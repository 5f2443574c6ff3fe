/*
 * Checks that Cea608Decoder turns DVB teletext data units into media3 cue samples in two ways:
 * through the TsExtractor from TsExtractorFactory reading a whole transport stream, and by feeding
 * PES payloads straight to the decoder with decode(). TsStreams builds the payloads. Its row
 * strings hold 7-bit teletext codes that the page's national character table maps, so "{", "}",
 * "|" and "~" come out as accented letters. Each test then compares the recorded formats, cue
 * texts and sample times.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Cea608DecoderTest {

    @Test
    public void turnsTeletextInTsFileIntoCues() throws Exception {
        // Teletext descriptor: "ita", subtitle page (type 2), magazine 7, page 0x77.
        byte[] ts = new TsStreams().pat(0x1000)
                .pmt(0x1000, 0x100, TsStreams.stream(0x06, 0x100, 0x56, 5, 'i', 't', 'a', 2 << 3 | 7, 0x77))
                .pes(0x100, 90000, TsStreams.teletext(
                        TsStreams.header(7, 0x77, true, true, 0),
                        TsStreams.row(7, 20, "Citt{ e perch}?"),
                        TsStreams.row(7, 22, "Va bene.")))
                .pes(0x100, 270000, TsStreams.teletext(
                        TsStreams.header(7, 0x77, true, true, 0),
                        TsStreams.row(7, 21, "Ciao")))
                .bytes();
        Extractor extractor = null;
        // The factory returns a whole list of extractors, and only the TsExtractor is kept to read
        // the stream.
        for (Extractor e : new TsExtractorFactory().createExtractors()) {
            if (e instanceof TsExtractor) extractor = e;
        }

        // The PMT declares a single teletext page, so the first recorded track carries its cues.
        RecordingOutput.Track track = TsStreams.extract(extractor, ts).tracks.get(0);

        assertEquals(C.TRACK_TYPE_TEXT, track.type);
        assertEquals("it", track.format.language);
        assertEquals(MimeTypes.APPLICATION_MEDIA3_CUES, track.format.sampleMimeType);
        // Clearing samples carry no duration: the text renderer must replace cues, not merge them.
        assertEquals(Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE, track.format.cueReplacementBehavior);
        // Each erase clears the screen; rows come out as they arrive, top to bottom.
        assertEquals(Arrays.asList("", "Città e perchè?", "Città e perchè?\nVa bene.", "", "Ciao"),
                track.cueTexts());
        // Times are relative to the first PES. The samples of one packet get consecutive
        // microseconds starting at that packet's time. The second packet lies (270000 - 90000) /
        // 90000 = 2 s later, which gives 2000000 and 2000001.
        assertEquals(Arrays.asList(0L, 1L, 2L, 2000000L, 2000001L), track.timesUs);
    }

    @Test
    public void builtInTrackListFollowsStandardPageAddresses() {
        // Page 888 with rows 20 and 23: page digit 8 and row addresses 10 and 11 need the Hamming
        // 8/4 codes above 7.
        RecordingOutput output = decode(Collections.singletonList(new Cea608Decoder.Cea608Track("und", 0, 0, 0)),
                TsStreams.teletext(TsStreams.header(8, 0x88, true, true, 0),
                        TsStreams.row(8, 20, "Priwet, mir!"),
                        TsStreams.row(8, 23, "Kak dela?")));

        // A single "und" track still yields five output tracks. The third, Russian, receives the
        // page 888 rows in Cyrillic, and the first receives no cue at all.
        assertEquals(5, output.tracks.size());
        assertEquals("ru", output.tracks.get(2).format.language);
        assertEquals(Arrays.asList("", "Привет, мир!", "Привет, мир!\nКак дела?"), output.tracks.get(2).cueTexts());
        assertEquals(Collections.emptyList(), output.tracks.get(0).cueTexts());
    }

    @Test
    public void headerFlagsEraseSelectAndPickNationalOption() {
        // A track without a page takes subtitle pages (C6). Its language has no table of its own,
        // so the page's national option 4 (German) maps the characters.
        RecordingOutput output = decode(Collections.singletonList(new Cea608Decoder.Cea608Track("nld", 0, 0, 0)),
                TsStreams.teletext(TsStreams.header(1, 0x50, true, true, 4),
                        TsStreams.row(1, 22, "Gr}~e aus K|ln")),
                TsStreams.teletext(TsStreams.header(1, 0x50, true, true, 4),
                        TsStreams.row(1, 20, "Tsch}ss")),
                TsStreams.teletext(TsStreams.header(1, 0x51, true, false, 4),
                        TsStreams.row(1, 20, "Werbung hier")));

        // The first erase produces a clearing sample, and row 22 shows the German mapping of
        // option 4. The second header erases again. The third header, page 0x51, lacks the
        // subtitle flag, so its row adds nothing.
        assertEquals(Arrays.asList("", "Grüße aus Köln", "", "Tschüss"), output.tracks.get(0).cueTexts());
    }

    @Test
    public void dropsDamagedPunctuationAndRepeatedRows() {
        byte[] damaged = TsStreams.row(7, 20, "Ciao a tutti");
        // Bytes 6 and 7 are the row's first two characters. Because text() reverses the bits, bit
        // 0 holds the parity bit, and flipping it makes both characters fail odd parity.
        damaged[6] ^= 0x01;
        damaged[7] ^= 0x01;
        // The last two arguments match the header's magazine 7 and page 0x77.
        RecordingOutput output = decode(Collections.singletonList(new Cea608Decoder.Cea608Track("ita", 0, 7, 0x77)),
                TsStreams.teletext(TsStreams.header(7, 0x77, false, true, 0), damaged,
                        TsStreams.row(7, 21, "----------"),
                        TsStreams.row(7, 22, "Buona sera"),
                        TsStreams.row(7, 22, "Buona sera")));

        // This header does not erase, so no clearing sample comes first. The damaged row, the row
        // of dashes and the repeat of row 22 each add nothing, which leaves one cue.
        assertEquals(Collections.singletonList("Buona sera"), output.tracks.get(0).cueTexts());
    }

    /** Feeds each PES payload to a reader for the tracks, 40 ms apart. */
    private static RecordingOutput decode(List<Cea608Decoder.Cea608Track> tracks, byte[]... pesPayloads) {
        Cea608Decoder decoder = new Cea608Decoder(tracks);
        RecordingOutput output = new RecordingOutput();
        // Tracks are created before any packet, so every consumed payload has an output to write
        // to.
        decoder.createTracks(output, new TsPayloadReader.TrackIdGenerator(0, 1));
        long timeUs = 0;
        for (byte[] payload : pesPayloads) {
            decoder.packetStarted(timeUs, 0);
            decoder.consume(new ParsableByteArray(payload));
            decoder.packetFinished(false);
            timeUs += 40000;
        }
        // The final call with true signals end of input after the last payload, as the extractor
        // does when a stream ends.
        decoder.packetFinished(true);
        return output;
    }
}
