/*
 * Tests of saving an annotated copy of the open PDF. Each test reads the saved file back with
 * PDFBox and checks every page's size and where ink lands on the rendered page. Each test starts
 * with a two-page letter and A5 document opened through the picker, and writes into a fresh
 * temporary folder. A save goes either through the app's Save button and a faked document request,
 * or straight to the view model. Either way, the test waits until the file has content and
 * isSaving is false.
 */
package net.pelvivex.securepdfreader

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = rule.activity.currentViewModel!!
    private val folder = Files.createTempDirectory("saved").toFile()

    @Before
    fun openPdf() = rule.openThroughPicker(writePdf(PDRectangle.LETTER, PDRectangle.A5))

    /** Saves through the app's button, or as a caller does, and reads back each page's size and image. */
    private fun save(name: String, throughApp: Boolean = false): List<Pair<PDRectangle, BufferedImage>> {
        val file = File(folder, name)
        if (throughApp) {
            rule.onNodeWithText("Save").performClick()
            answerRequest(rule.activity, file)
        } else {
            viewModel.savePDFWithAnnotations(rule.activity, Uri.fromFile(file))
        }
        // Both conditions are needed: the file can have bytes before the save ends, and isSaving
        // alone may be false before the save has begun.
        rule.waitUntil(20_000) { file.length() > 0 && !viewModel.isSaving.value }
        Loader.loadPDF(file).use { document ->
            return (0 until document.numberOfPages).map {
                // renderImage without a scale renders at 72 dpi, so one image pixel is one page
                // unit, which the boxes in inked rely on.
                document.getPage(it).mediaBox to PDFRenderer(document).renderImage(it)
            }
        }
    }

    /** Whether any dark pixel lies in the box, in page units. */
    private fun BufferedImage.inked(left: Int, top: Int, right: Int, bottom: Int) =
        (left until right).any { x -> (top until bottom).any { y -> getRGB(x, y) and 0xFF < 100 } }

    @Test
    fun saveAnnotatedCopy() {
        rule.onNodeWithText("Save").performClick()
        answerRequest(rule.activity, null)
        rule.waitForIdle()
        // A cancelled request must end with no save in progress and no file written.
        assertFalse(viewModel.isSaving.value)
        assertTrue(folder.list()!!.isEmpty())

        rule.addNote("Hi", Offset(300f, 300f))
        rule.sign("Ann Lee")
        val pages = save("annotated.pdf", throughApp = true)
        // Besides the letter and A5 pages, the saved copy has a third page of A4 size.
        assertEquals(listOf(612f to 792f, 419f to 595f, 595f to 842f), pages.map { it.first.width to it.first.height })
        val first = pages[0].second
        // The tap at 300, 300 puts the note's text above that line, so ink is expected in the band
        // just above it and none in the band below.
        assertTrue("note", first.inked(300, 280, 340, 300))
        assertFalse("no ink outside the note", first.inked(300, 310, 340, 330))
        assertTrue("signature", first.inked(100, 100, 300, 220))
        // Only the first page, the one shown while signing, carries the signature.
        assertFalse("signature on the page shown only", pages[1].second.inked(100, 100, 300, 220))
        // The added page must have ink near its top, where its title is drawn.
        assertTrue("signature page title", pages[2].second.inked(50, 70, 300, 100))
    }

    @Test
    fun pageLoadAndSaveTakeTurnsOnTheRenderer() {
        viewModel.nextPage()
        // A save started while the next page loads must still read the whole document and leave
        // the viewer on the second page.
        assertEquals(2, save("while-paging.pdf").size)
        rule.onNodeWithText("2 / 2").assertIsDisplayed()
    }

    @Test
    fun failedSaveIsReported() {
        // The missing folder makes the write fail.
        viewModel.savePDFWithAnnotations(rule.activity, Uri.fromFile(File(folder, "missing/copy.pdf")))
        // The message is shown on the main thread, which only idling runs; isSaving goes false after it.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null && !viewModel.isSaving.value }
        rule.waitForIdle()
        assertEquals("Could not save the PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun multiLineNoteIsDrawnLineByLine() {
        // With y 400 and font size 20, the first line's text sits in the band just above 400, and
        // the second line, 20 lower, in the band just above 420.
        viewModel.addEnhancedTextAnnotation("one\ntwo", 300f, 400f, fontSize = 20f)
        val drawn = save("lines.pdf")[0].second
        assertTrue(drawn.inked(300, 385, 340, 400))
        assertTrue(drawn.inked(300, 405, 340, 420))
        viewModel.removeTextAnnotation(viewModel.textAnnotations.single())
        // Removing the note must take both lines out of the next save.
        assertFalse(save("removed.pdf")[0].second.inked(300, 385, 340, 420))
    }

    @Test
    fun clearing() {
        rule.addNote("Hi", Offset(300f, 300f))
        rule.sign("Ann Lee")
        viewModel.addTextAnnotation("Fixed", 50f, 60f)
        // clearAllAnnotations drops notes, the signature and the fixed annotations but keeps the
        // document open.
        viewModel.clearAllAnnotations()
        assertTrue(viewModel.annotations.isEmpty() && viewModel.draggableTextAnnotations.isEmpty())
        assertNull(viewModel.signatureBitmap.value)
        val pages = save("cleared.pdf")
        // Only two pages remain, because no signature is left to add a page.
        assertEquals(2, pages.size)
        assertFalse(pages[0].second.inked(300, 280, 340, 300))

        // clearAll goes further and resets the document state: no renderer, no page image and a
        // page count of zero.
        viewModel.clearAll()
        assertNull(viewModel.pdfRenderer.value)
        assertNull(viewModel.currentPageBitmap.value)
        assertEquals(0, viewModel.totalPages.value)
    }
}
