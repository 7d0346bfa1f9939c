/*
 * Does the same scheduling as the audio service, but for video: an ACTION_SCHEDULE_CALL intent
 * stores the target time and media paths. The service then either opens VideoCallActivity at once,
 * or goes foreground with a cancellable notification and fires a Timer at the target time. A
 * launch on Android 10 or later without overlay permission falls back to a full-screen call
 * notification under NOTIFICATION_ID + 2. Unlike the audio service, any intent without a known
 * action stops the service.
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

class VideoCallSchedulerService : Service() {

    /**
     * The single pending Timer, or null when nothing is scheduled; replaced on each schedule
     * request.
     */
    private var timer: Timer? = null
    /**
     * Epoch milliseconds of the call; 0 when the schedule extra is absent.
     */
    private var scheduleTime = 0L
    /**
     * Media and name values are kept only to be copied into the launch intent; each may be null.
     */
    private var avatarPath: String? = null
    private var userName: String? = null
    private var ringtonePath: String? = null
    private var callVideoPath: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Creating the channel up front lets startForeground in scheduleCall post under CHANNEL_ID
        // on API 26 and later.
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a still-pending call when the service is destroyed for any reason, including an
        // explicit stop.
        cancelTimer()
    }

    // 取消定时器
    private fun cancelTimer() {
        // Safe to call with no Timer; the null check and reset make it idempotent.
        timer?.cancel()
        timer = null
    }

    // 构建前台服务通知
    private fun buildOngoingNotification(): Notification {
        val cancelIntent = Intent(this, VideoCallSchedulerService::class.java).apply {
            action = ACTION_CANCEL_CALL
        }
        // One shared PendingIntent, refreshed by FLAG_UPDATE_CURRENT, delivers ACTION_CANCEL_CALL
        // to this same service.
        val cancelPendingIntent = PendingIntent.getService(
            this,
            0,
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A non-positive time shows placeholder text instead of a clock value; otherwise 9:05
        // local time, for example, is printed as 09:05.
        val scheduleTimeText = if (scheduleTime > 0) {
            Calendar.getInstance().apply {
                timeInMillis = scheduleTime
            }.let {
                String.format("%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
            }
        } else {
            "准备中..."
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

    // 创建通知渠道
    private fun createNotificationChannel() {
        // Before API 26 there is nothing to create, and NotificationCompat ignores the channel id.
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

    // 加载头像位图
    private fun loadAvatarBitmap(): Bitmap? {
        return try {
            // A missing path or file, undecodable data or an exception all yield null, so the
            // notification still builds without a large icon.
            if (avatarPath != null && File(avatarPath!!).exists()) {
                BitmapFactory.decodeFile(avatarPath)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    // 安排定时呼叫
    private fun scheduleCall() {
        val currentTime = System.currentTimeMillis()
        // Example: a target 5000 ms after now gives delay 5000 and a call five seconds later; zero
        // or a negative value launches immediately and stops without going foreground.
        val delay = scheduleTime - currentTime

        if (delay <= 0) {
            launchCallActivity()
            stopSelf()
            return
        }
        startForeground(NOTIFICATION_ID, buildOngoingNotification())

        // Clearing any earlier Timer first ensures only the newest schedule can fire.
        cancelTimer()
        timer = Timer().apply {
            schedule(object : TimerTask() {
                // Executes on the Timer thread; stopSelf afterwards triggers onDestroy, which
                // cancels the spent Timer.
                override fun run() {
                    launchCallActivity()
                    stopSelf()
                }
            }, delay)
        }
    }

    // 显示全屏通知
    private fun showFullScreenNotification() {
        val intent = Intent(this, VideoCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("avatar_path", avatarPath)
            putExtra("user_name", userName ?: "小八")
            putExtra("ringtone_path", ringtonePath)
            putExtra("call_video_path", callVideoPath)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated posts carry the latest extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The full-screen intent, high priority and call category let the system show the call
        // screen directly; tapping clears the alert.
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
        // The offset differs from the ongoing notification's id and from the audio service's
        // full-screen id, so no notification is overwritten.
        notificationManager.notify(NOTIFICATION_ID + 2, notification)
    }

    // 启动呼叫Activity
    private fun launchCallActivity() {
        val intent = Intent(this, VideoCallActivity::class.java).apply {
            // NEW_TASK is needed from a service context; SINGLE_TOP with CLEAR_TOP brings back an
            // existing VideoCallActivity instead of creating a duplicate.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            putExtra("avatar_path", avatarPath)
            putExtra("user_name", userName ?: "小八")
            putExtra("ringtone_path", ringtonePath)
            putExtra("call_video_path", callVideoPath)
        }

        // Because of Android 10's limits on background activity starts, overlay permission decides
        // between a direct start and the full-screen notification.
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
        // A null intent gives a null action and lands in the else branch.
        when (intent?.action) {
            ACTION_SCHEDULE_CALL -> {
                scheduleTime = intent.getLongExtra("schedule_time", 0L)
                avatarPath = intent.getStringExtra("avatar_path")
                userName = intent.getStringExtra("user_name")
                ringtonePath = intent.getStringExtra("ringtone_path")
                callVideoPath = intent.getStringExtra("call_audio_path")
                scheduleCall()
            }
            ACTION_CANCEL_CALL -> {
                cancelTimer()
                stopSelf()
            }else ->{
            // Unrecognised or missing actions end the service immediately rather than leaving it
            // idle.
            stopSelf()
        }
        }
        // The system will not recreate this service after it is killed, so any pending call does
        // not survive process death.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_SCHEDULE_CALL = "schedule_call"
        const val ACTION_CANCEL_CALL = "cancel_call"

        /**
         * This id differs from the audio service's channel, although both channels are registered
         * with the same name and settings.
         */
        private const val CHANNEL_ID = "call_scheduler_channel1"
        private const val NOTIFICATION_ID = 1001
    }
}
