/*
 * Lays out the main screen: the selected tab's route stack, a mini player, a pill tab bar, and
 * overlays for the player sheet, update toast, transcript and name prompt. The caller owns the tab
 * index and each tab's back stack and passes them in as state. Taps and back presses change that
 * state, which recomposes this content. showPlayer is shared by the mini player, the sheet, the
 * navigator and both back handlers, so whether the sheet shows decides which back handler acts.
 */
package app.elvarix.tingdao.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * stacks[safeTab] is read directly in several places, so safeTab must be a valid index into
 * stacks.
 */
@Composable
fun TingdaoAppContent(
    player: app.elvarix.tingdao.model.Player, account: app.elvarix.tingdao.model.Account,
    showPlayer: MutableState<Boolean>, stacks: List<SnapshotStateList<Route>>, safeTab: Int,
    library: app.elvarix.tingdao.model.Library, holder: SaveableStateHolder, tabState: MutableIntState,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(T.cream),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            // weight(1f) gives the tab content whatever height is left after the mini player and
            // tab bar.
            Box(modifier = Modifier.weight(1f)) {
                val stack = stacks[safeTab]
                // Keyed on safeTab so a new Nav is built on each tab switch; without the key it
                // would keep pushing onto the previous tab's stack. The library and player keys
                // give it the reloaded library.
                val nav = remember(safeTab, library, player) { Nav(stack, library, player) { showPlayer.value = true } }
                // With an empty stack this handler is off and back falls through to the default.
                // While the sheet shows, it stays off so the sheet handler below closes the sheet
                // instead.
                BackHandler(enabled = stack.isNotEmpty() && !showPlayer.value) { nav.pop() }
                // Routes inside NavContent reach the navigator through LocalNav rather than
                // through parameters.
                CompositionLocalProvider(LocalNav provides nav) { NavContent(stack, holder, safeTab) }
            }

            // Only shown while a track is loaded. Tapping it opens the full player sheet.
            if (player.current != null) MiniPlayer { showPlayer.value = true }

            // Bottom pill nav
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                Row(
                    modifier = Modifier
                        .widthIn(max = 400.dp).fillMaxWidth().height(58.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(T.tabBarPillBg)
                        .border(0.8.dp, T.tabBarPillBorder, RoundedCornerShape(999.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the active tab clears its stack and returns it to its root. Tapping
                    // another tab only sets tabState and leaves every stack intact. For example,
                    // on tab 1 with two routes pushed, tapping tab 1 empties stacks[1]. Tapping
                    // tab 0 instead switches to tab 0, and stacks[1] keeps its two routes.
                    tabs.forEachIndexed { tabIndex, tab ->
                        val isActive = tabIndex == safeTab
                        Box(
                            modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(999.dp))
                                .background(if (isActive) T.tabBarActiveBg else Color.Transparent)
                                .clickable { if (isActive) stacks[tabIndex].clear() else tabState.value = tabIndex },
                            contentAlignment = Alignment.Center
                        ) {
                            // The tab title serves as the icon's content description, since no
                            // text label is drawn.
                            Icon(tab.icon, tab.title, tint = if (isActive) T.tabBarActiveFg else T.tabBarItemFg)
                        }
                    }
                }
            }
        }

        // Placed after the Column in the outer Box, so it draws over the tabs and tab bar.
        UpdateToast()

        // Back closes the player sheet while it shows (the tab's back stack leaves it alone then).
        BackHandler(enabled = showPlayer.value) { showPlayer.value = false }

        // The sheet needs both the flag and a current track. It slides in and out by its own full
        // height. onOpenRoute closes the sheet and pushes the route onto the current tab's stack,
        // so the route is what shows once the sheet is gone.
        AnimatedVisibility(
            visible = showPlayer.value && player.current != null,
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) { PlayerScreen(onClose = { showPlayer.value = false }, onOpenRoute = { showPlayer.value = false; stacks[safeTab].add(it) }) }

        // Composed after the player sheet, so the transcript layer draws above it.
        TranscriptHost()

        // Ask for a display name while the account still needs one.
        if (account.askName) NameDialog(true) { account.askName = false }
    }
}
