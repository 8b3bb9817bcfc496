package br.com.zaltania.player;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.zaltania.stubs.device.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Before public void device() { AndroidKeyStoreStandIn.install(); }

    @Test public void homeScreenAsksForTheCms() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        String text = texts(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("Conectar o display"));
        assertTrue(text, text.contains("Informe os dados do CMS para começar."));
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView text && view.isShown()) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        return out.toString();
    }
}
