package app.galvotec.machineadssync

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/** Writes each file under dir/files and a manifest that lists it; returns the manifest's file: URL. */
fun writeManifest(dir: File, files: Map<String, String>): String {
    val entries = JSONArray()
    for ((path, text) in files) {
        File(dir, "files/$path").apply { parentFile!!.mkdirs() }.writeText(text)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        entries.put(JSONObject().put("path", path).put("url", "files/$path").put("sha256", sha256))
    }
    val manifest = File(dir, "manifest.json")
    manifest.writeText(JSONObject().put("restartPolicy", "relaunch").put("files", entries).toString())
    return manifest.toURI().toString()
}

/** Runs the main looper until done() holds, for work that a worker thread hands back to it. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** The text of MachineAdsSyncService's latest notification, or null before it posts one. */
fun syncNotificationText(): String? {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(manager).getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
