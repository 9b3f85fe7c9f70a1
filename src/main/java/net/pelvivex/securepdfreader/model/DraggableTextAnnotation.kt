/*
 * Immutable text note with id, text, offset and page; not an Annotation subtype.
 */
package net.pelvivex.securepdfreader.model

import androidx.compose.ui.geometry.Offset

data class DraggableTextAnnotation(
    val id: String,
    val text: String,
    val position: Offset,
    val pageNumber: Int
)
