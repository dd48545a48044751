/*
 * Shared Compose building blocks for the app's screens: covers and thumbnails, cards and list
 * rows, a page scaffold with optional pull-to-refresh, buttons, progress bars, a seekable playback
 * scrubber, section titles and a source note. The image composables all follow one pattern: a
 * remember keyed on the URL seeds the bitmap from ImageCache.cached, a LaunchedEffect on the same
 * key calls ImageCache.load only when that gave nothing, and a generated or caller-supplied
 * fallback is drawn until a bitmap exists. Artwork URLs come from lessonArtUrl and
 * speakerAvatarUrl, which prefix relative paths with Endpoints.media. Glyphs inside covers and
 * avatars are sized so the system font scale does not change them.
 */
package app.elvarix.tingdao.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elvarix.tingdao.R
import app.elvarix.tingdao.model.Book
import app.elvarix.tingdao.model.Endpoints
import app.elvarix.tingdao.model.Lesson
import app.elvarix.tingdao.model.Sources
import app.elvarix.tingdao.model.Speakers
import app.elvarix.tingdao.model.clock
import kotlinx.coroutines.launch
import kotlin.math.abs

// 听道 — 共享组件

// 标题字体
val TitleFont = FontFamily(Font(R.font.tingdao_title_bold, FontWeight.Bold))

// 封面字体
val CoverFont = FontFamily(
    Font(R.font.tingdao_cover_bold, FontWeight.Bold),
    Font(R.font.tingdao_cover_regular, FontWeight.Normal),
)

// 书封面：专辑封面图（先查缓存再加载），取不到时用生成式封面。
@Composable
fun BookCover(book: Book, size: Dp = 44.dp) {
    val ctx = LocalContext.current
    val lib = LocalLib.current
    // Null when the library has no album for the book or the album has no cover path; the whole
    // image pipeline is then skipped and the generated cover is drawn.
    val url = lib.album(book)?.cover?.let { Endpoints.media + it }
    // Keyed on url so a different book starts over from its own cache lookup instead of keeping
    // the previous bitmap.
    var img by remember(url) { mutableStateOf(url?.let { ImageCache.cached(ctx, it) }) }
    // Loads only when the cache gave nothing; assigning the result recomposes, and a null result
    // leaves the generated cover in place.
    LaunchedEffect(url) { if (img == null && url != null) img = ImageCache.load(ctx, url) }
    // Early return: the generated cover is drawn in the same slot and nothing below runs, so the
    // caller sees one cover either way.
    val b = img ?: return Cover(book.initial, size, category = book.category)
    Image(
        bitmap = b,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(if (size >= 100.dp) 14.dp else size * 0.21f)),
    )
}

// 分组卡片：圆角 + 1dp 描边，内边距 16/4。
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background and border take the shape first, then clip keeps children inside the rounded
    // corners; padding comes last so it sits inside the border.
    val shape = RoundedCornerShape(T.rCard)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(T.surface, shape)
            .border(1.dp, T.line, shape)
            .clip(shape)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        content = content,
    )
}

// 行尾 ›
@Composable
fun Chevron(modifier: Modifier = Modifier) {
    Icon(Icons.Default.ChevronRight, null, modifier = modifier.size(20.dp), tint = T.muted)
}

