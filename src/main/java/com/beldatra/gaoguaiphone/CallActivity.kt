/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen, rings with a
 * looping ringtone, and on accept plays a looping audio file as the call. onCreate reads the
 * intent extras, binds views and listeners, starts the ringtone, shows the incoming buttons and
 * adds one to a per-day counter in shared preferences. Accepting releases the ringtone, swaps to
 * the in-call buttons and starts call audio 700 ms later; reject, hang-up and close all call
 * finish, and onDestroy releases both players. callConnected picks which player onPause and
 * onResume act on, speakerOn sets the call volume to 0.8 or 0.2, and the mic toggle changes only
 * its button and the status text.
 */
package com.beldatra.gaoguaiphone

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Open, with acceptCall and loadAvatar protected, so a subclass can change what accepting does or
 * load a different avatar.
 */
open class CallActivity : Activity() {

    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var backgroundAvatarImage: ImageView

    private lateinit var micButton: ImageView
    private lateinit var hangupButton: ImageView
    private lateinit var speakerButton: ImageView
    private lateinit var closeButton: ImageView
    private lateinit var acceptButton: ImageView
    private lateinit var rejectButton: ImageView
    private lateinit var incomingButtonsLayout: LinearLayout
    private lateinit var callButtonsLayout: LinearLayout

    private lateinit var controlStatusText: TextView
    private lateinit var subtitleText: TextView

    /**
     * Changes only the mic button's look and the status text; no audio reads it.
     */
    private var micOn = true
    private var speakerOn = false
    /**
     * False while ringing and true after accept; onPause and onResume use it to choose between the
     * ringtone player and the call audio player.
     */
    private var callConnected = false
    /**
     * Each player is set to null once released, so the stop methods and the lifecycle callbacks
     * skip it through the safe calls.
     */
    private var ringtonePlayer: MediaPlayer? = null
    private var ringtonePath: String? = null
    private var callAudioPlayer: MediaPlayer? = null
    private var callAudioPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 在Android 8.1+上设置窗口标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { // Android 8.1+
            // From 8.1 the activity methods replace the lock-screen flags used in the else branch.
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }

        // The translucent bar flags are cleared so that FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and the
        // transparent bar colours set below take effect.
        @Suppress("DEPRECATION")
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        setContentView(R.layout.activity_call)

        // This assignment replaces the whole earlier value, so from here on only the stable and
        // full-screen layout flags stay set, and HIDE_NAVIGATION is dropped.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )

        bindViews()
        bindClickListeners()

        // 获取传入的参数
        val avatarPath = intent.getStringExtra("avatar_path")
        // With no user_name extra, the fixed default name is shown.
        val displayName = intent.getStringExtra("user_name") ?: "小八"
        ringtonePath = intent.getStringExtra("ringtone_path")
        callAudioPath = intent.getStringExtra("call_audio_path")

        nameText.text = displayName

        // With no avatar_path, or a file that fails to load, both image views keep whatever the
        // layout gives them.
        if (avatarPath != null) {
            loadAvatar(avatarPath)
        }

        // 开始播放自定义铃声
        if (ringtonePath != null) {
            // No ringtone_path means no sound at all while ringing; the default system ringtone is
            // used only when playRingtone fails.
            playRingtone(ringtonePath!!)
        }

        // Both calls write to controlStatusText, so the speaker text is the one left showing. The
        // volume call inside updateSpeakerUi has no player yet and does nothing.
        updateMicUi()
        updateSpeakerUi()

        // 显示接听UI
        showIncomingState()

