/*
 * Suspends while the account loads its topic click counts and returns nothing.
 */
package app.elvarix.tingdao.ui

import app.elvarix.tingdao.model.Account

// 加载话题点击数
internal suspend fun searchTopicClicks(account: Account) {
    account.loadTopicClicks()
}
