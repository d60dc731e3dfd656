/*
 * Hosts the web app in a full-screen WebView with JavaScript on, and passes an answered call to it
 * as query parameters. Both onCreate and onNewIntent hand the intent to handleIntent. It first
 * cancels any notification named by cancel_notif_id, then loads the web app with the call data,
 * but only when answer_call is set. For any other launch, onCreate loads the plain address
 * instead.
 */
package ru.dorlara.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Главный экран — веб-приложение в WebView.
 *
 * IncomingCallActivity открывает его с answer_call=true и данными звонка; они передаются
 * веб-приложению параметрами запроса.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val WEB_URL = "https://app.example/"
    }

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Ссылки веб-приложения открываются в этом же WebView.
        web.webViewClient = WebViewClient()
        setContentView(web)
        if (!handleIntent(intent)) web.loadUrl(WEB_URL)
    }

    // CLEAR_TOP | SINGLE_TOP from the call screen delivers the answer here when the screen is open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest delivery; without it, later reads
        // would see the first launch intent.
        setIntent(intent)
        // An intent that does not answer a call leaves the current page as it is.
        handleIntent(intent)
    }

    /** Returns true when the intent answers a call and the web app was loaded for it. */
    private fun handleIntent(intent: Intent): Boolean {
        // 0 means no notification to cancel, so a notification with id 0 can never be cancelled
        // this way.
        val notifId = intent.getIntExtra("cancel_notif_id", 0)
        if (notifId != 0) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notifId)
        }
        if (!intent.getBooleanExtra("answer_call", false)) return false

        // Uri.Builder encodes each value, so room_code "a b&c" becomes a%20b%26c. A missing
        // room_id is sent as "0".
        val url = Uri.parse(WEB_URL).buildUpon()
            .appendQueryParameter("answer_call", "1")
            .appendQueryParameter("room_id",   intent.getLongExtra("room_id", 0L).toString())
            .appendQueryParameter("from_uid",  intent.getLongExtra("from_uid", 0L).toString())
            .appendQueryParameter("call_type", intent.getStringExtra("call_type") ?: "audio")
            .appendQueryParameter("room_code", intent.getStringExtra("room_code") ?: "")
            .build()
        web.loadUrl(url.toString())
        return true
    }
}
