package app.elvarix.tingdao.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file. Two tabs are equal when both title and icon match.
 */
private data class Tab(val title: String, val icon: ImageVector)
