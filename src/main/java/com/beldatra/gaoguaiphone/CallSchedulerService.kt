/*
 * Waits until a requested wall-clock time and then opens CallActivity with the avatar, name,
 * ringtone and audio paths it was given. An ACTION_SCHEDULE_CALL intent copies these values into
 * fields. scheduleCall then either launches at once for a time already reached, or goes foreground
 * with a cancellable notification and arms a Timer. When the call fires, launchCallActivity starts
 * the activity directly, or posts a full-screen call notification when Android 10 or later lacks
 * overlay permission, and the service then stops itself. ACTION_CANCEL_CALL, sent by the
 * notification's cancel button, and onDestroy both tear down the Timer.
 */
package com.beldatra.gaoguaiphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class CallSchedulerService : Service() {

    /**
     * Holds at most one pending Timer; cancelTimer nulls it, so a new schedule replaces the old
     * one rather than adding a second.
     */
    private var timer: Timer? = null
    /**
     * Target time in epoch milliseconds; a missing extra leaves 0, which gives a negative delay
     * and an immediate launch.
     */
    private var scheduleTime = 0L
    /**
     * These four values come from the latest schedule intent and are forwarded unchanged as
     * extras; any of them may be null.
     */
    private var avatarPath: String? = null
    private var userName: String? = null
    private var ringtonePath: String? = null
    private var callAudioPath: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Registering the channel here means it exists before startForeground or the full-screen
        // notification use CHANNEL_ID.
        createNotificationChannel()
    }

    // 取消服务时清理定时器
    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
    }

    // 定时器取消方法
    private fun cancelTimer() {
        // Nulling the field after cancel makes repeated calls, such as cancel followed by
        // onDestroy, harmless.
        timer?.cancel()
        timer = null
    }

    // 服务构建正在运行的通知
    private fun buildOngoingNotification(): Notification {
        val cancelIntent = Intent(this, CallSchedulerService::class.java).apply {
            action = ACTION_CANCEL_CALL
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which routes
        // ACTION_CANCEL_CALL back into onStartCommand.
        val cancelPendingIntent = PendingIntent.getService(
            this,
            0,
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Shown as 24-hour HH:mm in the device zone with no date, e.g. 1700000000000 ms in UTC
        // reads 22:13.
        val scheduleTimeText = Calendar.getInstance().apply {
            timeInMillis = scheduleTime
        }.let {
            String.format("%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("随时来电服务中")
            .setContentText("将在 $scheduleTimeText 来电")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "取消",
                cancelPendingIntent
            )
            .build()
    }

    // 创建服务通知频道
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "定时来电服务",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "管理定时来电功能"
                setShowBadge(false)
                enableLights(true)
                enableVibration(true)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    // 加载头像
    private fun loadAvatarBitmap(): Bitmap? {
        return try {
            // Null is returned for a missing path, a missing file or any exception, so the
            // notification is simply built without a large icon.
            if (avatarPath != null && File(avatarPath!!).exists()) {
                BitmapFactory.decodeFile(avatarPath)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // 安排呼叫
    private fun scheduleCall() {
        // Example: a target 60000 ms ahead gives delay 60000 and a call one minute later; a past
        // target gives delay <= 0, skipping the foreground notification.
        val currentTime = System.currentTimeMillis()
        val delay = scheduleTime - currentTime

        if (delay <= 0) {
            launchCallActivity()
            stopSelf()
            return
        }

        // Promoting the service before arming the Timer keeps it visible, with its cancel action,
        // for the whole wait.
        startForeground(NOTIFICATION_ID, buildOngoingNotification())
        cancelTimer()
        timer = Timer().apply {
            // Runs on the Timer's background thread; stopSelf then leads to onDestroy, which
            // releases the Timer.
            schedule(object : TimerTask() {
                override fun run() {
                    launchCallActivity()
                    stopSelf()
                }
            }, delay)
        }
    }

    // 显示全屏通知
    private fun showFullScreenNotification() {
        val intent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("avatar_path", avatarPath)
            putExtra("user_name", userName ?: "小八")
            putExtra("ringtone_path", ringtonePath)
            putExtra("call_audio_path", callAudioPath)
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // High priority, the call category and a full-screen intent let the system raise the call
        // screen; auto-cancel removes the notification once it is tapped.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("来电")
            .setContentText(userName ?: "小八")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setLargeIcon(loadAvatarBitmap())
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The offset id keeps this alert from replacing the ongoing foreground notification posted
        // under NOTIFICATION_ID.
        notificationManager.notify(NOTIFICATION_ID + 1, notification)
    }

    // 启动呼叫Activity
    private fun launchCallActivity() {
        val intent = Intent(this, CallActivity::class.java).apply {
            // NEW_TASK is required when starting from a service; CLEAR_TOP with SINGLE_TOP reuses
            // an existing CallActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            putExtra("avatar_path", avatarPath)
            putExtra("user_name", userName ?: "小八")
            putExtra("ringtone_path", ringtonePath)
            putExtra("call_audio_path", callAudioPath)
        }

        // Android 10 restricts activity starts from the background, so a direct start needs
        // overlay permission and the full-screen notification is the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(this)) {
                startActivity(intent)
            } else {
                showFullScreenNotification()
            }
        } else {
            startActivity(intent)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, does nothing, and the service keeps running.
        when (intent?.action) {
            ACTION_SCHEDULE_CALL -> {
                scheduleTime = intent.getLongExtra("schedule_time", 0L)
                avatarPath = intent.getStringExtra("avatar_path")
                userName = intent.getStringExtra("user_name")
                ringtonePath = intent.getStringExtra("ringtone_path")
                callAudioPath = intent.getStringExtra("call_audio_path")
                scheduleCall()
            }
            ACTION_CANCEL_CALL -> {
                cancelTimer()
                stopSelf()
            }
        }
        // START_NOT_STICKY means the system does not recreate a killed service, so a pending call
        // is lost if the process dies.
        return START_NOT_STICKY
    }

    companion object {
        // 呼叫调度动作
        const val ACTION_SCHEDULE_CALL = "schedule_call"
        // 取消呼叫动作
        const val ACTION_CANCEL_CALL = "cancel_call"

        /**
         * Shared by the ongoing and the full-screen notifications; the video service registers its
         * own id.
         */
        private const val CHANNEL_ID = "call_scheduler_channel"
        private const val NOTIFICATION_ID = 1001
    }
}
