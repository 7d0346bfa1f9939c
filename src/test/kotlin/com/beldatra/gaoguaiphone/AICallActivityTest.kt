/*
 * Drives an AI call from end to end under Robolectric: the AI scheduler service is started with a
 * caller name, a file URL avatar and a personality prompt, the screen is built from the intent it
 * starts, and accepting and hanging up are checked against what AIVoiceChat recorded.
 */
package com.beldatra.gaoguaiphone

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AICallActivityTest {
    @Test
    fun acceptedAiCallTalksInItsRoomUntilHungUp() {
        Phone.setUp()
        ShadowSettings.setCanDrawOverlays(true)
        val avatar = File.createTempFile("avatar", ".png").apply { writeText("picture") }
        Robolectric.buildService(AICallSchedulerService::class.java, Intent("schedule_ai_call")
            .putExtra("user_name", "小美").putExtra("avatar_url", avatar.toURI().toString())
            .putExtra("personality_prompt", "温柔的朋友")).create().startCommand(0, 1)
        val intent = shadowOf(Phone.app).nextStartedActivity
        val call = Robolectric.buildActivity(AICallActivity::class.java, intent).setup().get()
        assertEquals("小美", call.findViewById<TextView>(R.id.txt_name).text)
        // The avatar loads on a background thread, so the looper is pumped until the image view
        // has a drawable.
        assertTrue(Phone.idleUntil { call.findViewById<ImageView>(R.id.img_avatar).drawable != null })

        call.findViewById<View>(R.id.btn_accept).performClick()
        assertEquals("通话中", call.findViewById<TextView>(R.id.txt_status).text)
        assertTrue(AIVoiceChat.running)
        // The scheduler names the room with an ai_room_ prefix, and the screen must hand on that
        // same id.
        assertTrue(AIVoiceChat.roomId!!.startsWith("ai_room_"))
        assertEquals(intent.getStringExtra("room_id"), AIVoiceChat.roomId)
        // The personality_prompt extra reaches the chat as its system prompt.
        assertEquals("温柔的朋友", AIVoiceChat.systemPrompt)

        call.findViewById<View>(R.id.btn_hangup).performClick()
        assertFalse(AIVoiceChat.running)
        assertTrue(call.isFinishing)
    }
}