// 生成式封面：类别底图 + 首字；大尺寸时下方可加一行说明。
@Composable
fun Cover(char: String, size: Dp = 56.dp, plain: Boolean = false, category: String = "旧约", label: String? = null) {
    // Same 21% corner ratio as BookCover uses for small images, so a generated cover and a loaded
    // one look alike.
    val shape = RoundedCornerShape(size * 0.21f)
    // From 160dp the glyph shrinks to 42% of the side and the bottom label is allowed; below that
    // the glyph takes 50%.
    val big = size >= 160.dp
    val scale = if (big) 0.42f else 0.5f
    // 四位数字（如年份）拆成上下两行
    val rows = if (char.length == 4 && char.all(Char::isDigit))
        // "2024" becomes the rows "20" and "24"; any other string, including a four-character one
        // with a non-digit, stays a single row.
        listOf(char.take(2), char.takeLast(2)) else listOf(char)
    Box(
        modifier = Modifier.size(size).clip(shape).background(T.soft)
            .border(1.dp, if (plain) T.line else T.coverBrown.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // A plain cover shows only the soft background and the line-coloured border, without the
        // category artwork.
        if (!plain) {
            Image(
                painterResource(coverRes(category)), null, modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        val density = LocalDensity.current
        // 字号按 dp 定，不随系统字体缩放
        fun fixed(dp: Dp): TextUnit = with(density) { (dp.toPx() / this.density / fontScale).sp }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // 负间距让多行字紧凑叠放
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(-(size * 0.15f)),
            ) {
                // With two rows the top one is shifted left and the bottom one right by 7% of the
                // side, giving a staggered look; a single row stays centred.
                rows.forEachIndexed { i, s ->
                    Text(
                        s,
                        modifier = Modifier.offset(
                            if (rows.size > 1) (if (i == 0) -(size * 0.07f) else size * 0.07f)
                            else 0.dp
                        ),
                        color = if (plain) T.brown else T.coverBrown,
                        fontFamily = CoverFont,
                        fontWeight = FontWeight.Bold,
                        fontSize = fixed(size * scale * (if (s.length > 1) 0.72f else 1f)),
                    )
                }
            }
            // 只有大封面才显示底部说明
            if (big && label != null) {
                // Short divider, 16% of the cover wide, between the glyph and the label; a 200dp
                // cover gives a 32dp line and a 14dp label.
                Box(Modifier.padding(vertical = size * 0.03f).width(size * 0.16f).height(1.dp)
                    .background(T.coverBrown.copy(alpha = 0.5f)))
                Text(
                    label,
                    color = T.coverBrown.copy(alpha = 0.85f),
                    fontFamily = CoverFont,
                    fontSize = fixed(size * 0.07f),
                    maxLines = 1,
                )
            }
        }
    }
}

// 空状态提示：居中灰字
@Composable
fun Empty(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.fillMaxWidth().padding(40.dp),
        color = T.muted,
        textAlign = TextAlign.Center,
        style = T.sans(15),
    )
}

// 一节课的小图：有课封面优先（16:9），没有就用老师剪影（方形）；都没有落到书封面。
@Composable
fun LessonThumb(book: Book, lesson: Lesson, size: Dp = 48.dp) {
    val ctx = LocalContext.current
    // Uses the lesson cover when present, otherwise the teacher's silhouette, otherwise null,
    // which goes straight to the book cover below.
    val url = lessonArtUrl(lesson)
    var img by remember(url) { mutableStateOf(url?.let { ImageCache.cached(ctx, it) }) }
    LaunchedEffect(url) { if (img == null && url != null) img = ImageCache.load(ctx, url) }
    // A missing URL or a failed load both end here with the book's generated cover at the same
    // size.
    val b = img ?: return Cover(book.initial, size, category = book.category)
    Image(
        bitmap = b,
        contentDescription = null,
        modifier = Modifier
            .height(size)
            .aspectRatio(if (lesson.cover != null) 16f / 9f else 1f)
            .clip(RoundedCornerShape(10.dp)),
    )
}

// 列表行：前置/后置槽 + 单行标题（可选徽标）+ 可选单行灰色副标题。
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    badge: String? = null,
    modifier: Modifier = Modifier,
    clickable: Boolean = true,
    onClick: (() -> Unit)? = null,
    leading: @Composable () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .then(if (onClick != null && clickable) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        leading()
        // The middle column takes all space left between the leading and trailing slots, so those
        // keep their natural width.
        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    title,
                    Modifier.weight(1f, fill = false),
                    style = T.sans(17, if (selected) FontWeight.Bold else FontWeight.Medium),
                    color = if (selected) T.brown else T.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge stays outside the ellipsized title, so it remains visible however long
                // the title is.
                if (badge != null) {
                    Text(
                        badge,
                        modifier = Modifier.background(T.soft, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = T.sans(11, FontWeight.SemiBold),
                        color = T.brown,
                    )
                }
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = T.sans(13),
                    color = T.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Trailing content is given RowScope so callers can use weight or alignment inside the
        // row.
        trailing()
    }
}

