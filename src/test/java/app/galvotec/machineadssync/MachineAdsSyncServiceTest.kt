/*
 * Runs MachineAdsSyncService in Robolectric against manifests written to a temporary folder,
 * checking the notification it posts, the files it mirrors and when the main looper is due to run
 * the next sync.
 */
package app.galvotec.machineadssync

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MachineAdsSyncServiceTest {
    @get:Rule val temp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val root by lazy { File(temp.root, "root") }

    private fun start(manifestUrl: String, action: String) {
        // Interval 5 minutes with the boot flag set; each call rewrites the config before a fresh
        // service instance starts.
        SyncConfig.write(app, manifestUrl, root.path, 5, true, "")
        Robolectric.buildService(MachineAdsSyncService::class.java, Intent(action)).create().startCommand(0, 1)
    }

    @Test
    fun bootSyncRunsAfterTenSecondsThenEveryInterval() {
        start(writeManifest(temp.newFolder("server"), mapOf("a.mp4" to "video a", "b.mp4" to "video b")), MachineAdsSyncService.ACTION_BOOT_SYNC)
        assertEquals("Next sync in 10s", syncNotificationText())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { syncNotificationText()!!.startsWith("Synced") }
        // Two changes: both files downloaded into an empty root, none pruned.
        assertEquals("Synced 2 changes", syncNotificationText())
        assertEquals("video b", File(root, "b.mp4").readText())
        // The sync is scheduled again on the main looper exactly one interval later: 5 × 60,000 =
        // 300,000 ms after now.
        assertEquals(SystemClock.uptimeMillis() + 5 * 60_000L, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis())
    }

    @Test
    fun syncNowRunsAtOnceAndShowsFailure() {
        start(writeManifest(temp.newFolder("server"), mapOf("a.mp4" to "video a")), MachineAdsSyncService.ACTION_SYNC_NOW)
        idleUntil { syncNotificationText() == "Synced 1 changes" }
        assertTrue(File(root, "a.mp4").isFile)

        // Sync now needs no clock advance; this manifest does not exist, so the fetch throws and
        // the notification reports the failure.
        start(File(temp.root, "missing.json").toURI().toString(), MachineAdsSyncService.ACTION_SYNC_NOW)
        idleUntil { syncNotificationText()!!.startsWith("Sync failed: ") }
    }
}
