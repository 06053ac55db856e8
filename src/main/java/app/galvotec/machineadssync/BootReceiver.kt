/*
 * Starts the sync service with its boot action after the device boots or this app's package is
 * replaced, unless configuration turns boot start off.
 */
package app.galvotec.machineadssync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action becomes empty and matches neither case, so nothing happens.
        when (intent?.action.orEmpty()) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {
                val config = SyncConfig.read(context)
                if (!config.bootEnabled) return
                MachineAdsSyncService.start(context, MachineAdsSyncService.ACTION_BOOT_SYNC)
            }
        }
    }
}
