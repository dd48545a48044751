/*
 * Holds a decorative Article icon set inside a fixed 44.dp box.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Article icon in a 44.dp box, padded by 10.dp.
internal object ComposableSingletonsHopeKt6 {
    val articleIcon: @Composable () -> Unit = {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            // Icon's default 24.dp size plus 10.dp padding on each side gives 10 + 24 + 10 =
            // 44.dp, exactly filling the box. The null content description marks the icon as
            // decorative for accessibility services.
            Icon(imageVector = Icons.AutoMirrored.Outlined.Article, contentDescription = null, modifier = Modifier.padding(10.dp), tint = T.brown)
        }
    }
}
