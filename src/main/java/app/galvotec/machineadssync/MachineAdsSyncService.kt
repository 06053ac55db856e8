/*
 * Runs a foreground service that syncs content on a main-thread timer and shows its state in one
 * ongoing notification. Start actions either sync at once, schedule a first tick after a short
 * delay, or reschedule using the configured interval, and each periodic tick syncs and then queues
 * the next one. An atomic flag allows only one sync at a time, and each sync runs on its own
 * worker thread. When files change, the configured main app package is handed to
 * MainAppController.
 */
package app.galvotec.machineadssync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean

class MachineAdsSyncService : Service() {
    /**
     * Ticks fire on the main thread, so the runnable only starts a worker and reschedules.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared between the main thread and the worker; true while a sync is in flight.
     */
    private val syncRunning = AtomicBoolean(false)

    // Runs a sync, then queues the next one after the configured interval.
    private val periodicRunnable = object : Runnable {
        override fun run() {
            runSync("periodic")
            // The next tick is queued when the worker starts, not when it ends; a tick that lands
            // during a long sync only updates the notification.
            scheduleNextTick()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must enter the foreground promptly, because start() uses startForegroundService on
        // Android O and later.
        startForeground(NOTIFICATION_ID, buildNotification("Idle"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings a null intent, which falls to the default branch like boot.
        when (intent?.action) {
            // A manual sync leaves any queued tick in place.
            ACTION_SYNC_NOW -> runSync("manual")
            ACTION_BOOT_SYNC -> scheduleInitialTick(INITIAL_DELAY_MS)
            ACTION_RESCHEDULE -> scheduleNextTick()
            else -> scheduleInitialTick(INITIAL_DELAY_MS)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Drops queued ticks so none fire after destruction; a worker already running keeps going.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun scheduleInitialTick(delayMs: Long) {
        // Removing first keeps at most one pending tick, so repeated starts don't stack timers.
        handler.removeCallbacks(periodicRunnable)
        handler.postDelayed(periodicRunnable, delayMs)
        // Integer division: 10,000 ms shows as "10s".
        updateNotification("Next sync in ${delayMs / 1000}s")
    }

    private fun scheduleNextTick() {
        val config = SyncConfig.read(this)
        // Zero or negative becomes 1 minute; 15 gives 15 × 60,000 = 900,000 ms.
        val intervalMinutes = config.intervalMinutes.coerceAtLeast(1)
        val delayMs = intervalMinutes * 60_000L
        handler.removeCallbacks(periodicRunnable)
        handler.postDelayed(periodicRunnable, delayMs)
        updateNotification("Next sync in ${intervalMinutes}m")
    }

    private fun runSync(reason: String) {
        // Only the caller that flips false to true goes on, so overlapping requests never sync
        // twice.
        if (!syncRunning.compareAndSet(false, true)) {
            updateNotification("Sync already running")
            return
        }

        // The config snapshot is taken here, before the worker starts.
        val config = SyncConfig.read(this)
        updateNotification("Syncing ($reason)")

        // The sync itself runs off the main thread; the running flag is released when it ends.
        Thread {
            // Any exception from the engine becomes a failed result instead of ending the worker.
            val result = runCatching {
                MachineAdsSyncEngine().sync(config.manifestUrl, config.targetRoot) { msg ->
                    Log.i(TAG, msg)
                }
            }

            if (result.isSuccess) {
                val syncResult = result.getOrThrow()
                if (syncResult.changed) {
                    Log.i(TAG, "Sync changed files. restartPolicy=${syncResult.restartPolicy}")
                    // The controller's result is only logged.
                    val relaunched = MainAppController.bringMainAppToFront(this, config.mainAppPackage)
                    Log.i(TAG, "Main app relaunch attempted=$relaunched")
                }
                updateNotification(
                    if (syncResult.changed) {
                        "Synced ${syncResult.appliedCount} changes"
                    } else {
                        "No changes"
                    }
                )
            }

            result.exceptionOrNull()?.let {
                Log.e(TAG, "Sync failed", it)
                updateNotification("Sync failed: ${it.message ?: "unknown"}")
            }

            // Reached after success or failure; if it were skipped, no later sync could start.
            syncRunning.set(false)
        }.start()
    }

    private fun buildNotification(text: String): Notification {
        // Recreating an existing channel with the same ID is allowed, so calling this on every
        // build is harmless.
        ensureChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Galvotec sync")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Same ID as startForeground, so each update replaces the foreground notification.
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Galvotec sync",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "MachineAdsSyncService"
        private const val CHANNEL_ID = "galvotec_machine_sync"
        private const val NOTIFICATION_ID = 1001
        private const val INITIAL_DELAY_MS = 10_000L

        const val ACTION_SYNC_NOW = "app.galvotec.machineadssync.action.SYNC_NOW"
        const val ACTION_BOOT_SYNC = "app.galvotec.machineadssync.action.BOOT_SYNC"
        const val ACTION_RESCHEDULE = "app.galvotec.machineadssync.action.RESCHEDULE"

        /**
         * A null action takes the default branch and schedules a first tick.
         */
        fun start(context: Context, action: String? = null) {
            val intent = Intent(context, MachineAdsSyncService::class.java).apply {
                this.action = action
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
