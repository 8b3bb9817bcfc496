/*
 * Drives the player end to end against TestCms. Each test writes the CMS's files (schedule,
 * layouts, displays.txt, rate-limit), configures the display, starts PlayerActivity and polls with
 * until for text on screen, in the status panel or among the requests the CMS received. Each
 * manual collection is forced the same way: the INFO key opens the status panel and a click on
 * "Coletar agora" starts it. Each TestCms is closed by try-with-resources, and
 * assertNextCollectionIn checks the next-collection time that the panel prints.
 */
package br.com.zaltania.player;

import static br.com.zaltania.player.TestCms.DISPLAY;
import static br.com.zaltania.player.TestCms.playing;
import static br.com.zaltania.player.TestCms.screen;
import static br.com.zaltania.player.TestCms.status;
import static br.com.zaltania.player.TestCms.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import br.com.zaltania.stubs.device.PlayerHost;

import java.nio.file.Files;
import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registration, collection, playback of what was collected, and reports, against the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmsJobsTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test public void registersCollectsPlaysAndReportsTheInventory() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            // Both texts come from the default collected content; the screen text is passed as the
            // message, so a failure shows what the screen held.
            assertTrue(screen(activity), until(() -> screen(activity).contains("Promoções da semana")
                    && screen(activity).contains("Aviso: loja aberta até 22h")));
            assertTrue(until(() -> cms.received("NotifyStatus").length > 0));
            String inventory = Files.readString(cms.received("MediaInventory")[0].toPath());
            // Counts the complete="1" markers: nine occurrences split the text into ten pieces,
            // and ten minus one gives 9. MediaInventory in XmdsClient writes md5 and lastChecked
            // after complete, so the marker never ends the text and split's dropping of trailing
            // empty pieces cannot lose a count.
            assertEquals(inventory, 9, inventory.split("complete=\"1\"").length - 1);
            // The status totals must agree with the inventory: all nine required files stored.
            assertTrue(status(activity), status(activity).contains("CMS autorizado. 9 de 9 arquivo(s) coletados."));
        }
    }

    @Test public void unauthorizedDisplayWaitsAndDropsItsCache() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            assertTrue(until(() -> screen(activity).contains("Promoções da semana")));
            // Replacing the display list with another name makes the next registration come back
            // without authorization, as the waiting message below shows.
            cms.write("displays.txt", "outra-tela\n");
            PlayerHost.key(activity, KeyEvent.KEYCODE_INFO);
            PlayerHost.click(activity.getWindow().getDecorView(), "Coletar agora");
            assertTrue(until(() -> screen(activity).contains("Aguardando autorização no CMS. Display tela-recepcao aguardando aprovação.")));
            PlayerHost.key(activity, KeyEvent.KEYCODE_ESCAPE);
            // The display stops playing even though content was cached before, and its retry is
            // scheduled 30 seconds out.
            assertFalse(playing(activity));
            assertNextCollectionIn(status(activity), 30);
        }
    }

    @Test public void rateLimitWaitsForTheCmsDelay() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            // The rate-limit file holds the delay the CMS asks for; RateLimitedException in
            // XmdsClient puts the same 120 into its message, and that message reaches the screen.
            cms.write("rate-limit", "120");
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            assertTrue(until(() -> screen(activity).contains("aguardar 120 segundo(s)")));
            // The next collection follows the CMS's delay rather than the display's own interval.
            assertNextCollectionIn(status(activity), 120);
        }
    }

    @Test public void restartPlaysTheCacheAndBadScheduleKeepsIt() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            cms.configure(DISPLAY, false, 0);
            ActivityController<PlayerActivity> first = cms.start();
            assertTrue(until(() -> screen(first.get()).contains("Promoções da semana")));
            // A schedule whose root is not schedule is rejected during collection, yet the content
            // collected earlier keeps playing.
            cms.write("schedule.xml", "<agenda/>");
            PlayerHost.key(first.get(), KeyEvent.KEYCODE_INFO);
            PlayerHost.click(first.get().getWindow().getDecorView(), "Coletar agora");
            assertTrue(until(() -> screen(first.get()).contains("Agenda sem elemento schedule")));
            PlayerHost.key(first.get(), KeyEvent.KEYCODE_ESCAPE);
            assertTrue(playing(first.get()));
            // Destroying the first activity and closing the server makes the second start's
            // collection fail, so its content can only come from the cache on disk.
            first.pause().stop().destroy();
            cms.server.close();
            PlayerActivity second = cms.start().get();
            assertTrue(until(() -> screen(second).contains("Promoções da semana")));
            assertTrue(until(() -> status(second).contains("Reprodução local. Coleta indisponível.")));
        }
    }

    @Test public void playsAndFaultsAreSentAndAcknowledged() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            // Layout 5 has a one-second text widget and an image widget whose file ausente.png the
            // CMS does not provide, so one play is recorded and one failure is logged.
            cms.write("layouts/5.xlf", "<layout width=\"100\" height=\"100\"><region id=\"r1\">"
                    + "<media id=\"w10\" type=\"text\" duration=\"1\"><raw><text>Um segundo</text></raw></media></region>"
                    + "<region id=\"r2\"><media id=\"w11\" type=\"image\" duration=\"1\"><options><uri>ausente.png</uri></options></media>"
                    + "</region></layout>");
            cms.write("schedule.xml", "<schedule><default file=\"5.xlf\"/></schedule>");
            cms.configure(DISPLAY, false, 0);
            PlayerActivity activity = cms.start().get();
            assertTrue(until(() -> screen(activity).contains("Um segundo")));
            long now = android.os.SystemClock.uptimeMillis();
            // A touch down and up at the same instant over a widget that has no action must open
            // the menu.
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
            assertTrue("um toque sem ação abre o menu", screen(activity).contains("Ocultar"));
            PlayerHost.key(activity, KeyEvent.KEYCODE_ESCAPE);
            // Advancing three seconds lets the one-second widget finish at least once, so there is
            // a play to submit.
            PlayerHost.step(java.time.Duration.ofSeconds(3));
            PlayerHost.key(activity, KeyEvent.KEYCODE_INFO);
            PlayerHost.click(activity.getWindow().getDecorView(), "Coletar agora");
            // The forced collection sends the pending plays and faults; the test waits for both
            // submissions.
            assertTrue(until(() -> cms.received("SubmitStats").length > 0 && cms.received("SubmitLog").length > 0));
            String stats = Files.readString(cms.received("SubmitStats")[0].toPath());
            // Stats name the play by layout id 5 and widget id w10.
            assertTrue(stats, stats.contains("type=\"media\"") && stats.contains("layoutid=\"5\"") && stats.contains("mediaid=\"w10\""));
            String logs = Files.readString(cms.received("SubmitLog")[0].toPath());
            assertTrue(logs, logs.contains("widget w11: Arquivo local de mídia indisponível"));
        }
    }


    /** The status panel's next collection is the given seconds from now. */
    private static void assertNextCollectionIn(String status, int seconds) throws java.text.ParseException {
        // The panel prints the time after two spaces, a middle dot and two spaces; group 1 takes
        // the rest of that line, because . does not match a line break.
        Matcher next = Pattern.compile("Próxima coleta  ·  (.+)").matcher(status);
        assertTrue(status, next.find());
        // Parsed with the default locale's short date and medium time format, which carries no
        // milliseconds.
        long at = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(next.group(1)).getTime();
        long expected = System.currentTimeMillis() + seconds * 1000L;
        // Accepts from 15 s early to 1 s late: for 30 seconds at now T the window is (T+15000,
        // T+31000]. The early slack covers the time since the player computed the schedule plus
        // the milliseconds the format drops.
        assertTrue(status, at > expected - 15_000L && at <= expected + 1_000L);
    }
}
