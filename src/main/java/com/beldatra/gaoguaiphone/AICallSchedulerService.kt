/*
 * Runs a scheduled AI incoming call as a foreground service and opens the call screen when the
 * scheduled time arrives. A "schedule_ai_call" start command saves the caller details and target
 * time in fields. It then posts an ongoing notification that shows the time and has a cancel
 * button, and arms a Timer. The "cancel_ai_call" command, which that button sends, drops the timer
 * and stops the service. When the timer fires, the call screen starts directly, or through a
 * full-screen notification on Android Q and later when overlay permission is missing.
 */
package com.beldatra.gaoguaiphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * AI来电定时服务
 *
 * 功能：
 * - 前台 Service + 取消通知
 * - 定时触发后启动来电页面
 */
class AICallSchedulerService : Service() {

    companion object {
        private const val TAG = "AICallSchedulerService"
        /**
         * The two IDs differ so the ongoing scheduling notification and the incoming-call
         * notification never replace each other.
         */
        private const val NOTIFICATION_ID_FG = 1002
        private const val NOTIFICATION_ID_CALL = 1003
        private const val CHANNEL_ID = "ai_call_scheduler_channel"
    }

    /**
     * Holds at most one pending call: each schedule replaces it, and cancel or destroy clears it.
     */
    private var timer: Timer? = null
    /**
     * Target wall-clock time in epoch milliseconds, compared with System.currentTimeMillis(); it
     * stays 0 if the extra is missing, and then the call launches at once.
     */
    private var scheduleTime: Long = 0
    /**
     * Caller details are copied from the schedule intent and read again when the call fires; null
     * values fall back to defaults in both launch methods.
     */
    private var userName: String? = null
    private var avatarUrl: String? = null
    private var systemPrompt: String? = null
    private var ringtonePath: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a pending TimerTask from launching the call after the service has
        // been destroyed.
        cancelTimer()
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "AI来电服务",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "管理AI定时来电功能"
                setShowBadge(false)
                enableLights(true)
                enableVibration(true)
            }
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }
    }

    private fun buildForegroundNotification(): Notification {
        // The cancel button sends this intent back to onStartCommand, whose "cancel_ai_call"
        // branch matches this action.
        val cancelIntent = Intent(this, AICallSchedulerService::class.java).apply {
            action = "cancel_ai_call"
        }
        val cancelPendingIntent = PendingIntent.getService(
            this, 0, cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Uses the local time zone and shows only hour and minute, so a time 21:05 local reads
        // "21:05" whatever its date.
        val cal = Calendar.getInstance().apply { timeInMillis = scheduleTime }
        val timeStr = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("随时来电服务中")
            .setContentText("将在 " + timeStr + " AI来电")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "取消", cancelPendingIntent)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing; with START_NOT_STICKY the service is
        // not restarted after being killed, so a pending schedule is lost.
        when (intent?.action) {
            "schedule_ai_call" -> {
                scheduleTime = intent.getLongExtra("schedule_time", 0)
                userName = intent.getStringExtra("user_name")
                avatarUrl = intent.getStringExtra("avatar_url")
                systemPrompt = intent.getStringExtra("personality_prompt")
                ringtonePath = intent.getStringExtra("ringtone_path")
                scheduleCall()
            }
            "cancel_ai_call" -> {
                cancelTimer()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun scheduleCall() {
        val now = System.currentTimeMillis()
        // Example: a time 60000 ms ahead gives a delay of 60000; a past time gives a negative
        // delay.
        val delay = scheduleTime - now

        // Due or past times skip the notification and timer and launch the call immediately.
        if (delay <= 0) {
            launchCallActivity()
            stopSelf()
            return
        }

        try {
            // A failure to enter the foreground is only logged; the timer is still armed below.
            val notification = buildForegroundNotification()
            startForeground(NOTIFICATION_ID_FG, notification)
        } catch (e: Exception) {
            Log.e(TAG, "显示前台通知失败: " + e.message)
        }

        // Dropping any earlier timer means repeated schedule commands fire only the latest time.
        cancelTimer()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            // Runs on the Timer's own background thread, and the service stops itself once the
            // call is launched.
            override fun run() {
                launchCallActivity()
                stopSelf()
            }
        }, delay)
    }

    /**
     * 启动来电页面
     * 安卓 Q+ 无悬浮窗权限时改用 FullScreenIntent 通知
     */
    private fun launchCallActivity() {
        // The timestamp makes each launch carry a new room id.
        val roomId = "ai_room_" + System.currentTimeMillis()
        val intent = Intent(this, AICallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            putExtra("user_name", userName ?: "小八")
            putExtra("avatar_url", avatarUrl)
            putExtra("room_id", roomId)
            putExtra("system_prompt", systemPrompt ?: "是我的温柔的女朋友")
            putExtra("ringtone_path", ringtonePath)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 安卓 Q+：检查悬浮窗权限，否则使用 FullScreenIntent
            if (Settings.canDrawOverlays(this)) {
                // 有悬浮窗权限，直接启动 Activity
                startActivity(intent)
            } else {
                // 没有悬浮窗权限，使用 FullScreenIntent 通知方式
                showFullScreenCallNotification()
            }
        } else {
            // 安卓 Q 以下
            startActivity(intent)
        }
    }

    /**
     * 通过带 FullScreenIntent 的通知触发来电页面
     */
    private fun showFullScreenCallNotification() {
        // This path builds its own intent and room id rather than reusing the one from
        // launchCallActivity.
        val roomId = "ai_room_" + System.currentTimeMillis()
        val fullScreenIntent = Intent(this, AICallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("user_name", userName ?: "小八")
            putExtra("avatar_url", avatarUrl)
            putExtra("room_id", roomId)
            putExtra("system_prompt", systemPrompt ?: "是我的温柔的女朋友")
            putExtra("ringtone_path", ringtonePath)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes later call notifications update this same
        // PendingIntent's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The call category plus the full-screen intent lets the system show the call screen
        // directly, for example on a locked device.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AI来电")
            .setContentText(userName ?: "小八")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID makes a newer call notification replace an older one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID_CALL, builder.build())
    }
}
