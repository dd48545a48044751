package app.elvarix.tingdao.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Bold text label instead of a glyph, for the round pill controls. */
@Composable
private fun Pill(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(T.surface, CircleShape)
            .border(1.dp, T.line, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = T.sans(14, FontWeight.Bold), color = T.brown)
    }
}

/**
 * Frame-less skip glyph — a bare arrow, no transparent button. Draws the stock `Replay` arrow at
 * `size`; forward is mirrored. Enabledness is a caller argument and dims the tint.
 */
@Composable
private fun SkipIcon(
    seconds: Double,
    tint: Color,
    size: Dp,
    iconSize: Dp,
    enabled: Boolean,
    onSeek: (Double) -> Unit,
) {
    // Truncates toward zero for the spoken label only, so -7.5 reads as 7 seconds while onSeek
    // still receives -7.5.
    val sec = abs(seconds).toInt()
    // Only positive deltas get the mirrored arrow. The sign also picks the direction word in the
    // content description, so callers pass back skips already negated.
    val flip = { m: Modifier -> if (seconds > 0) m.graphicsFlip() else m }
    IconButton(
        onClick = { onSeek(seconds) },
        enabled = enabled,
        modifier = Modifier.size(size),
    ) {
        Icon(
            imageVector = Icons.Outlined.Replay,
            contentDescription = "${if (seconds < 0) "后退 " else "前进 "}$sec 秒",
            tint = tint.copy(alpha = if (enabled) 1f else 0.35f),
            modifier = flip(Modifier.size(iconSize)),
        )
    }
}

/**
 * Play/pause with skip controls in one of the [TransportStyle] languages. Icon-only — no seek bar.
 * The skip seconds are independent (`backSeconds` / `forwardSeconds`); Full shows them as pills, Mini
 * and Bar as skip glyphs, with [skipEnabled] driving the Bar glyphs' active/dimmed state.
 */
@Composable
fun Transport(
    isPlaying: Boolean,
    onToggle: () -> Unit,
    /** Seek by a delta in seconds (negative = back). Used by the skips and Full pills. The default is a
     *  no-op so callers that don't need skipping can omit it. */
    onSeek: (Double) -> Unit = {},
    style: TransportStyle = TransportStyle.Bar,
    /** Enables the Bar skip buttons; ignored by other styles. */
    skipEnabled: Boolean = true,
    /** Per-direction skip magnitudes (seconds); defaults to a symmetric 15s. A value of 0 hides that
     *  direction's control. */
    backSeconds: Double = 15.0,
    forwardSeconds: Double = 15.0,
    modifier: Modifier = Modifier,
) {
    // The label doubles as the play/pause icon's content description and names the action a tap
    // performs, so it says pause while playing.
    val label = if (isPlaying) "暂停" else "播放"
    val icon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow

    when (style) {
        // A control shows only when its seconds are above zero, so 0 or a negative value hides it
        // in every style. The play/pause button always shows.
        TransportStyle.Full -> Row(modifier, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            // Labels show the actual skip amount.
            if (backSeconds > 0) Pill("-${backSeconds.toInt()}s") { onSeek(-backSeconds) }
            Box(
                Modifier.size(80.dp).background(T.brown, CircleShape).clickable(onClick = onToggle),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, label, modifier = Modifier.size(40.dp), tint = T.cream)
            }
            // toInt truncates the label: 7.5 shows "+7s", but the seek uses the full 7.5.
            if (forwardSeconds > 0) Pill("+${forwardSeconds.toInt()}s") { onSeek(forwardSeconds) }
        }

        TransportStyle.Mini -> Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Mini passes enabled = true and ignores skipEnabled. The back delta is negated here
            // because SkipIcon and onSeek treat negative as back.
            if (backSeconds > 0) SkipIcon(-backSeconds, T.cream, size = 40.dp, iconSize = 22.dp, enabled = true, onSeek = onSeek)
            IconButton(onClick = onToggle, modifier = Modifier.size(40.dp)) {
                Icon(icon, label, modifier = Modifier.size(26.dp), tint = T.cream)
            }
            if (forwardSeconds > 0) SkipIcon(forwardSeconds, T.cream, size = 40.dp, iconSize = 22.dp, enabled = true, onSeek = onSeek)
        }

        TransportStyle.Bar -> Row(modifier, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (backSeconds > 0) SkipIcon(-backSeconds, T.brown, size = 48.dp, iconSize = 28.dp, enabled = skipEnabled, onSeek = onSeek)
            Box(
                Modifier.size(56.dp).background(T.brown, CircleShape).clickable(onClick = onToggle),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, label, modifier = Modifier.size(30.dp), tint = T.cream)
            }
            if (forwardSeconds > 0) SkipIcon(forwardSeconds, T.brown, size = 48.dp, iconSize = 28.dp, enabled = skipEnabled, onSeek = onSeek)
        }
    }
}