// 页面骨架：标题栏（返回钮 + 标题 + 操作）+ 内容区；可下拉刷新，可滚动。
@Composable
fun Page(
    title: String? = null,
    showBack: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    scroll: Boolean = true,
    onRefresh: (suspend () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val nav = LocalNav.current
    Column(Modifier.fillMaxSize().background(T.cream)) {
        // Root pages without a title get no header at all; a page that can go back always gets
        // one, even with a null title.
        if (title != null || nav.canBack) {
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a back button a 16dp spacer keeps the title off the screen edge.
                if (showBack && nav.canBack) {
                    IconButton(onClick = { nav.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = T.brown)
                    }
                } else Spacer(Modifier.width(16.dp))
                // A null title renders as an empty Text that still takes the weight, which pushes
                // the actions to the right.
                Text(
                    title ?: "",
                    Modifier.weight(1f),
                    color = T.brown,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    // 有返回的页面用 sans(18)，根页面用 serif(28) 大标题
                    style = if (nav.canBack) T.sans(18, FontWeight.SemiBold) else T.serif(28),
                )
                // Actions run in RowScope after the weighted title, so they always sit at the
                // trailing edge.
                actions()
            }
        }
        val body: @Composable () -> Unit = {
            // 底部留 24dp 呼吸距离
            val mod = (if (scroll) Modifier.fillMaxSize().verticalScroll(rememberScrollState()) else Modifier.fillMaxSize())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
            Column(mod, content = content)
        }
        // The same body is used with or without pull-to-refresh; only the wrapper differs.
        if (onRefresh == null) body() else PullRefresh(onRefresh, body)
    }
}

// 下拉刷新：onRefresh 执行期间显示转圈。
@Composable
private fun PullRefresh(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    // The scope is tied to this composition, so a refresh still running when the page leaves is
    // cancelled.
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // The spinner state is owned here and set before the call, so the indicator
                // appears even when onRefresh suspends at once.
                refreshing = true
                try {
                    onRefresh()
                } finally {
                    // finally clears the spinner after success, an exception or cancellation, so
                    // the indicator never stays spinning.
                    refreshing = false
                }
            }
        },
        state = pullState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = T.surface,
                color = T.brown,
            )
        },
    ) { content() }
}

// 主按钮：默认深棕实心；light 为 cream 底棕字；outlined 为透明底 + 1.5dp 深棕边。
@Composable
fun PrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    light: Boolean = false,
    outlined: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Order matters: alpha dims the whole button, clip bounds the ripple, and the fill or border
    // is drawn inside that clip.
    val shape = RoundedCornerShape(T.rBtn)
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .then(if (outlined) Modifier.border(1.5.dp, T.brown, shape)
                  else Modifier.background(if (light) T.cream else T.brown))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            style = T.sans(17, FontWeight.SemiBold),
            color = if (light || outlined) T.brown else T.cream,
        )
    }
}

// 平面进度条：圆头轨道 + 圆头填充。
@Composable
fun ProgressLine(progress: Double, modifier: Modifier = Modifier, height: Dp = 4.dp, track: Color? = null, fill: Color? = null) {
    val t = track ?: T.track
    val f = fill ?: T.brown
    // Both layers use half the height as corner radius, giving round ends at any bar height.
    Canvas(modifier.fillMaxWidth().height(height)) {
        val pill = CornerRadius(size.height / 2, size.height / 2)
        drawRoundRect(t, cornerRadius = pill)
        // The fill width is clamped, so progress 1.3 draws a full bar and a negative value draws
        // nothing.
        drawRoundRect(
            f,
            size = Size(size.width * progress.coerceIn(0.0, 1.0).toFloat(), size.height),
            cornerRadius = pill,
        )
    }
}

