/*
 * Signature annotation that places a drawn Path, with a width and height, at an offset on one
 * page.
 */
package net.pelvivex.securepdfreader.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * Because it subclasses the sealed Annotation, exhaustive when branches must handle it.
 */
data class SignatureAnnotation(
    override val id: String,
    override val pageNumber: Int,
    override val position: Offset,
    val signaturePath: Path,
    val width: Float,
    val height: Float
) : Annotation()
