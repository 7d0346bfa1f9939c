package com.beldatra.gaoguaiphone

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SchedulerServicesTest {
    private val started get() = shadowOf(Phone.app)
    private val notifications get() = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))

    private fun <T : Service> start(service: Class<T>, action: String, time: Long, vararg extras: Pair<String, String>): T {
        val intent = Intent(action).putExtra("schedule_time", time)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
    }

    /** The ongoing notification shows the call's time; its 取消 action is handed back to the service. */
    private fun checkOngoing(service: Service, time: Long, text: String): Intent {
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("随时来电服务中", ongoing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text.format(SimpleDateFormat("HH:mm").format(Date(time))), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("取消", ongoing.actions.single().title)
        return shadowOf(ongoing.actions.single().actionIntent).savedIntent
    }

    @Test
    fun voiceCallRingsAtItsTime() {
        ShadowSettings.setCanDrawOverlays(true)
        val time = System.currentTimeMillis() + 400
        val service = start(CallSchedulerService::class.java, "schedule_call", time,
            "user_name" to "阿明", "call_audio_path" to "/sdcard/a.mp3")
        checkOngoing(service, time, "将在 %s 来电")
        assertNull(started.peekNextStartedActivity())

        assertTrue(Phone.idleUntil { started.peekNextStartedActivity() != null })
        val call = started.nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("阿明", call.getStringExtra("user_name"))
        assertEquals("/sdcard/a.mp3", call.getStringExtra("call_audio_path"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun voiceCallWithoutOverlayPermissionComesAsFullScreenNotification() {
        ShadowSettings.setCanDrawOverlays(false)
        val service = start(CallSchedulerService::class.java, "schedule_call", 0)
        val call = notifications.getNotification(1002)
        assertEquals("小八", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(CallActivity::class.java.name, shadowOf(call.fullScreenIntent).savedIntent.component!!.className)
        assertNull(started.nextStartedActivity)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun cancelledVoiceCallNeverComes() {
        ShadowSettings.setCanDrawOverlays(true)
        val time = System.currentTimeMillis() + 300
        val service = start(CallSchedulerService::class.java, "schedule_call", time)
        service.onStartCommand(checkOngoing(service, time, "将在 %s 来电"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        Phone.idleUntil(700)
        assertNull(started.nextStartedActivity)
        assertNull(notifications.getNotification(1002))
    }

    @Test
    fun videoCallRingsAtItsTimeWithTheVideoHandedOn() {
        ShadowSettings.setCanDrawOverlays(true)
        val time = System.currentTimeMillis() + 400
        val service = start(VideoCallSchedulerService::class.java, "schedule_call", time,
            "user_name" to "阿明", "call_audio_path" to "/sdcard/v.mp4")
        checkOngoing(service, time, "将在 %s 来电")
        assertTrue(Phone.idleUntil { started.peekNextStartedActivity() != null })
        val call = started.nextStartedActivity
        assertEquals(VideoCallActivity::class.java.name, call.component!!.className)
        assertEquals("/sdcard/v.mp4", call.getStringExtra("call_video_path"))
    }

    @Test
    fun videoCallWithoutOverlayPermissionComesAsFullScreenNotification() {
        ShadowSettings.setCanDrawOverlays(false)
        start(VideoCallSchedulerService::class.java, "schedule_call", 0, "call_audio_path" to "/sdcard/v.mp4")
        val call = shadowOf(notifications.getNotification(1003).fullScreenIntent).savedIntent
        assertEquals(VideoCallActivity::class.java.name, call.component!!.className)
        assertEquals("/sdcard/v.mp4", call.getStringExtra("call_video_path"))
    }

    @Test
    fun cancelledVideoCallNeverComesAndAnUnknownActionStops() {
        ShadowSettings.setCanDrawOverlays(true)
        val time = System.currentTimeMillis() + 300
        val service = start(VideoCallSchedulerService::class.java, "schedule_call", time)
        service.onStartCommand(checkOngoing(service, time, "将在 %s 来电"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        Phone.idleUntil(700)
        assertNull(started.nextStartedActivity)

        assertTrue(shadowOf(start(VideoCallSchedulerService::class.java, "ring_now", time)).isStoppedBySelf)
    }

    @Test
    fun cancelledAiCallNeverComes() {
        ShadowSettings.setCanDrawOverlays(true)
        val time = System.currentTimeMillis() + 300
        val service = start(AICallSchedulerService::class.java, "schedule_ai_call", time)
        service.onStartCommand(checkOngoing(service, time, "将在 %s AI来电"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        Phone.idleUntil(700)
        assertNull(started.nextStartedActivity)
    }
}
