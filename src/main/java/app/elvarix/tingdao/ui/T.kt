/*
 * Design tokens for the screens: every palette colour is a @Composable getter that picks its light
 * or dark value from isSystemInDarkTheme() at each read, while the two cover colours stay fixed.
 * The alias getters forward to those roles, so changing a role changes every alias of it. Corner
 * and size values are plain dp constants. The text-style helpers build a new TextStyle on each
 * call, and sansMedium builds on sans.
 */
package app.elvarix.tingdao.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colour getters read the system theme through a composable call, so they can be used only
 * inside composition, and nothing is cached between reads.
 */
object T {
    // ── Palette ──────────────────────────────────────────────────────────────
    // Each role takes a light value and its dark pair. `cover` colours are
    // theme-independent.
    private fun pickByTheme(light: Long, dark: Long, isDark: Boolean): Color =
        Color(if (isDark) dark else light)

    val ink: Color @Composable get() = pickByTheme(0xFF532D18, 0xFFF4E7CF, isSystemInDarkTheme())
    val muted: Color @Composable get() = pickByTheme(0xFF7E5E48, 0xFFC2AA8E, isSystemInDarkTheme())
    val soft: Color @Composable get() = pickByTheme(0xFFF6EBD3, 0xFF332215, isSystemInDarkTheme())
    val line: Color @Composable get() = pickByTheme(0xFFEADFC8, 0xFF3E2B1C, isSystemInDarkTheme())
    val surface: Color @Composable get() = pickByTheme(0xFFFFFDF6, 0xFF2A1B10, isSystemInDarkTheme())
    val cream: Color @Composable get() = pickByTheme(0xFFFEF8E9, 0xFF1E130B, isSystemInDarkTheme())
    val tabBarPillBg: Color @Composable get() = pickByTheme(0xFFEDE2CF, 0xFF261B12, isSystemInDarkTheme())
    /**
     * Both values are translucent: alpha 0x3D is 61/255, about 24%, and 0x2E is 46/255, about 18%.
     */
    val tabBarPillBorder: Color @Composable get() = pickByTheme(0x3D75614B, 0x2EECD9B9, isSystemInDarkTheme())
    /**
     * This is the same hue as tabBarActiveFg, at alpha 0x29 (41/255, about 16%), so it gives a
     * faint tint behind the active item.
     */
    val tabBarActiveBg: Color @Composable get() = pickByTheme(0x299A5206, 0x29FFB101, isSystemInDarkTheme())
    val tabBarActiveFg: Color @Composable get() = pickByTheme(0xFF9A5206, 0xFFFFB101, isSystemInDarkTheme())
    /**
     * The dark value has alpha 0xD6 (214/255, about 84%), while the light value is opaque.
     */
    val tabBarItemFg: Color @Composable get() = pickByTheme(0xFF3E3328, 0xD6EDE2CF, isSystemInDarkTheme())
    val heroSub: Color @Composable get() = pickByTheme(0xFFE9D9BE, 0xFF7E5E48, isSystemInDarkTheme())
    val hlBg: Color @Composable get() = pickByTheme(0xFFF7E6BD, 0xFF4A3219, isSystemInDarkTheme())
    val hlBar: Color @Composable get() = pickByTheme(0xFFB8741A, 0xFFE0A650, isSystemInDarkTheme())
    val mark: Color @Composable get() = pickByTheme(0xFFFFD45E, 0xFF7D5A12, isSystemInDarkTheme())
    val track: Color @Composable get() = pickByTheme(0xFFEEE2CA, 0xFF3E2B1C, isSystemInDarkTheme())
    val done: Color @Composable get() = pickByTheme(0xFF5E7A4A, 0xFF9DBB86, isSystemInDarkTheme())

    val coverBrown = Color(0xFF40200F) // fixed brown cover card
    val coverCream = Color(0xFFFEF8E9)
    /**
     * The values are swapped against the fixed covers: light mode gives the coverBrown value and
     * dark mode gives the coverCream value.
     */
    val brown: Color @Composable get() = pickByTheme(0xFF40200F, 0xFFFEF8E9, isSystemInDarkTheme())
    val brownTrack: Color @Composable get() = pickByTheme(0xFF6B4326, 0xFFD9C5A3, isSystemInDarkTheme())

    // Other names the screens use for roles of the palette above.
    val textColor: Color @Composable get() = ink
    /**
     * Both accent and gold resolve to hlBar, so they always match.
     */
    val accent: Color @Composable get() = hlBar
    val gold: Color @Composable get() = hlBar
    val success: Color @Composable get() = done
    val hairline: Color @Composable get() = line
    val muted2: Color @Composable get() = muted
    val sand2: Color @Composable get() = muted
    /**
     * copy replaces the alpha, so the opaque muted becomes 50% alpha in either theme.
     */
    val faint: Color @Composable get() = muted.copy(alpha = 0.5f)

    val rCard = 16.dp
    val rBtn = 14.dp
    val hit = 44.dp
    /**
     * Tracks rBtn, so it is 14.dp and changes with it.
     */
    val rControl = rBtn

    // ── Typography ───────────────────────────────────────────────────────────
    // Sizes of 20 and above use the bold title font
    fun serif(size: Int, w: FontWeight = FontWeight.Bold) = TextStyle(
        fontFamily = if (size >= 20) TitleFont else FontFamily.Serif,
        fontWeight = if (size >= 20) FontWeight.Bold else w,
        fontSize = size.sp,
    )

    /**
     * The weight is used as given. serif instead forces Bold and TitleFont from size 20 upward:
     * serif(18, Normal) keeps Normal, but serif(20, Normal) is bold.
     */
    fun sans(size: Int, w: FontWeight = FontWeight.Normal) = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = w,
        fontSize = size.sp,
    )

    fun sansMedium(size: Int) = sans(size, FontWeight.Medium)
}
