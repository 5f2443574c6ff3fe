/*
 * Checks that TsExtractorFactory returns the same extractor classes as media3's
 * DefaultExtractorsFactory, in the same order but in a new array. It also checks that the
 * factory's TsExtractor builds text tracks from a stream's teletext descriptor while media3 keeps
 * handling the other streams.
 */
package app.charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import androidx.media3.common.C;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtractorArrayProviderTest {

    @Test
    public void defaultExtractorsWithTsExtractorReadingTeletext() throws Exception {
        Extractor[] defaults = new DefaultExtractorsFactory().createExtractors();
        Extractor[] extractors = new TsExtractorFactory().createExtractors();
        Extractor ts = null;
        // Comparing classes position by position shows that the list keeps the default order as
        // well as the default set.
        assertEquals(defaults.length, extractors.length);
        for (int i = 0; i < extractors.length; i++) {
            assertEquals(defaults[i].getClass(), extractors[i].getClass());
            if (extractors[i] instanceof TsExtractor) ts = extractors[i];
        }
        assertNotSame(defaults, extractors);

        // Teletext stream: a language descriptor, then a teletext descriptor with an initial page
        // (type 1, no track), "ita" subtitles in magazine 0 (= 8) page 0x88 and "deu" subtitles for
        // the hard of hearing (type 5) in magazine 1 page 0x50. Then an ID3 stream and a private
        // stream without descriptors, both left to media3's factory.
        byte[] data = new TsStreams().pat(0x1000)
                .pmt(0x1000, 0x100,
                        TsStreams.stream(0x06, 0x100, 0x0A, 4, 'i', 't', 'a', 0,
                                0x56, 15, 'e', 'n', 'g', 1 << 3 | 1, 0x00, 'i', 't', 'a', 2 << 3, 0x88,
                                'd', 'e', 'u', 5 << 3 | 1, 0x50),
                        TsStreams.stream(0x15, 0x101),
                        TsStreams.stream(0x06, 0x102))
                .pes(0x100, 0, TsStreams.teletext(
                        TsStreams.header(8, 0x88, true, true, 0), TsStreams.row(8, 22, "Arrivederci"),
                        TsStreams.header(1, 0x50, true, true, 0), TsStreams.row(1, 22, "Auf Wiedersehen")))
                .pes(0x100, 2 * 90000, TsStreams.teletext()) // page 0x50 is written once pending for 1 s
                .bytes();

        RecordingOutput output = TsStreams.extract(ts, data);

        // There are three tracks: the two subtitle pages and the ID3 stream. The type 1 initial
        // page and the private stream without descriptors add none.
        assertEquals(3, output.tracks.size());
        assertEquals(C.TRACK_TYPE_TEXT, output.tracks.get(0).type);
        assertEquals("it", output.tracks.get(0).format.language);
        assertEquals(Arrays.asList("", "Arrivederci"), output.tracks.get(0).cueTexts());
        assertEquals("de", output.tracks.get(1).format.language);
        assertEquals(Arrays.asList("", "Auf Wiedersehen"), output.tracks.get(1).cueTexts());
        assertEquals(C.TRACK_TYPE_METADATA, output.tracks.get(2).type);
        // The ID3 track exists, but no PES is written on its PID, so it gets no sample.
        assertEquals(Collections.emptyList(), output.tracks.get(2).samples);
    }
}
