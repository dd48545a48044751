/*
 * Draws the trailing chevron of a series row, rotated 90 degrees through a graphics layer while
 * the series is expanded, unrotated otherwise.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

internal class SpeakerSeriesChevron(
    private val isOpen: Boolean,
) {

    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Chevron(if (isOpen) Modifier.graphicsLayer(rotationZ = 90f) else Modifier)
        return Unit


    }
}
