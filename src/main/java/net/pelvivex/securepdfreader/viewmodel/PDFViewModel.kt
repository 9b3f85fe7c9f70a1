/*
 * Opens a PDF through the content resolver and renders one page at a time into a bitmap twice the
 * page's size. It keeps four separate kinds of annotation as Compose state: typed annotations,
 * positioned text entries, draggable text and a single signature bitmap. Saving renders every page
 * again, draws all annotation kinds onto a doubled copy, scales it back to page size and writes it
 * into a new PdfDocument, then appends an optional signature page. loadPDF must succeed before
 * paging or saving has any effect, and all renderer work takes turns on one dispatcher slot.
 */
package net.pelvivex.securepdfreader.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.Toast

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.pelvivex.securepdfreader.model.Annotation
import net.pelvivex.securepdfreader.model.DraggableTextAnnotation
import net.pelvivex.securepdfreader.model.SignatureAnnotation
import net.pelvivex.securepdfreader.model.TextAnnotation

class PDFViewModel : ViewModel() {

    /**
     * Set only after a PdfRenderer has been built from the uri, so a failed open keeps the
     * previous value.
     */
    var currentPdfUri = mutableStateOf<Uri?>(null)
    /**
     * This view model owns the renderer and closes it when a new one replaces it, in clearAll and
     * in onCleared.
     */
    var pdfRenderer = mutableStateOf<PdfRenderer?>(null)
    /**
     * Zero-based index of the page shown; it is also the default page for every add method.
     */
    var currentPageIndex = mutableStateOf(0)
    /**
     * Copied from renderer.pageCount on load; nextPage uses it as its upper bound.
     */
    var totalPages = mutableStateOf(0)
    /**
     * Holds a bitmap twice the page's width and height, as produced by loadPage.
     */
    var currentPageBitmap = mutableStateOf<Bitmap?>(null)
    var isLoading = mutableStateOf(false)

    // Annotations state
    val annotations = mutableStateListOf<Annotation>()
    /**
     * Cleared by removeAnnotation when the removed id matches it, and by clearAll.
     */
    var selectedAnnotationId = mutableStateOf<String?>(null)
    var showSignatureDialog = mutableStateOf(false)
    var showTextDialog = mutableStateOf(false)
    var isAnnotationMode = mutableStateOf(false)
    /**
     * Set true for the whole save run and reset in its finally block.
     */
    var isSaving = mutableStateOf(false)
    /**
     * While set, saving draws this bitmap on whichever page is current at save time and appends a
     * signature page.
     */
    var signatureBitmap = mutableStateOf<Bitmap?>(null)
    var signerName = mutableStateOf<String?>(null)
    /**
     * Stored in page units; saving multiplies by two to get pixels in the doubled page bitmap.
     * addSignature resets it to (100, 100).
     */
    var signaturePosition = mutableStateOf(Offset(100f, 100f))
    /**
     * Entries here are matched by pageIndex on save and may span several lines split at newlines.
     */
    val textAnnotations = mutableStateListOf<TextAnnotationData>()

    // Draggable text annotations
    val draggableTextAnnotations = mutableStateListOf<DraggableTextAnnotation>()

    // PdfRenderer allows only one open page at a time, so loading, paging and saving take turns on
    // this one-at-a-time view of the IO threads.
    private val rendererDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * The launch runs on the view model's scope, so the catch and finally run back on the calling
     * side; only the open and the render run on the renderer dispatcher.
     */
    fun loadPDF(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                isLoading.value = true

                // If PdfRenderer rejects the descriptor, the descriptor is closed and the
                // exception reaches the outer catch, which shows a toast.
                withContext(rendererDispatcher) {
                    val fileDescriptor: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri, "r")

                    // If the resolver returns no descriptor, or the file is no PDF, the uri,
                    // renderer and page count stay unchanged.
                    fileDescriptor?.let { descriptor ->
                        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
                        // The old renderer is closed only after the new one has been built, so a
                        // file that fails to open leaves the current document in place.
                        pdfRenderer.value?.close()
                        pdfRenderer.value = renderer
                        currentPdfUri.value = uri
                        totalPages.value = renderer.pageCount
                        currentPageIndex.value = 0
                        // loadPage starts its own coroutine, which waits for its turn on the
                        // renderer dispatcher, so page 0 is drawn after this block ends.
                        loadPage(0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, "Could not open the PDF", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and a null descriptor alike, so the spinner never stays
                // on.
                isLoading.value = false
            }
        }
    }

