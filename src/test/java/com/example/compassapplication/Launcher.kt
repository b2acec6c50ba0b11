package com.example.compassapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (no job's test): opens a launcher entry of the manifest through its launcher Intent, as
 * Android's launcher does, follows the screens it opens, lets the main looper run, prints the screen
 * that shows and the texts of its visible views, and writes a PNG of it under target/.
 * Run: mvn -B test -Dtest=Launcher [-Dlaunch=SplashActivity|QiblaCompassActivity|...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Launcher {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val name = System.getProperty("launch")?.takeIf { it.isNotEmpty() } ?: "SplashActivity"
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo }.firstOrNull { it.name.endsWith(".$name") }
            ?: error("no launcher entry $name")
        var intent: Intent? = Intent(launcher).setClassName(context, entry.name)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
            started.filter { it.component == null }.forEach { println("Asked for: ${it.action}") }
            intent = started.firstOrNull { it.component != null }
        }
        val root = activity!!.window.decorView
        println("Showing: ${activity.javaClass.simpleName}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap)) // starts the fade-in animations; the picture is taken once they end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        endAnimations(root) // the host's picture does not advance them; a device's frames have ended them by now
        root.draw(Canvas(bitmap))
        val png = File("target/launch-$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }

    private fun endAnimations(view: View) {
        view.clearAnimation()
        if (view is ViewGroup) for (i in 0 until view.childCount) endAnimations(view.getChildAt(i))
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
