/*
 * Brings a configured app to the foreground through its launch intent. It returns false instead of
 * throwing when the package is blank, has no launch intent, or fails to start.
 */
package app.galvotec.machineadssync

import android.content.Context
import android.content.Intent

object MainAppController {
    fun bringMainAppToFront(context: Context, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        return runCatching {
            context.startActivity(launchIntent)
            true
        }.getOrElse { false }
    }
}
