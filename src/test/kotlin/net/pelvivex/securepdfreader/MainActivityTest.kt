/*
 * Robolectric tests of how the activity starts. A plain launch must show the file picker, and a
 * PDF handed in through ACTION_VIEW must open at once. The empty compose rule lets each test start
 * the activity itself through ActivityScenario, with its own intent.
 */
package net.pelvivex.securepdfreader

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsThePicker() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Open PDF").assertIsDisplayed()
    }

    @Test
    fun pdfHandedInByAnotherAppOpensAtOnce() {
        val pdf = writePdf(PDRectangle.LETTER, PDRectangle.A5, PDRectangle.A6)
        // A file uri plus the explicit class name reaches MainActivity the way another app's view
        // request would.
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))
            .setClassName("net.pelvivex.securepdfreader", MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent)
        // Waiting for the page itself lets the render finish inside the test: a state write from
        // its background thread after the test's last idle would leave later tests never idle.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("PDF Page")).fetchSemanticsNodes().isNotEmpty() }
        // A three-page document must show the first page's counter, and the picker must be gone.
        rule.onNodeWithText("1 / 3").assertIsDisplayed()
        rule.onNodeWithText("Open PDF").assertDoesNotExist()
    }
}
