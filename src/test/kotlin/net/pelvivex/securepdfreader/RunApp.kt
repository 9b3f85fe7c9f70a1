/*
 * Waits for the first page when a PDF is given, then draws the main window and every other window
 * the process has open into one bitmap, and writes it out as a PNG. The activity comes from an
 * ActivityScenarioRule built with a chosen intent, so the launch can be either ACTION_MAIN or
 * ACTION_VIEW.
 */
package net.pelvivex.securepdfreader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs MainActivity under Robolectric, which stands in for Android, and writes a PNG of
 * its window, dialogs included. `mvn -B test -Dtest=RunApp [-Dpdf=file.pdf]`; with a PDF, it is
 * handed in as another app would, through ACTION_VIEW. Its name matches no test include.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    /**
     * Null when no pdf property is set, which gives a plain ACTION_MAIN start.
     */
    private val pdf = System.getProperty("pdf")?.let { File(it).absoluteFile }

    @get:Rule
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(if (pdf == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW)
                .setClassName("net.pelvivex.securepdfreader", MainActivity::class.java.name)
                .setData(pdf?.let { Uri.fromFile(it) })
        )
    ) { scenarioRule ->
        var activity: MainActivity? = null
        // onActivity runs its block on the main thread before returning, so activity is set by the
        // time it is read.
        scenarioRule.scenario.onActivity { activity = it }
        activity!!
    }

    @Test
    fun run() {
        if (pdf != null) {
            // Only a handed-in PDF has a page to wait for; without one, the picker is shown at
            // once.
            rule.waitUntil(10_000) { rule.activity.currentViewModel?.currentPageBitmap?.value != null }
        }
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        root.draw(canvas)
        // Dialogs are windows of their own.
        val globalClass = Class.forName("android.view.WindowManagerGlobal")
        // WindowManagerGlobal and its list of root views are hidden platform members, so they are
        // reached by reflection.
        val global = globalClass.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = globalClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // The list is copied before drawing. The main window is skipped because it is already
        // drawn, and every other view is drawn at its own screen position.
        for (view in views.toList()) if (view !== root) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory, and missing parent folders are created.
        val file = File("target/app-run/screen.png").absoluteFile.apply { parentFile.mkdirs() }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("APP screenshot $file")
    }
}
