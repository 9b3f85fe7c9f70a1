/*
 * Dialogs for entering annotation content: a text field for a note, and a signature pad that turns
 * finger strokes into a bitmap. Each dialog keeps its input in remembered state and passes it to
 * the caller's callback only on confirm; dismissing calls onDismiss and drops the input. The
 * signature pad stores each drag as a list of points and rebuilds one path from all strokes on
 * every recomposition. It shows that path through SignatureOverlay and, on Sign, paints the same
 * path into a bitmap the size of the pad.
 */
package net.pelvivex.securepdfreader.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun TextAnnotationDialog(
    onDismiss: () -> Unit,
    onAddTextAnnotation: (String) -> Unit,
    initialText: String = ""
) {
    // Seeded once from initialText; remember has no key, so a later change of initialText while
    // the dialog stays open does not reset the field.
    var text by remember { mutableStateOf(initialText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Text Annotation") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Text") }) },
        // Blank text can't be confirmed.
        confirmButton = {
            TextButton(onClick = { onAddTextAnnotation(text) }, enabled = text.isNotBlank()) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
fun SignatureDialog(
    onDismiss: () -> Unit,
    onSign: (Bitmap, String?) -> Unit
) {
    // Each stroke is the list of points the finger passed through, in pad pixels.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var signerName by remember { mutableStateOf("") }
    // Stays Zero until the pad is laid out. The bitmap made on Sign takes this size, so stroke
    // points in pad pixels land at the same place in the bitmap.
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    // Rebuilt from scratch on every recomposition, so the path grows as points are added. Each
    // stroke starts with moveTo, so separate strokes are never joined. Every stroke holds at least
    // its start point, so first() always has a value.
    val path = Path().apply {
        strokes.forEach { stroke ->
            moveTo(stroke.first().x, stroke.first().y)
            stroke.drop(1).forEach { lineTo(it.x, it.y) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Signature") },
        text = {
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .border(1.dp, Color.Gray)
                        .onSizeChanged { padSize = it }
                        .pointerInput(Unit) {
                            // A new drag opens a new stroke that holds only its start point.
                            detectDragGestures(onDragStart = { strokes.add(listOf(it)) }) { change, _ ->
                                change.consume()
                                // Each move replaces the last stroke with a copy that has the new
                                // point appended. Assigning a new list is what the snapshot list
                                // registers as a change.
                                strokes[strokes.lastIndex] = strokes.last() + change.position
                            }
                        }
                ) {
                    // The overlay and the confirm bitmap use the same path and the same 4-pixel
                    // width, so the bitmap shows the ink as it was drawn.
                    SignatureOverlay(paths = path, modifier = Modifier.fillMaxSize(), color = Color.Black, strokeWidth = 4f)
                }
                OutlinedTextField(
                    value = signerName,
                    onValueChange = { signerName = it },
                    label = { Text("Signer name (optional)") }
                )
            }
        },
        // The pad's strokes become a bitmap of the pad's size, transparent around the ink.
        confirmButton = {
            TextButton(
                onClick = {
                    val bitmap = Bitmap.createBitmap(padSize.width, padSize.height, Bitmap.Config.ARGB_8888)
                    val paint = Paint().apply {
                        isAntiAlias = true
                        // STROKE paints only the line along the path; FILL would close each stroke
                        // and fill its inside.
                        style = Paint.Style.STROKE
                        strokeWidth = 4f
                        color = android.graphics.Color.BLACK
                    }
                    android.graphics.Canvas(bitmap).drawPath(path.asAndroidPath(), paint)
                    onSign(bitmap, signerName.ifBlank { null })
                },
                enabled = strokes.isNotEmpty()
            ) { Text("Sign") }
        },
        dismissButton = {
            Row {
                // Clearing empties the strokes, which disables Sign until a new stroke is drawn;
                // the signer name is kept.
                TextButton(onClick = { strokes.clear() }) { Text("Clear") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    )
}

@Composable
fun SignatureOverlay(
    paths: Path,
    modifier: Modifier = Modifier,
    color: Color = Color.Black,
    strokeWidth: Float = 3f
) {
    // Draws in the canvas's own pixel space, so the path must use the same coordinates as the area
    // this canvas covers.
    Canvas(modifier = modifier) {
        drawPath(paths, color, style = Stroke(width = strokeWidth))
    }
}
