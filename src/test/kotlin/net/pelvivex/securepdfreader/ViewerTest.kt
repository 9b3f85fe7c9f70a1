/*
 * Robolectric UI tests for MainActivity. Each test builds a PDF from a list of page sizes and
 * opens it through the document picker. It then checks the page counter, the bitmap held by the
 * activity's current view model, header paging, and where a text note lands after zoom and pan.
 * The tests read state through viewModel. Page changes are confirmed by polling the view model
 * with waitUntil before the UI is asserted.
 */
package net.pelvivex.securepdfreader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so it looks up the activity's current view model on every use rather than
     * keeping the first one. The !! fails the test at once if there is none.
     */
    private val viewModel get() = rule.activity.currentViewModel!!

    @Test
    fun pickingAPdfShowsItsFirstPage() {
        rule.openThroughPicker(writePdf(PDRectangle.LETTER, PDRectangle.A5, PDRectangle.A6))
        rule.onNodeWithText("1 / 3").assertIsDisplayed()
        val page = viewModel.currentPageBitmap.value!!
        // PDRectangle.LETTER is 612 points wide, so the first page must have been rendered at
        // twice its point width: 1224 pixels.
        assertEquals(612 * 2, page.width)
        val pixels = IntArray(page.width * page.height)
        page.getPixels(pixels, 0, page.width, 0, 0, page.width, page.height)
        // This passes only if some pixel is exactly opaque black, so a render that stays blank
        // white fails.
        assertTrue("page has ink", pixels.any { it == android.graphics.Color.BLACK })
    }

    @Test
    fun cancellingThePickerLeavesIt() {
        rule.onNodeWithText("Open PDF").performClick()
        // Answering the open request with null stands for the user backing out of the picker. The
        // Open PDF button must still be there afterwards.
        answerRequest(rule.activity, null)
        rule.waitForIdle()
        rule.onNodeWithText("Open PDF").assertIsDisplayed()
    }

    @Test
    fun headerArrowsPageThrough() {
        rule.openThroughPicker(writePdf(PDRectangle.LETTER, PDRectangle.A5, PDRectangle.A6))
        // On page 1 of 3 there is nothing before, so Previous is disabled while Next works.
        rule.onNodeWithContentDescription("Previous Page").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Next Page").performClick()
        rule.waitUntil(10_000) { viewModel.currentPageIndex.value == 1 }
        rule.onNodeWithText("2 / 3").assertIsDisplayed()
        // A5 is about 419.5 points wide, so toInt gives 419 and the expected bitmap width is 838.
        // This shows each page is rendered at its own size, not at the first page's.
        assertEquals(PDRectangle.A5.width.toInt() * 2, viewModel.currentPageBitmap.value!!.width)
        rule.onNodeWithContentDescription("Next Page").performClick()
        rule.waitUntil(10_000) { viewModel.currentPageIndex.value == 2 }
        // Index 2 is the last of three pages, so Next must now be disabled.
        rule.onNodeWithContentDescription("Next Page").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Previous Page").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { viewModel.currentPageIndex.value == 1 }
        rule.onNodeWithText("2 / 3").assertIsDisplayed()
    }

    @Test
    fun tapAfterZoomAndPanPlacesTheNoteUnderTheFinger() {
        rule.openThroughPicker(writePdf(PDRectangle.LETTER))
        val page = rule.onNodeWithContentDescription("PDF Page")
        page.performTouchInput {
            // Both fingers start 20 px from the centre and end 60 px from it. The gap widens from
            // 40 to 120 px, which is a zoom-in gesture.
            pinch(center - Offset(20f, 0f), center - Offset(60f, 0f), center + Offset(20f, 0f), center + Offset(60f, 0f))
        }
        // The drag pans the zoomed page by (-30, -20).
        page.performTouchInput { swipe(center, center + Offset(-30f, -20f)) }
        rule.onNodeWithContentDescription("Annotation Mode").performClick()
        // Touch-input offsets are relative to the page node's bounds, so this tap is 150 px right
        // and 120 px down from its top-left.
        val tap = Offset(150f, 120f)
        page.performTouchInput { click(tap) }
        rule.onNodeWithContentDescription("Add Text Annotation").performClick()
        rule.onNodeWithText("Text").performTextInput("Hello")
        rule.onNodeWithText("OK").performClick()
        val pageNode = page.fetchSemanticsNode()
        val pageCoordinates = pageNode.layoutInfo.coordinates
        // Mapping a one-unit step along x into root coordinates gives the current scale. Anything
        // above 1.2 shows the pinch actually zoomed the page.
        assertTrue("zoomed", pageCoordinates.localToRoot(Offset(1f, 0f)).x - pageCoordinates.localToRoot(Offset.Zero).x > 1.2f)
        // Stored: the page point under the finger (dp and px are one here).
        val position = viewModel.draggableTextAnnotations.single().position
        // The tap's root position is the node's top-left plus the tap. Converting it back into the
        // page's own coordinates gives the unzoomed page point that lay under the finger. The
        // note's stored position must match that point to within 1.
        val underFinger = pageCoordinates.localPositionOf(pageCoordinates.findRootCoordinates(), pageNode.boundsInRoot.topLeft + tap)
        assertEquals(underFinger.x, position.x, 1f)
        assertEquals(underFinger.y, position.y, 1f)
        // Shown there on the zoomed page: the note's text starts 4 dp inside its box.
        val noteTopLeft = pageCoordinates.localToRoot(position + Offset(4f, 4f))
        // The rendered Hello text must start where position plus the 4 dp inset maps to on screen.
        // That proves the note is drawn through the same zoom and pan as the page.
        val noteBounds = rule.onNodeWithText("Hello").fetchSemanticsNode().boundsInRoot
        assertEquals(noteTopLeft.x, noteBounds.left, 1f)
        assertEquals(noteTopLeft.y, noteBounds.top, 1f)
    }
}
