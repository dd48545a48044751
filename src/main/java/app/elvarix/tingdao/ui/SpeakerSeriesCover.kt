package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Series

internal class SpeakerSeriesCover(
    private val series: Series,
) : Function2<Composer, Int, Unit> {

    @Composable
    override operator fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Same 44dp cover as the leading slot of collapsed series rows.
        BookCover(series.book, 44.dp)
        return Unit


    }
}
