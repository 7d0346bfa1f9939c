/*
 * Extends the call screen with an avatar fetched from a URL and with the AI voice chat, which
 * starts after the base accept steps and stops before the base class finishes the screen.
 */
package com.beldatra.gaoguaiphone

import android.os.Bundle
import android.util.Log
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * AI来电页面: CallActivity's screen, lock-screen flags, ringtone and buttons. It reads the extras
 * user_name, avatar_url, room_id, system_prompt and ringtone_path; accepting starts the AI voice
 * chat in room_id with system_prompt, and reject, hang up or close end it with the screen.
 */
class AICallActivity : CallActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("avatar_url")?.let { loadAvatarUrl(it) }
    }

    // 头像在后台线程下载（http(s) 或 file URL），再在主线程显示
    private fun loadAvatarUrl(url: String) {
        thread {
            try {
                // Each download overwrites the same cache file, so that file holds only the latest
                // avatar.
                val file = File(cacheDir, "ai_avatar")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // The view is touched only on the main thread; a failed download only logs.
                runOnUiThread { loadAvatar(file.path) }
            } catch (e: Exception) {
                Log.e("AICallActivity", "加载头像失败: ${e.message}")
            }
        }
    }

    override fun acceptCall() {
        super.acceptCall()
        AIVoiceChat.start(intent.getStringExtra("room_id"), intent.getStringExtra("system_prompt"))
    }

    override fun finish() {
        // Every path that closes the screen passes through here, so the chat never outlives it.
        AIVoiceChat.stop()
        super.finish()
    }
}
