/*
 * Checks the three scheduler services: each runs in the foreground with an ongoing notification
 * that shows the call time and a cancel action, then at that time starts the call screen or,
 * without overlay permission, posts a full-screen notification, and stops itself. Cancelling and
 * rescheduling are done by sending the service another command, as the system would.
 */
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

    /**
     * Creates the service and delivers one start command with start id 1, schedule_time as a long
     * and the other extras as strings.
     */
    private fun <T : Service> start(service: Class<T>, action: String, time: Long, vararg extras: Pair<String, String>): T {
        val intent = Intent(action).putExtra("schedule_time", time)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
    }

    /** The ongoing notification shows the call's time; its 取消 action is handed back to the service. */
    private fun checkOngoing(service: Service, time: Long, text: String): Intent {
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("随时来电服务中", ongoing.extras.getString(Notification.EXTRA_TITLE))
        // text holds a %s for the HH:mm time, so 将在 %s 来电 with 14:05 reads 将在 14:05 来电.
        assertEquals(text.format(SimpleDateFormat("HH:mm").format(Date(time))), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("取消", ongoing.actions.single().title)
        // The PendingIntent's inner intent, so that a test can deliver it as the cancel command.
        return shadowOf(ongoing.actions.single().actionIntent).savedIntent
    }

    @Test
    fun voiceAndVideoCallsRingAtTheirTime() {
        ShadowSettings.setCanDrawOverlays(true)
        for ((service, screen, media) in listOf(
            Triple(CallSchedulerService::class.java, CallActivity::class.java, "call_audio_path"),
            Triple(VideoCallSchedulerService::class.java, VideoCallActivity::class.java, "call_video_path"),
        )) {
            // Far enough ahead that nothing has started yet, and near enough for the default 3 s
            // idleUntil.
            val time = System.currentTimeMillis() + 400
            // Both services get the path as call_audio_path; the video service must pass it on as
            // call_video_path.
            val scheduler = start(service, "schedule_call", time, "user_name" to "阿明", "call_audio_path" to "/sdcard/a.mp4")
            checkOngoing(scheduler, time, "将在 %s 来电")
            assertNull(started.peekNextStartedActivity())

            assertTrue(Phone.idleUntil { started.peekNextStartedActivity() != null })
            val call = started.nextStartedActivity
            assertEquals(screen.name, call.component!!.className)
            assertEquals("阿明", call.getStringExtra("user_name"))
            assertEquals("/sdcard/a.mp4", call.getStringExtra(media))
            // The service stops itself after ringing, possibly later, so the looper is pumped.
            assertTrue(Phone.idleUntil { shadowOf(scheduler).isStoppedBySelf })
        }
    }

    @Test
    fun withoutOverlayPermissionACallComesAsAFullScreenNotification() {
        ShadowSettings.setCanDrawOverlays(false)
        for ((service, screen, id) in listOf(
            Triple(CallSchedulerService::class.java, CallActivity::class.java, 1002),
            Triple(VideoCallSchedulerService::class.java, VideoCallActivity::class.java, 1003),
        )) {
            // Time 0 is already past, so the call must come at once, without idling.
            val scheduler = start(service, "schedule_call", 0, "call_audio_path" to "/sdcard/a.mp4")
            // Voice calls post notification id 1002 and video calls 1003.
            val notification = notifications.getNotification(id)
            // No user_name is given, so the caller name falls back to 小八.
            assertEquals("小八", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            val call = shadowOf(notification.fullScreenIntent).savedIntent
            assertEquals(screen.name, call.component!!.className)
            assertEquals("/sdcard/a.mp4", call.getStringExtra(if (id == 1002) "call_audio_path" else "call_video_path"))
            // Only the notification carries the call; no activity is started directly.
            assertNull(started.nextStartedActivity)
            assertTrue(shadowOf(scheduler).isStoppedBySelf)
        }
    }

    @Test
    fun cancelledCallsNeverCome() {
        ShadowSettings.setCanDrawOverlays(true)
        for ((service, action, text) in listOf(
            Triple(CallSchedulerService::class.java, "schedule_call", "将在 %s 来电"),
            Triple(VideoCallSchedulerService::class.java, "schedule_call", "将在 %s 来电"),
            Triple(AICallSchedulerService::class.java, "schedule_ai_call", "将在 %s AI来电"),
        )) {
            val time = System.currentTimeMillis() + 300
            val scheduler = start(service, action, time)
            // Start id 2 delivers the cancel intent to the same service as a second command.
            scheduler.onStartCommand(checkOngoing(scheduler, time, text), 0, 2)
            assertTrue(shadowOf(scheduler).isStoppedBySelf)
        }
        // 700 ms covers every 300 ms schedule, so any call that was not cancelled would have
        // started by now.
        Phone.idleUntil(700)
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun aNewScheduleReplacesThePendingCall() {
        ShadowSettings.setCanDrawOverlays(true)
        for ((service, action) in listOf(
            CallSchedulerService::class.java to "schedule_call",
            VideoCallSchedulerService::class.java to "schedule_call",
            AICallSchedulerService::class.java to "schedule_ai_call",
        )) {
            val scheduler = start(service, action, System.currentTimeMillis() + 300)
            // A second command with a later time replaces the first: exactly one call must come,
            // and not before later.
            val later = System.currentTimeMillis() + 600
            scheduler.onStartCommand(Intent(action).putExtra("schedule_time", later), 0, 2)
            assertTrue(Phone.idleUntil { started.peekNextStartedActivity() != null })
            assertTrue(System.currentTimeMillis() >= later)
            started.nextStartedActivity
            // More idling shows that no second call follows, so the first timer was dropped rather
            // than kept.
            Phone.idleUntil(300)
            assertNull(started.nextStartedActivity)
        }
    }

    @Test
    fun anUnknownActionStopsTheVideoScheduler() {
        // The video scheduler does not handle ring_now, so it stops at once instead of scheduling.
        val scheduler = start(VideoCallSchedulerService::class.java, "ring_now", System.currentTimeMillis() + 300)
        assertTrue(shadowOf(scheduler).isStoppedBySelf)
    }
}
