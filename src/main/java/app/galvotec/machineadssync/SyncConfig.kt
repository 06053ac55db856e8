/*
 * Stores the sync settings in one private SharedPreferences file and converts them to and from an
 * immutable Snapshot. read fills any key that was never written with the matching DEFAULT_
 * constant. Both read and write clamp the interval to at least one minute, so every Snapshot has
 * an interval of 1 or more.
 */
package app.galvotec.machineadssync

import android.content.Context

object SyncConfig {
    private const val PREFS = "machine_ads_sync"
    private const val KEY_MANIFEST_URL = "manifest_url"
    private const val KEY_TARGET_ROOT = "target_root"
    private const val KEY_INTERVAL_MINUTES = "interval_minutes"
    private const val KEY_BOOT_ENABLED = "boot_enabled"
    private const val KEY_MAIN_APP_PACKAGE = "main_app_package"

    const val DEFAULT_MANIFEST_URL = "https://ads-sync.example/api/machines/2601070188/ads-manifest"
    const val DEFAULT_TARGET_ROOT = "/sdcard/TcnFolder"
    const val DEFAULT_MAIN_APP_PACKAGE = "com.tcn.vending"
    const val DEFAULT_INTERVAL_MINUTES = 15
    const val DEFAULT_BOOT_ENABLED = true

    data class Snapshot(
        val manifestUrl: String,
        val targetRoot: String,
        val intervalMinutes: Int,
        val bootEnabled: Boolean,
        val mainAppPackage: String
    )

    fun read(context: Context): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * A key that was never stored yields its default; the ?: "" fallbacks apply only if
         * getString itself returns null. The interval is clamped, so a stored 0 or negative value
         * reads as 1.
         */
        return Snapshot(
            manifestUrl = prefs.getString(KEY_MANIFEST_URL, DEFAULT_MANIFEST_URL) ?: "",
            targetRoot = prefs.getString(KEY_TARGET_ROOT, DEFAULT_TARGET_ROOT) ?: "",
            intervalMinutes = prefs.getInt(KEY_INTERVAL_MINUTES, DEFAULT_INTERVAL_MINUTES).coerceAtLeast(1),
            bootEnabled = prefs.getBoolean(KEY_BOOT_ENABLED, DEFAULT_BOOT_ENABLED),
            mainAppPackage = prefs.getString(KEY_MAIN_APP_PACKAGE, DEFAULT_MAIN_APP_PACKAGE) ?: ""
        )
    }

    fun write(
        context: Context,
        manifestUrl: String,
        targetRoot: String,
        intervalMinutes: Int,
        bootEnabled: Boolean,
        mainAppPackage: String
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply() changes memory immediately and writes to disk in the background. The interval is
        // clamped here too, so passing 0 stores 1.
        prefs.edit()
            .putString(KEY_MANIFEST_URL, manifestUrl)
            .putString(KEY_TARGET_ROOT, targetRoot)
            .putInt(KEY_INTERVAL_MINUTES, intervalMinutes.coerceAtLeast(1))
            .putBoolean(KEY_BOOT_ENABLED, bootEnabled)
            .putString(KEY_MAIN_APP_PACKAGE, mainAppPackage)
            .apply()
    }
}
