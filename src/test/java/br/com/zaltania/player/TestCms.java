package br.com.zaltania.player;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import br.com.zaltania.stubs.cms.CmsStandIn;
import br.com.zaltania.stubs.device.AndroidKeyStoreStandIn;
import br.com.zaltania.stubs.device.PlayerHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A copy of the sample CMS folder served by the CMS stand-in on 127.0.0.1, and the player on it. */
final class TestCms implements AutoCloseable {
    static final String DISPLAY = "tela-recepcao";
    final File content;
    final File received;
    final CmsStandIn server;

    TestCms(File folder) throws IOException {
        AndroidKeyStoreStandIn.install();
        content = new File(folder, "cms");
        received = new File(folder, "received");
        Path source = Path.of("stubs/cms-content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = content.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
        server = new CmsStandIn(content, received, 0);
    }

    /** Saves the display's profile as the Configurações form would, for the given hardware key. */
    PlayerSettings.Profile configure(String hardwareKey, boolean startOnBoot, int bootDelay) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        return new PlayerSettings(context).save(new PlayerSettings.Profile(server.url(), "chave-demo", "Recepção",
                hardwareKey, true, startOnBoot, bootDelay, "landscape", 60, true, true, true));
    }

    ActivityController<PlayerActivity> start() {
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    void write(String name, String text) throws IOException {
        Files.writeString(new File(content, name).toPath(), text);
    }

    /** The texts the display shows now. */
    static String screen(Activity activity) {
        return PlayerHost.texts(activity.getWindow().getDecorView());
    }

    /** The texts of the status panel, opened with INFO and closed again. */
    static String status(Activity activity) {
        PlayerHost.key(activity, KeyEvent.KEYCODE_INFO);
        String text = screen(activity);
        PlayerHost.key(activity, KeyEvent.KEYCODE_ESCAPE);
        return text;
    }

    /** Whether a layout is on screen, as the status panel tells. */
    static boolean playing(Activity activity) {
        return !status(activity).contains("Layout em exibição  ·  —");
    }

    static boolean until(BooleanSupplier done) throws InterruptedException {
        return PlayerHost.until(done, Duration.ofSeconds(30));
    }

    /** Files the CMS received from the display for an operation, e.g. SubmitStats. */
    File[] received(String operation) {
        File[] files = received.listFiles((dir, name) -> name.contains("-" + operation + "-"));
        return files == null ? new File[0] : files;
    }

    @Override public void close() throws IOException {
        server.close();
    }
}
