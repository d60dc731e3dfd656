package ru.dorlara.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Отправляет FCM-токен на сервер. */
object TokenSync {
    private const val TAG = "GCGO_CALL"
    /**
     * Returns at once and runs the POST on a new thread, so callers get no result and failures
     * only reach the log.
     */
    fun send(ctx: Context, token: String) {
        Thread {
            // Берём cookie в момент вызова
            val cookie = try {
                // Any exception from the cookie store gives null, and then the request goes out
                // without a Cookie header.
                CookieManager.getInstance().getCookie("https://app.example/")
            } catch (ignored: Throwable) { null }
            var c: HttpURLConnection? = null
            try {
                // hasCookie only feeds the log, while any non-empty cookie string is still sent as
                // the header.
                val hasCookie = !cookie.isNullOrEmpty() && (cookie.contains("PHPSESSID") || cookie.contains("gcgo"))
                Log.d(TAG, "[TOKEN_SEND] токен len=${token.length} hasCookie=$hasCookie")
                c = URL("https://app.example/push/save-fcm-token.php")
                    .openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.setRequestProperty("User-Agent", "GCGOApp/Android")
                if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                // For token "abc" the body is {"token":"abc","platform":"android"}.
                val body = JSONObject().put("token", token).put("platform", "android").toString()
                c.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode sends the request and blocks for up to the 10-second
                // timeouts.
                val code = c.responseCode
                // On an error status inputStream throws, so errorStream is read; text may be null
                // or "".
                val text = try { c.inputStream.bufferedReader().use { it.readText() } }
                           catch (ignored: Throwable) { try { c.errorStream?.bufferedReader()?.use { it.readText() } } catch (ignoredRead: Throwable) { "" } }
                Log.d(TAG, "[TOKEN_SEND] HTTP $code — ответ: ${text?.take(120)}")
                // Only exactly 200 counts as success, so 201 or 204 still log a warning.
                if (code == 200) Log.d(TAG, "[TOKEN_SEND] ✅ токен успешно сохранён на сервере")
                else Log.w(TAG, "[TOKEN_SEND] ⚠️ сервер вернул $code — токен может не быть сохранён!")
            } catch (e: Throwable) {
                Log.e(TAG, "[TOKEN_SEND] ❌ ошибка отправки токена: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs after failures too, and c stays null if opening the connection threw.
                c?.disconnect()
            }
        }.start()
    }
}
