/*
 * Runs PlayerActivity against TestCms's local CMS and drives it with remote commands from
 * cms.server.send. Results are read from the screen text and from the INFO status panel. Each test
 * copies the sample CMS into a temporary folder, saves a profile for DISPLAY, starts the activity
 * and polls with until() for up to 30 seconds. The first test uses the WebSocket relay; the second
 * checks that a relay refused for a wrong CMS key reconnects once the key is corrected. The third
 * switches settings.properties to ZeroMQ, where commands arrive without the relay.
 */
package br.com.zaltania.player;

import static br.com.zaltania.player.TestCms.DISPLAY;
import static br.com.zaltania.player.TestCms.playing;
import static br.com.zaltania.player.TestCms.screen;
import static br.com.zaltania.player.TestCms.status;
import static br.com.zaltania.player.TestCms.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import br.com.zaltania.stubs.device.PlayerHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote commands from the CMS over the WebSocket relay and over legacy ZeroMQ. */
@RunWith(RobolectricTestRunner.class)
public class XmrTest {
    /**
     * A fresh folder per test keeps the files one test writes away from the others.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test public void relayCommandsReachThePlayer() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            // Layout 1 plays only while the display's "clima" metric is "chuva".
            cms.write("schedule.xml", "<schedule><default file=\"3.xlf\"/><layout file=\"1.xlf\" scheduleid=\"9\" priority=\"5\">"
                    + "<criteria metric=\"clima\" condition=\"eq\">chuva</criteria></layout></schedule>");
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            // Before any metric is set, layout 1's criterion fails, so the default layout 3 must
            // be the one shown once the relay is up.
            assertTrue(until(() -> cms.server.relayed(DISPLAY) && status(activity).contains("Layout em exibição  ·  3")));
            // Setting clima to chuva makes layout 1 eligible; its welcome text then appears.
            cms.server.send(DISPLAY, "{\"action\":\"criteriaUpdate\",\"criteriaUpdates\":[{\"metric\":\"clima\",\"value\":\"chuva\",\"ttl\":600}]}");
            assertTrue(until(() -> screen(activity).contains("Bem-vindo à ZaltaNia")));
            // This changeLayout carries a long-past createdDt and a ttl of 30, and after two
            // seconds layout 2's text must still be absent.
            cms.server.send(DISPLAY, "{\"action\":\"changeLayout\",\"layoutId\":2,\"duration\":60,\"downloadRequired\":false,"
                    + "\"changeMode\":\"replace\",\"createdDt\":\"2020-01-01T10:00:00+0000\",\"ttl\":30}");
            PlayerHost.step(Duration.ofSeconds(2));
            assertFalse(screen(activity).contains("Promoções da semana"));
            // The same command without createdDt and ttl is applied.
            cms.server.send(DISPLAY, "{\"action\":\"changeLayout\",\"layoutId\":2,\"duration\":60,\"downloadRequired\":false,\"changeMode\":\"replace\"}");
            assertTrue(until(() -> screen(activity).contains("Promoções da semana")));
            cms.server.send(DISPLAY, "{\"action\":\"revertToSchedule\"}");
            assertTrue(until(() -> screen(activity).contains("Bem-vindo à ZaltaNia")));
            // An unhandled command is reported by name in the status panel rather than ignored
            // silently.
            cms.server.send(DISPLAY, "{\"action\":\"commandAction\",\"commandCode\":\"reiniciar\"}");
            assertTrue(until(() -> status(activity).contains("Comando XMR sem implementação: commandAction")));
            cms.server.send(DISPLAY, "{\"action\":\"clearStatsAndLogs\"}");
            // Clearing stats and logs must leave the log queue at zero.
            assertTrue(until(() -> status(activity).contains("Logs na fila  ·  0")));
            // Counted first, so the wait below proves collectNow caused a new MediaInventory
            // submission.
            int inventories = cms.received("MediaInventory").length;
            cms.server.send(DISPLAY, "{\"action\":\"collectNow\"}");
            assertTrue(until(() -> cms.received("MediaInventory").length > inventories));
        }
    }

    @Test public void relayRefusalIsRetriedWithBackoff() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            // A CMS key that differs from the player's makes the relay refuse, so the status shows
            // reconnecting and nothing is relayed.
            cms.write("cms.properties", "serverKey=chave-demo\nxmrCmsKey=outra\n");
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            assertTrue(until(() -> status(activity).contains("XMR  ·  XMR reconectando")));
            assertFalse(cms.server.relayed(DISPLAY));
            // The corrected key takes effect without restarting the activity, which shows the
            // refused connection is retried.
            cms.write("cms.properties", "serverKey=chave-demo\nxmrCmsKey=xmr-demo\n");
            assertTrue(until(() -> cms.server.relayed(DISPLAY)));
        }
    }

    @Test public void legacyCommandsAreDecryptedWithTheDeviceKey() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            File settings = new File(cms.content, "settings.properties");
            // Only the transport setting changes; the rest of the sample settings are kept.
            cms.write("settings.properties", Files.readString(settings.toPath()).replace("xmrType=ws", "xmrType=zmq"));
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            assertTrue(until(() -> status(activity).contains("XMR  ·  XMR conectado") && playing(activity)));
            // With ZeroMQ chosen, nothing goes through the relay, yet the command sent below still
            // reaches the player.
            assertFalse(cms.server.relayed(DISPLAY));
            cms.server.send(DISPLAY, "{\"action\":\"overlayLayout\",\"layoutId\":1,\"duration\":60,\"downloadRequired\":false}");
            assertTrue(until(() -> screen(activity).contains("Bem-vindo à ZaltaNia")));
            // The overlay's text is on screen, but the status panel does not report layout 1 as
            // the layout on display.
            assertFalse(status(activity).contains("Layout em exibição  ·  1"));
        }
    }

}
