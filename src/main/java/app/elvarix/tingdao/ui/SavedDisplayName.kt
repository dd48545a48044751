/*
 * Reads the saved display name from private profile preferences, or an empty string when unset.
 */
package app.elvarix.tingdao.ui

import android.content.Context

fun savedDisplayName(ctx: Context): String = ctx.getSharedPreferences("tingdao-profile", Context.MODE_PRIVATE).getString("displayName", "") ?: ""
