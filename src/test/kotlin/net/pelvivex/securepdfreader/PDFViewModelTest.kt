/*
 * Tests of the view model's rules, run through the real activity so the view model is the one the
 * screen created. One test checks that paging stops at both ends of the document. The other checks
 * annotation bookkeeping: selection, ignored unknown ids, and where a new signature is placed.
 */
package net.pelvivex.securepdfreader

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PDFViewModelTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = rule.activity.currentViewModel!!

    @Test
    fun pagingStaysWithinTheDocument() {
        rule.openThroughPicker(writePdf(PDRectangle.LETTER, PDRectangle.A5))
        // Going back from the first page must not move, and the following nextPage must still
        // reach the second page.
        viewModel.previousPage()
        viewModel.nextPage()
        rule.waitUntil(10_000) { viewModel.currentPageIndex.value == 1 }
        viewModel.nextPage()
        // The pause gives any render started by the extra nextPage time to finish before the page
        // is checked again.
        Thread.sleep(200)
        rule.waitForIdle()
        assertEquals(1, viewModel.currentPageIndex.value)
        // A width of twice the A5 width shows that the bitmap is still that of the A5 second page.
        assertEquals(PDRectangle.A5.width.toInt() * 2, viewModel.currentPageBitmap.value!!.width)
    }

    @Test
    fun annotationRules() {
        viewModel.addTextAnnotation("a", 1f, 1f)
        viewModel.addSignatureAnnotation(Path(), 1f, 1f, 10f, 10f)
        val (text, signature) = viewModel.annotations.map { it.id }
        viewModel.selectedAnnotationId.value = text
        // Removing a different annotation keeps the selection; removing the selected one clears
        // it.
        viewModel.removeAnnotation(signature)
        assertEquals(text, viewModel.selectedAnnotationId.value)
        viewModel.removeAnnotation(text)
        assertNull(viewModel.selectedAnnotationId.value)

        viewModel.addDraggableTextAnnotation("note")
        val before = viewModel.draggableTextAnnotations.toList()
        // Updates for an id that no note has must leave the list unchanged.
        viewModel.updateTextAnnotationPosition("unknown", Offset(5f, 5f))
        viewModel.updateTextAnnotation("unknown", "other")
        assertEquals(before, viewModel.draggableTextAnnotations.toList())

        viewModel.addSignature(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null)
        viewModel.updateSignaturePosition(Offset(300f, 20f))
        // A new signature puts the position back at 100, 100, even after the earlier one was
        // moved.
        viewModel.addSignature(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "B")
        assertEquals(Offset(100f, 100f), viewModel.signaturePosition.value)
    }
}
