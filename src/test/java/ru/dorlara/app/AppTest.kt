/*
 * Robolectric checks of the App class. One test checks that onCreate sets up the notification
 * channels and deletes the earlier call channels. The other checks that LifecycleTracker follows
 * whether an activity is visible. Both use the single Application instance that Robolectric
 * creates for each test.
 */
package ru.dorlara.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Test
    fun startCreatesChannelsAndDropsOldOnes() {
        // The old channel ids are created first, so the test can see onCreate delete them.
        nm.createNotificationChannel(NotificationChannel("gcgo_calls", "old", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("gcgo_calls_v2", "old", NotificationManager.IMPORTANCE_HIGH))
        // Robolectric has already run onCreate before the test, so it is called again by hand to
        // run the deletion against channels that now exist.
        app.onCreate()

        val calls = nm.getNotificationChannel("gcgo_calls_v3")
        assertEquals(NotificationManager.IMPORTANCE_MAX, calls.importance)
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.sound)
        assertNotNull(nm.getNotificationChannel("gcgo_messages"))
        assertNull(nm.getNotificationChannel("gcgo_calls"))
        assertNull(nm.getNotificationChannel("gcgo_calls_v2"))
    }

    // The only test that starts androidx.startup: ProcessLifecycleOwner binds to the first app it sees.
    @Test
    fun trackerFollowsVisibleActivities() {
        // Runs the androidx.startup initializers declared in the manifest, which is what starts
        // ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java).setup()
        assertTrue(App.LifecycleTracker.isInForeground)

        screen.pause().stop()
        // ProcessLifecycleOwner sends the stop event only after a short delay, so the main looper
        // is advanced one second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(App.LifecycleTracker.isInForeground)
    }
}