    /**
     * Requests with an index outside 0 until pageCount, or with no renderer open, are dropped
     * without any change.
     */
    fun loadPage(pageIndex: Int) {
        viewModelScope.launch {
            withContext(rendererDispatcher) {
                pdfRenderer.value?.let { renderer ->
                    if (pageIndex in 0 until renderer.pageCount) {
                        // Only one page may be open on a PdfRenderer; the single-slot dispatcher
                        // keeps this page from overlapping a save.
                        val page = renderer.openPage(pageIndex)

                        // Doubling both sides gives a 612 by 792 page a 1224 by 1584 bitmap.
                        val bitmap = Bitmap.createBitmap(
                            page.width * 2,
                            page.height * 2,
                            Bitmap.Config.ARGB_8888
                        )

                        // With null clip and transform, the page content is scaled to fill the
                        // whole bitmap.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // The index is updated only after rendering, so it always matches the
                        // bitmap shown.
                        currentPageBitmap.value = bitmap
                        currentPageIndex.value = pageIndex
                        // Closing the page frees the renderer for the next openPage call.
                        page.close()
                    }
                }
            }
        }
    }

    /**
     * For a 5-page file at index 4, 4 < 4 is false and nothing loads.
     */
    fun nextPage() {
        if (currentPageIndex.value < totalPages.value - 1) {
            loadPage(currentPageIndex.value + 1)
        }
    }

    /**
     * At index 0 this does nothing.
     */
    fun previousPage() {
        if (currentPageIndex.value > 0) {
            loadPage(currentPageIndex.value - 1)
        }
    }

    // Annotation management functions
    fun addTextAnnotation(text: String, x: Float, y: Float, pageNumber: Int = currentPageIndex.value) {
        // The default pageNumber is read at call time, so the annotation lands on the page shown
        // then.
        val annotation = TextAnnotation(
            id = UUID.randomUUID().toString(),
            pageNumber = pageNumber,
            position = Offset(x, y),
            text = text
        )
        annotations.add(annotation)
    }

    /**
     * On save this is drawn as a blue rectangle of width by height with a "Signature" label.
     */
    fun addSignatureAnnotation(
        signaturePath: Path,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        pageNumber: Int = currentPageIndex.value
    ) {
        val annotation = SignatureAnnotation(
            id = UUID.randomUUID().toString(),
            pageNumber = pageNumber,
            position = Offset(x, y),
            signaturePath = signaturePath,
            width = width,
            height = height
        )
        annotations.add(annotation)
    }

    /**
     * Removes every entry with this id; the selection is cleared only if it pointed at that id.
     */
    fun removeAnnotation(annotationId: String) {
        annotations.removeAll { it.id == annotationId }
        if (selectedAnnotationId.value == annotationId) {
            selectedAnnotationId.value = null
        }
    }

    /**
     * Reading currentPageIndex here means a composable calling this recomposes when the page
     * changes.
     */
    fun getAnnotationsForCurrentPage(): List<Annotation> {
        return annotations.filter { it.pageNumber == currentPageIndex.value }
    }

