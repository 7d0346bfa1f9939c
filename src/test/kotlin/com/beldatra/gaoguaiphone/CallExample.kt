/*
 * Picks a scheduler service from the call property, prepares the phone, schedules a call three
 * seconds ahead with the extras given, waits for it as a started activity or a full-screen
 * notification, then builds that screen and prints its texts, its ringtone state and, for video,
 * the camera lens. With then=cancel it sends the notification's cancel action instead and reports
 * whether a call still came; with then=accept it accepts and prints the voice, AI or video media
 * state.
 */
package com.beldatra.gaoguaiphone

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The start: under Robolectric it plays the caller's part (the app's main screen, which starts
 * these services and is not in this project) and the phone's, then prints what the call shows.
 * The README gives the commands; each extra is a -D property of the same name.
 */
@RunWith(RobolectricTestRunner::class)
class CallExample {
    /**
     * Unset and empty properties both count as absent, so -Dname= leaves that extra out.
     */
    private fun arg(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun call() {
        // Any value other than video or ai, including none, gives a plain voice call.
        val (service, action) = when (arg("call")) {
            "video" -> VideoCallSchedulerService::class.java to VideoCallSchedulerService.ACTION_SCHEDULE_CALL
            "ai" -> AICallSchedulerService::class.java to "schedule_ai_call"
            else -> CallSchedulerService::class.java to CallSchedulerService.ACTION_SCHEDULE_CALL
        }
        // The phone's part: a locked phone with two cameras that may be used, media that plays.
        Phone.setUp()
        Phone.addCameras()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.CAMERA)
        // Overlay permission is on unless overlay=off; without it, the call is expected as a
        // full-screen notification.
        val overlay = arg("overlay") != "off"
        ShadowSettings.setCanDrawOverlays(overlay)

        // The caller's part: the call is set for three seconds ahead.
        val schedule = Intent(action).putExtra("schedule_time", System.currentTimeMillis() + 3000)
        // Only properties that are set become extras.
        for (name in listOf("user_name", "avatar_path", "avatar_url", "ringtone_path", "call_audio_path", "personality_prompt")) {
            arg(name)?.let { schedule.putExtra(name, it) }
        }
        // Start id 1 is the scheduling command; a cancel sent later uses 2.
        val scheduler = Robolectric.buildService(service, schedule).create().startCommand(0, 1).get()
        val ongoing = shadowOf(scheduler).lastForegroundNotification
        println("通知: ${ongoing.extras.getString(Notification.EXTRA_TITLE)} / " +
            "${ongoing.extras.getCharSequence(Notification.EXTRA_TEXT)} [${ongoing.actions.joinToString { it.title }}]")

        val notifications = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))
        // A call counts as having come once an activity was started or any notification carries a
        // full-screen intent; peek leaves the activity in place for nextStartedActivity below.
        val callCame = {
            shadowOf(Phone.app).peekNextStartedActivity() != null || notifications.allNotifications.any { it.fullScreenIntent != null }
        }
        if (arg("then") == "cancel") {
            // The cancel action's PendingIntent is unwrapped and delivered to the same service as
            // a second command, as the system would on a tap.
            scheduler.onStartCommand(shadowOf(ongoing.actions.single().actionIntent).savedIntent, 0, 2)
            // Waits 5 s, past the 3 s schedule, before concluding that no call came.
            println(if (Phone.idleUntil(5000, callCame)) "来电: 取消后仍然来了" else "来电: 已取消，没有来电")
            return
        }
        check(Phone.idleUntil(10_000, callCame)) { "no call came" }
        val call = if (overlay) {
            shadowOf(Phone.app).nextStartedActivity
        } else {
            val notification = notifications.allNotifications.first { it.fullScreenIntent != null }
            println("全屏来电通知: ${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            shadowOf(notification.fullScreenIntent).savedIntent
        }
        // The screen class comes from the intent's component, so one path serves all three call
        // types.
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(call.component!!.className) as Class<Activity>, call).setup().get()
        show(screen)
        println("铃声: ${Phone.field<MediaPlayer?>(screen, "ringtonePlayer")?.let { shadowOf(it).state } ?: "无"}")
        if (screen is VideoCallActivity) {
            println("预览: ${lens(screen, null)}")
            if (arg("flip") != null) {
                // The camera bound before the flip; lens then waits until a different camera
                // object is bound.
                val before = Phone.field<Camera?>(screen, "camera")
                screen.findViewById<View>(R.id.btn_flip_camera1).performClick()
                println("翻转后预览: ${lens(screen, before)}")
            }
        }
        if (arg("then") != "accept") return

        screen.findViewById<View>(R.id.btn_accept).performClick()
        // A second of looper time lets the call audio, which starts 700 ms after accepting, begin.
        Phone.idleUntil(1000)
        show(screen)
        // AICallActivity is checked before CallActivity because it is a CallActivity; in the other
        // order an AI call would print the plain call's audio line.
        when (screen) {
            is AICallActivity -> println("AI 对话: 房间 ${AIVoiceChat.roomId}, 提示 ${AIVoiceChat.systemPrompt}, 进行中 ${AIVoiceChat.running}")
            is CallActivity -> println("通话语音: ${Phone.field<MediaPlayer?>(screen, "callAudioPlayer")?.let { shadowOf(it).state } ?: "无"}")
            is VideoCallActivity -> {
                val video = screen.findViewById<VideoView>(R.id.background_video)
                val uri = shadowOf(video).videoURIString
                println("背景视频: ${uri ?: "无"}")
                if (uri != null) {
                    // The phone's decoder: the video is prepared and handed to the screen's listener.
                    val player = MediaPlayer().apply { setDataSource(screen, android.net.Uri.parse(uri)); prepare() }
                    // The screen's prepared listener is where looping, volume and start are set,
                    // which the next line prints.
                    shadowOf(video).onPreparedListener.onPrepared(player)
                    println("背景视频播放: ${shadowOf(player).state}, 循环 ${player.isLooping}, 音量 ${shadowOf(player).leftVolume}")
                }
            }
        }
    }

    /**
     * Phone.lens waits for a camera other than before; if none is bound in time this prints 无摄像头.
     */
    private fun lens(screen: VideoCallActivity, before: Camera?): String {
        return when (Phone.lens(screen, before)) {
            CameraSelector.LENS_FACING_FRONT -> "前置摄像头"
            CameraSelector.LENS_FACING_BACK -> "后置摄像头"
            else -> "无摄像头"
        }
    }

    /** Prints the texts that show and which button rows are visible. */
    private fun show(screen: Activity) {
        val texts = mutableListOf<String>()
        val rows = mutableListOf<String>()
        fun walk(view: View) {
            // Only ids with the app package byte 0x7f are looked up, so generated ids, which have
            // no entry name and would make getResourceEntryName throw, are skipped.
            val name = if (view.id > 0 && view.id ushr 24 == 0x7f) screen.resources.getResourceEntryName(view.id) else null
            if (view is TextView && view.isShown && view.text.isNotEmpty()) texts += view.text.toString()
            // Each row reports whether it is actually on screen; isShown also checks every parent.
            if (name != null && name.startsWith("layout_")) rows += "$name ${if (view.isShown) "显示" else "隐藏"}"
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // The walk starts at the content root, so only the screen's own layout is read.
        walk(screen.findViewById(android.R.id.content))
        println("${screen.javaClass.simpleName}: ${texts.joinToString(" | ")}")
        println("  ${rows.joinToString(", ")}")
    }
}
