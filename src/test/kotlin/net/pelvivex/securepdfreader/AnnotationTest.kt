/*
 * Robolectric tests that drive annotation features through the real activity and its Compose UI:
 * movable text notes, the drawn signature, and the fixed annotations held in the view model's
 * annotations list. Before each test, a two-page PDF of letter and then A5 size is opened through
 * the picker, so a page is rendered and the view model exists. The tests act as a user would,
 * through content descriptions and visible texts. They then check both the view model's state and
 * what the screen shows.
 */
package net.pelvivex.securepdfreader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import net.pelvivex.securepdfreader.model.TextAnnotation
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnotationTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read afresh on each use, because the view model is set only once the activity's content has
     * been composed.
     */
    private val viewModel get() = rule.activity.currentViewModel!!
    private val page get() = rule.onNodeWithContentDescription("PDF Page")

    @Before
    fun openPdf() = rule.openThroughPicker(writePdf(PDRectangle.LETTER, PDRectangle.A5))

    private fun drag(node: String, by: Offset) {
        // Swipes from the node's center by the offset in pixels; the note then moves by that
        // distance converted to dp.
        rule.onNodeWithText(node).performTouchInput { swipe(center, center + by) }
    }

    @Test
    fun addTextNote() {
        rule.onNodeWithContentDescription("Annotation Mode").performClick()
        rule.onNodeWithContentDescription("Add Text Annotation").performClick()
        rule.onNodeWithText("Text").performTextInput("Nope")
        // Cancelling must add no note.
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(viewModel.draggableTextAnnotations.isEmpty())
        // Annotation mode is switched off here because addNote switches it on by itself.
        rule.onNodeWithContentDescription("Annotation Mode").performClick()

        rule.addNote("Hello", Offset(60f, 80f))
        val note = viewModel.draggableTextAnnotations.single()
        assertEquals(Offset(60f, 80f), note.position)
        rule.onNodeWithText("Hello").assertExists()
        // Notes belong to the page they were added on, so the second page must not show this one.
        rule.onNodeWithContentDescription("Next Page").performClick()
        rule.waitUntil(10_000) { viewModel.currentPageIndex.value == 1 }
        rule.onNodeWithText("Hello").assertDoesNotExist()
    }

    @Test
    fun changeTextNote() {
        rule.addNote("Hello", Offset(60f, 80f))
        drag("Hello", Offset(40f, 30f))
        val first = viewModel.draggableTextAnnotations.single().position - Offset(60f, 80f)
        // Only lower bounds are checked, because the swipe is converted from pixels to dp and the
        // drag detector can take part of it as touch slop.
        assertTrue("moved", first.x > 20f && first.y > 15f)
        // A second equal drag must start where the first one ended, so the total is about twice
        // the first. This shows that each drag starts from the latest position.
        drag("Hello", Offset(40f, 30f))
        val second = viewModel.draggableTextAnnotations.single().position - Offset(60f, 80f)
        assertEquals(first.x * 2, second.x, 1f)
        assertEquals(first.y * 2, second.y, 1f)

        // Editing must change the text in place, keeping the note's id and the number of notes.
        val id = viewModel.draggableTextAnnotations.single().id
        rule.onNodeWithContentDescription("Edit Note").performClick()
        rule.onNode(hasSetTextAction()).assertTextContains("Hello").performTextReplacement("Hi")
        rule.onNodeWithText("OK").performClick()
        assertEquals("Hi", viewModel.draggableTextAnnotations.single { it.id == id }.text)
        assertEquals(1, viewModel.draggableTextAnnotations.size)
        rule.onNodeWithText("Hi").assertExists()

        rule.onNodeWithContentDescription("Delete Note").performClick()
        assertTrue(viewModel.draggableTextAnnotations.isEmpty())
        rule.onNodeWithText("Hi").assertDoesNotExist()
    }

    @Test
    fun signWithDrawingAndName() {
        rule.sign("Ann Lee")

        val signature = viewModel.signatureBitmap.value!!
        val pixels = IntArray(signature.width * signature.height)
        signature.getPixels(pixels, 0, signature.width, 0, 0, signature.width, signature.height)
        // Black pixels in the stored bitmap show that the pad's path was painted into it, and not
        // just shown on screen.
        assertTrue("the stroke is drawn", pixels.any { it == android.graphics.Color.BLACK })
        rule.onNodeWithContentDescription("Signature").assertExists()
        rule.onNodeWithText("Ann Lee").assertExists()

        rule.onNodeWithContentDescription("Signature").performTouchInput { swipe(center, center + Offset(40f, 30f)) }
        // The bounds lie above the signature's start position, so they show that the drag moved it
        // down and to the right.
        assertTrue("moved", viewModel.signaturePosition.value.x > 120f && viewModel.signaturePosition.value.y > 115f)

        rule.onNodeWithContentDescription("Delete Signature").performClick()
        assertNull(viewModel.signatureBitmap.value)
        rule.onNodeWithContentDescription("Signature").assertDoesNotExist()
    }

    @Test
    fun fixedAnnotationsShowSelectAndDelete() {
        viewModel.addTextAnnotation("Fixed", 50f, 60f)
        viewModel.addSignatureAnnotation(Path().apply { moveTo(10f, 30f); lineTo(110f, 30f) }, 30f, 200f, 120f, 60f)
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // The screenshot covers the whole window, while the annotation coordinates are relative to
        // the page, so the page's top edge is added to the y value.
        val pageTop = page.fetchSemanticsNode().boundsInRoot.top
        // The checked pixel lies 30 + 60 across and 200 + 30 down from the page top, where the
        // signature's horizontal stroke is expected to be drawn in blue.
        assertEquals(android.graphics.Color.BLUE, screen.getPixel(30 + 60, (pageTop + 200 + 30).toInt()))

        rule.onNodeWithText("Fixed").performClick()
        assertEquals(viewModel.annotations[0].id, viewModel.selectedAnnotationId.value)
        // Tapping the selected annotation again clears the selection.
        rule.onNodeWithText("Fixed").performClick()
        assertNull(viewModel.selectedAnnotationId.value)
        // A tap on the stroke's spot on the page selects the signature, the second annotation.
        page.performTouchInput { click(Offset(30f + 60f, 200f + 30f)) }
        assertEquals(viewModel.annotations[1].id, viewModel.selectedAnnotationId.value)
        // Deleting the selected signature must leave only the text note.
        rule.onNodeWithContentDescription("Delete").performClick()
        assertEquals(listOf("Fixed"), viewModel.annotations.map { (it as TextAnnotation).text })

        viewModel.showTextDialog.value = true
        rule.waitForIdle()
        // Both of the viewer's text dialogs open on this flag; the one on top adds a fixed note.
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("Typed")
        // The last matching node in the semantics list belongs to the dialog on top.
        rule.onAllNodesWithText("OK").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        assertEquals(listOf("Fixed", "Typed"), viewModel.annotations.map { (it as TextAnnotation).text })
    }
}
