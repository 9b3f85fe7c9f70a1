/*
 * Shared helpers for the Robolectric tests. They write sample PDFs with PDFBox, answer the
 * activity's document requests through Robolectric's shadow, and perform the user steps of opening
 * a file, adding a note and signing. The steps find everything by visible texts and content
 * descriptions, so they depend on the labels the screens use. inDialog limits a match to nodes
 * inside a dialog, where a label such as Sign also names a button elsewhere on the screen.
 */
package net.pelvivex.securepdfreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Shadows.shadowOf

/** Writes a PDF with pages of the given sizes, each with its number as text and a filled box. */
fun writePdf(vararg sizes: PDRectangle): File {
    // Each call makes a new empty file, which the save below overwrites.
    val file = File.createTempFile("test", ".pdf")
    PDDocument().use { document ->
        sizes.forEachIndexed { index, size ->
            val page = PDPage(size)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                // PDF y runs up from the bottom, so height - 60 puts the page number near the top;
                // on a letter page that is 732 points up.
                content.newLineAtOffset(40f, size.height - 60f)
                content.showText("Page ${index + 1}")
                content.endText()
                // A box 100 wide and 60 high, 40 units in from the bottom left corner, filled with
                // the default black.
                content.addRect(40f, 40f, 100f, 60f)
                content.fill()
            }
        }
        document.save(file)
    }
    return file
}

/** Answers the activity's last document request (OpenDocument or CreateDocument) with the file, or cancels it. */
fun answerRequest(activity: Activity, file: File?) {
    // Takes the next started request from the shadow, so each call answers one request, in the
    // order the requests were made.
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    // A cancel carries no data intent; a success carries the file's uri as the result data.
    shadowOf(activity).receiveResult(request, result, file?.let { Intent().setData(Uri.fromFile(it)) })
}

/** Opens the PDF through the picker, as a person would, and waits for its first page. */
fun AndroidComposeTestRule<*, MainActivity>.openThroughPicker(file: File) {
    onNodeWithText("Open PDF").performClick()
    answerRequest(activity, file)
    // The page is rendered in the background, so the wait ends only once the first page bitmap is
    // set.
    waitUntil(10_000) { activity.currentViewModel?.currentPageBitmap?.value != null }
}

val inDialog = hasAnyAncestor(isDialog())

/** Adds a text note where the page is tapped, in annotation mode, as a person would. */
fun AndroidComposeTestRule<*, MainActivity>.addNote(text: String, at: Offset) {
    // Annotation mode is switched on for the page tap and the add-text button, and switched off
    // again at the end so the Save button shows.
    onNodeWithContentDescription("Annotation Mode").performClick()
    onNodeWithContentDescription("PDF Page").performTouchInput { click(at) }
    onNodeWithContentDescription("Add Text Annotation").performClick()
    // The dialog's OK starts disabled because the text is still blank.
    onNode(hasText("OK") and inDialog).assertIsNotEnabled()
    onNodeWithText("Text").performTextInput(text)
    onNodeWithText("OK").performClick()
    onNodeWithContentDescription("Annotation Mode").performClick()
}

/** Draws one stroke on the signature pad, names the signer and signs. */
fun AndroidComposeTestRule<*, MainActivity>.sign(name: String) {
    onNodeWithText("Sign").performClick()
    // Inside the dialog, Sign stays disabled until a stroke is drawn.
    onNode(hasText("Sign") and inDialog).assertIsNotEnabled()
    // The pad lies just below the dialog's title.
    onNodeWithText("Signature").performTouchInput { swipe(Offset(20f, height + 40f), Offset(200f, height + 100f)) }
    // The name is shown under the signature; a blank entry would give no name at all.
    onNodeWithText("Signer name (optional)").performTextInput(name)
    onNode(hasText("Sign") and inDialog).performClick()
}
