/*
 * Text annotation on one page; font size defaults to 16, width to 200 and height to 50.
 */
package net.pelvivex.securepdfreader.model

import androidx.compose.ui.geometry.Offset

/**
 * Equality compares all seven properties, including the defaulted ones.
 */
data class TextAnnotation(
    override val id: String,
    override val pageNumber: Int,
    override val position: Offset,
    val text: String,
    val fontSize: Float = 16f,
    val width: Float = 200f,
    val height: Float = 50f
) : Annotation()