// 播放进度条：点按或拖动定位；播放时靠帧回调在两次外部刷新之间平滑推进。
@Composable
fun Scrubber(time: Double, duration: Double, playing: Boolean = false, seek: (Double) -> Unit) {
    // drag：拖动中的进度比例（0..1）；shown：显示位置；base/baseAt：插值基准
    var drag by remember { mutableStateOf<Double?>(null) }
    // Displayed position in seconds; it can run ahead of time between external updates through the
    // frame loop below.
    var shown by remember { mutableDoubleStateOf(time) }
    // Interpolation anchor: the last reported time and the nanoTime at which it arrived.
    var base by remember { mutableDoubleStateOf(time) }
    var baseAt by remember { mutableLongStateOf(0L) }
    // Runs on each new reported time while the user is not dragging; during a drag the thumb
    // follows the finger and reported times are ignored.
    LaunchedEffect(time, duration) {
        if (drag == null) {
            // 偏差超过 1.5 秒才硬对齐；暂停时没有帧回调推进，直接对齐
            if (abs(time - shown) > 1.5 || !playing) shown = time
            // The anchor always moves to the new report, so a small gap closes smoothly on the
            // next frame: shown 10.2 with a report of 10.0 resumes from about 10.0 plus elapsed
            // time instead of jumping.
            base = time; baseAt = System.nanoTime()
        }
    }
    // Restarts whenever play state, duration or drag state changes; the previous loop is cancelled
    // with the old effect.
    LaunchedEffect(playing, duration, drag) {
        // No animation while paused, with an unknown or zero duration, or while dragging.
        if (!playing || duration <= 0 || drag != null) return@LaunchedEffect
        // Each frame sets shown to the anchor plus real seconds elapsed since it was taken,
        // clamped to the duration: base 30 and 0.5s later gives 30.5.
        while (true) withFrameNanos { now ->
            shown = ((now - baseAt) / 1e9 + base).coerceIn(0.0, duration)
        }
    }
    // A drag fraction wins over playback; otherwise shown / duration, e.g. 90s of 360s gives 0.25,
    // and a zero duration gives 0.
    val frac = (drag ?: if (duration > 0) shown / duration else 0.0).coerceIn(0.0, 1.0)
    val fill = T.hlBar
    val track = T.track
    val ring = T.surface
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth()) {
            // While dragging, a bubble 28dp above the bar shows the target time computed from the
            // drag fraction.
            if (drag != null && duration > 0) {
                Text(
                    clock(frac * duration),
                    Modifier.align(Alignment.TopCenter)
                        .offset(y = (-28).dp)
                        .background(T.brown, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = T.cream,
                    style = T.sans(12, FontWeight.SemiBold).copy(fontFeatureSettings = "tnum"),
                )
            }
            Box(
                Modifier.fillMaxWidth().height(28.dp)
                    .pointerInput(duration) {
                        // Dragging only updates the local fraction; seek is called once at drag
                        // end with fraction × duration, and a cancelled drag clears the fraction
                        // without seeking.
                        detectHorizontalDragGestures(
                            onDragStart = { offset ->
                                if (duration > 0) drag = (offset.x / size.width).toDouble().coerceIn(0.0, 1.0)
                            },
                            onDragEnd = {
                                drag?.let { seek(it * duration) }
                                drag = null
                            },
                            onDragCancel = { drag = null },
                        ) { change, _ ->
                            change.consume()
                            // Consuming the change keeps parent containers from treating the
                            // horizontal drag as their own scroll.
                            if (duration > 0) drag = (change.position.x / size.width).toDouble().coerceIn(0.0, 1.0)
                        }
                    }
                    .pointerInput(duration) {
                        // A tap seeks at once: x 150 on a 300px bar with a 600s duration seeks to
                        // 300.0.
                        detectTapGestures { offset ->
                            if (duration > 0) seek((offset.x / size.width).toDouble().coerceIn(0.0, 1.0) * duration)
                        }
                    },
            ) {
                // The bar shows frac directly, so during a drag it follows the finger and not the
                // playback position.
                LinearProgressIndicator(
                    progress = { frac.toFloat() },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(5.dp),
                    color = fill,
                    trackColor = track,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
                // 圆形拖柄：surface 色外圈托底，拖动时放大
                Canvas(Modifier.matchParentSize()) {
                    val cy = size.height / 2
                    // Thumb radius grows from 8dp to 11dp while dragging.
                    val r = (if (drag == null) 8 else 11).dp.toPx()
                    val x = size.width * frac.toFloat()
                    // Drawing a circle 2dp larger in the surface colour first leaves a ring around
                    // the thumb where it overlaps the bar.
                    drawCircle(ring, r + 2.dp.toPx(), Offset(x, cy))
                    drawCircle(fill, r, Offset(x, cy))
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            val style = T.sans(13).copy(color = T.muted, fontFeatureSettings = "tnum")
            // Both labels derive from frac, so during a drag they show the target position rather
            // than the playing one.
            val at = frac * duration
            Text(clock(at), style = style)
            Spacer(Modifier.weight(1f))
            Text(
                if (duration > 0) "-" + clock(duration - at) else "--:--",
                style = style,
            )
        }
    }
}

// 行间分隔线
@Composable
fun RowDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(T.line))
}

