/*
 * Returns the default media3 extractor set with any TsExtractor swapped for one built with
 * TeletextPayloadReaderFactory. While TsExtractor parses a program map, it asks that factory for
 * one reader per elementary stream. The factory runs readTeletextTracks over the stream's
 * descriptor bytes. On a match it wraps a Cea608Decoder for those tracks in a PesReader; otherwise
 * it defers to DefaultTsPayloadReaderFactory. Each call builds new extractor instances, and
 * nothing is shared between calls.
 */
package app.charset;

import android.util.SparseArray;

import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The extractors of DefaultExtractorsFactory, with the TS extractor replaced by one that reads DVB
 * teletext streams (private streams with a teletext descriptor) through Cea608Decoder.
 */
public abstract class ExtractorArrayProvider {

    public static Extractor[] createExtractors() {
        Extractor[] extractors = new DefaultExtractorsFactory().createExtractors();
        for (int i = 0; i < extractors.length; i++) {
            // Only the TS extractor is replaced in place, so the other extractors keep their
            // positions in the array.
            if (extractors[i] instanceof TsExtractor) {
                // The same arguments DefaultExtractorsFactory uses, except the payload reader factory.
                extractors[i] = new TsExtractor(TsExtractor.MODE_SINGLE_PMT, /* extractorFlags= */ 0,
                        new DefaultSubtitleParserFactory(), new TimestampAdjuster(0),
                        new TeletextPayloadReaderFactory(), TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES);
            }
        }
        return extractors;
    }

    /**
     * Returns one track per subtitle page (teletext types 2 and 5) of the teletext descriptor (tag
     * 0x56), or null when the stream has no such descriptor. Magazine 0 is magazine 8.
     */
    static List<Cea608Decoder.Cea608Track> readTeletextTracks(byte[] descriptors) {
        int position = 0;
        // Each descriptor is a tag byte, a length byte and a body, so two bytes must remain before
        // a header can be read.
        while (position + 2 <= descriptors.length) {
            int tag = descriptors[position] & 0xFF;
            // The end is clamped to the array, so a length byte that overruns is cut short. For
            // example, length 10 at position 0 of a 7-byte array gives end 7.
            int end = Math.min(position + 2 + (descriptors[position + 1] & 0xFF), descriptors.length);
            if (tag == 0x56) {
                List<Cea608Decoder.Cea608Track> tracks = new ArrayList<>();
                // Teletext entries are 5 bytes each: 3 language bytes, one type/magazine byte and
                // one page byte. A trailing partial entry is skipped.
                for (int i = position + 2; i + 5 <= end; i += 5) {
                    // The top five bits are the type and the low three bits the magazine. For
                    // example, 0x11 gives type 2, magazine 1, and 0x28 gives type 5, magazine 0,
                    // which is stored as 8.
                    int type = (descriptors[i + 3] & 0xFF) >> 3;
                    int magazine = descriptors[i + 3] & 0x07;
                    if (type == 2 || type == 5) {
                        String language = new String(descriptors, i, 3, StandardCharsets.ISO_8859_1);
                        // tracks.size() numbers only the kept subtitle entries, in order: 0, 1, 2
                        // and so on.
                        tracks.add(new Cea608Decoder.Cea608Track(language, tracks.size(),
                                magazine == 0 ? 8 : magazine, descriptors[i + 4] & 0xFF));
                    }
                }
                // The first 0x56 descriptor ends the search even when it holds no subtitle
                // entries. The empty list still counts as teletext in createPayloadReader, since
                // only null falls back.
                return tracks;
            }
            position = end;
        }
        return null;
    }

    private static final class TeletextPayloadReaderFactory implements TsPayloadReader.Factory {

        /**
         * One default factory serves the initial readers and every stream that is not teletext.
         */
        private final DefaultTsPayloadReaderFactory defaultFactory = new DefaultTsPayloadReaderFactory();

        @Override
        public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
            return defaultFactory.createInitialPayloadReaders();
        }

        @Override
        public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
            // TsExtractor hands a private stream (0x06) whose descriptors it does not know on with
            // stream type -1, so the teletext descriptor alone marks a teletext stream.
            List<Cea608Decoder.Cea608Track> tracks = readTeletextTracks(esInfo.descriptorBytes);
            if (tracks != null) {
                return new PesReader(new Cea608Decoder(tracks));
            }
            return defaultFactory.createPayloadReader(streamType, esInfo);
        }
    }
}