    /**
     * The whole save runs on the renderer dispatcher, so no page render can open a page while the
     * loop does. Layers are drawn in this order: the signature bitmap, draggable text, typed
     * annotations and then text entries, so later layers cover earlier ones.
     */
    fun savePDFWithAnnotations(context: Context, outputUri: Uri) {
        viewModelScope.launch {
            withContext(rendererDispatcher) {
                try {
                    isSaving.value = true
                    val pdfDocument = PdfDocument()
                    pdfRenderer.value?.let { renderer ->
                        for (i in 0 until renderer.pageCount) {
                            // Each page is closed at the end of its iteration before the next
                            // openPage.
                            val page = renderer.openPage(i)
                            val pageWidth = page.width
                            val pageHeight = page.height

                            // Create bitmap for the page with annotations
                            val pageBitmap = Bitmap.createBitmap(
                                (pageWidth * 2.0f).toInt(),
                                (pageHeight * 2.0f).toInt(),
                                Bitmap.Config.ARGB_8888
                            )
                            // Rendered at double size, like loadPage, so annotation coordinates
                            // are multiplied by two below.
                            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                            // Create canvas to draw annotations
                            val annotatedBitmap = pageBitmap.copy(Bitmap.Config.ARGB_8888, true)
                            // The copy made with isMutable true is the canvas target.
                            val canvas = Canvas(annotatedBitmap)
                            val paint = Paint().apply {
                                isAntiAlias = true
                                color = Color.Black.toArgb()
                            }

                            // Draw signature annotation if it exists
                            signatureBitmap.value?.let { bitmap ->
                                if (i == currentPageIndex.value) {
                                    // Example: position (100, 100) places the signature's top left
                                    // at pixel (200, 200).
                                    val scaledX = signaturePosition.value.x * 2.0f
                                    val scaledY = signaturePosition.value.y * 2.0f
                                    // The box is fixed at 200 by 120 units, which is 400 by 240
                                    // pixels, and the bitmap is stretched to it whatever its own
                                    // ratio.
                                    val signatureWidth = 200f
                                    val signatureHeight = 120f

                                    val scaledBitmap = Bitmap.createScaledBitmap(
                                        bitmap,
                                        (signatureWidth * 2.0f).toInt(),
                                        (signatureHeight * 2.0f).toInt(),
                                        true
                                    )

                                    // The signature is drawn only when i equals the page index
                                    // current at save time.
                                    canvas.drawBitmap(scaledBitmap, scaledX, scaledY, paint)
                                    scaledBitmap.recycle()
                                }
                            }

                            // Draw draggable text annotations
                            val pageDraggableTexts = draggableTextAnnotations.filter { it.pageNumber == i }
                            pageDraggableTexts.forEach { textAnnotation ->
                                paint.style = Paint.Style.FILL
                                // drawText places the baseline at y. Lines are 30 units apart, so
                                // a note at y 200 puts its second line's baseline at (200 + 30) *
                                // 2 = 460 pixels.
                                paint.textSize = 24f * 2.0f
                                paint.color = Color.Black.toArgb()

                                val lines = textAnnotation.text.split("\n")
                                lines.forEachIndexed { index, line ->
                                    canvas.drawText(
                                        line,
                                        textAnnotation.position.x * 2.0f,
                                        (textAnnotation.position.y + index * 30) * 2.0f,
                                        paint
                                    )
                                }
                            }

                            // Draw annotations for this page
                            val pageAnnotations = annotations.filter { it.pageNumber == i }
                            pageAnnotations.forEach { annotation ->
                                when (annotation) {
                                    is TextAnnotation -> {
                                        paint.style = Paint.Style.FILL
                                        // The font size is taken in page units and doubled like
                                        // the coordinates.
                                        paint.textSize = annotation.fontSize * 2.0f
                                        paint.color = Color.Black.toArgb()
                                        canvas.drawText(
                                            annotation.text,
                                            annotation.position.x * 2.0f,
                                            annotation.position.y * 2.0f,
                                            paint
                                        )
                                    }
                                    is SignatureAnnotation -> {
                                        // The signature is drawn as a rectangle outline with a label
                                        paint.style = Paint.Style.STROKE
                                        // A 4-unit stroke becomes 8 pixels in the doubled bitmap.
                                        paint.strokeWidth = 4f * 2.0f
                                        paint.color = Color.Blue.toArgb()

                                        canvas.drawRect(
                                            annotation.position.x * 2.0f,
                                            annotation.position.y * 2.0f,
                                            (annotation.position.x + annotation.width) * 2.0f,
                                            (annotation.position.y + annotation.height) * 2.0f,
                                            paint
                                        )

                                        // Add signature label
                                        paint.style = Paint.Style.FILL
                                        paint.textSize = 24f * 2.0f
                                        paint.color = Color.Blue.toArgb()
                                        // The label's baseline sits at the box's vertical middle,
                                        // 5 units in from its left edge.
                                        canvas.drawText(
                                            "Signature",
                                            (annotation.position.x + 5) * 2.0f,
                                            (annotation.position.y + annotation.height / 2) * 2.0f,
                                            paint
                                        )
                                    }
                                }
                            }

                            // Draw text annotations for this page
                            val pageTextAnnotations = textAnnotations.filter { it.pageIndex == i }
                            pageTextAnnotations.forEach { textAnnotation ->
                                paint.style = Paint.Style.FILL
                                // Line spacing equals the font size. With fontSize 12 at y 50,
                                // baselines fall at 100 and 124 pixels.
                                paint.textSize = textAnnotation.fontSize * 2.0f
                                paint.color = Color.Black.toArgb()
                                val lines = textAnnotation.text.split("\n")
                                lines.forEachIndexed { index, line ->
                                    canvas.drawText(
                                        line,
                                        textAnnotation.x * 2.0f,
                                        (textAnnotation.y + index * textAnnotation.fontSize) * 2.0f,
                                        paint
                                    )
                                }
                            }

                            // Create page info and add to PDF document
                            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create()
                            // The new page keeps the source page's size in points and is numbered
                            // i + 1.
                            val pdfPage = pdfDocument.startPage(pageInfo)

                            // Draw the annotated page content
                            val annotatedContent = Bitmap.createScaledBitmap(annotatedBitmap, pageWidth, pageHeight, true)
                            // The doubled bitmap is scaled back to page size, and each output page
                            // holds its content as one image.
                            pdfPage.canvas.drawBitmap(annotatedContent, 0f, 0f, null)

                            pdfDocument.finishPage(pdfPage)

                            // Clean up
                            page.close()
                            // All three bitmaps of this page are recycled before the next page
                            // allocates new ones.
                            pageBitmap.recycle()
                            annotatedBitmap.recycle()
                            annotatedContent.recycle()
                        }

                        // Add signature page
                        signatureBitmap.value?.let { bitmap ->
                            addSignaturePageToDocument(pdfDocument, bitmap, signerName.value)
                        }
                    }

                    // Write to file
                    context.contentResolver.openOutputStream(outputUri)?.use { outputStream ->
                        pdfDocument.writeTo(outputStream)
                    }
                    // When openOutputStream returns null, nothing is written, but the document is
                    // still closed.
                    pdfDocument.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The catch runs on the renderer dispatcher, and the toast is shown from the
                    // main thread.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Could not save the PDF", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    // The flag is reset whether the save succeeds or fails.
                    isSaving.value = false
                }
            }
        }
    }

