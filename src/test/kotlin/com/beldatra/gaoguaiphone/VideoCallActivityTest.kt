/*
 * Checks the video call screen with two cameras: before answering it shows a full preview from the
 * front camera that can be flipped or turned off; after answering it plays the call video behind a
 * small self preview, with speaker, camera and tap-to-hide controls; a refused camera permission
 * hides the preview and shows a toast.
 */
package com.beldatra.gaoguaiphone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoCallActivityTest {
    /**
     * CameraX is reset and the cameras added before each test, since the screen binds a camera
     * when it opens with permission.
     */
    @Before
    fun setUp() {
        Phone.setUp()
        Phone.addCameras()
    }

    private fun open(): VideoCallActivity {
        val intent = Intent(Phone.app, VideoCallActivity::class.java)
            .putExtra("user_name", "阿明").putExtra("call_video_path", "/sdcard/v.mp4")
        return Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup().get()
    }

    private fun VideoCallActivity.view(id: Int) = findViewById<View>(id)
    private fun VideoCallActivity.shown(id: Int) = view(id).visibility == View.VISIBLE

    @Test
    fun acceptedCallPlaysTheVideoBehindASmallSelfPreview() {
        // Granted before the screen opens, so no permission request is made.
        shadowOf(Phone.app).grantPermissions(Manifest.permission.CAMERA)
        val call = open()
        assertEquals("阿明", (call.view(R.id.txt_name) as TextView).text)
        assertTrue(call.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(call.shown(R.id.layout_incoming_buttons) && call.shown(R.id.camera_preview))
        // The front camera is bound first.
        assertEquals(CameraSelector.LENS_FACING_FRONT, Phone.lens(call))

        val front = Phone.field<Camera?>(call, "camera")
        call.view(R.id.btn_flip_camera1).performClick()
        // Passing the front camera makes lens wait for a new binding instead of reading the old
        // one.
        assertEquals(CameraSelector.LENS_FACING_BACK, Phone.lens(call, front))

        // Before answering, btn_speaker2 turns the preview off and on, and ysqss shows the result.
        call.view(R.id.btn_speaker2).performClick()
        assertTrue(!call.shown(R.id.camera_preview))
        assertEquals("摄像头已关", (call.view(R.id.ysqss) as TextView).text)
        call.view(R.id.btn_speaker2).performClick()
        assertTrue(call.shown(R.id.camera_preview))

        call.view(R.id.btn_accept).performClick()
        assertEquals("通话中", (call.view(R.id.txt_status) as TextView).text)
        assertTrue(!call.shown(R.id.layout_user_info) && !call.shown(R.id.layout_incoming_buttons))
        assertTrue(call.shown(R.id.camera_preview_small) && call.shown(R.id.layout_call_buttons))
        val video = shadowOf(call.view(R.id.background_video) as VideoView)
        // The path extra becomes a file URI for the background video.
        assertEquals("file:///sdcard/v.mp4", video.videoURIString)

        // A player prepared here is handed to the screen's listener, which must start it looping
        // at the speaker-off volume of 0.2.
        val player = MediaPlayer().apply { setDataSource("/sdcard/v.mp4"); prepare() }
        video.onPreparedListener.onPrepared(player)
        assertEquals(State.STARTED, shadowOf(player).state)
        assertTrue(player.isLooping)
        assertEquals(0.2f, shadowOf(player).leftVolume)
        call.view(R.id.btn_speaker).performClick()
        assertEquals(0.8f, shadowOf(player).leftVolume)

        call.view(R.id.btn_camera_toggle).performClick()
        assertTrue(!call.shown(R.id.camera_preview_small))
        call.view(R.id.btn_camera_toggle).performClick()
        assertTrue(call.shown(R.id.camera_preview_small))

        // Tapping the video hides the call buttons and jietin; tapping again brings the buttons
        // back.
        call.view(R.id.background_video).performClick()
        assertTrue(!call.shown(R.id.layout_call_buttons) && !call.shown(R.id.jietin))
        call.view(R.id.background_video).performClick()
        assertTrue(call.shown(R.id.layout_call_buttons))

        call.view(R.id.btn_hangup).performClick()
        assertTrue(call.isFinishing)
    }

    @Test
    fun aCameraTurnedOffStaysOffWhenTheCallIsAccepted() {
        shadowOf(Phone.app).grantPermissions(Manifest.permission.CAMERA)
        val call = open()
        Phone.lens(call)
        call.view(R.id.btn_speaker2).performClick()
        // Turning the camera off unbinds the preview use case, not just the view.
        assertFalse(Phone.field<ProcessCameraProvider>(call, "cameraProvider").isBound(Phone.field<Preview>(call, "preview")))
        call.view(R.id.btn_accept).performClick()
        // The small preview after answering keeps the camera state chosen before answering.
        assertTrue(!call.shown(R.id.camera_preview_small))
    }

    @Test
    fun refusedCameraPermissionHidesThePreview() {
        // No permission was granted, so opening the screen requests the camera permission.
        val call = open()
        assertEquals(Manifest.permission.CAMERA, shadowOf(call).lastRequestedPermission.requestedPermissions.single())
        // A denied result is delivered by hand, as the system would after the user refuses.
        @Suppress("DEPRECATION")
        call.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(!call.shown(R.id.camera_preview))
        assertEquals("需要摄像头权限才能显示视频", ShadowToast.getTextOfLatestToast())

        call.view(R.id.btn_reject).performClick()
        assertTrue(call.isFinishing)
    }
}
