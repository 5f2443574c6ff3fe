/*
 * Seeks in a transport stream by time with media3's binary search over byte positions, guided by
 * the PCR values of one PID. The superclass chooses byte positions to probe, and TimestampSearcher
 * peeks a window at each one and reports whether the PCRs there lie before, at or past the target.
 * PCR values become microseconds through the supplied TimestampAdjuster, so its offset sets the
 * time base of the search. Each probe peeks without consuming input, and onSeekFinished frees the
 * window buffer.
 */
package app.charset;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsUtil;

import java.io.IOException;

final class TsBinarySeeker extends BinarySearchSeeker {

    /**
     * Constructs an instance.
     *
     * @param timestampAdjuster The timestamp adjuster.
     * @param streamDurationUs The duration of the stream in microseconds.
     * @param inputLength The length of the stream in bytes.
     * @param pcrPid The PID of the packets whose PCR timestamps should be read.
     * @param timestampSearchBytes The number of bytes read at each step when searching for a timestamp.
     */
    public TsBinarySeeker(
            TimestampAdjuster timestampAdjuster,
            long streamDurationUs,
            long inputLength,
            int pcrPid,
            int timestampSearchBytes) {
        // The time range is 0 to one past the duration, so a target equal to the duration lies
        // inside it. The byte range is the whole input, a frame is one TS packet, and 940 is the
        // minimum search range.
        super(
                new DefaultSeekTimestampConverter(),
                new TimestampSearcher(pcrPid, timestampAdjuster, timestampSearchBytes),
                streamDurationUs,
                /* floorTimePosition= */ 0,
                /* ceilingTimePosition= */ streamDurationUs + 1,
                /* floorBytePosition= */ 0,
                /* ceilingBytePosition= */ inputLength,
                /* approxBytesPerFrame= */ TsExtractor.TS_PACKET_SIZE,
                940);
    }

    /** A {@link TimestampSeeker} implementation that searches PCR timestamps in TS packets. */
    private static final class TimestampSearcher implements TimestampSeeker {

        /**
         * PID whose packets are checked for a PCR.
         */
        private final int pid;
        private final TimestampAdjuster timestampAdjuster;
        /**
         * Maximum bytes peeked at each probe.
         */
        private final int searchBytes;
        /**
         * Reused for every probe and emptied when the seek ends.
         */
        private final ParsableByteArray buffer;

        public TimestampSearcher(int pid, TimestampAdjuster timestampAdjuster, int searchBytes) {
            this.pid = pid;
            this.timestampAdjuster = timestampAdjuster;
            this.searchBytes = searchBytes;
            buffer = new ParsableByteArray();
        }

        private TimestampSearchResult searchTimestamp(
                ParsableByteArray packetBuffer, long targetTimestampUs, long inputPositionOffset) {
            // The peeked data ends at the limit, so packets are looked for only inside it.
            int bytesToSearch = packetBuffer.limit();
            long lastPcrTimeUs = C.TIME_UNSET;
            long lastPcrPosition = C.TIME_UNSET;
            while (packetBuffer.bytesLeft() >= TsExtractor.TS_PACKET_SIZE) {
                int startOfPacket =
                        TsUtil.findSyncBytePosition(
                                packetBuffer.getData(), packetBuffer.getPosition(), bytesToSearch);
                int endOfPacket = startOfPacket + TsExtractor.TS_PACKET_SIZE;
                // A packet that would run past the peeked data ends the scan.
                if (endOfPacket > bytesToSearch) {
                    break;
                }

                long pcrValue =
                        TsUtil.readPcrFromPacket(packetBuffer, startOfPacket, this.pid);

                if (pcrValue != C.TIME_UNSET) {
                    long timestampUs = timestampAdjuster.adjustTsTimestamp(pcrValue);
                    // With a PCR past the target, the answer is the last earlier PCR's packet if
                    // one was seen; otherwise the whole window is too late and the search moves
                    // earlier.
                    if (timestampUs > targetTimestampUs) {
                        return lastPcrTimeUs == C.TIME_UNSET
                                ? TimestampSearchResult.overestimatedResult(timestampUs, inputPositionOffset)
                                : TimestampSearchResult.targetFoundResult(
                                lastPcrPosition + inputPositionOffset); // target found.
                    } else if (timestampUs + 100000L > targetTimestampUs) {
                        return TimestampSearchResult.targetFoundResult(
                                inputPositionOffset
                                        + startOfPacket); // target found within a minimum granularity range.
                    }
                    lastPcrTimeUs = timestampUs;
                    lastPcrPosition = startOfPacket;
                }
                // Moves past this packet so the next sync search starts after it.
                packetBuffer.setPosition(endOfPacket);
            }
            // If every PCR was below the target, the search moves later from the end of the
            // scanned packets; with no PCR at all the window gives no answer.
            return lastPcrTimeUs != C.TIME_UNSET
                    ? TimestampSearchResult.underestimatedResult(
                    lastPcrTimeUs, inputPositionOffset + packetBuffer.getPosition())
                    : TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT;
        }

        @Override
        public TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetTimestampUs)
                throws IOException {
            long inputPosition = input.getPosition();

            // Clamped to the bytes left, so near the end of the input only the remaining bytes are
            // peeked.
            int bytesToSearch = (int) Math.min(searchBytes, input.getLength() - inputPosition);
            buffer.reset(bytesToSearch);
            // Peeking leaves the read position where it was, so the superclass can still move from
            // there.
            input.peekFully(buffer.getData(), /* offset= */ 0, bytesToSearch);
            return searchTimestamp(buffer, targetTimestampUs, inputPosition);
        }

        @Override
        public void onSeekFinished() {
            buffer.reset(Util.EMPTY_BYTE_ARRAY);
        }
    }

}
