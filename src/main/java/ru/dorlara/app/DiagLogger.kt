package ru.dorlara.app

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Each call writes to logcat at once and starts one new thread for the upload, so a burst of log
 * calls starts that many threads.
 */
object DiagLogger {

    private const val TAG = "GCGO_CALL"
    private const val SERVER_URL = "https://app-server.example/push/diag_log.php"

    fun log(tag: String, msg: String, extra: Map<String, Any> = emptyMap()) {
        Log.d(TAG, "[$tag] $msg${if (extra.isNotEmpty()) " | $extra" else ""}")

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val json = JSONObject().apply {
                    put("tag", tag)
                    put("msg", msg)
                    put("ts", System.currentTimeMillis())
                    put("device", Build.MODEL)
                    put("sdk", Build.VERSION.SDK_INT)
                    // extra entries are put after the base fields, so an extra key such as "ts" or
                    // "tag" replaces them.
                    extra.forEach { (k, v) -> put(k, v) }
                }

                conn = URL(SERVER_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("User-Agent", "GCGOApp/Android/Diag")

                conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode is what completes the request and waits for the status.
                val responseCode = conn.responseCode
                Log.d(TAG, "[$tag] diag sent, HTTP $responseCode")
            } catch (e: Throwable) {
                // Upload failures are only logged here; nothing is queued or retried.
                Log.w(TAG, "[$tag] diag send failed: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Same payload as log() plus level "error", and msg gets an "ERROR: " prefix in both the
     * logcat and server copies.
     */
    fun e(tag: String, msg: String, extra: Map<String, Any> = emptyMap()) {
        Log.e(TAG, "[$tag] ERROR: $msg${if (extra.isNotEmpty()) " | $extra" else ""}")

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val json = JSONObject().apply {
                    put("tag", tag)
                    put("msg", "ERROR: $msg")
                    put("ts", System.currentTimeMillis())
                    put("device", Build.MODEL)
                    put("sdk", Build.VERSION.SDK_INT)
                    put("level", "error")
                    extra.forEach { (k, v) -> put(k, v) }
                }

                conn = URL(SERVER_URL).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("User-Agent", "GCGOApp/Android/Diag")

                conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
                // The value is discarded; the read only completes the exchange. Failures are
                // ignored silently, unlike in log().
                conn.responseCode
            } catch (_: Throwable) { } finally { conn?.disconnect() }
        }.start()
    }
}
