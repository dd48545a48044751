package app.elvarix.tingdao.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.elvarix.tingdao.model.Account

/** Records a visit on [account] once the effect is launched. */
@Composable
internal fun CountVisitEffect(account: Account) = LaunchedEffect(account) { account.countVisit() }
