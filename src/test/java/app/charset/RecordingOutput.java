/*
 * Records what an extractor or elementary stream reader writes. track() hands back a new Track and
 * appends it to tracks in creation order. Each Track buffers sample bytes until sampleMetadata
 * cuts one sample off and stores its timestamp beside it. cueTexts then decodes those samples back
 * into text for the assertions.
 */
package app.charset;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.CueDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the tracks, formats and samples an extractor or reader writes. */
final class RecordingOutput implements ExtractorOutput {

    final List<Track> tracks = new ArrayList<>();
    SeekMap seekMap;

    @Override
    public TrackOutput track(int id, int type) {
        Track track = new Track(type);
        tracks.add(track);
        return track;
    }

    @Override
    public void endTracks() {
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
    }

    static final class Track implements TrackOutput {
        final int type;
        Format format;
        final List<Long> timesUs = new ArrayList<>();
        final List<byte[]> samples = new ArrayList<>();
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart)
                throws IOException {
            byte[] buffer = new byte[length];
            // DataReader.read may return fewer bytes than asked, or the negative end-of-input
            // result. Only a positive count is buffered, and the raw result is returned to the
            // caller.
            int read = input.read(buffer, 0, length);
            if (read > 0) data.write(buffer, 0, read);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray input, int length, int sampleDataPart) {
            byte[] buffer = new byte[length];
            input.readBytes(buffer, 0, length);
            data.write(buffer, 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            byte[] all = data.toByteArray();
            // offset counts bytes already written for the next sample, so this sample ends offset
            // bytes before the buffer end. For example, 10 buffered bytes with size 6 and offset 2
            // give bytes 2 to 7 as the sample.
            int end = all.length - offset;
            samples.add(Arrays.copyOfRange(all, end - size, end));
            timesUs.add(timeUs);
            // The trailing offset bytes are written back so that they begin the next sample; in
            // the example above, bytes 8 and 9 stay buffered.
            data.reset();
            data.write(all, end, offset);
        }

        /** The text of each cue sample ("" for a sample that clears), rows joined by newlines. */
        List<String> cueTexts() {
            List<String> texts = new ArrayList<>();
            for (byte[] sample : samples) {
                List<Cue> cues = new CueDecoder().decode(0, sample, 0, sample.length).cues;
                // Only the first cue's text is taken, and the tests expect all rows of a page in
                // that one cue, joined by newlines.
                texts.add(cues.isEmpty() ? "" : cues.get(0).text.toString());
            }
            return texts;
        }
    }
}
