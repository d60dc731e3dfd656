/*
 * Robolectric tests of a whole call. The call screen shows the type and caller, and answering
 * starts MainActivity with the call data. Declining sends a broadcast to CallActionReceiver, which
 * ends in an HTTP request to the local MockWebServer. The service posts the ringing notification,
 * and MainActivity loads answered calls and cancels their notification. The call helper builds the
 * same extras for every test (room 42, caller 7, room code r-1), so the assertions compare against
 * these values.
 */
package ru.dorlara.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    /**
     * A fresh MockWebServer starts before each test and shuts down after it; redirectHttpsTo
     * points the app's https requests at it.
     */
    @get:Rule val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    private fun call(type: String) = Intent().putExtra("caller_name", "Анна").putExtra("call_type", type)
        .putExtra("room_id", 42L).putExtra("from_uid", 7L).putExtra("room_code", "r-1")

    /**
     * setClass fills in the component the call intent lacks, so the controller builds the screen
     * from the call extras and runs it up to the resumed state.
     */
    private fun screen(type: String) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, call(type).setClass(app, IncomingCallActivity::class.java)).setup().get()

    /**
     * Posts a bare notification on the calls channel, so a test can check that MainActivity
     * cancels it by id.
     */
    private fun postNotification(id: Int) =
        nm.notify(id, Notification.Builder(app, App.CH_CALLS).setSmallIcon(android.R.drawable.sym_call_incoming).build())

    @Test
    fun screenShowsCallTypeAndCaller() {
        val video = screen("video")
        assertEquals(app.getString(R.string.incoming_video), video.findViewById<TextView>(R.id.icTitle).text)
        assertEquals("Анна", video.findViewById<TextView>(R.id.icCaller).text)
        assertEquals(app.getString(R.string.incoming_audio), screen("audio").findViewById<TextView>(R.id.icTitle).text)
    }

    @Test
    fun answerOpensMainActivityWithTheCall() {
        val activity = screen("video")
        activity.findViewById<TextView>(R.id.btnAnswer).performClick()

        // The answer is read from Robolectric's record of started activities; MainActivity itself
        // is not launched.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("answer_call", false))
        assertEquals(42L, started.getLongExtra("room_id", 0))
        assertEquals(7L, started.getLongExtra("from_uid", 0))
        assertEquals("video", started.getStringExtra("call_type"))
        assertEquals("r-1", started.getStringExtra("room_code"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declineReachesServerThroughReceiver() {
        redirectHttpsTo(server)
        val activity = screen("audio")
        activity.findViewById<TextView>(R.id.btnDecline).performClick()

        // single() also proves that the decline sent exactly one broadcast.
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals(CallActionReceiver::class.java.name, sent.component!!.className)
        assertEquals(CallActionReceiver.ACTION_DECLINE, sent.action)
        assertEquals(42L, sent.getLongExtra("room_id", 0))
        assertEquals(7L, sent.getLongExtra("from_uid", 0))
        // The screen was started without notif_id, so it passes 0 on; the -1 default shows the
        // extra is present rather than missing.
        assertEquals(0, sent.getIntExtra("notif_id", -1))
        assertTrue(activity.isFinishing)
        // Running the main looper delivers the queued broadcast to the receiver. takeRequest then
        // waits up to five seconds, and !! fails the test if no request came.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/push/decline_call.php", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun serviceRingsWithCallNotificationUntilStopped() {
        // create() then startCommand(0, 1) runs onStartCommand with the call intent, as the system
        // would.
        val service = Robolectric.buildService(IncomingCallService::class.java, call("video")).create().startCommand(0, 1).get()

        val n = shadowOf(service).lastForegroundNotification
        assertEquals(App.CH_CALLS, n.channelId)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals(app.getString(R.string.incoming_video), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Анна", n.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent reads back the Intent held inside a PendingIntent, which Robolectric keeps
        // for inspection.
        val screenIntent = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screenIntent.component!!.className)
        assertEquals(42L, screenIntent.getLongExtra("room_id", 0))
        assertEquals("r-1", screenIntent.getStringExtra("room_code"))
        val notifId = screenIntent.getIntExtra("notif_id", 0)
        val decline = shadowOf(n.actions.single().actionIntent).savedIntent
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.action)
        assertEquals(7L, decline.getLongExtra("from_uid", 0))
        // The screen and the decline action must carry the same nonzero id, so whichever one the
        // user takes can remove the notification.
        assertEquals(notifId, decline.getIntExtra("notif_id", 0))
        assertTrue(notifId != 0)

        IncomingCallService.stop(app)
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun mainActivityLoadsAnsweredCallsAndCancelsTheirNotification() {
        postNotification(5)
        val answer = Intent(app, MainActivity::class.java).putExtra("answer_call", true)
            .putExtra("room_id", 42L).putExtra("from_uid", 7L).putExtra("call_type", "video")
            .putExtra("room_code", "a b&c").putExtra("cancel_notif_id", 5)
        // setup() runs onCreate, which hands the answer intent to handleIntent before any other
        // page loads.
        val controller = Robolectric.buildActivity(MainActivity::class.java, answer).setup()
        // MainActivity's content view is the WebView itself, so it is the first child of the
        // content frame.
        val web = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The expected address pins both parameter order and encoding: inside room_code, the space
        // becomes %20 and & becomes %26.
        assertEquals("https://app.example/?answer_call=1&room_id=42&from_uid=7&call_type=video&room_code=a%20b%26c",
            shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(nm).getNotification(5))
        assertTrue(web.settings.javaScriptEnabled)

        postNotification(6)
        // newIntent goes through onNewIntent, as a second answer reaching the running activity
        // would.
        controller.newIntent(Intent(answer).putExtra("room_id", 43L).putExtra("cancel_notif_id", 6))
        // The trailing & stops a longer id such as 430 from matching.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("room_id=43&"))
        assertNull(shadowOf(nm).getNotification(6))
        assertFalse(controller.get().isFinishing)
    }
}
