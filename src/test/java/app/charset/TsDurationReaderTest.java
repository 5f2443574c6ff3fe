/*
 * Checks that TsDurationReader measures the time between the first and the last PCR of one PID. It
 * reads through a ten-packet window and follows its seeks until it reports finished. The result is
 * C.TIME_UNSET when that PID has no PCR, and the reader counts forward across the 33-bit PCR wrap.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TsDurationReaderTest {

    @Test
    public void readsDurationBetweenFirstAndLastPcrOfPid() throws Exception {
        // PCRs from 1 s to 10.9 s on PID 0x100; PID 0x101 carries a stray PCR before each one.
        TsStreams ts = new TsStreams();
        for (int i = 0; i < 100; i++) {
            ts.packet(0x101, false, 5_000_000, new byte[0]);
            // The first PCR is 90000 ticks, or 1 s, and the last is 90000 + 99 * 9000 = 981000
            // ticks, or 10.9 s, giving 9.9 s. The stray 5 s PCRs on PID 0x101 would change that
            // result if they were counted.
            ts.packet(0x100, false, 90000 + i * 9000L, new byte[0]);
        }

        assertEquals(9_900_000, readDuration(ts.bytes(), 0x100));
    }

    @Test
    public void unsetWithoutPcrOrPidAndForwardAcrossPcrWrap() throws Exception {
        // Five packets, the fewest in which a packet start is recognised.
        byte[] noPcr = packets(-1, -1, -1, -1, -1);
        // The first PCR is 90000 ticks (1 s) before the 2^33 wrap and the last is 1 s after it, so
        // the forward distance is 2 s. A value of -1 writes a packet without a PCR.
        byte[] wrap = packets((1L << 33) - 90000, -1, -1, -1, 90000);

        assertEquals(C.TIME_UNSET, readDuration(noPcr, 0x100));
        // No packet is written on PID 0, so no PCR is found for it.
        assertEquals(C.TIME_UNSET, readDuration(wrap, 0));
        assertEquals(2_000_000, readDuration(wrap, 0x100));
    }

    private static byte[] packets(long... pcrs) {
        TsStreams ts = new TsStreams();
        for (long pcr : pcrs) ts.packet(0x100, false, pcr, new byte[0]);
        return ts.bytes();
    }

    /** Runs the reader with a ten-packet window, following its seeks. */
    private static long readDuration(byte[] data, int pcrPid) throws IOException {
        // 1880 bytes is ten 188-byte packets.
        TsDurationReader reader = new TsDurationReader(1880);
        PositionHolder holder = new PositionHolder();
        ExtractorInput input = TsStreams.input(data, 0);
        while (!reader.isFinished()) {
            if (reader.read(input, holder, pcrPid) == Extractor.RESULT_SEEK) {
                input = TsStreams.input(data, holder.position);
            }
        }
        return reader.getDurationUs();
    }
}