    /**
     * Appends one A4 page after the rendered pages. Any exception is logged and not rethrown, so
     * the save goes on and the file is written without this page.
     */
    private fun addSignaturePageToDocument(
        document: PdfDocument,
        signatureBitmap: Bitmap,
        signerName: String?
    ) {
        try {
            // A4 size in points (595 x 842)
            val pageWidth = 595
            val pageHeight = 842

            // The page number continues after those already finished in the document.
            val signaturePageInfo = PdfDocument.PageInfo.Builder(
                pageWidth, pageHeight, document.pages.size + 1
            ).create()

            val signaturePage = document.startPage(signaturePageInfo)
            val canvas = signaturePage.canvas
            val paint = Paint().apply {
                isAntiAlias = true
                textSize = 24f
                color = android.graphics.Color.BLACK
            }

            // Draw title
            paint.textSize = 36f
            paint.isFakeBoldText = true
            // Baselines run down the page at 100, 150 and 180 points; the name line is drawn only
            // when a name is given.
            canvas.drawText("Digital Signature", 50f, 100f, paint)

            // Draw signer name if available
            signerName?.let {
                paint.textSize = 18f
                paint.isFakeBoldText = false
                canvas.drawText("Signed by: $it", 50f, 150f, paint)
            }

            // Draw date
            paint.textSize = 14f
            // The date is that of the save, not of when the signature was drawn.
            val currentDate = getCurrentFormattedDate()
            canvas.drawText("Date: $currentDate", 50f, 180f, paint)

            // Calculate signature dimensions to fit the page
            val maxSignatureWidth = 400f
            val maxSignatureHeight = 200f

            // Calculate scaled dimensions maintaining aspect ratio
            val originalWidth = signatureBitmap.width.toFloat()
            val originalHeight = signatureBitmap.height.toFloat()
            val widthRatio = maxSignatureWidth / originalWidth
            val heightRatio = maxSignatureHeight / originalHeight
            // Taking the smaller ratio keeps the aspect ratio within a 400 by 200 box. An 800 by
            // 400 bitmap gives 0.5 and 0.5, so 400 by 200. A 1000 by 200 bitmap gives 0.4 and 1.0,
            // so 400 by 80. A 100 by 50 bitmap is scaled up by 4.
            val scaleFactor = minOf(widthRatio, heightRatio)

            val scaledWidth = originalWidth * scaleFactor
            val scaledHeight = originalHeight * scaleFactor

            // Centred horizontally: a 400-point width gives x = (595 - 400) / 2 = 97.5.
            val x = (pageWidth - scaledWidth) / 2
            val y = 300f

            val scaledSignatureBitmap = Bitmap.createScaledBitmap(
                signatureBitmap,
                scaledWidth.toInt(),
                scaledHeight.toInt(),
                true
            )

            canvas.drawBitmap(scaledSignatureBitmap, x, y, null)

            // Draw signature line
            val lineY = y + scaledHeight + 50f
            // With y 300 and height 200, the line sits at 550 and its caption baseline at 575.
            paint.strokeWidth = 2f
            canvas.drawLine(x, lineY, x + scaledWidth, lineY, paint)
            paint.textSize = 12f
            canvas.drawText("Digital Signature", x, lineY + 25f, paint)

            // Only the scaled copy is recycled; the caller's bitmap stays in signatureBitmap.
            scaledSignatureBitmap.recycle()

            document.finishPage(signaturePage)
        } catch (e: Exception) {
            android.util.Log.e("PDFViewModel", "Error adding signature page", e)
        }
    }

