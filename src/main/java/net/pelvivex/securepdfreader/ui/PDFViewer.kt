/*
 * Shows one PDF page in Jetpack Compose, with all content driven by state held in PDFViewModel.
 * PDFViewer reads the loading flag, page bitmap, page index, mode and dialog flags from the view
 * model. It shows either a spinner or a header above a zoomable page, and it opens the signature
 * and text dialogs, whose results go back to the view model. ZoomablePDFPageView applies
 * pinch-zoom and pan to the page and to every overlay through one shared graphics layer, and
 * passes taps up as page positions that PDFViewer holds until a text dialog confirms. The overlay
 * composables place stored annotations by padding them out from their saved position, and
 * PDFHeader forwards navigation, mode and sign requests as callbacks.
 */
package net.pelvivex.securepdfreader.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.pelvivex.securepdfreader.model.DraggableTextAnnotation
import net.pelvivex.securepdfreader.model.SignatureAnnotation
import net.pelvivex.securepdfreader.model.TextAnnotation
import net.pelvivex.securepdfreader.viewmodel.PDFViewModel

/**
 * Top-level screen. Each dialog can be opened by a local flag set from this screen's buttons or by
 * the view model's flag, and the first dialog of each kind shows when either is set. The tapped
 * position and the annotation being edited are kept here between the tap and the dialog's confirm.
 */