// 搜索钮：进入搜索页
@Composable
fun SearchButton() {
    val nav = LocalNav.current
    // Opens the search page by pushing its route onto the navigation stack; back then returns
    // here.
    IconButton(onClick = { nav.push(Route.Search) }, modifier = Modifier.size(T.hit)) {
        Icon(Icons.Filled.Search, contentDescription = null)
    }
}

/**
 * Uses the same paddings, colour and style as the variant with an action, so plain and action
 * titles line up in a column.
 */
@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 22.dp, bottom = 8.dp),
        color = T.muted, style = T.sans(15, FontWeight.SemiBold))
}

// 右边带一个动作的段标题（新建笔记、浏览 N 讲）
@Composable
fun SectionTitle(text: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = T.muted, style = T.sans(15, FontWeight.SemiBold))
        // Only the action text is tappable; the title next to it takes the remaining width through
        // weight.
        Text(action, Modifier.clickable(onClick = onAction), color = T.brown, style = T.sans(13))
    }
}

// 系列进度：不超过 8 集用小圆点（已听棕色/未听轨道色），否则用细进度条。
@Composable
fun SeriesProgress(done: Int, total: Int) {
    // Up to eight episodes one dot each, brown for the first done dots; done of zero leaves all
    // dots track coloured and total of zero draws an empty row.
    if (total <= 8) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            repeat(total) { i -> Box(Modifier.size(7.dp).background(if (i < done) T.brown else T.track, CircleShape)) }
        }
    } else {
        // Beyond eight the share is drawn as a 56dp bar: 3 of 12 fills a quarter.
        ProgressLine(if (total > 0) done.toDouble() / total else 0.0, modifier = Modifier.width(56.dp))
    }
}

// 来源注：灰底小注；原讲道与版权方带下划线，可点开链接。
@Composable
fun SourceNote(lesson: Lesson, modifier: Modifier = Modifier) {
    // Lessons without a notice from Sources.of render nothing at all.
    val notice = Sources.of(lesson) ?: return
    val handler = LocalUriHandler.current
    Column(
        modifier = modifier.fillMaxWidth().background(T.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(notice.text, color = T.muted, style = T.sans(13))
        // The original-sermon line appears only when the notice names one; tapping it opens that
        // sermon's URL.
        notice.orig?.let { o ->
            Text(
                buildAnnotatedString {
                    append("原讲道：")
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(o.title) }
                    // Speaker and date are appended only when non-empty, so an empty speaker
                    // yields "title · date" without a stray separator.
                    for (part in listOf(o.speaker, o.date)) if (part.isNotEmpty()) append(" · $part")
                },
                Modifier.padding(top = 6.dp).clickable { runCatching { handler.openUri(o.url) } },
                color = T.muted, style = T.sans(12),
            )
        }
        val line = buildAnnotatedString {
            append("${notice.copyright} ")
            withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(notice.org) }
        }
        Text(line, Modifier.padding(top = 4.dp).clickable { runCatching { handler.openUri(notice.site) } },
            color = T.muted, style = T.sans(12))
    }
}

