package app.taldefen.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.taldefen.data.SettingsStore

/** Starts the tunnel after boot when the user opted in. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!SettingsStore.readStartOnBoot(context)) return
        SettingsStore.initialize(context)
        FlowVpnService.start(context)
    }
}