@Composable
fun PDFViewer(
    viewModel: PDFViewModel,
    modifier: Modifier = Modifier
) {
    // Each delegate reads a view-model State, so this composable recomposes whenever the view
    // model changes that value.
    val currentBitmap by viewModel.currentPageBitmap
    val isLoading by viewModel.isLoading
    val currentPageIndex by viewModel.currentPageIndex
    val totalPages by viewModel.totalPages
    val isAnnotationMode by viewModel.isAnnotationMode
    val showSignatureDialog by viewModel.showSignatureDialog
    val showTextDialog by viewModel.showTextDialog
    
    // Local dialog flags are remembered across recompositions and combined with the view-model
    // flags by OR below.
    var localShowSignatureDialog by remember { mutableStateOf(false) }
    var localShowTextDialog by remember { mutableStateOf(false) }
    // Holds the last tap made in annotation mode, in page coordinates. Null means no tap is
    // pending, and a new text annotation then falls back to (100, 100). It is held as a
    // MutableState object and written through .value from callbacks.
    val pendingAnnotationPosition = remember { mutableStateOf<Offset?>(null) }
    // State for editing existing text annotation
    var pendingEditAnnotation by remember { mutableStateOf<DraggableTextAnnotation?>(null) }
    // Prefilled text for the first text dialog. It is set only when an existing annotation is
    // opened for editing, and every close of that dialog resets it to an empty string.
    var editingText by remember { mutableStateOf("") }
    
    Box(modifier = modifier.fillMaxSize()) {
        
        // While loading, the header and page are replaced by a centred spinner. The dialogs below
        // sit outside this branch, so they still draw when their flags are set.
        if (isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The header sits on top, and the page Box takes the remaining height through
            // weight(1f). The header gets currentPageIndex + 1, so index 0 shows as page 1.
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Header
                PDFHeader(
                    currentPage = currentPageIndex + 1,
                    totalPages = totalPages,
                    onPreviousPage = viewModel::previousPage,
                    onNextPage = viewModel::nextPage,
                    onToggleAnnotationMode = { 
                        viewModel.isAnnotationMode.value = !viewModel.isAnnotationMode.value
                    },
                    onSignClick = { localShowSignatureDialog = true },
                    isAnnotationMode = isAnnotationMode,
                    modifier = Modifier.fillMaxWidth()
                )
                
                // PDF Content
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                ) {
                    
                    // The page area stays empty until the view model has a bitmap.
                    currentBitmap?.let { bitmap ->
                        ZoomablePDFPageView(
                            bitmap = bitmap,
                            viewModel = viewModel,
                            isAnnotationMode = isAnnotationMode,
                            onTap = { position: Offset ->
                                if (isAnnotationMode) {
                                    // Taps are stored only in annotation mode. The pointer input
                                    // in ZoomablePDFPageView applies the same check before it
                                    // calls onTap.
                                    pendingAnnotationPosition.value = position
                                }
                            },
                            onEditTextAnnotation = { annotation ->
                                pendingEditAnnotation = annotation
                                editingText = annotation.text
                                localShowTextDialog = true
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            
            // Floating Action Button for Text Annotations (only in annotation mode)
            if (isAnnotationMode) {
                // Aligned to the bottom-end corner of the outer Box and drawn after the page, so
                // it sits on top of the page. It shows only in annotation mode.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    
                    // Opens the text dialog without setting pendingEditAnnotation, so confirming
                    // adds a new annotation at the last tapped position or, with no tap, at (100,
                    // 100).
                    SmallFloatingActionButton(
                        onClick = { localShowTextDialog = true },
                        containerColor = MaterialTheme.colorScheme.secondary
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Add Text Annotation"
                        )
                    }
                }
            }
        }
        
        // Signature Dialog
        if (localShowSignatureDialog || showSignatureDialog) {
            // Both callbacks clear the local flag and the view-model flag, so the dialog closes
            // whichever of them opened it. onSign passes the drawn bitmap and the signer name to
            // addSignature.
            SignatureDialog(
                onDismiss = { 
                    localShowSignatureDialog = false
                    viewModel.showSignatureDialog.value = false
                },
                onSign = { signatureBitmap, signerName ->
                    viewModel.addSignature(signatureBitmap, signerName)
                    localShowSignatureDialog = false
                    viewModel.showSignatureDialog.value = false
                }
            )
        }
        
        // Text Annotation Dialog
        if (localShowTextDialog || showTextDialog) {
            // Confirm branches on pendingEditAnnotation. Non-null updates that annotation's text
            // by id, and null adds a new draggable annotation on the current page. For example, a
            // tap at (120, 300) followed by confirming "OK" calls addDraggableTextAnnotation("OK",
            // currentPageIndex, Offset(120, 300)). Dismiss and both confirm paths reset the flags,
            // the pending position and the text, so the next opening starts empty.
            TextAnnotationDialog(
                onDismiss = { 
                    localShowTextDialog = false
                    viewModel.showTextDialog.value = false
                    pendingAnnotationPosition.value = null
                    pendingEditAnnotation = null
                    editingText = ""
                },
                onAddTextAnnotation = { text ->
                    // Check if we're editing an existing annotation
                    val annotation = pendingEditAnnotation
                    if (annotation != null) {
                        // Update existing annotation
                        viewModel.updateTextAnnotation(annotation.id, text)
                        // Only the update branch needs this reset, because the add branch runs
                        // only when it is already null.
                        pendingEditAnnotation = null
                    } else {
                        // Add new annotation
                        val position = pendingAnnotationPosition.value ?: Offset(100f, 100f)
                        // The position is the one stored by onTap, in the same coordinates the
                        // overlays are drawn in.
                        viewModel.addDraggableTextAnnotation(text, currentPageIndex, position)
                    }
                    localShowTextDialog = false
                    viewModel.showTextDialog.value = false
                    pendingAnnotationPosition.value = null
                    editingText = ""
                },
                initialText = editingText
            )
        }
        
        // Signature Dialog
        if (showSignatureDialog) {
            // Driven only by the view-model flag. Its callbacks clear only that flag and leave the
            // local flag unchanged.
            SignatureDialog(
                onDismiss = { 
                    viewModel.showSignatureDialog.value = false
                },
                onSign = { signatureBitmap, signerName ->
                    viewModel.addSignature(signatureBitmap, signerName)
                    viewModel.showSignatureDialog.value = false
                }
            )
        }
        
        // Text Annotation Dialog
        if (showTextDialog) {
            // Driven only by the view-model flag and given no initial text, so it only ever
            // creates annotations. It uses addTextAnnotation with the position split into x and y,
            // with the same (100, 100) default, and clears only that flag and the pending
            // position.
            TextAnnotationDialog(
                onDismiss = { 
                    viewModel.showTextDialog.value = false
                    pendingAnnotationPosition.value = null
                },
                onAddTextAnnotation = { text ->
                    val position = pendingAnnotationPosition.value ?: Offset(100f, 100f)
                    viewModel.addTextAnnotation(text, position.x, position.y)
                    viewModel.showTextDialog.value = false
                    pendingAnnotationPosition.value = null
                }
            )
        }
    }
}

/**
 * Draws the page bitmap with pinch-zoom and pan, then layers the signature, the draggable text
 * boxes and the stored annotations in that order, so later ones draw above earlier ones. Every
 * overlay gets pageLayer, so it scales and moves with the page.
 */
@Composable
fun ZoomablePDFPageView(
    bitmap: Bitmap,
    viewModel: PDFViewModel,
    isAnnotationMode: Boolean,
    onTap: (Offset) -> Unit,
    onEditTextAnnotation: (DraggableTextAnnotation) -> Unit,
    modifier: Modifier = Modifier
) {
    // Fetched again on every recomposition. Only TextAnnotation and SignatureAnnotation entries
    // are drawn; the when below has no other branch.
    val annotations = viewModel.getAnnotationsForCurrentPage()
    // Holds a single id, so at most one stored annotation is selected at a time.
    val selectedAnnotationId by viewModel.selectedAnnotationId
    
    // Zoom and pan are remembered with no key, so they stay the same when the bitmap changes to
    // another page, as long as this view stays in composition.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // The page and every overlay share this layer: one zoom and pan about one top-left origin.
    val pageLayer = Modifier.graphicsLayer(
        scaleX = scale,
        scaleY = scale,
        translationX = offsetX,
        translationY = offsetY,
        transformOrigin = TransformOrigin(0f, 0f)
    )
    
    // clipToBounds stops the zoomed page from drawing outside this area. pointerInput(Unit) never
    // restarts, and the gesture lambda reads and writes scale and offsets through delegated state,
    // so it always works on current values.
    Box(
        modifier = modifier
            .clipToBounds()
            .pointerInput(Unit) {
                // Combined pinch-to-zoom and pan gesture
                detectTransformGestures { _, pan, zoom, _ ->
                    // Apply zoom (pinch-to-zoom)
                    scale = (scale * zoom).coerceIn(0.5f, 5f)
                    
                    // Apply pan (drag movement)
                    offsetX += pan.x
                    // Scale is clamped to 0.5–5; for example, at scale 4 a pinch factor of 1.5
                    // gives 6, which is stored as 5. Pan is added as it comes, with no limit on
                    // the offsets.
                    offsetY += pan.y
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The Image fills the width and carries the shared layer. Its pointerInput is keyed on
        // isAnnotationMode, so the tap detector restarts with the current mode whenever the mode
        // changes.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "PDF Page",
            modifier = Modifier
                .fillMaxWidth()
                .then(pageLayer)
                .pointerInput(isAnnotationMode) {
                    // The tap arrives in unscaled page coordinates: this pointer input sits inside
                    // the graphicsLayer, so the pan and then the zoom are already undone. For
                    // example, at scale 2 with offsetX 40, a tap at x 240 gives (240 − 40) / 2 =
                    // 100. Every overlay below shares pageLayer, so a stored position lines up with
                    // the page content under the finger.
                    detectTapGestures { tap: Offset ->
                        if (isAnnotationMode) {
                            // Passed up only in annotation mode. PDFViewer then stores it as the
                            // position for the next new text annotation.
                            onTap(tap)
                        }
                    }
                }
        )
        
        // Draggable signature overlay
        viewModel.signatureBitmap.value?.let { signatureBitmap ->
            DraggableSignatureBox(
                signatureBitmap = signatureBitmap,
                signerName = viewModel.signerName.value,
                position = viewModel.signaturePosition.value,
                onPositionChanged = { newPosition -> 
                    viewModel.updateSignaturePosition(newPosition)
                },
                onDelete = { viewModel.removeSignature() },
                modifier = pageLayer
            )
        }
        
        // Draggable text annotations
        viewModel.getDraggableTextAnnotationsForCurrentPage().forEach { annotation ->
            DraggableTextBox(
                text = annotation.text,
                position = annotation.position,
                onPositionChanged = { newPosition -> 
                    viewModel.updateTextAnnotationPosition(annotation.id, newPosition)
                },
                onDelete = { viewModel.removeDraggableTextAnnotation(annotation.id) },
                onEdit = { onEditTextAnnotation(annotation) },
                modifier = pageLayer
            )
        }
        
        // Draw all annotations (text and signatures)
        annotations.forEach { annotation ->
            when (annotation) {
                is TextAnnotation -> {
                    // Clicking toggles selection: if this annotation is already selected it is
                    // deselected, otherwise its id replaces the previous selection. Delete removes
                    // it by id through removeAnnotation.
                    TextAnnotationOverlay(
                        annotation = annotation,
                        isSelected = selectedAnnotationId == annotation.id,
                        onClick = { 
                            viewModel.selectedAnnotationId.value = 
                                if (selectedAnnotationId == annotation.id) null else annotation.id
                        },
                        onDelete = { viewModel.removeAnnotation(annotation.id) },
                        modifier = pageLayer
                    )
                }
                
                is SignatureAnnotation -> {
                    // Same toggle and delete rules as text annotations, sharing the single
                    // selectedAnnotationId.
                    SignatureAnnotationOverlay(
                        annotation = annotation,
                        isSelected = selectedAnnotationId == annotation.id,
                        onClick = { 
                            viewModel.selectedAnnotationId.value = 
                                if (selectedAnnotationId == annotation.id) null else annotation.id
                        },
                        onDelete = { viewModel.removeAnnotation(annotation.id) },
                        modifier = pageLayer
                    )
                }
            }
        }
    }
}

/**
 * Places a stored text annotation by padding its box from the top-left by its position, read as
 * dp. For example, a position of (50, 20) gives 50 dp start padding and 20 dp top padding. The
 * modifier passed in carries pageLayer and comes before the padding, so the offset scales and pans
 * with the page.
 */
@Composable
fun TextAnnotationOverlay(
    annotation: TextAnnotation,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .padding(
                start = annotation.position.x.dp,
                top = annotation.position.y.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The card is the click target. When selected, a translucent blue background marks it.
        Card(
            modifier = Modifier
                .clickable(onClick = onClick)
                .background(
                    if (isSelected) Color.Blue.copy(alpha = 0.3f) else Color.Transparent
                )
        ) {
            // The font size is the annotation's fontSize taken as sp; the colour is always black
            // and bold.
            Text(
                text = annotation.text,
                modifier = Modifier.padding(4.dp),
                color = Color.Black,
                fontSize = annotation.fontSize.sp,
                fontWeight = FontWeight.Bold
            )
        }
        
        // The delete button appears only while selected. It is aligned to the top-end of the outer
        // box, so it overlaps the card's corner.
        if (isSelected) {
            IconButton(
                onClick = onDelete,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Delete"
                )
            }
        }
    }
}

/**
 * Uses the same placement and selection scheme as TextAnnotationOverlay. The clickable box is
 * sized by the annotation's width and height in dp, and the stored signature paths are drawn
 * inside it.
 */
@Composable
fun SignatureAnnotationOverlay(
    annotation: SignatureAnnotation,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .padding(
                start = annotation.position.x.dp,
                top = annotation.position.y.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .size(
                    width = annotation.width.dp,
                    height = annotation.height.dp
                )
                .clickable(onClick = onClick)
                .background(
                    if (isSelected) Color.Blue.copy(alpha = 0.3f) else Color.Transparent
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Fills the sized box and draws the annotation's paths in blue with a stroke width of
            // 3f.
            SignatureOverlay(
                paths = annotation.signaturePath,
                modifier = Modifier.fillMaxSize(),
                color = Color.Blue,
                strokeWidth = 3f
            )
        }
        
        // Shown only while selected, at the top-end of the outer box.
        if (isSelected) {
            IconButton(
                onClick = onDelete,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Delete"
                )
            }
        }
    }
}

