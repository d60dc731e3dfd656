package ru.dorlara.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Application class — каналы уведомлений.
 *
 *  - Канал gcgo_calls_v3 использует мелодию res/raw/ringtone, если она есть в APK.
 *  - Старые каналы gcgo_calls и gcgo_calls_v2 удаляются при каждом запуске.
 *  - LifecycleTracker через ProcessLifecycleOwner следит за foreground/background процесса.
 */
class App : Application() {

    /**
     * A channel's sound and importance can't be changed by the app once it exists, so a different
     * call sound setup needs a new channel id.
     */
    companion object {
        const val CH_CALLS       = "gcgo_calls_v3"
        const val CH_CALLS_V2    = "gcgo_calls_v2"   // устаревший канал (удаляется)
        const val CH_CALLS_OLD   = "gcgo_calls"      // устаревший канал (удаляется)
        const val CH_MESSAGES    = "gcgo_messages"
    }

    override fun onCreate() {
        super.onCreate()

        // LifecycleTracker — следит за foreground/background для всего процесса.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleTracker)

        ensureNotificationChannels()
    }

    private fun ensureNotificationChannels() {
        // Deleting an id that does not exist does nothing, so repeating these deletes on every
        // start is harmless.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ── Удаляем устаревшие каналы звонков ────────────────────────────────
        nm.deleteNotificationChannel(CH_CALLS_OLD)
        nm.deleteNotificationChannel(CH_CALLS_V2)

        // ── Канал сообщений ───────────────────────────────────────────────────
        if (nm.getNotificationChannel(CH_MESSAGES) == null) {
            // Created only when missing, so settings the user changed on an existing channel are
            // kept.
            val ch = NotificationChannel(CH_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Уведомления о новых сообщениях"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }

        // ── Канал звонков v3 (с пользовательской мелодией) ───────────────────
        if (nm.getNotificationChannel(CH_CALLS) == null) {
            // Системный fallback на случай если ringtone отсутствует в APK
            val soundUri = try {
                // getIdentifier returns 0 when no raw/ringtone resource is packaged; the system
                // default ringtone is used then and on any exception.
                val resId = resources.getIdentifier("ringtone", "raw", packageName)
                if (resId != 0) {
                    // This URI names the resource by type and name rather than by numeric id.
                    Uri.parse("android.resource://$packageName/raw/ringtone")
                } else {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                }
            } catch (_: Throwable) {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            }

            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // IMPORTANCE_MAX with VISIBILITY_PUBLIC lets the whole call notification show on the
            // lock screen.
            val ch = NotificationChannel(CH_CALLS, "Звонки", NotificationManager.IMPORTANCE_MAX).apply {
                description = "Входящие звонки"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(soundUri, audioAttrs)
                enableVibration(true)
                // Timings in ms alternate off/on: wait 0, vibrate 500, pause 500, vibrate 500.
                vibrationPattern = longArrayOf(0, 500, 500, 500)
                enableLights(true)
                // ARGB with opaque alpha 0xFF; toInt() is needed because the literal is a Long
                // outside Int range.
                lightColor = 0xFF1976D2.toInt()
            }
            nm.createNotificationChannel(ch)
        }
    }

    // ── LifecycleTracker ────────────────────────────────────────────────────────
    // ProcessLifecycleOwner уведомляет о состоянии процесса целиком.
    // onStart() вызывается когда хотя бы одна Activity получила STARTED.
    // onStop()  вызывается когда ни одна Activity не видна.
    object LifecycleTracker : DefaultLifecycleObserver {
        /**
         * False until the first onStart arrives; only the tracker's callbacks can change it.
         */
        var isInForeground: Boolean = false
            private set

        override fun onStart(owner: LifecycleOwner) {
            isInForeground = true
        }

        override fun onStop(owner: LifecycleOwner) {
            isInForeground = false
        }
    }
}
