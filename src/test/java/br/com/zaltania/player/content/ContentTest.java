/*
 * Drives PlaybackEngine and ContentSchedule directly, without the CMS client. generation() copies
 * the sample layouts, media, dependencies and widgets into one flat folder, which the engine shows
 * inside a FrameLayout of a bare Activity. The engine's Observer callbacks fill the started,
 * faults and waiting lists, and the tests read these together with the view tree found through
 * find(). Separate tests check schedule selection, mounting of HTML packages, the audio widget's
 * proof of play and the two video surface layouts.
 */
package br.com.zaltania.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import br.com.zaltania.player.R;
import br.com.zaltania.player.net.EndpointPolicy;
import br.com.zaltania.stubs.device.PlayerHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Playback of a cached generation, its touch and webhook actions, and the schedule's rules. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final String SAMPLE = Path.of("stubs/cms-content").toString();
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Filled by the Observer callbacks of the first test; assertions read faults and waiting.
     */
    private final List<Long> started = new ArrayList<>();
    private final List<String> faults = new ArrayList<>();
    private final List<String> waiting = new ArrayList<>();

    @Test public void engineStartsTheScheduledLayoutWithItsWidgetsAndActions() throws Exception {
        File generation = generation();
        // Maps layout codes to ids, so the navLayout action with layoutCode "promocoes" resolves
        // to layout 2.
        Files.writeString(new File(generation, ".layout-codes").toPath(), "padrao=1\npromocoes=2\n");
        // Inserts the actions block just before the closing tag, binding trigger code "promo" to
        // navigation.
        String schedule = Files.readString(Path.of(SAMPLE, "schedule.xml")).replace("</schedule>",
                "<actions><action triggerCode=\"promo\" actionType=\"navLayout\" layoutCode=\"promocoes\"/></actions></schedule>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        PlaybackEngine engine = new PlaybackEngine(activity, host, new EndpointPolicy(false), new PlaybackEngine.Observer() {
            @Override public void fault(String detail) { faults.add(detail); }
            @Override public void layoutStarted(long layoutId) { started.add(layoutId); }
            @Override public void waitingForLayout(String reason) { waiting.add(reason); }
            @Override public void played(long layoutId, String widgetId, String type, long start, long end) { }
        });
        engine.show(generation, schedule);
        // Waits up to 20 seconds for one WebView and the notice text, both from layout 2 of the
        // sample schedule.
        assertTrue(PlayerHost.until(() -> find(host, WebView.class).size() == 1 && find(host, TextView.class).stream()
                .anyMatch(text -> text.getText().toString().equals("Aviso: loja aberta até 22h")), Duration.ofSeconds(20)));
        assertEquals(2L, engine.currentLayoutId());
        // Widget HTML is loaded from a file named layoutId_regionId_widgetId.html.
        assertTrue(shadowOf(find(host, WebView.class).get(0)).getLastLoadedUrl().endsWith("/2_r3_w5.html"));
        assertTrue(find(host, ImageView.class).stream().filter(image -> image.getDrawable() != null).count() >= 2);
        assertTrue(faults.toString(), faults.isEmpty());

        // Advances time by half a second before the ticker's on-screen position is read.
        PlayerHost.step(Duration.ofMillis(500));
        TextView ticker = find(host, TextView.class).stream()
                .filter(text -> text.getText().toString().startsWith("Promoções")).findFirst().orElseThrow();
        // Taps 5 pixels inside the ticker's top-left corner; touchAt returns true when a touch
        // action handles it, and here that action leads to layout 1.
        int[] at = new int[2];
        ticker.getLocationInWindow(at);
        assertTrue(engine.touchAt(at[0] + 5, at[1] + 5));
        assertTrue(PlayerHost.until(() -> engine.currentLayoutId() == 1, Duration.ofSeconds(10)));
        // The webhook action added above navigates back to layout 2 through the layout code.
        engine.triggerWebhook("promo");
        assertTrue(PlayerHost.until(() -> engine.currentLayoutId() == 2, Duration.ofSeconds(10)));
        engine.revertToSchedule();
        // With no layouts in the schedule, the engine reports a waiting reason and its current
        // layout id becomes -1.
        engine.show(generation, "<schedule/>");
        assertTrue(PlayerHost.until(() -> waiting.contains("O CMS não enviou layouts na agenda."), Duration.ofSeconds(10)));
        assertEquals(-1L, engine.currentLayoutId());
        engine.close();
    }

    @Test public void scheduleKeepsTheTopPriorityInWindowAndFallsBackToTheDefault() throws IOException {
        ContentSchedule schedule = ContentSchedule.parse("<schedule><default file=\"1.xlf\"/>"
                + "<layout file=\"2.xlf\" priority=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"/>"
                + "<layout file=\"3.xlf\" priority=\"5\" fromdt=\"2000-01-01 00:00:00\" todt=\"2001-01-01 00:00:00\"/>"
                + "<layout file=\"4.xlf\" priority=\"9\" fromdt=\"2024-13-45 99:00:00\"/>"
                + "<layout file=\"5.xlf\" priority=\"3\"><criteria metric=\"sala\" condition=\"eq\">A</criteria></layout>"
                + "<layout file=\"7.xlf\" priority=\"4\"><criteria metric=\"clima\" condition=\"contains\">chuva</criteria></layout>"
                + "<layout file=\"6.xlf\" priority=\"1\" dependents=\"falta.png\"/></schedule>");
        // Each case below picks the top priority among the layouts that are in their window, have
        // their files cached and meet their criteria. Layout 3's window ended in 2001, layout 4's
        // date is invalid, and layout 6 needs the uncached falta.png, so none of the three is
        // picked.
        long now = System.currentTimeMillis();
        Predicate<String> cached = name -> !name.equals("falta.png");
        assertEquals(5, schedule.layoutCount());
        // With no metrics, 5 and 7 fail their criteria, which leaves layout 2 as the only
        // candidate.
        assertEquals(List.of(2L), ids(schedule.layouts(now, cached, entry -> true, metric -> null)));
        // sala equals A, so layout 5 (priority 3) beats layout 2 (priority 1).
        assertEquals(List.of(5L), ids(schedule.layouts(now, cached, entry -> true, metric -> metric.equals("sala") ? "A" : null)));
        // With 2.xlf uncached and no criterion met, nothing is eligible and the default layout 1
        // is used.
        assertEquals(List.of(1L), ids(schedule.layouts(now, cached.and(name -> !name.equals("2.xlf")), entry -> true, metric -> "B")));
        // Every metric returns "chuva forte": the "contains" test on clima passes but sala's "eq"
        // fails, so layout 7 (priority 4) wins.
        assertEquals(List.of(7L), ids(schedule.layouts(now, cached, entry -> true, metric -> "chuva forte")));
        // A DOCTYPE declaring an external entity makes parsing fail with IOException.
        assertThrows(IOException.class, () -> ContentSchedule.parse("<!DOCTYPE schedule [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><schedule/>"));
    }

    @Test public void htmlPackageMountsAndRefusesEntriesOutsideIt() throws IOException {
        File workspace = temporary.newFolder("pacotes");
        // mount() unpacks the .htz package into the workspace and returns the folder holding its
        // index.html.
        File mounted = LocalWebContent.mount(Path.of(SAMPLE, "dependencies", "pacote.htz").toFile(), workspace);
        assertTrue(new File(mounted, "index.html").isFile());
        File evil = temporary.newFile("fora.htz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry name climbing out of the target folder must make mount() throw, and nothing
            // may be written beside the workspace.
            zip.putNextEntry(new ZipEntry("../fora.html"));
            zip.write("<p>fora</p>".getBytes());
        }
        assertThrows(IOException.class, () -> LocalWebContent.mount(evil, workspace));
        assertTrue(!new File(workspace.getParentFile(), "fora.html").exists());
    }

    @Test public void audioWidgetPlaysToItsEndAndIsRecorded() throws Exception {
        File generation = temporary.newFolder("audio");
        // A 44-byte WAV header followed by 8,000 data bytes: mono, 8-bit PCM at 8,000 Hz, which is
        // one second of sound.
        byte[] wav = new byte[44 + 8_000];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8_000).putInt(8_000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8_000);
        Files.write(new File(generation, "som.wav").toPath(), wav);
        // r1 holds a plain audio widget, and r2 a five-second text widget with looping background
        // audio at half volume.
        Files.writeString(new File(generation, "9.xlf").toPath(), "<layout><region id=\"r1\">"
                + "<media id=\"w1\" type=\"audio\"><options><uri>som.wav</uri></options></media></region>"
                + "<region id=\"r2\"><media id=\"w2\" type=\"text\" duration=\"5\"><raw><text>Com fundo</text></raw>"
                + "<audio><uri loop=\"1\" volume=\"50\">som.wav</uri></audio></media></region></layout>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        List<String> plays = new ArrayList<>();
        PlaybackEngine engine = new PlaybackEngine(activity, host, new EndpointPolicy(false), new PlaybackEngine.Observer() {
            @Override public void fault(String detail) { faults.add(detail); }
            @Override public void played(long layoutId, String widgetId, String type, long start, long end) {
                plays.add(layoutId + "/" + widgetId + "/" + type);
            }
        });
        // The default names the layout as "9" without ".xlf", and layout 9 is still expected to
        // play.
        engine.show(generation, "<schedule><default file=\"9\"/></schedule>");
        // The audio widget is reported as played with type "media" once it has played to its end.
        assertTrue(plays.toString(), PlayerHost.until(() -> plays.contains("9/w1/media"), Duration.ofSeconds(20)));
        assertTrue(faults.toString(), faults.isEmpty());
        engine.close();
    }

    @Test public void videoLayoutsDrawOnTheChosenSurface() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two layout resources give PlayerView a SurfaceView and a TextureView respectively.
        PlayerView surface = (PlayerView) activity.getLayoutInflater().inflate(R.layout.zaltania_video_surface, null);
        assertTrue(surface.getVideoSurfaceView() instanceof SurfaceView);
        PlayerView texture = (PlayerView) activity.getLayoutInflater().inflate(R.layout.zaltania_video_texture, null);
        assertTrue(texture.getVideoSurfaceView() instanceof TextureView);
    }

    /**
     * Flattens the four sample folders into one; the same file name in two folders would make
     * Files.copy throw FileAlreadyExistsException.
     */
    private File generation() throws IOException {
        File generation = temporary.newFolder("gen");
        for (String folder : new String[] {"layouts", "media", "dependencies", "widgets"}) {
            try (Stream<Path> files = Files.list(Path.of(SAMPLE, folder))) {
                for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, generation.toPath().resolve(file.getFileName()));
            }
        }
        return generation;
    }

    private static List<Long> ids(List<ContentSchedule.Entry> entries) {
        return entries.stream().map(ContentSchedule.Entry::layoutId).toList();
    }

    /**
     * Depth-first search that includes the starting view itself, returning matches in tree order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(find(group.getChildAt(index), type));
        }
        return found;
    }
}
