/*
 * Shows a share icon button that passes the book's share URL and the given context to shareText
 * when tapped.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvarix.tingdao.model.Book

@Composable
fun RowScope.BookShareButton(ctx: Context, book: Book) {
    // The click lambda is remembered with ctx and book as keys, so a new one is built only when
    // either changes.
    val share = remember(ctx, book) { { shareText(ctx, book.shareUrl) } }
    IconButton(onClick = share) {
        Icon(Icons.Outlined.Share, contentDescription = "分享", tint = T.muted, modifier = Modifier.size(20.dp))
    }
}
