/*
 * Shows an incoming call as a ringing foreground notification that stays until the service is
 * stopped. Each start command copies the call extras into two places: a full-screen intent for
 * IncomingCallActivity and a decline broadcast for CallActionReceiver. Both carry the same
 * notification id, so either path can remove the one notification. Stopping goes through stop,
 * which also ends the foreground state.
 */
package ru.dorlara.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground-сервис входящего звонка: держит уведомление звонка (канал gcgo_calls_v3),
 * пока звонок не принят или не отклонён.
 *
 * Запускается с extras звонка: caller_name, call_type, room_id, from_uid, room_code.
 */
class IncomingCallService : Service() {

    companion object {
        /**
         * Fixed and nonzero, so a new call replaces the current call notification instead of
         * adding a second one.
         */
        const val NOTIF_ID = 1001

        /** Stopping the service also removes its foreground notification. */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, IncomingCallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        // A missing type counts as audio, and any value other than "video" gets the audio title.
        val callType = extras?.getString("call_type") ?: "audio"

        // Окно звонка получает те же extras и id уведомления.
        val screen = Intent(this, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            extras?.let { putExtras(it) }
            putExtra("notif_id", NOTIF_ID)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the newest
        // call's extras, so a second call overwrites the first one's data.
        val screenPi = PendingIntent.getActivity(this, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val decline = Intent(this, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_DECLINE
            // Bundle.getLong already gives 0 for a missing key, so the 0L fallback only covers a
            // start intent with no extras at all.
            putExtra("room_id",  extras?.getLong("room_id") ?: 0L)
            putExtra("from_uid", extras?.getLong("from_uid") ?: 0L)
            putExtra("notif_id", NOTIF_ID)
        }
        val declinePi = PendingIntent.getBroadcast(this, 0, decline,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = Notification.Builder(this, App.CH_CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(getString(if (callType == "video") R.string.incoming_video else R.string.incoming_audio))
            .setContentText(extras?.getString("caller_name") ?: "")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(screenPi)
            .setFullScreenIntent(screenPi, true)
            .addAction(Notification.Action.Builder(null, "Отклонить", declinePi).build())
            .build()

        startForeground(NOTIF_ID, notif)
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service.
        return START_NOT_STICKY
    }
}
