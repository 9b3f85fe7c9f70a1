/*
 * Sealed base class that gives every annotation an id, a page number and an on-page offset.
 */
package net.pelvivex.securepdfreader.model

import androidx.compose.ui.geometry.Offset

sealed class Annotation {
    abstract val id: String
    abstract val pageNumber: Int
    abstract val position: Offset
}