        // 更新通话配额
        updateCallQuota()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both stop methods do nothing when their player is already null, so this is harmless
        // after acceptCall has released the ringtone.
        stopRingtone()
        stopCallAudio()
    }

    override fun onPause() {
        super.onPause()
        // Only the player for the current phase is paused; the other one is either null or not yet
        // started.
        if (!callConnected) {
            ringtonePlayer?.pause()
        } else {
            callAudioPlayer?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // isPlaying == false is false for a null player, so nothing is started when no player
        // exists; on the first onResume after onCreate the ringtone is already playing and is left
        // alone.
        if (!callConnected && ringtonePlayer?.isPlaying == false) {
            try {
                ringtonePlayer?.start()
            } catch (e: Exception) {
                Log.e("CallActivity", "恢复铃声播放时发生错误", e)
            }
        }
        if (callConnected && callAudioPlayer?.isPlaying == false) {
            try {
                callAudioPlayer?.start()
            } catch (e: Exception) {
                Log.e("CallActivity", "恢复通话语音播放时发生错误", e)
            }
        }
    }

    private fun showIncomingState() {
        incomingButtonsLayout.visibility = View.VISIBLE
        callButtonsLayout.visibility = View.GONE
        statusText.text = "邀请你语音通话"
        // Together with showCallingState, this keeps callConnected in step with which button row
        // is visible.
        callConnected = false
    }

    private fun showCallingState() {
        incomingButtonsLayout.visibility = View.GONE
        callButtonsLayout.visibility = View.VISIBLE
        statusText.text = "通话中"
        callConnected = true
    }

    private fun bindViews() {
        subtitleText = findViewById(R.id.ysq)
        controlStatusText = findViewById(R.id.mkef)
        nameText = findViewById(R.id.txt_name)
        statusText = findViewById(R.id.txt_status)
        avatarImage = findViewById(R.id.img_avatar)
        backgroundAvatarImage = findViewById(R.id.img_background_avatar)
        micButton = findViewById(R.id.btn_mic)
        hangupButton = findViewById(R.id.btn_hangup)
        speakerButton = findViewById(R.id.btn_speaker)
        closeButton = findViewById(R.id.btn_close)
        acceptButton = findViewById(R.id.btn_accept)
        rejectButton = findViewById(R.id.btn_reject)
        incomingButtonsLayout = findViewById(R.id.layout_incoming_buttons)
        callButtonsLayout = findViewById(R.id.layout_call_buttons)
    }

    private fun bindClickListeners() {
        // Close, reject and hang-up all just finish the activity; the players are released in
        // onDestroy.
        closeButton.setOnClickListener {
            finish()
        }

        acceptButton.setOnClickListener {
            acceptCall()
        }

        rejectButton.setOnClickListener {
            finish()
        }

        micButton.setOnClickListener {
            toggleMic()
        }

        hangupButton.setOnClickListener {
            finish()
        }

        speakerButton.setOnClickListener {
            toggleSpeaker()
        }
    }

    /**
     * Sets a rounded copy of the decoded file on the avatar and a heavily blurred copy behind it;
     * a missing file or a failed decode leaves both views unchanged, and any exception is only
     * printed.
     */
    protected fun loadAvatar(path: String) {
        try {
            val file = File(path)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    val drawable: RoundedBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(resources, bitmap)
                    // The radius is in pixels, so the rounding depends on the bitmap's size rather
                    // than the view's.
                    drawable.cornerRadius = 100.0f

                    avatarImage.setImageDrawable(drawable)

                    var processedBitmap = bitmap
                    // Each pass blurs the previous result, so five passes at radius 25 blur far
                    // more than the one-pass limit of 25; a failed pass returns its input, so the
                    // chain carries on from the last good bitmap.
                    repeat(5) {
                        processedBitmap = blurBitmap(processedBitmap, 25f)
                    }

                    backgroundAvatarImage.setImageBitmap(processedBitmap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun toggleMic() {
        micOn = !micOn
        updateMicUi()
    }

    private fun updateMicUi() {
        if (micOn) {
            micButton.setImageResource(R.drawable.mic_on)
            micButton.setBackgroundResource(R.drawable.bg_circle_button_active)
            controlStatusText.text = "麦克风已开"
        } else {
            micButton.setImageResource(R.drawable.mic_off)
            controlStatusText.text = "麦克风已关"
            micButton.setBackgroundResource(R.drawable.bg_circle_button)
        }
    }

    private fun playRingtone(ringtonePath: String) {
        try {
            ringtonePlayer = MediaPlayer().apply {
                // 如果是raw资源wx，使用openRawResourceFd
                if (ringtonePath.startsWith("android.resource://") && ringtonePath.contains("/raw/wx")) {
                    val afd = resources.openRawResourceFd(R.raw.wx)
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // setDataSource has returned by this point, so the descriptor can be closed.
                    afd.close()
                } else if (ringtonePath.startsWith("android.resource://")) {
                    // 处理其他资源URI
                    setDataSource(this@CallActivity, Uri.parse(ringtonePath))
                } else {
                    // 处理文件路径
                    setDataSource(ringtonePath)
                }
                // Looping keeps the ringtone going until stopRingtone runs; prepare is
                // synchronous, so start is valid straight after it.
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A bad path, a missing file or a prepare error all end up here and fall back to the
            // system default ringtone.
            Log.e("CallActivity", "Failed to play ringtone: ${e.message}")
            // 播放默认铃声
            playDefaultRingtone()
        }
    }

    /**
     * If this also fails, ringtonePlayer keeps whatever value it had and only an error is logged.
     */
    private fun playDefaultRingtone() {
        try {
            val defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtonePlayer = MediaPlayer().apply {
                setDataSource(this@CallActivity, defaultRingtoneUri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("CallActivity", "Failed to play default ringtone: ${e.message}")
        }
    }

    /**
     * stop is called only while playing, but release always runs and the field is cleared, so
     * later calls and the lifecycle callbacks see no player.
     */
    private fun stopRingtone() {
        try {
            ringtonePlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                    Log.d("CallActivity", "铃声已停止")
                }
                player.release()
                ringtonePlayer = null
            }
        } catch (e: Exception) {
            Log.e("CallActivity", "停止铃声时发生错误", e)
        }
    }

    private fun startCallAudio() {
        val audioPath = callAudioPath
        // A null or empty path leaves callAudioPlayer null, so the call stays silent and volume
        // changes do nothing.
        if (audioPath.isNullOrEmpty()) {
            Log.d("CallActivity", "未设置通话语音，保持静音")
            return
        }

        try {
            callAudioPlayer = MediaPlayer().apply {
                val file = File(audioPath)
                // For a missing file the player is still created and stored, but without a data
                // source; it is released in stopCallAudio like any other player.
                if (file.exists()) {
                    setDataSource(audioPath)
                    isLooping = true
                    // Preparation is asynchronous, so playback starts only in the prepared
                    // listener, not on this line.
                    prepareAsync()
                    setOnPreparedListener {
                        // 根据扬声器状态设置音量
                        val targetVolume = if (speakerOn) 0.8f else 0.2f
                        // The volume is read from speakerOn when preparation ends; later toggles
                        // change it through setSpeakerVolume.
                        setVolume(targetVolume, targetVolume)
                        start()
                        Log.d(
                            "CallActivity",
                            "通话语音开始播放: $callAudioPath，音量: ${(targetVolume * 100).toInt()}%"
                        )
                    }
                    // Returning false means the error is not marked as handled, so MediaPlayer
                    // goes on to its completion callback, and none is set here.
                    setOnErrorListener { _, what, extra ->
                        Log.e("CallActivity", "通话语音播放错误: what=$what, extra=$extra")
                        false
                    }
                } else {
                    Log.w("CallActivity", "通话语音文件不存在: $callAudioPath")
                }
            }
        } catch (e: Exception) {
            Log.e("CallActivity", "播放通话语音时发生错误", e)
        }
    }

    private fun stopCallAudio() {
        try {
            callAudioPlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                    Log.d("CallActivity", "通话语音已停止")
                }
                player.release()
                callAudioPlayer = null
            }
        } catch (e: Exception) {
            Log.e("CallActivity", "停止通话语音时发生错误", e)
        }
    }

    /**
     * Runs only from the accept button.
     */
    protected open fun acceptCall() {
        // The flag is set before the ringtone is released, so a pause in between pauses the call
        // player slot rather than the ringtone.
        callConnected = true
        stopRingtone()

        // Call audio starts 700 ms after the ringtone is released, unless the screen is gone by then.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isDestroyed) startCallAudio()
        }, 700) // 延迟700毫秒播放通话语音

        // 切换到通话中UI
        showCallingState()
    }

    private fun toggleSpeaker() {
        speakerOn = !speakerOn
        updateSpeakerUi()
    }

    /**
     * Each branch writes controlStatusText, replacing any mic text shown there, and pushes the
     * matching volume to the call audio if it exists.
     */
    private fun updateSpeakerUi() {
        if (speakerOn) {
            speakerButton.setImageResource(R.drawable.speaker_on)
            controlStatusText.text = "扬声器已开"
            speakerButton.setBackgroundResource(R.drawable.bg_circle_button_active)
            setSpeakerVolume(0.8f)

        } else {
            speakerButton.setImageResource(R.drawable.speaker_off)
            controlStatusText.text = "扬声器已关"
            speakerButton.setBackgroundResource(R.drawable.bg_circle_button_speakeroff)
            setSpeakerVolume(0.2f)

        }
    }

    /**
     * Does nothing until call audio exists. The speaker toggle passes 0.8 when on and 0.2 when
     * off, the volumes the call audio starts at.
     */
    private fun setSpeakerVolume(volume: Float) {
        try {
            callAudioPlayer?.let { player ->
                if (player.isPlaying || !player.isPlaying) {
                    // Left and right gains get the same value, on MediaPlayer's 0 to 1 scale.
                    player.setVolume(volume, volume)
                    Log.d("CallActivity", "通话语音音量已设置为: ${(volume * 100).toInt()}%")
                }
            }
        } catch (e: Exception) {
            Log.e("CallActivity", "设置通话语音音量时发生错误", e)
        }
    }

    /**
     * Runs a single Gaussian blur pass with RenderScript into a new bitmap of the same size and
     * config; on any exception it returns the input bitmap unchanged.
     */
    private fun blurBitmap(inputBitmap: Bitmap, radius: Float): Bitmap {

        try {
            val rs: RenderScript = RenderScript.create(this)

            val input: Allocation = Allocation.createFromBitmap(rs, inputBitmap)
            val output: Allocation = Allocation.createTyped(rs, input.type)
            val script: ScriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

            // ScriptIntrinsicBlur accepts radii only up to 25, so for example 30 becomes 25 and
            // 0.5 becomes 1.
            script.setRadius(radius.coerceIn(1f, 25f))
            script.setInput(input)
            script.forEach(output)

            // output.copyTo needs a destination bitmap with the same size as the input allocation.
            val bitmap = Bitmap.createBitmap(inputBitmap.width, inputBitmap.height, inputBitmap.config)
            output.copyTo(bitmap)

            // The RenderScript context is destroyed after every pass, so each of the five avatar
            // passes creates its own.
            rs.destroy()

            return bitmap

        } catch (e: Exception) {
            e.printStackTrace()

            return inputBitmap
        }
    }

    /**
     * Counts one use per onCreate run, in a per-day counter that resets when the stored date
     * differs from today.
     */
    private fun updateCallQuota() {
        try {
            // The file name and the flutter. key prefix match the layout that Flutter's
            // shared_preferences plugin uses on Android, so the same values can be read on the
            // Flutter side.
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

            val savedDate = prefs.getString("flutter.daily_call_date", "")
            // Example: a saved date equal to today with a count of 2 gives 3, while any other or
            // empty saved date gives 1; the date uses the default locale's yyyy-MM-dd format.
            val currentUsed = if (savedDate == today) {
                prefs.getLong("flutter.daily_call_used_count", 0L)
            } else {
                0L
            }
            val newUsed = currentUsed + 1L

            // apply writes the date and the count together in one asynchronous commit, so the call
            // screen does not wait on disk.
            prefs.edit()
                .putString("flutter.daily_call_date", today)
                .putLong("flutter.daily_call_used_count", newUsed)
                .apply()

            Log.d("CallActivity", "Updated call quota: $newUsed for date: $today")
        } catch (e: Exception) {
            Log.e("CallActivity", "Error updating call quota", e)
        }
    }
}
