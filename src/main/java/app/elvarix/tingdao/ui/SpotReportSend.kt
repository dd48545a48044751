/*
 * Sends a spot report through account.submitSpotReport and treats a null result as success. It
 * clears busy, shows a toast with either the returned error or a thank-you, and dismisses only on
 * success.
 */
package app.elvarix.tingdao.ui

import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * 提交标句反馈：成功时提示并关闭弹窗，失败时提示服务器返回的错误。
 */
suspend fun sendSpotReport(
    account: app.elvarix.tingdao.model.Account,
    lessonId: String,
    kind: app.elvarix.tingdao.model.Account.Feedback.Kind,
    note: MutableState<String>,
    at: Double,
    tkey: String?,
    segS: Double?,
    quote: String,
    ctx: android.content.Context,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val err = account.submitSpotReport(
        lessonId = lessonId,
        kind = kind,
        userNote = note.value,
        position = at,
        target = tkey,
        anchor = segS,
        quote = quote,
    )
    // busy is cleared on both outcomes, so the send control comes back after a failure.
    busy.value = false
    Toast.makeText(ctx, err ?: "已收到，谢谢！会一起改", Toast.LENGTH_SHORT).show()
    if (err == null) onDismiss()
}
