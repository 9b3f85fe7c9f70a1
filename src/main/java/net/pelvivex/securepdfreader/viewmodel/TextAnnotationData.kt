package net.pelvivex.securepdfreader.viewmodel

/**
 * A note drawn on save line by line, each line fontSize below the one before.
 */
data class TextAnnotationData(
    val text: String,
    val x: Float,
    val y: Float,
    val pageIndex: Int,
    val fontSize: Float
)
