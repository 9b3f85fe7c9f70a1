/*
 * Composables for annotations the user can move across the page: a signature image with an
 * optional name, and a text note with edit and delete buttons. Both place themselves by padding
 * equal to their position in dp. Both use dragToMove, which turns finger movement from pixels into
 * dp and reports each new position upward. The position is held by the caller, so a box moves only
 * when the caller stores the reported offset and recomposes.
 */
package net.pelvivex.securepdfreader.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun DraggableSignatureBox(
    signatureBitmap: Bitmap,
    signerName: String?,
    position: Offset,
    onPositionChanged: (Offset) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Placed as the other overlays are: the position is padding in dp inside the caller's
    // graphicsLayer, and the image has the 200 x 120 size the save uses.
    Box(
        modifier = modifier
            .padding(start = position.x.dp, top = position.y.dp)
            .dragToMove(position, onPositionChanged)
    ) {
        Column {
            // Image fits the bitmap into this fixed box, whatever the pixel size of the pad it
            // came from.
            Image(
                bitmap = signatureBitmap.asImageBitmap(),
                contentDescription = "Signature",
                modifier = Modifier.size(200.dp, 120.dp)
            )
            // With no name, no text is drawn and the box is only as tall as the image.
            signerName?.let { Text(text = it, color = Color.Black) }
        }
        // Aligned to the corner of the padded box, so the delete button moves with the signature.
        IconButton(onClick = onDelete, modifier = Modifier.align(Alignment.TopEnd).size(20.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Delete Signature")
        }
    }
}

@Composable
fun DraggableTextBox(
    text: String,
    position: Offset,
    onPositionChanged: (Offset) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding comes before background and border, so the white fill and the border cover only the
    // note and not the offset space before it.
    Row(
        modifier = modifier
            .padding(start = position.x.dp, top = position.y.dp)
            .dragToMove(position, onPositionChanged)
            .background(Color.White.copy(alpha = 0.7f))
            .border(1.dp, Color.Gray),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, modifier = Modifier.padding(4.dp), color = Color.Black)
        IconButton(onClick = onEdit, modifier = Modifier.size(24.dp)) {
            Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit Note")
        }
        IconButton(onClick = onDelete, modifier = Modifier.size(24.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "Delete Note")
        }
    }
}

/**
 * Moves the position, in dp, with the finger. The gesture outlives recompositions, so each drag
 * starts from the latest position and reports through the latest callback.
 */
@Composable
private fun Modifier.dragToMove(position: Offset, onPositionChanged: (Offset) -> Unit): Modifier {
    // rememberUpdatedState lets the pointerInput block, keyed on Unit and never restarted by
    // recomposition, read the newest position and callback.
    val currentPosition by rememberUpdatedState(position)
    val currentOnPositionChanged by rememberUpdatedState(onPositionChanged)
    return pointerInput(Unit) {
        // Running position for one drag. It starts from the current position and adds each delta,
        // instead of re-reading a position that may not yet reflect the last report.
        var dragged = Offset.Zero
        detectDragGestures(onDragStart = { dragged = currentPosition }) { change, dragAmount ->
            change.consume()
            // toDp divides the pixel delta by the screen density; at density 2, a 40-pixel move
            // adds 20 dp.
            dragged += Offset(dragAmount.x.toDp().value, dragAmount.y.toDp().value)
            currentOnPositionChanged(dragged)
        }
    }
}
