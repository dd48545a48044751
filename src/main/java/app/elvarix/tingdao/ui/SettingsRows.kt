/*
 * Builds the study page settings rows in order, with dividers between them. The two toggle rows
 * read their flags from the store and write them back, and the English and update-check rows
 * follow.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.elvarix.tingdao.model.Store

/** 学习页设置区：自动连播 / 大字模式 / 中英文 / 检查更新。 */
@Composable internal fun ColumnScope.SettingsRows(store: Store) {
    // Tapping the row flips the flag, while the switch sets the value it reports. Both lambdas are
    // remembered per store, so they stay the same across recompositions.
    ListRow("自动连播下一课", "本课结束后自动播放同系列下一课",
        onClick = remember(store) { { store.autoNext = !store.autoNext } }) {
        BrownSwitch(store.autoNext, remember(store) { { v: Boolean -> store.autoNext = v } })
    }
    RowDivider()
    ListRow("大字模式", onClick = remember(store) { { store.bigType = !store.bigType } }) {
        BrownSwitch(store.bigType, remember(store) { { v: Boolean -> store.bigType = v } })
    }
    RowDivider()
    EnglishRow()
    RowDivider()
    UpdateRow()  // 检查更新
}
