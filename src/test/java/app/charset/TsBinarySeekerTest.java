/*
 * Checks that TsBinarySeeker, given the duration, the stream length and the PCR PID, searches a
 * transport stream for the packet with the last PCR of that PID at or before a target time. Each
 * RESULT_SEEK is followed by reopening the input at the requested position until seeking ends.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TsBinarySeekerTest {

    @Test
    public void seeksToPcrPacketOfTarget() throws Exception {
        // PCR every 100 ms on PID 0x100 from 0 to 19.9 s; PID 0x101 carries a stray PCR of 0 before each.
        TsStreams ts = new TsStreams();
        for (int i = 0; i < 200; i++) {
            ts.packet(0x101, false, 0, new byte[0]);
            // A PCR of i * 9000 in 90 kHz units is i * 0.1 s, so the 200 pairs span 0 to 19.9 s.
            ts.packet(0x100, false, i * 9000L, new byte[0]);
        }
        byte[] data = ts.bytes();
        TsBinarySeeker seeker = new TsBinarySeeker(new TimestampAdjuster(TimestampAdjuster.MODE_NO_OFFSET),
                19_900_000, data.length, 0x100, 1880);

        // 7.35 s lies between the PCRs for 7.3 s and 7.4 s. 7.3 s is pair 73, whose PID 0x100
        // packet is packet 2 * 73 + 1 = 147, at byte 147 * 188 = 27636.
        seeker.setSeekTargetUs(7_350_000);
        PositionHolder holder = new PositionHolder();
        ExtractorInput input = TsStreams.input(data, 0);
        while (seeker.isSeeking()) {
            if (seeker.handlePendingSeek(input, holder) == Extractor.RESULT_SEEK) {
                input = TsStreams.input(data, holder.position);
            }
        }

        // The packet with PCR 7.3 s, the last at or before the target.
        assertEquals((2 * 73 + 1) * 188, input.getPosition());
    }
}
