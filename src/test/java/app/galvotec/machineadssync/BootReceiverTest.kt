/*
 * Robolectric checks of the boot receiver: a BOOT_COMPLETED broadcast must start
 * MachineAdsSyncService with ACTION_BOOT_SYNC under the default stored config, and must start
 * nothing once the config is written with its boot flag false.
 */
package app.galvotec.machineadssync

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts reach receivers through the main looper, so without idling it no service
        // would have started yet.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsBootSyncWhenEnabled() {
        boot()
        val started = shadowOf(app).nextStartedService
        assertEquals(MachineAdsSyncService::class.java.name, started.component!!.className)
        assertEquals(MachineAdsSyncService.ACTION_BOOT_SYNC, started.action)
    }

    @Test
    fun nothingStartsWhenDisabledOrForAnotherAction() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // A null intent must be ignored without throwing.
        BootReceiver().onReceive(app, null)
        SyncConfig.write(app, "http://sync.test/m", "/data/ads", 15, false, "")
        boot()
        assertNull(shadowOf(app).nextStartedService)
    }
}
