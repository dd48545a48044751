/*
 * Draws a three-segment tab bar for the album list, then the albums sorted for the chosen tab.
 * Each segment compares its key with albumTab to pick its background and font weight, and a tap
 * writes that key back into albumTab. The same value then picks the order in lib.albumsSorted,
 * which is given the account's hotScore as its scoring function, and is passed on to AlbumGrid.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Account
import app.elvarix.tingdao.model.Library

@Composable
fun ColumnScope.AlbumsScreenPage(lib: Library, account: Account) {
    Row(
        Modifier.padding(bottom = 14.dp).fillMaxWidth().background(T.soft, RoundedCornerShape(10.dp)).padding(2.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        // The keys hot, new and all are the values albumTab holds; the Chinese labels are only
        // displayed.
        for ((k, lab) in listOf("hot" to "最近火的", "new" to "新上架", "all" to "全部")) {
            val active = albumTab == k
            // Each segment takes weight 1f, so the three split the row's width equally.
            Box(Modifier.weight(1f).height(34.dp).background(if (active) T.surface else T.soft, RoundedCornerShape(8.dp)).clickable { albumTab = k },
                contentAlignment = Alignment.Center) {
                Text(lab, style = T.sans(14, if (active) FontWeight.SemiBold else FontWeight.Normal), color = T.ink)
            }
        }
    }
    // The account's function reference is remembered per account instance
    val sorted = lib.albumsSorted(albumTab, account::hotScore)
    // For the all tab AlbumGrid gets null instead of the key, so only hot and new pass their key
    // on.
    AlbumGrid(sorted, albumTab.takeIf { it != "all" })
}
