/*
 * Checks Telemetry's SQLite queue for proof of play and logs. Plays are recorded within one past
 * hour, then flushed twice, first to a sender that throws and then to one that succeeds. The test
 * then checks that hourly rows merge, that only acknowledged rows leave the queue, that log text
 * is scrubbed and that clear() empties the queue.
 */
package br.com.zaltania.player.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Proof of play and logs kept in SQLite, aggregated, sent and acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Test public void hourlyPlaysAreMergedAndOnlyAcknowledgedRowsLeave() throws IOException {
        Telemetry telemetry = new Telemetry(RuntimeEnvironment.getApplication(), "ab12");
        // Two hours back, truncated to the hour, so every play below falls inside one finished
        // hour.
        long hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusHours(2)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        telemetry.recordPlay(5, 9, "w1", "media", hour + 1_000, hour + 11_000);
        // Two 10-second plays of widget w1 merge into one row with duration 20 and count 2.
        telemetry.recordPlay(5, 9, "w1", "media", hour + 20_000, hour + 30_000);
        telemetry.recordPlay(5, 9, "", "layout", hour + 1_000, hour + 30_000);
        // The URL and serverKey value are expected to be replaced in the log text that is sent.
        telemetry.recordLog("error", "Coleta", "Falha em https://cms.invalid/x serverKey=segredo");
        List<String> sent = new ArrayList<>();
        // With the throwing sender, the queue still reports Pending(3, 0), and sent already holds
        // the scrubbed log text.
        assertThrows(IOException.class, () -> telemetry.flush("Hourly", xml -> { throw new IOException("fora do ar"); }, sent::add));
        assertEquals(new Telemetry.Pending(3, 0), telemetry.pending());
        assertTrue(sent.get(0), sent.get(0).contains("Falha em [endereço] serverKey=[removido]"));

        telemetry.flush("Hourly", sent::add, null);
        assertEquals(new Telemetry.Pending(0, 0), telemetry.pending());
        assertTrue(sent.get(1), sent.get(1).contains("mediaid=\"w1\" tag=\"\" duration=\"20\" count=\"2\""));
        assertTrue(sent.get(1), sent.get(1).contains("type=\"layout\""));

        // clear() drops the newly queued log, bringing the queue back to zero.
        telemetry.recordLog("error", "Coleta", "outra");
        telemetry.clear();
        assertEquals(new Telemetry.Pending(0, 0), telemetry.pending());
        telemetry.close();
    }
}
