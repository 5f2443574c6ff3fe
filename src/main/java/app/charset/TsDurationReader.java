/*
 * Finds a stream's duration as the span between the first and last PCR of one PID. read is called
 * repeatedly and does one step per call: it first reads a window at the end of the input, then one
 * at the start, then converts both values. When it returns RESULT_SEEK the caller must move the
 * input to seekPositionHolder.position and call again. A pcrPid of 0 or less, or a missing PCR in
 * either window, ends the reading with the duration unset.
 */
package app.charset;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsUtil;

import java.io.IOException;

final class TsDurationReader {

    private final TimestampAdjuster timestampAdjuster;
    /**
     * Maximum bytes peeked at each end of the input.
     */
    private final int bufferSize;
    private final ParsableByteArray buffer;

    /**
     * These flags track progress through the steps, so each call resumes where the last one
     * stopped.
     */
    private boolean firstChunkRead;
    private boolean lastChunkRead;
    private boolean finished;

    /**
     * Raw PCR values from the start and end windows, unset until found.
     */
    private long firstPcrValue;
    private long lastPcrValue;
    private long durationUs;

    /** Creates a new instance. */
    TsDurationReader(int bufferSize) {
        this.bufferSize = bufferSize;
        timestampAdjuster = new TimestampAdjuster(0);
        firstPcrValue = C.TIME_UNSET;
        lastPcrValue = C.TIME_UNSET;
        durationUs = C.TIME_UNSET;
        buffer = new ParsableByteArray();
    }

    /** Returns the computed duration or {@link C#TIME_UNSET} if it has not been calculated yet. */
    public long getDurationUs() {
        return durationUs;
    }

    /** Returns whether reading the duration has finished. */
    public boolean isFinished() {
        return finished;
    }

    /** Returns the {@link TimestampAdjuster} associated with this instance. */
    public TimestampAdjuster getTimestampAdjuster() {
        return timestampAdjuster;
    }

    /** Reads the duration from the given {@code input}. */
    public int read(ExtractorInput input, PositionHolder seekPositionHolder, int pcrPid)
            throws IOException {

        // Without a PCR PID there is nothing to read, so the duration stays unset.
        if (pcrPid <= 0) {
            return finishReadDuration(input);
        }
        if (!lastChunkRead) {
            return readLastTimestamp(input, seekPositionHolder, pcrPid);
        }
        // No PCR at the end means the start window is never read.
        if (lastPcrValue == C.TIME_UNSET) {
            return finishReadDuration(input);
        }
        if (!firstChunkRead) {
            return readFirstTimestamp(input, seekPositionHolder, pcrPid);
        }
        if (firstPcrValue == C.TIME_UNSET) {
            return finishReadDuration(input);
        }

        // The first value is converted before the last, and the last uses the variant that places
        // it after the earlier converted time.
        long minFirstTimestampUs = timestampAdjuster.adjustTsTimestamp(firstPcrValue);
        long maxLastTimestampUs = timestampAdjuster.adjustTsTimestampGreaterThanPreviousTimestamp(lastPcrValue);
        // For example, converted times of 1,000,000 and 61,000,000 give a duration of 60,000,000
        // microseconds.
        durationUs = maxLastTimestampUs - minFirstTimestampUs;
        return finishReadDuration(input);
    }

    private int finishReadDuration(ExtractorInput input) {
        // Frees the window and resets the peek position, so later reads start from the input's
        // current position.
        buffer.reset(Util.EMPTY_BYTE_ARRAY);
        finished = true;
        input.resetPeekPosition();
        return Extractor.RESULT_CONTINUE;
    }

    private int readFirstTimestamp(
            ExtractorInput input, PositionHolder seekPositionHolder, int pcrPid) throws IOException {
        int bytesToSearch = (int) Math.min(bufferSize, input.getLength());

        // The first call here requests a seek to 0; the next call finds the input there and reads
        // the window.
        if (input.getPosition() != 0) {
            seekPositionHolder.position = 0;
            return Extractor.RESULT_SEEK;
        }
        buffer.reset(bytesToSearch);
        input.resetPeekPosition();
        // Peeking does not consume input, so the caller can go on reading from position 0.
        input.peekFully(buffer.getData(), /* offset= */ 0, bytesToSearch);
        firstPcrValue = findFirstTimestamp(buffer, pcrPid);
        firstChunkRead = true;
        return Extractor.RESULT_CONTINUE;
    }

    private long findFirstTimestamp(ParsableByteArray buffer, int pcrPid) {
        int searchStartPosition = buffer.getPosition();
        int searchEndPosition = buffer.limit();
        // Every byte equal to the sync byte is tried, and the first one giving a PCR for this PID
        // wins.
        for (int searchPosition = searchStartPosition; searchPosition < searchEndPosition; searchPosition++) {
            if (buffer.getData()[searchPosition] == TsExtractor.TS_SYNC_BYTE) {
                long pcr = TsUtil.readPcrFromPacket(buffer, searchPosition, pcrPid);
                if (pcr != C.TIME_UNSET) {
                    return pcr;
                }
            }
        }
        return C.TIME_UNSET;
    }

    private int readLastTimestamp(
            ExtractorInput input, PositionHolder seekPositionHolder, int pcrPid) throws IOException {
        long inputLength = input.getLength();
        int bytesToSearch = (int) Math.min(bufferSize, inputLength);
        // For example, an input of 10,000,000 bytes with bufferSize 100,000 gives a window from
        // 9,000,000 up.
        long searchStartPosition = inputLength - bytesToSearch;
        if (input.getPosition() != searchStartPosition) {
            seekPositionHolder.position = searchStartPosition;
            return Extractor.RESULT_SEEK;
        }
        buffer.reset(bytesToSearch);
        input.resetPeekPosition();
        input.peekFully(buffer.getData(), /* offset= */ 0, bytesToSearch);
        lastPcrValue = findLastTimestamp(buffer, pcrPid);
        lastChunkRead = true;
        return Extractor.RESULT_CONTINUE;
    }

    private long findLastTimestamp(ParsableByteArray buffer, int pcrPid) {
        int searchStartPosition = buffer.getPosition();
        int searchEndPosition = buffer.limit();
        // Starts at the last offset with a whole packet left and moves backward, so the latest PCR
        // in the window is the one returned.
        int lastPacketOffset = searchEndPosition - TsExtractor.TS_PACKET_SIZE;
        for (int searchPosition = lastPacketOffset; searchPosition >= searchStartPosition; searchPosition--) {
            // TsUtil.isStartOfTsPacket checks the position against the window bounds before a PCR
            // is read there.
            if (TsUtil.isStartOfTsPacket(
                    buffer.getData(), searchStartPosition, searchEndPosition, searchPosition)) {
                long pcr = TsUtil.readPcrFromPacket(buffer, searchPosition, pcrPid);
                if (pcr != C.TIME_UNSET) {
                    return pcr;
                }
            }
        }
        return C.TIME_UNSET;
    }

}
