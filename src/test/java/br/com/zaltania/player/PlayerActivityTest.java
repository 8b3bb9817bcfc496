/*
 * Checks PlayerActivity's own screens under Robolectric: the settings form and its validation
 * messages, the key-driven menu and panels, BootReceiver's delayed start and the screenshot the
 * CMS requests. Stored values are checked by reading them back through PlayerSettings.read. The
 * tests that need a CMS reuse TestCms and its default content, and AndroidKeyStoreStandIn.install
 * runs before every test.
 */
package br.com.zaltania.player;

import static br.com.zaltania.player.TestCms.DISPLAY;
import static br.com.zaltania.player.TestCms.screen;
import static br.com.zaltania.player.TestCms.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import br.com.zaltania.stubs.device.AndroidKeyStoreStandIn;
import br.com.zaltania.stubs.device.PlayerHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The display's own screens: setup, menu and panels, start on boot and the screenshot. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Before public void device() {
        AndroidKeyStoreStandIn.install();
    }

    @Test public void settingsShowTheFirstErrorThenSaveAndStartASession() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // With nothing saved, the activity opens on its setup prompt.
        assertTrue(screen(activity).contains("Informe os dados do CMS para começar."));
        PlayerHost.click(root, "Configurações");
        PlayerHost.type(root, "Chave do CMS", "chave-demo");
        // Each row changes one field of an otherwise valid form, and its message is the error that
        // form must show: a 5-second interval, plain HTTP, a host the network policy blocks, a URL
        // with a query, and a display id with a space, an accent and a '!'.
        String[][] invalid = {
            {"https://cms.invalid", "5", "tela", "Intervalo de coleta inválido."},
            {"http://cms.invalid", "60", "tela", "O destino exige HTTPS ou WSS. Ative HTTP apenas em ambiente controlado."},
            {"https://painel.signcdn.com", "60", "tela", "Destino bloqueado pela política de rede ZaltaNia."},
            {"https://cms.invalid/?a=1", "60", "tela", "Informe a URL base do CMS."},
            {"https://cms.invalid", "60", "tela recepção!", "Use até 64 letras, números ou os caracteres . _ : - na identificação do display."},
        };
        for (String[] row : invalid) {
            PlayerHost.type(root, "URL do CMS", row[0]);
            PlayerHost.type(root, "Intervalo de coleta local (segundos)", row[1]);
            PlayerHost.type(root, "Identificação do display", row[2]);
            PlayerHost.click(root, "Salvar");
            assertTrue(row[3], screen(activity).contains(row[3]));
        }
        // No rejected row may have stored anything.
        assertTrue(new PlayerSettings(activity).read().cmsUrl().isEmpty());

        // The saved URL loses its trailing slash and the xmds.php segment, as the assertion below
        // shows; an empty display id does not stop the save.
        PlayerHost.type(root, "URL do CMS", "https://cms.invalid/painel/xmds.php/");
        PlayerHost.type(root, "Identificação do display", "");
        PlayerHost.click(root, "Orientação · Paisagem");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the orientation dialog is portrait, which both the profile and the activity's
        // requested orientation must reflect.
        shadowOf(dialog).clickOnItem(1);
        PlayerHost.click(root, "Salvar");
        PlayerSettings.Profile saved = new PlayerSettings(activity).read();
        assertEquals("https://cms.invalid/painel", saved.cmsUrl());
        // A hardware key is generated on save: 40 lowercase hexadecimal digits.
        assertTrue(saved.hardwareKey(), saved.hardwareKey().matches("[0-9a-f]{40}"));
        assertEquals("portrait", saved.orientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(screen(activity), screen(activity).contains("Reprodução"));
    }

    @Test public void keysOpenAndCloseTheMenuAndPanels() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        PlayerHost.key(activity, KeyEvent.KEYCODE_MENU);
        // The menu is recognised by its Ocultar entry.
        assertTrue(screen(activity).contains("Ocultar"));
        PlayerHost.click(root, "Sobre");
        assertTrue(screen(activity).contains("Versão  ·  1.0.0\nPacote  ·  br.com.zaltania.player"));
        // The first back press closes the Sobre panel.
        activity.onBackPressed();
        PlayerHost.idle();
        assertTrue(!screen(activity).contains("Pacote"));
        activity.onBackPressed();
        PlayerHost.idle();
        PlayerHost.click(root, "Ocultar");
        assertTrue(!screen(activity).contains("Ocultar"));
        PlayerHost.key(activity, KeyEvent.KEYCODE_INFO);
        assertTrue(screen(activity).contains("Conexão e registro"));
        PlayerHost.key(activity, KeyEvent.KEYCODE_ESCAPE);
        assertTrue(!screen(activity).contains("Conexão e registro"));

        PlayerHost.key(activity, KeyEvent.KEYCODE_MENU);
        PlayerHost.click(root, "Sistema");
        // The first tap on Sistema starts the Android settings intent; after
        // checkActivities(true), Robolectric fails any start that no activity resolves, so the
        // second tap must show the unavailable toast.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        PlayerHost.key(activity, KeyEvent.KEYCODE_MENU);
        PlayerHost.click(root, "Sistema");
        assertEquals("Configurações do Android indisponíveis.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void bootOpensTheConfiguredPlayerAfterItsDelay() throws Exception {
        var application = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without a saved configuration the boot broadcast starts nothing.
        assertNull(shadowOf(application).getNextStartedActivity());
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            cms.configure(DISPLAY, false, 0);
            new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // A configuration made with false as the second argument also starts nothing; with
            // true and 300, the start intent carries START_DELAY 300.
            assertNull(shadowOf(application).getNextStartedActivity());
            PlayerSettings.Profile profile = cms.configure(DISPLAY, true, 300);
            new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
            Intent started = shadowOf(application).getNextStartedActivity();
            assertEquals(300, started.getIntExtra(BootReceiver.START_DELAY, -1));
            PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                    started.putExtra(BootReceiver.START_DELAY, 900)).setup().get();
            // The extra was overwritten with 900, yet the screen announces 300, so the wait shown
            // does not follow the intent's extra.
            assertTrue(screen(activity).contains("O player iniciará em 300 segundos."));
            PlayerHost.step(java.time.Duration.ofSeconds(1));
            // After one stepped second the main looper is run 300 seconds forward to reach the
            // delayed start.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(300));
            assertTrue(until(() -> screen(activity).contains("Promoções da semana")));
            // Starting from boot must leave the saved profile unchanged.
            assertEquals(profile, new PlayerSettings(activity).read());
        }
    }

    /**
     * NATIVE graphics gives real bitmaps, so the JPEG can be encoded and decoded; the qualifiers
     * give a 2560 by 1440 landscape screen at mdpi.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w2560dp-h1440dp-land-mdpi")
    public void requestedScreenshotIsSentAsAScaledJpeg() throws Exception {
        try (TestCms cms = new TestCms(temporary.newFolder())) {
            // Turning screenShotRequested on in the CMS's settings is what asks the display for a
            // screenshot.
            cms.write("settings.properties", Files.readString(new File(cms.content, "settings.properties").toPath())
                    .replace("screenShotRequested=0", "screenShotRequested=1"));
            cms.configure(DISPLAY, false, 0);
            Robolectric.buildActivity(PlayerActivity.class).setup();
            assertTrue(until(() -> cms.received("screenshot").length > 0));
            byte[] jpeg = Files.readAllBytes(cms.received("screenshot")[0].toPath());
            // FF D8 is the JPEG start-of-image marker.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // The 2560 by 1440 screen arrives scaled by 0.75, to 1920 by 1080.
            assertEquals(1920, image.getWidth());
            assertEquals(1080, image.getHeight());
        }
    }
}
