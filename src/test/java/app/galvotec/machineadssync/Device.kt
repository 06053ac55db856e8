/*
 * Drives the app by hand through system properties rather than assertions. It may register a
 * launchable activity for another package, launches MainActivity through the app's own launch
 * intent, fills the fields and checkbox, and taps buttons in order, waiting after each. With
 * boot=true it replays a boot and runs whichever service that started past its first sync. It then
 * prints what the screen and notification show and renders the window to a PNG.
 */
package app.galvotec.machineadssync

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The device's part, for trying the app by hand (README): launches MainActivity, types each field
 * given as -D<view id>=value, taps -Dtap=<button ids>, boots with -Dboot=true, then prints the
 * screen's texts and the notification and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        System.getProperty("installed")?.let { name ->
            val main = ComponentName(name, "$name.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

        for (name in listOf("manifestUrlInput", "targetRootInput", "intervalMinutesInput", "mainAppPackageInput")) {
            System.getProperty(name)?.let { activity.view<EditText>(id(name)).setText(it) }
        }
        // toBoolean is true only for true in any letter case, so any other value unchecks the box.
        System.getProperty("bootEnabledCheckbox")?.let { activity.view<CheckBox>(id("bootEnabledCheckbox")).isChecked = it.toBoolean() }
        for (name in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            val button = activity.view<Button>(id(name))
            button.performClick()
            // Waits until the tapped button is enabled again; idleUntil fails after 10 seconds.
            idleUntil { button.isEnabled }
        }

        if (System.getProperty("boot") == "true") {
            // Cleared so the next started service is the boot's, not one that a tapped Save
            // started.
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            looper.idle()
            shadowOf(app).nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val service = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(service, intent).create().startCommand(0, 1)
                // Eleven seconds passes the 10 second boot delay that MachineAdsSyncServiceTest
                // expects before the first sync.
                looper.idleFor(Duration.ofSeconds(11))
                // Waits for the notification to leave its countdown text, that is for the sync's
                // outcome; the !! throws if nothing was posted.
                idleUntil { !syncNotificationText()!!.startsWith("Next sync") }
            }
        }

        // Drains every started activity, such as a main app opened by a tap; the break in the
        // elvis ends the loop once none is left.
        while (true) println("Started: ${shadowOf(app).nextStartedActivity?.component ?: break}")
        println("Status: ${activity.view<TextView>(R.id.statusText).text}")
        println("Log:\n${activity.view<TextView>(R.id.logText).text}")
        println("Notification: ${syncNotificationText()}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if the
        // target folder does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