    /**
     * Builds day/month/year hour:minute on a 24-hour clock in the default time zone. Only the
     * minute is padded to two digits.
     */
    private fun getCurrentFormattedDate(): String {
        val calendar = java.util.Calendar.getInstance()
        val day = calendar.get(java.util.Calendar.DAY_OF_MONTH)
        // Calendar months start at 0, hence the + 1.
        val month = calendar.get(java.util.Calendar.MONTH) + 1
        val year = calendar.get(java.util.Calendar.YEAR)
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val minute = calendar.get(java.util.Calendar.MINUTE)
        val minuteFormatted = String.format("%02d", minute)
        return "$day/$month/$year $hour:$minuteFormatted"
    }

    /**
     * Replaces any earlier signature and moves it back to the default position.
     */
    fun addSignature(bitmap: Bitmap, name: String?) {
        signatureBitmap.value = bitmap
        signerName.value = name
        signaturePosition.value = Offset(100f, 100f)
    }

    /**
     * The position is in page units, the same scale saving doubles.
     */
    fun updateSignaturePosition(position: Offset) {
        signaturePosition.value = position
    }

    /**
     * The position is kept; the next addSignature resets it.
     */
    fun removeSignature() {
        signatureBitmap.value = null
        signerName.value = null
    }

    /**
     * Font size defaults to 12 units, which is 24 pixels in the doubled save bitmap.
     */
    fun addEnhancedTextAnnotation(text: String, x: Float, y: Float, pageNumber: Int = currentPageIndex.value, fontSize: Float = 12f) {
        val textAnnotation = TextAnnotationData(text, x, y, pageNumber, fontSize)
        textAnnotations.add(textAnnotation)
    }

    fun removeTextAnnotation(annotation: TextAnnotationData) {
        // Removes only the first element equal to the argument.
        textAnnotations.remove(annotation)
    }

    // Draggable text annotation functions
    fun addDraggableTextAnnotation(
        text: String,
        pageNumber: Int = currentPageIndex.value,
        position: Offset = Offset(100f, 200f)
    ) {
        // A new entry starts at (100, 200) on the current page unless given otherwise.
        val annotation = DraggableTextAnnotation(
            id = UUID.randomUUID().toString(),
            text = text,
            position = position,
            pageNumber = pageNumber
        )
        draggableTextAnnotations.add(annotation)
    }

    /**
     * The element is swapped for a copy so the state list reports a change. An unknown id is
     * ignored.
     */
    fun updateTextAnnotationPosition(id: String, position: Offset) {
        val index = draggableTextAnnotations.indexOfFirst { it.id == id }
        if (index >= 0) {
            draggableTextAnnotations[index] = draggableTextAnnotations[index].copy(position = position)
        }
    }

    fun updateTextAnnotation(id: String, newText: String) {
        val index = draggableTextAnnotations.indexOfFirst { it.id == id }
        if (index >= 0) {
            // Editing keeps the entry's id, page and position.
            draggableTextAnnotations[index] = draggableTextAnnotations[index].copy(text = newText)
        }
    }

    fun removeDraggableTextAnnotation(id: String) {
        // Removes every entry with this id.
        draggableTextAnnotations.removeAll { it.id == id }
    }

    fun getDraggableTextAnnotationsForCurrentPage(): List<DraggableTextAnnotation> {
        // Reading currentPageIndex ties the result to the page shown.
        return draggableTextAnnotations.filter { it.pageNumber == currentPageIndex.value }
    }

    /**
     * Signature position and selection are left as they are; clearAll resets the selection.
     */
    fun clearAllAnnotations() {
        annotations.clear()
        textAnnotations.clear()
        draggableTextAnnotations.clear()
        signatureBitmap.value = null
        signerName.value = null
    }

    /**
     * Returns every field to its state before any load, closing the renderer and recycling the
     * shown bitmap.
     */
    fun clearAll() {
        pdfRenderer.value?.close()
        pdfRenderer.value = null
        currentPdfUri.value = null
        currentPageIndex.value = 0
        totalPages.value = 0
        currentPageBitmap.value?.recycle()
        currentPageBitmap.value = null
        isLoading.value = false
        clearAllAnnotations()
        selectedAnnotationId.value = null
        showSignatureDialog.value = false
        showTextDialog.value = false
        isAnnotationMode.value = false
        isSaving.value = false
    }

    /**
     * Releases the renderer and the page bitmap when the view model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        pdfRenderer.value?.close()
        currentPageBitmap.value?.recycle()
    }
}
