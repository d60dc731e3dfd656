package ru.dorlara.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Полноэкранное окно входящего звонка поверх всего (включая блокировку экрана).
 */
class IncomingCallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the window
        // flags. FLAG_KEEP_SCREEN_ON is set on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        setContentView(R.layout.activity_incoming_call)

        // Missing extras default to an empty caller name, type "audio" and ids of 0.
        val callerName = intent.getStringExtra("caller_name") ?: ""
        val callType   = intent.getStringExtra("call_type") ?: "audio"
        val roomId     = intent.getLongExtra("room_id",   0L)
        val fromUid    = intent.getLongExtra("from_uid",  0L)
        val roomCode   = intent.getStringExtra("room_code") ?: ""
        val notifId    = intent.getIntExtra("notif_id",   0)

        // Only "video" selects the video title; any other value shows the audio title.
        findViewById<TextView>(R.id.icTitle).text  =
            getString(if (callType == "video") R.string.incoming_video else R.string.incoming_audio)
        findViewById<TextView>(R.id.icCaller).text = callerName

        findViewById<Button>(R.id.btnAnswer).setOnClickListener {
            cancelNotif(notifId)
            val i = Intent(this, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task receives
                // this intent through onNewIntent instead of a new instance being created.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("answer_call",       true)
                putExtra("room_id",           roomId)
                putExtra("from_uid",          fromUid)
                putExtra("call_type",         callType)
                putExtra("room_code",         roomCode)
                // The notification is already cancelled above.
                putExtra("cancel_notif_id",   0)
            }
            startActivity(i)
            finish()   // onDestroy вызовет IncomingCallService.stop()
        }

        // ✕ — отклонить звонок через CallActionReceiver.
        findViewById<Button>(R.id.btnDecline).setOnClickListener {
            cancelNotif(notifId)
            val i = Intent(this, CallActionReceiver::class.java).apply {
                action = CallActionReceiver.ACTION_DECLINE
                putExtra("room_id",  roomId)
                putExtra("from_uid", fromUid)
                // The notification is already cancelled here, so 0 makes the receiver skip its own
                // cancel.
                putExtra("notif_id", 0)
            }
            sendBroadcast(i)
            finish()
        }
    }

    override fun onDestroy() {
        // Останавливаем foreground-сервис при любом завершении окна
        IncomingCallService.stop(this)
        super.onDestroy()
    }

    /**
     * 0 means no notification id was passed.
     */
    private fun cancelNotif(notifId: Int) {
        if (notifId != 0) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notifId)
        }
    }
}
