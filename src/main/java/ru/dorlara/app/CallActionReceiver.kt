package ru.dorlara.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * BroadcastReceiver, обрабатывающий отклонение входящего звонка.
 *
 * Гасит уведомление, останавливает IncomingCallService и POST'ит
 * /push/decline_call.php с cookie из CookieManager.
 */
class CallActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DECLINE = "ru.dorlara.app.action.DECLINE_CALL"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION_DECLINE) return

        // Missing extras read as 0. A notifId of 0 skips the cancel and a roomId of 0 skips the
        // server call, but the service is always stopped.
        val roomId  = intent.getLongExtra("room_id", 0L)
        val fromUid = intent.getLongExtra("from_uid", 0L)
        val notifId = intent.getIntExtra("notif_id", 0)

        // 1) Гасим уведомление
        if (notifId != 0) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notifId)
        }
        // 2) Останавливаем foreground-сервис входящего звонка
        IncomingCallService.stop(ctx)

        // 3) POST decline_call.php в фоновом потоке
        if (roomId != 0L) {
            // onReceive runs on the main thread, where network I/O throws, so the POST runs on a
            // new thread.
            Thread {
                // Any failure leaves cookieStr null, and the POST then goes out without a Cookie
                // header.
                val cookieStr = try { CookieManager.getInstance().getCookie("https://app-server.example/") }
                    catch (_: Throwable) { null }
                // Every network failure is swallowed, and the decline is not retried.
                var conn: HttpURLConnection? = null
                try {
                    val url  = URL("https://app-server.example/push/decline_call.php")
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput      = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("User-Agent", "GCGOApp/Android")
                    if (!cookieStr.isNullOrEmpty()) conn.setRequestProperty("Cookie", cookieStr)
                    conn.connectTimeout = 8000
                    conn.readTimeout    = 8000

                    val body = JSONObject().apply {
                        put("room_id",  roomId)
                        put("from_uid", fromUid)
                    }.toString()

                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                    // Ответ дочитывается и отбрасывается
                    try {
                        // Reading the body waits for the server's answer. On an HTTP error status
                        // inputStream throws, so the error body is drained instead.
                        conn.inputStream.use { it.readBytes() }
                    } catch (_: Throwable) {
                        try {
                            conn.errorStream?.use { it.readBytes() }
                        } catch (_: Throwable) {
                        }
                    }
                } catch (_: Throwable) {
                } finally {
                    conn?.disconnect()
                }
            }.start()
        }
    }
}
