/*
 * Draws a series' book cover at 44 dp, which the collapsed series row uses as its leading image.
 */
package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Series

internal class SpeakerSeriesCover(
    private val series: Series,
) {

    @Composable
    operator fun invoke(
    ) {
        BookCover(series.book, 44.dp)
        return Unit


    }
}
