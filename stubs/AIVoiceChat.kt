// Stand-in for the AI voice-chat service that talks with the user in an AI call's room, which
// can't be had here. It keeps the room and the prompt it was started with and logs them; no voice
// goes anywhere.
package com.beldatra.gaoguaiphone

import android.util.Log

object AIVoiceChat {
    var roomId: String? = null
        private set
    var systemPrompt: String? = null
        private set
    var running = false
        private set

    fun start(roomId: String?, systemPrompt: String?) {
        this.roomId = roomId
        this.systemPrompt = systemPrompt
        running = true
        Log.i("AIVoiceChat", "started in $roomId with prompt: $systemPrompt")
    }

    fun stop() {
        if (running) Log.i("AIVoiceChat", "stopped in $roomId")
        running = false
    }
}
