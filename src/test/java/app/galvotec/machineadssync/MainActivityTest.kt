/*
 * Exercises MainActivity in Robolectric: default field values, saving and validating the config,
 * syncing through the button against file: manifests in a temporary folder, and opening another
 * app's launcher activity. Each sync waits on the main looper until the button is enabled again.
 * Stored preferences are read back directly to prove that rejected saves wrote nothing.
 */
package app.galvotec.machineadssync

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * JUnit builds a new test instance per test, so each test gets its own freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun field(id: Int) = activity.view<EditText>(id)
    private fun text(id: Int) = activity.view<TextView>(id).text.toString()
    /**
     * Read by name so a test can check that nothing at all was stored.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("machine_ads_sync", Context.MODE_PRIVATE)

    private fun fill(manifestUrl: String, targetRoot: String, interval: String = "15", mainApp: String = "com.tcn.vending") {
        field(R.id.manifestUrlInput).setText(manifestUrl)
        field(R.id.targetRootInput).setText(targetRoot)
        field(R.id.intervalMinutesInput).setText(interval)
        field(R.id.mainAppPackageInput).setText(mainApp)
    }

    private fun syncNow() {
        val button = activity.view<Button>(R.id.syncButton)
        button.performClick()
        // The test takes the button being enabled again as the sign that the sync's result has
        // reached the screen.
        idleUntil { button.isEnabled }
    }

    @Test
    fun screenShowsDefaultsUnderItsActionBar() {
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(SyncConfig.DEFAULT_MANIFEST_URL, text(R.id.manifestUrlInput))
        assertEquals(SyncConfig.DEFAULT_TARGET_ROOT, text(R.id.targetRootInput))
        assertEquals("15", text(R.id.intervalMinutesInput))
        assertEquals(SyncConfig.DEFAULT_MAIN_APP_PACKAGE, text(R.id.mainAppPackageInput))
        assertTrue(activity.view<CheckBox>(R.id.bootEnabledCheckbox).isChecked)
        assertEquals("Ready", text(R.id.logText))
    }

    @Test
    fun saveStoresConfigShowsItAgainAndStartsService() {
        fill("http://sync.test/m", "/data/ads", "5", "com.example.vending")
        activity.view<CheckBox>(R.id.bootEnabledCheckbox).isChecked = false
        activity.view<Button>(R.id.saveButton).performClick()

        assertEquals("Saved", text(R.id.statusText))
        // Save starts the service even though boot sync was just turned off.
        assertEquals(MachineAdsSyncService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // A second activity reads the stored values back, proving they were persisted rather than
        // only kept in the views.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("http://sync.test/m", again.view<EditText>(R.id.manifestUrlInput).text.toString())
        assertEquals("5", again.view<EditText>(R.id.intervalMinutesInput).text.toString())
        assertEquals("com.example.vending", again.view<EditText>(R.id.mainAppPackageInput).text.toString())
        assertFalse(again.view<CheckBox>(R.id.bootEnabledCheckbox).isChecked)
    }

    @Test
    fun saveRejectsMissingUrlAndBadIntervalAndStoresNothing() {
        fill("", "/data/ads")
        activity.view<Button>(R.id.saveButton).performClick()
        assertEquals("Manifest URL and target root are required", text(R.id.statusText))

        fill("http://sync.test/m", "/data/ads", "0")
        activity.view<Button>(R.id.saveButton).performClick()
        // The URL is now present, so this message comes from the interval check; 0 is below the 1
        // minute floor.
        assertEquals("Interval must be >= 1 minute", text(R.id.statusText))

        assertTrue(prefs().all.isEmpty())
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun syncNowMirrorsManifestThenFetchesNothingAgain() {
        val server = temp.newFolder("server")
        val url = writeManifest(server, mapOf("ads/a.mp4" to "video a", "b.png" to "image b"))
        val root = File(temp.root, "root")
        // A file the manifest does not list, nested under old, which the sync must delete.
        File(root, "old/stale.mp4").apply { parentFile!!.mkdirs() }.writeText("stale")
        fill(url, root.path)

        syncNow()
        assertEquals("Sync OK", text(R.id.statusText))
        // Two downloaded entries plus one removed stale file are the three changes this summary
        // reports.
        assertTrue(text(R.id.logText).endsWith("Done. Applied 2 changed files. Pruned 1 stale files."))
        assertEquals("video a", File(root, "ads/a.mp4").readText())
        assertEquals("image b", File(root, "b.png").readText())
        // Only files are listed, so the now empty old folder is not checked.
        assertEquals(listOf("a.mp4", "b.png"), root.walkTopDown().filter { it.isFile }.map { it.name }.sorted().toList())

        // Files already up to date are not fetched again, so removing them from the server changes nothing.
        File(server, "files").deleteRecursively()
        // Both local copies match their manifest hashes and nothing is unlisted, so nothing is
        // fetched or pruned.
        syncNow()
        assertEquals("No changes", text(R.id.statusText))
        assertEquals("video a", File(root, "ads/a.mp4").readText())
    }

    @Test
    fun failedSyncShowsErrorAndPrunesNothing() {
        val server = temp.newFolder("server")
        val url = writeManifest(server, mapOf("a.mp4" to "video a", "b.mp4" to "video b"))
        // The manifest still holds the hash of video b, so the download of b.mp4 fails its check
        // after a.mp4, which comes first in the map, was applied.
        File(server, "files/b.mp4").writeText("tampered")
        val root = temp.newFolder("root")
        File(root, "stale.mp4").writeText("stale")
        fill(url, root.path)

        syncNow()
        assertEquals("Sync failed", text(R.id.statusText))
        assertTrue(text(R.id.logText).endsWith("ERROR IOException: Checksum mismatch for b.mp4"))
        // A failed sync stops before the prune step, so the stale file survives.
        assertTrue(File(root, "stale.mp4").exists())
        // The engine deletes the .part download on a checksum mismatch and never moves it into
        // place.
        assertFalse(File(root, "b.mp4").exists() || File(root, "b.mp4.part").exists())

        fill(File(server, "missing.json").toURI().toString(), root.path)
        syncNow()
        assertEquals("Sync failed", text(R.id.statusText))
        // Opening a file: URL to a missing manifest throws FileNotFoundException, which ends up as
        // the log's last line.
        assertTrue(text(R.id.logText).substringAfterLast('\n').startsWith("ERROR FileNotFoundException"))
    }

    @Test
    fun openMainAppStartsInstalledPackageOnly() {
        val vending = ComponentName("com.example.vending", "com.example.vending.Main")
        val packages = shadowOf(activity.packageManager)
        packages.addActivityIfNotPresent(vending)
        // A MAIN/LAUNCHER filter lets the package manager give a launch intent for this package.
        packages.addIntentFilterForActivity(vending, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        fill("http://sync.test/m", "/data/ads", mainApp = "com.example.vending")
        activity.view<Button>(R.id.openMainAppButton).performClick()
        assertEquals("Main app opened", text(R.id.statusText))
        assertEquals(vending, shadowOf(activity).nextStartedActivity.component)

        fill("http://sync.test/m", "/data/ads", mainApp = "com.example.absent")
        activity.view<Button>(R.id.openMainAppButton).performClick()
        // Nothing is registered for this package in the shadow package manager, so it cannot be
        // resolved and opening fails.
        assertEquals("Could not open main app", text(R.id.statusText))
    }
}
