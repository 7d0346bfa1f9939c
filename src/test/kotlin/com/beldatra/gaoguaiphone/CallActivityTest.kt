/*
 * Checks the plain voice call screen: how extras fill it, the ringtone and its fallbacks, the call
 * audio that starts 700 ms after accepting, the speaker and mic toggles, the three ways to end a
 * call, and the daily call counter kept in the Flutter shared_preferences file under its flutter.
 * key prefix.
 */
package com.beldatra.gaoguaiphone

import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * The data source that the system's default ringtone URI resolves to, which the screen falls
     * back to when its ringtone can't play.
     */
    private val defaultRingtone get() = DataSource.toDataSource(Phone.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

    /**
     * Every test refuses /missing/ring.mp3 as a media source, so that path stands for a ringtone
     * that cannot play.
     */
    @Before
    fun setUp() = Phone.setUp(DataSource.toDataSource("/missing/ring.mp3"))

    /**
     * Builds a CallActivity through its full create, start and resume setup, with the given string
     * extras.
     */
    private fun open(vararg extras: Pair<String, String>): CallActivity {
        val intent = Intent(Phone.app, CallActivity::class.java)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun CallActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun CallActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The resource id the shown drawable was made from, so icons can be compared by id.
     */
    private fun CallActivity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun acceptedCallPlaysItsAudioAfter700msAtTheSpeakersVolume() {
        val audio = File.createTempFile("call", ".mp3")
        val call = open("user_name" to "阿明", "call_audio_path" to audio.path, "ringtone_path" to "/sdcard/ring.mp3")
        assertEquals("阿明", call.text(R.id.txt_name))
        assertEquals("邀请你语音通话", call.text(R.id.txt_status))
        assertTrue(call.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(call.shown(R.id.layout_incoming_buttons) && !call.shown(R.id.layout_call_buttons))

        // The accept time is read before the click, so the delay is measured from it.
        val accepted = SystemClock.uptimeMillis()
        call.click(R.id.btn_accept)
        assertEquals("通话中", call.text(R.id.txt_status))
        assertTrue(!call.shown(R.id.layout_incoming_buttons) && call.shown(R.id.layout_call_buttons))
        // Accepting releases the ringtone and clears its field.
        assertNull(Phone.field(call, "ringtonePlayer"))
        // Idles to 1 ms short of 700 ms after accepting, when no audio player may exist yet; the
        // next 1 ms must create and start it. If 5 ms have passed since accepting, this idles for
        // 694 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(accepted + 699 - SystemClock.uptimeMillis()))
        assertNull(Phone.field(call, "callAudioPlayer"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val audioPlayer = shadowOf(Phone.field<MediaPlayer>(call, "callAudioPlayer"))
        assertEquals(DataSource.toDataSource(audio.path), audioPlayer.dataSource)
        assertEquals(State.STARTED, audioPlayer.state)
        // The speaker-off volume is 0.2 and the speaker-on volume 0.8, read on the left channel.
        assertEquals(0.2f, audioPlayer.leftVolume)

        call.click(R.id.btn_speaker)
        // The toggles report their new state in the mkef label.
        assertEquals("扬声器已开", call.text(R.id.mkef))
        assertEquals(R.drawable.speaker_on, call.image(R.id.btn_speaker))
        assertEquals(0.8f, audioPlayer.leftVolume)
        call.click(R.id.btn_speaker)
        assertEquals("扬声器已关", call.text(R.id.mkef))
        assertEquals(R.drawable.speaker_off, call.image(R.id.btn_speaker))
        assertEquals(0.2f, audioPlayer.leftVolume)

        call.click(R.id.btn_mic)
        assertEquals("麦克风已关", call.text(R.id.mkef))
        assertEquals(R.drawable.mic_off, call.image(R.id.btn_mic))
        call.click(R.id.btn_mic)
        assertEquals("麦克风已开", call.text(R.id.mkef))
        assertEquals(R.drawable.mic_on, call.image(R.id.btn_mic))
    }

    @Test
    fun rejectHangUpAndCloseEachEndTheCall() {
        for (button in listOf(R.id.btn_reject, R.id.btn_hangup, R.id.btn_close)) {
            // An audio path is given so that the check below can show that no player appears once
            // the call has ended.
            val screen = Robolectric.buildActivity(CallActivity::class.java, Intent().putExtra("call_audio_path", "/sdcard/a.mp3")).setup()
            val call = screen.get()
            // The hang-up button is shown only after accepting, so this call is accepted first,
            // which also queues the delayed audio start.
            if (button == R.id.btn_hangup) call.click(R.id.btn_accept)
            call.click(button)
            assertTrue(call.isFinishing)
            screen.destroy()
            // Idling the full 700 ms after destroy proves the queued audio start was dropped, not
            // merely still waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            assertNull(Phone.field(call, "callAudioPlayer"))
        }
    }

    @Test
    fun ringtoneFallsBackToTheRawToneOrTheDefault() {
        // Each path gets a new screen whose ringtone player is read back.
        fun ringtone(path: String) = Phone.field<MediaPlayer>(open("ringtone_path" to path), "ringtonePlayer")

        val file = ringtone("/sdcard/ring.mp3")
        assertEquals(DataSource.toDataSource("/sdcard/ring.mp3"), shadowOf(file).dataSource)
        assertEquals(State.STARTED, shadowOf(file).state)
        // The ringtone loops until the call is answered or ended.
        assertTrue(file.isLooping)

        // The raw resource is opened only to learn its offset and length; Phone.setUp names
        // descriptors by offset, so this source equals the one the screen opened.
        val wx = Phone.app.resources.openRawResourceFd(R.raw.wx)
        val raw = shadowOf(ringtone("android.resource://com.beldatra.gaoguaiphone/raw/wx"))
        assertEquals(DataSource.toDataSource(wx.fileDescriptor, wx.startOffset, wx.length), raw.dataSource)
        assertEquals(State.STARTED, raw.state)

        // This path is refused in setUp, so the screen must fall back to the default ringtone and
        // still start it.
        val fallback = shadowOf(ringtone("/missing/ring.mp3"))
        assertEquals(defaultRingtone, fallback.dataSource)
        assertEquals(State.STARTED, fallback.state)
    }

    @Test
    fun eachCallScreenCountsOneCallForToday() {
        val prefs = Phone.app.getSharedPreferences("FlutterSharedPreferences", 0)
        // A stale date with a count of 4: the first screen must reset the count for today and
        // count 1, not 5.
        prefs.edit().putString("flutter.daily_call_date", "2020-01-01").putLong("flutter.daily_call_used_count", 4).commit()
        open()
        assertEquals(1L, prefs.getLong("flutter.daily_call_used_count", -1))
        val today = prefs.getString("flutter.daily_call_date", null)
        open()
        // The video call screen adds to the same counter, so two voice screens and one video
        // screen make 3.
        Robolectric.buildActivity(VideoCallActivity::class.java, Intent()).setup()
        assertEquals(3L, prefs.getLong("flutter.daily_call_used_count", -1))
        assertEquals(today, prefs.getString("flutter.daily_call_date", null))
        // The stored date uses the yyyy-MM-dd format.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), today)
    }
}
