/*
 * Immutable value pairing a restart policy string with applied and pruned counts and a changed
 * flag.
 */
package app.galvotec.machineadssync

data class SyncResult(
    val restartPolicy: String,
    val appliedCount: Int,
    val prunedCount: Int,
    val changed: Boolean,
)
