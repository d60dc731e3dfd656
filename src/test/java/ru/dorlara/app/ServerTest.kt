/*
 * Robolectric tests of the requests the app sends to its server: the decline broadcast, the push
 * token upload and the diagnostic log. Every test routes https to a MockWebServer through
 * redirectHttpsTo. Each request is read with next and its body parsed as JSON, so the checks cover
 * the request line, headers and fields.
 */
package ru.dorlara.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()

    @Before fun setUp() = redirectHttpsTo(server)

    /**
     * Waits up to five seconds for the next request; !! fails the test when none arrives.
     */
    private fun next(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!
    private fun body(r: RecordedRequest) = JSONObject(r.body.readUtf8())

    @Test
    fun declineCancelsStopsAndTellsServer() {
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.notify(9, Notification.Builder(app, App.CH_CALLS).setSmallIcon(android.R.drawable.sym_call_incoming).build())
        // The session cookie stored for this host must come back as the Cookie header of the
        // decline request.
        cookies.setCookie("https://app-server.example/", "PHPSESSID=s1")
        val decline = Intent(CallActionReceiver.ACTION_DECLINE).putExtra("room_id", 42L).putExtra("from_uid", 7L).putExtra("notif_id", 9)
        val receiver = CallActionReceiver()

        // A different action must change nothing: notification 9 stays and no service is stopped.
        receiver.onReceive(app, Intent(decline).setAction("other"))
        assertNotNull(shadowOf(nm).getNotification(9))
        assertNull(shadowOf(app).nextStoppedService)
        // With room_id 0 the receiver still cancels the notification and stops
        // IncomingCallService. The request count of 1 at the end shows that this call sent nothing
        // to the server.
        receiver.onReceive(app, Intent(decline).putExtra("room_id", 0L))
        assertNull(shadowOf(nm).getNotification(9))
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        receiver.onReceive(app, decline)
        assertNotNull(shadowOf(app).nextStoppedService)
        val r = next()
        assertEquals("POST /push/decline_call.php HTTP/1.1", r.requestLine)
        assertEquals("PHPSESSID=s1", r.getHeader("Cookie"))
        assertEquals("GCGOApp/Android", r.getHeader("User-Agent"))
        val sent = body(r)
        assertEquals(42L, sent.getLong("room_id"))
        assertEquals(7L, sent.getLong("from_uid"))
        // Exactly one request in total, so only the complete decline reached the server.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun tokenIsSavedWithTheSessionCookieWhenThereIsOne() {
        cookies.setCookie("https://app.example/", "PHPSESSID=s2")
        TokenSync.send(app, "tok-1")
        val r = next()
        assertEquals("POST /push/save-fcm-token.php HTTP/1.1", r.requestLine)
        assertEquals("PHPSESSID=s2", r.getHeader("Cookie"))
        val sent = body(r)
        assertEquals("tok-1", sent.getString("token"))
        assertEquals("android", sent.getString("platform"))

        // With no cookies stored the token is still sent, just without a Cookie header.
        cookies.removeAllCookies(null)
        TokenSync.send(app, "tok-2")
        assertNull(next().getHeader("Cookie"))
    }

    @Test
    fun diagLogPostsBaseFieldsAndErrors() {
        // Extra map entries land as top-level fields next to tag and msg. ts is passed as the Int
        // 5 and read back as a Long.
        DiagLogger.log("ring", "started", mapOf("ts" to 5, "room" to 42))
        val log = next()
        assertEquals("POST /push/diag_log.php HTTP/1.1", log.requestLine)
        val sent = body(log)
        assertEquals("ring", sent.getString("tag"))
        assertEquals("started", sent.getString("msg"))
        assertEquals(5L, sent.getLong("ts"))
        assertEquals(42, sent.getInt("room"))
        // device and sdk come from Build and are added to the entry next to the given fields.
        assertEquals(android.os.Build.MODEL, sent.getString("device"))
        assertEquals(android.os.Build.VERSION.SDK_INT, sent.getInt("sdk"))

        // e() sends level "error" and prefixes the message with "ERROR: ".
        DiagLogger.e("ring", "no audio")
        val error = body(next())
        assertEquals("error", error.getString("level"))
        assertEquals("ERROR: no audio", error.getString("msg"))
    }
}
