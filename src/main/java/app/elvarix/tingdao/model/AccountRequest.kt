/*
 * Sends one JSON request to the account sync service on the IO dispatcher and returns the parsed
 * body as a JSONObject, a JSONArray or null, throwing Account.HttpFailure on any non-2xx status.
 */
package app.elvarix.tingdao.model

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 发起一次账号服务请求。path 为相对路径，token 为登录令牌（可空）。
 * 非 2xx 抛 HttpFailure；响应体解析为 JSONObject / JSONArray。
 */
internal suspend fun requestAccount(
    path: String,
    method: String,
    token: String?,
    body: JSONObject?,
): Any? = withContext(Dispatchers.IO) {
    // Leading slashes are trimmed, so "/me" and "me" both give exactly one slash after the base
    // URL.
    val url = URL("${Account.SYNC_BASE_URL}/${path.trimStart('/')}")
    val conn = url.openConnection() as HttpURLConnection
    val status: Int
    val text: String
    // Disconnected in finally, also when writing the body or reading the answer throws.
    try {
        conn.apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
            // A body is written only for non-GET methods; for GET it is dropped.
            if (body != null && method != "GET") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        status = conn.responseCode
        // errorStream may be null, hence the safe calls below; a missing body becomes "".
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    } finally { conn.disconnect() }
    val trimmed = text.trim()
    // Only text starting with { or [ is parsed, so an empty or plain-text body yields null;
    // malformed JSON throws JSONException here, before the status check, even on an error status.
    val parsed: Any? = when {
        trimmed.startsWith("{") -> JSONObject(trimmed)
        trimmed.startsWith("[") -> JSONArray(trimmed)
        else -> null
    }
    if (status !in 200..299) {
        // Prefers a non-empty "error" field, then "message" (optString gives "" when absent), else
        // ""; e.g. {"message":"x"} on 401 gives HttpFailure(401, "x").
        val msg = (parsed as? JSONObject)?.optString("error")?.takeIf { it.isNotEmpty() }
            ?: (parsed as? JSONObject)?.optString("message")
            ?: ""
        throw Account.HttpFailure(status, msg)
    }
    parsed
}
