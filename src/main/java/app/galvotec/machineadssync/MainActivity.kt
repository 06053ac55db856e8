/*
 * Serves as the settings screen: it loads the stored sync settings into the input fields, saves
 * them when any button is pressed, and can run an immediate sync on a background thread. Every
 * button first goes through persistConfig, which validates the fields, writes them to SyncConfig
 * and reads them back, so later steps use the stored snapshot instead of raw field text. The
 * worker thread posts each log line and the final result back to the UI thread. That is where the
 * running flag is cleared, the button is re-enabled and, on success, the service is asked to
 * reschedule.
 */
package app.galvotec.machineadssync

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.galvotec.machineadssync.databinding.ActivityMainBinding
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set only by compareAndSet in startManualSync and cleared on the UI thread after the worker
     * ends, so repeated taps cannot start overlapping manual syncs.
     */
    private val manualSyncRunning = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The permission prompt is not awaited, so the fields below are filled whatever the user
        // answers.
        ensureStoragePermission()

        val config = SyncConfig.read(this)
        binding.manifestUrlInput.setText(config.manifestUrl)
        binding.targetRootInput.setText(config.targetRoot)
        binding.intervalMinutesInput.setText(config.intervalMinutes.toString())
        binding.bootEnabledCheckbox.isChecked = config.bootEnabled
        binding.mainAppPackageInput.setText(config.mainAppPackage)
        binding.logText.text = "Ready"

        binding.saveButton.setOnClickListener {
            // A null result means validation failed and persistConfig has already set the status
            // text, so the click simply ends.
            val saved = persistConfig() ?: return@setOnClickListener
            binding.statusText.text = "Saved"
            appendLog("Saved config. interval=${saved.intervalMinutes}m boot=${saved.bootEnabled}")
            MachineAdsSyncService.start(this)
        }

        binding.syncButton.setOnClickListener {
            val saved = persistConfig() ?: return@setOnClickListener
            startManualSync(saved)
        }

        binding.openMainAppButton.setOnClickListener {
            val saved = persistConfig() ?: return@setOnClickListener
            val opened = MainAppController.bringMainAppToFront(this, saved.mainAppPackage)
            binding.statusText.text = if (opened) "Main app opened" else "Could not open main app"
        }
    }

    /**
     * Returns null if the manifest URL or target root is blank, or if the interval is not a whole
     * number of at least 1. For example, "0" and "abc" are rejected, while " 5 " is accepted after
     * trimming. The package field may be left empty.
     */
    private fun persistConfig(): SyncConfig.Snapshot? {
        val manifestUrl = binding.manifestUrlInput.text?.toString()?.trim().orEmpty()
        val targetRoot = binding.targetRootInput.text?.toString()?.trim().orEmpty()
        val intervalRaw = binding.intervalMinutesInput.text?.toString()?.trim().orEmpty()
        val mainAppPackage = binding.mainAppPackageInput.text?.toString()?.trim().orEmpty()
        if (manifestUrl.isEmpty() || targetRoot.isEmpty()) {
            binding.statusText.text = "Manifest URL and target root are required"
            return null
        }
        val interval = intervalRaw.toIntOrNull()
        if (interval == null || interval < 1) {
            binding.statusText.text = "Interval must be >= 1 minute"
            return null
        }
        SyncConfig.write(
            this,
            manifestUrl,
            targetRoot,
            interval,
            binding.bootEnabledCheckbox.isChecked,
            mainAppPackage
        )
        // apply() updates the in-memory preferences at once, so this read returns the values just
        // written, including the clamped interval.
        return SyncConfig.read(this)
    }

    private fun startManualSync(config: SyncConfig.Snapshot) {
        // The atomic swap from false to true lets only one caller through. A tap while a sync is
        // running just reports it.
        if (!manualSyncRunning.compareAndSet(false, true)) {
            binding.statusText.text = "Sync already running"
            appendLog("Sync already running")
            return
        }
        binding.syncButton.isEnabled = false
        binding.statusText.text = "Syncing now"
        appendLog("Starting immediate sync for ${config.targetRoot}")

        Thread {
            // runCatching captures any exception from the sync, so the UI block below always runs
            // and resets the flag and the button.
            val result = runCatching {
                // The engine calls this callback on the worker thread, so each line is posted to
                // the UI thread before it touches the view.
                MachineAdsSyncEngine().sync(config.manifestUrl, config.targetRoot) { line -> runOnUiThread { appendLog(line) } }
            }

            runOnUiThread {
                // Reset before the result is examined, so a failed sync still allows the next
                // manual one.
                manualSyncRunning.set(false)
                binding.syncButton.isEnabled = true
                result.onSuccess { done ->
                    if (done.changed) {
                        // Reopening is attempted only when the sync reported changes; a "No
                        // changes" result leaves the foreground app alone.
                        val reopened = MainAppController.bringMainAppToFront(this, config.mainAppPackage)
                        appendLog("Main app reopen attempted=$reopened")
                    }
                    binding.statusText.text = if (done.changed) "Sync OK" else "No changes"
                    appendLog("Done. Applied ${done.appliedCount} changed files. Pruned ${done.prunedCount} stale files.")
                    // Rescheduling happens only after a successful sync. A failure leaves the
                    // service's existing schedule alone.
                    MachineAdsSyncService.start(this, MachineAdsSyncService.ACTION_RESCHEDULE)
                }.onFailure { th ->
                    binding.statusText.text = "Sync failed"
                    appendLog("ERROR ${th.javaClass.simpleName}: ${th.message}")
                }
            }
        }.start()
    }

    /**
     * Rebuilds the whole text on each call. Because "Ready" is not blank, the first log line is
     * added below it instead of replacing it.
     */
    fun appendLog(line: String) {
        val old = binding.logText.text?.toString().orEmpty()
        binding.logText.text = if (old.isBlank()) line else "$old\n$line"
    }

    private fun ensureStoragePermission() {
        // Storage permissions are requested only on API levels below 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 100)
        }
    }
}