/**
 * Stateless header that takes a 1-based currentPage and reports clicks through callbacks.
 */
@Composable
fun PDFHeader(
    currentPage: Int,
    totalPages: Int,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
    onToggleAnnotationMode: () -> Unit,
    onSignClick: () -> Unit,
    isAnnotationMode: Boolean,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier.padding(8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Page navigation
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled on the first page. With 5 pages, page 1 disables previous and page 5
                // disables next; with 0 pages, both stay disabled.
                IconButton(
                    onClick = onPreviousPage,
                    enabled = currentPage > 1
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowLeft,
                        contentDescription = "Previous Page"
                    )
                }
                
                // Shows, for example, "3 / 10" for currentPage 3 of 10.
                Text(
                    text = "$currentPage / $totalPages",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
                
                IconButton(
                    onClick = onNextPage,
                    enabled = currentPage < totalPages
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowRight,
                        contentDescription = "Next Page"
                    )
                }
            }
            
            // Annotation and signature controls
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Toggles annotation mode. The icon tint switches to the primary colour while the
                // mode is on.
                IconButton(
                    onClick = onToggleAnnotationMode
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Annotation Mode",
                        tint = if (isAnnotationMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // Raises onSignClick, which PDFViewer uses to open its signature dialog. It uses
                // fixed colours rather than theme colours.
                Button(
                    onClick = onSignClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4CAF50), // Material Green
                        contentColor = Color.White
                    )
                ) {
                    Text("Sign")
                }
            }
        }
    }
}
