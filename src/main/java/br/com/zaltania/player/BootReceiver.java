/*
 * Opens the player activity after the device finishes booting, but only when the saved settings
 * mark the player as configured and allow start on boot. The saved boot delay is passed along as
 * an extra.
 */
package br.com.zaltania.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    static final String START_DELAY = "br.com.zaltania.player.BOOT_DELAY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        var profile = new PlayerSettings(context).read();
        if (!profile.configured() || !profile.startOnBoot()) return;
        try {
            // NEW_TASK is needed because a receiver's context has no activity task to start into.
            context.startActivity(new Intent(context, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(START_DELAY, profile.bootDelaySeconds()));
        } catch (RuntimeException ignored) {
            Log.w("ZaltaNia", "A política de inicialização do dispositivo restringiu a abertura do player.");
        }
    }
}
