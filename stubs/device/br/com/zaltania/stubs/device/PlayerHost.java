package br.com.zaltania.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start: stands in for Android starting the player, with Robolectric as the host. It installs
 * the device stand-ins, starts the real PlayerActivity and runs the main looper in step with real
 * time. The user's part comes as options (-Dplayer.cms, .key, .name, .id, .http, .boot, .delay,
 * .seconds, .png): the CMS settings are typed into the Configurações form and Salvar is pressed.
 * With player.boot the device then restarts: BOOT_COMPLETED goes to BootReceiver and the activity
 * it asked for is started. At the end it writes a PNG of the window and prints the home message and
 * the status panel. Run it with: mvn -q test -Dtest=PlayerHost -Dplayer.cms=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerHost {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        Class<? extends Activity> player = Class.forName("br.com.zaltania.player.PlayerActivity").asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(player).setup();
        Activity activity = controller.get();
        if (System.getProperty("player.cms") != null) {
            configure(activity, System.getProperty("player.cms"), System.getProperty("player.key", ""),
                    System.getProperty("player.name", "ZaltaNia Player"), System.getProperty("player.id", ""),
                    Boolean.getBoolean("player.http"), Boolean.getBoolean("player.boot"),
                    System.getProperty("player.delay", "0"));
        }
        if (Boolean.getBoolean("player.boot")) activity = reboot(controller);
        step(Duration.ofSeconds(Integer.getInteger("player.seconds", 30)));
        File png = new File(System.getProperty("player.png", "target/player.png"));
        write(activity, png);
        System.out.println("Tela: " + png.getAbsolutePath());
        System.out.println("== Início ==\n" + texts(activity.getWindow().getDecorView()));
        key(activity, KeyEvent.KEYCODE_INFO);
        step(Duration.ofSeconds(1));
        System.out.println("== Status ==\n" + texts(activity.getWindow().getDecorView()));
    }

    /** Finishes the activity, sends BOOT_COMPLETED and starts what BootReceiver asked for. */
    public static Activity reboot(ActivityController<? extends Activity> controller) throws Exception {
        Class<?> receiver = Class.forName("br.com.zaltania.player.BootReceiver");
        Activity activity = controller.get();
        controller.pause().stop().destroy();
        var application = RuntimeEnvironment.getApplication();
        shadowOf(application).clearNextStartedActivities();
        ((android.content.BroadcastReceiver) receiver.getDeclaredConstructor().newInstance())
                .onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(application).getNextStartedActivity();
        if (started == null) {
            System.out.println("BootReceiver não abriu o player.");
            return activity;
        }
        Activity booted = Robolectric.buildActivity(activity.getClass(), started).setup().get();
        System.out.println("== Ao ligar ==\n" + texts(booted.getWindow().getDecorView()));
        return booted;
    }

    /** Types the CMS settings into the Configurações form, as a user would, and presses Salvar. */
    public static void configure(Activity activity, String cms, String key, String name, String id,
                                 boolean http, boolean boot, String delay) {
        View root = activity.getWindow().getDecorView();
        click(root, "Configurações");
        type(root, "URL do CMS", cms);
        type(root, "Chave do CMS", key);
        type(root, "Nome do display", name);
        type(root, "Identificação do display", id);
        type(root, "Atraso ao ligar (segundos)", delay);
        check(root, "Permitir HTTP e WS", http);
        check(root, "Abrir ao ligar o dispositivo", boot);
        click(root, "Salvar");
        idle();
    }

    /** Runs the main looper in step with real time: posts run and the clock advances. */
    public static void step(Duration duration) throws InterruptedException {
        until(() -> false, duration);
    }

    public static boolean until(BooleanSupplier done, Duration limit) throws InterruptedException {
        // A frame every 40 ms of the clock, so drawing keeps up with real time.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(40));
        long end = System.nanoTime() + limit.toNanos();
        while (System.nanoTime() < end) {
            idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();
        return done.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new IllegalStateException("Sem controle: " + label);
        view.performClick();
        idle();
    }

    public static void type(View root, String label, String value) {
        ((EditText) find(root, label)).setText(value);
    }

    public static void check(View root, String label, boolean checked) {
        ((CheckBox) find(root, label)).setChecked(checked);
    }

    /** The shown view whose text or description is the label. */
    public static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView text && !(view instanceof EditText) && label.contentEquals(text.getText())) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View found = find(group.getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of every shown TextView, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (!view.isShown()) return "";
        if (view instanceof TextView text && !(view instanceof EditText) && text.length() > 0) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) out.append(texts(group.getChildAt(index)));
        }
        return out.toString();
    }

    public static void write(Activity activity, File png) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