// 宽封面头：16:9、14dp 圆角；取不到图时走 fallback。
@Composable
fun WideCover(path: String, fallback: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // The path is always present, so unlike the other images there is no null-URL case; only a
    // missing bitmap leads to the fallback.
    val url = Endpoints.media + path
    var img by remember(url) { mutableStateOf(ImageCache.cached(ctx, url)) }
    // Loads only when the cache gave nothing; while loading, and after a load that returns null,
    // the caller's fallback stays on screen.
    LaunchedEffect(url) { if (img == null) img = ImageCache.load(ctx, url) }
    val b = img
    if (b == null) fallback() else Image(
        bitmap = b, contentDescription = null,
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)),
    )
}

// 馆藏类别 → 封面底图；未列出的类别用旧约底图。
@DrawableRes
fun coverRes(category: String): Int = when (category) {
    "主日" -> R.drawable.cover_sunday
    "专题" -> R.drawable.cover_topic
    "新约" -> R.drawable.cover_new
    "系列", "英文" -> R.drawable.cover_topic
    else -> R.drawable.cover_old
}

// 课图：有课封面用课封面，没有就用老师剪影。
fun lessonArtUrl(lesson: Lesson): String? = when {
    // A relative lesson cover path always wins over the speaker silhouette.
    lesson.cover != null -> Endpoints.media + lesson.cover
    else -> speakerAvatarUrl(lesson.teacherName)
}

// 老师剪影：优先用 Speakers 远程表，否则落内置表兜底（按名字前缀匹配）。
fun speakerAvatarUrl(teacher: String): String? {
    // The remote table is tried first; its first entry whose key is a prefix of the name gives a
    // path appended to Endpoints.media.
    Speakers.table?.firstOrNull { teacher.startsWith(it.first) }?.let { return Endpoints.media + it.second }
    // Reached when the remote table is null or has no match; mapOf keeps insertion order, so
    // earlier prefixes win, and no match at all returns null.
    return SPEAKER_AVATAR.entries.firstOrNull { teacher.startsWith(it.key) }
        ?.let { Endpoints.media + "avatars/${it.value}-v3.webp" }
}

// 老师头像：有剪影图用图，否则在赤褐底上写名字首字。
@Composable
fun SpeakerMark(teacher: String, size: Dp = 36.dp) {
    val density = LocalDensity.current
    // 字号按 dp 定，不随系统字体缩放
    val fontSize = with(density) { ((size * 0.5f).toPx() / this.density / fontScale).sp }
    val ctx = LocalContext.current
    val url = speakerAvatarUrl(teacher)
    // Keyed on url so a different teacher, or a change in the resolved URL, starts over from its
    // own cache lookup.
    var img by remember(url) { mutableStateOf(url?.let { ImageCache.cached(ctx, it) }) }
    LaunchedEffect(url) { if (img == null && url != null) img = ImageCache.load(ctx, url) }
    Box(
        Modifier.size(size).clip(RoundedCornerShape(22)).background(T.coverBrown),
        contentAlignment = Alignment.Center,
    ) {
        val b = img
        if (b != null)
            Image(b, null, modifier = Modifier.fillMaxSize())
        else
            Text(
                teacher.take(1),
                fontFamily = CoverFont,
                fontWeight = FontWeight.Bold,
                color = T.coverCream,
                fontSize = fontSize,
            )
    }
}

// 内置老师剪影兜底表：名字前缀 → 头像文件名（按顺序匹配）。
private val SPEAKER_AVATAR = mapOf(
    "麦克阿瑟" to "macarthur",
    "罗比" to "robbie",
    "卡尔" to "karl",
    "高路" to "gaolu",
    "寇绍涵" to "kou",
    "布兰登" to "brandon",
    "欧文" to "owen",
    "贾斯汀·彼得斯" to "peters",
    "约翰·麦克阿瑟" to "macarthur",
    "琼妮·艾瑞克森·达达" to "joni",
    "R.C.史鲍尔" to "sproul",
    "康拉德·姆贝韦" to "mbewe",
    "汤姆·彭宁顿" to "pennington",
    "特会讲员小组" to "panel",
    "内森·布塞尼茨" to "busenitz",
    "菲尔·约翰逊" to "johnson",
    "约翰·派博" to "piper",
)
