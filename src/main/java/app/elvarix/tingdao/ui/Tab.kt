package app.elvarix.tingdao.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Two tabs are equal when both title and icon match.
 */
data class Tab(val title: String, val icon: ImageVector)
