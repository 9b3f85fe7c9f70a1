package net.pelvivex.securepdfreader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    val file = File.createTempFile("test", ".pdf")
    PDDocument().use { document ->
        sizes.forEachIndexed { index, size ->
            val page = PDPage(size)
            document.addPage(page)
            PDPageContentStream(document, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                content.newLineAtOffset(40f, size.height - 60f)
                content.showText("Page ${index + 1}")
                content.endText()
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
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val result = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
    shadowOf(activity).receiveResult(request, result, file?.let { Intent().setData(Uri.fromFile(it)) })
}

/** Opens the PDF through the picker, as a person would, and waits for its first page. */
fun AndroidComposeTestRule<*, MainActivity>.openThroughPicker(file: File) {
    onNodeWithText("Open PDF").performClick()
    answerRequest(activity, file)
    waitUntil(10_000) { activity.currentViewModel?.currentPageBitmap?.value != null }
}
