/*
 * Shows other apps from a catalog, either as a full page or as a compact section inside another
 * screen. Both entry points first show the catalog from SiblingAppsCatalog.local, then run one
 * SiblingAppsCatalog.fetchRemote call and swap in its result only when it is non-null, so a failed
 * fetch leaves the local data on screen. Each entry's icon is loaded off the main thread by
 * SiblingIcon, which tries a bundled asset before the remote URL. Every button and row opens its
 * target through openLink, which ignores any launch failure.
 */
package app.elvarix.tingdao.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Draws a pill-shaped button at least 44dp tall. A primary button is filled brown with cream text;
 * any other is transparent with a half-transparent brown outline and brown text. The clip comes
 * before clickable, so the press ripple stays inside the rounded shape.
 */
@Composable
internal fun PillButton(text: String, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(50))
            .background(
                if (primary) T.brown else Color.Transparent,
                RoundedCornerShape(50)
            )
            .border(
                1.dp,
                if (primary) T.brown else T.brown.copy(alpha = 0.5f),
                RoundedCornerShape(50)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (primary) T.cream else T.brown,
            style = T.sans(15, FontWeight.SemiBold)
        )
    }
}

@Composable
fun SiblingAppsPage() {
    val context = LocalContext.current
    // Without a key, remember keeps one state holder for as long as the page stays composed, so
    // the local catalog is read only on the first composition and the page can render before the
    // network answers.
    val catalogState = remember { mutableStateOf<SiblingAppsCatalog?>(SiblingAppsCatalog.local(context)) }
    // With a Unit key, this runs once each time the page enters composition and is cancelled when
    // it leaves. A null remote result keeps whatever catalog is already showing.
    LaunchedEffect(Unit) {
        val remote = SiblingAppsCatalog.fetchRemote(context)
        if (remote != null) {
            catalogState.value = remote
        }
    }
    val catalog = catalogState.value
    val apps = catalog?.apps ?: emptyList()
    // Drops the entry whose id is "tingdao" and any entry with no web, Google Play or Android
    // link, since such a card would have no buttons.
    val list = apps.filter {
        it.id != "tingdao" && (it.web != null || it.googlePlay != null || it.android != null)
    }
    Page("更多 App", false) {
        val intro = SiblingAppsCatalog.pick(catalog?.page?.get("intro"))
        val bodyMuted = T.sans(15)
        val textColor = T.muted
        Text(
            text = intro,
            modifier = Modifier.padding(bottom = 4.dp),
            color = textColor,
            style = bodyMuted
        )
        list.forEach { siblingApp ->
            val cardInset = 16.dp
            val shape = RoundedCornerShape(cardInset)
            val surface = T.surface
            val line = T.line
            val modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .background(surface, shape)
                .border(1.dp, line, shape)
                .padding(cardInset)
            val dp2 = 12.dp
            val spacedBy = Arrangement.spacedBy(dp2)
            val start = Alignment.Start
            // The store link is only shown when it differs from the website
            val storeLink = siblingApp.googlePlay ?: siblingApp.android.takeIf {
                it != siblingApp.web
            }
            Column(
                modifier = modifier,
                verticalArrangement = spacedBy,
                horizontalAlignment = start
            ) {
                val spacedBy2 = Arrangement.spacedBy(12.dp)
                val top = Alignment.Top
                Row(
                    verticalAlignment = top,
                    horizontalArrangement = spacedBy2
                ) {
                    SiblingIcon(siblingApp = siblingApp, size = 56.dp)
                    val spacedBy3 = Arrangement.spacedBy(4.dp)
                    val start2 = Alignment.Start
                    // weight(1f) gives the name and tagline all the width left after the 56dp icon
                    // and the 12dp gap.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = spacedBy3,
                        horizontalAlignment = start2
                    ) {
                        val appName = SiblingAppsCatalog.pick(siblingApp.name)
                        val sansBold = T.sans(18, FontWeight.SemiBold)
                        val textColor2 = T.ink
                        Text(
                            text = appName,
                            color = textColor2,
                            style = sansBold
                        )
                        val tagline = SiblingAppsCatalog.pick(siblingApp.tagline)
                        val bodyMuted2 = T.sans(14)
                        val textColor3 = T.muted
                        Text(
                            text = tagline,
                            color = textColor3,
                            style = bodyMuted2
                        )
                    }
                }
                val spacedBy4 = Arrangement.spacedBy(10.dp)
                val top2 = Alignment.Top
                Row(
                    horizontalArrangement = spacedBy4,
                    verticalAlignment = top2
                ) {
                    // Copying web into a local val gives a stable non-null String that the click
                    // lambda can capture.
                    val web = siblingApp.web
                    if (web != null) {
                        // The website button is filled only when there is no store link. With both
                        // links, the store button is filled and this one is outlined, and their
                        // equal weights split the row in half.
                        PillButton(
                            text = "看网站",
                            primary = storeLink == null,
                            modifier = Modifier.weight(1f),
                        ) {
                            openLink(context, web)
                        }
                    }
                    storeLink?.let {
                        PillButton(
                            text = "打开 App",
                            primary = true,
                            modifier = Modifier.weight(1f),
                        ) {
                            openLink(context, it)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun SiblingAppsSection() {
    val context = LocalContext.current
    val catalogState = remember { mutableStateOf<SiblingAppsCatalog?>(SiblingAppsCatalog.local(context)) }
    LaunchedEffect(Unit) {
        val remote = SiblingAppsCatalog.fetchRemote(context)
        if (remote != null) {
            catalogState.value = remote
        }
    }
    val catalog = catalogState.value
    val apps: List<SiblingApp> = catalog?.apps ?: emptyList()
    // Unlike the page, this keeps only entries with an androidTarget, because a row has just one
    // click action.
    val list: List<SiblingApp> = apps.filter { it.id != "tingdao" && it.androidTarget != null }
    // The LaunchedEffect above has already started, so an empty local list still triggers the
    // fetch. A non-empty remote result recomposes the section into view.
    if (list.isEmpty()) {
        return
    }
    val titles = catalog?.page?.get("sectionTitle")
    val sectionTitle: String = SiblingAppsCatalog.pick(titles)

    // Falls back to the built-in title when pick yields an empty string.
    SectionTitle(
        if (sectionTitle.isEmpty()) "更多 App" else sectionTitle
    )
    Card {
        list.forEachIndexed { index, app ->
            if (index > 0) {
                RowDivider()
            }
            val appName = SiblingAppsCatalog.pick(app.name)
            val tagline = SiblingAppsCatalog.pick(app.tagline)
            ListRow(
                title = appName,
                subtitle = tagline,
                onClick = {
                    app.androidTarget?.let { target -> openLink(context, target) }
                },
                leading = {
                    SiblingIcon(siblingApp = app, size = 44.dp)
                }
            ) {}
        }
    }
}

@Composable
private fun SiblingIcon(siblingApp: SiblingApp, size: Dp = 44.dp) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(10.dp)
    // Keying on id resets the bitmap to null when a different app reuses this slot, so the
    // previous app's icon is not shown while the new one loads.
    val bitmap = remember(siblingApp.id) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(siblingApp.id, siblingApp.icon) {
        // Bundled asset first, then the remote icon
        bitmap.value = withContext(Dispatchers.IO) {
            val bundledIcon = runCatching {
                context.assets.open("sibling-apps/${siblingApp.id}.png").use {
                    BitmapFactory.decodeStream(it)
                }
            }.getOrNull()
            bundledIcon ?: siblingApp.icon?.let { icon ->
                runCatching {
                    URL(icon).openStream().use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
        }
    }
    // The rounded clip and the T.line fill act as a placeholder of the same size while the bitmap
    // is still null.
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(T.line, RectangleShape)
            .border(0.5.dp, T.line, shape),
        contentAlignment = Alignment.TopStart
    ) {
        val image: Bitmap? = bitmap.value
        image?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size)
            )
        }
    }
}

/**
 * Opens the URL with an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
 * the context is not an Activity. Any exception, such as no app being able to handle the URI, is
 * caught and dropped, so the tap simply does nothing.
 */
internal fun openLink(context: Context, url: String) {
    try {
        context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        ))
    } catch (e: Throwable) {
        return
    }
}
