/*
 * Sets up the phone that the tests and the example share: setUp resets CameraX, locks the keyguard
 * and decides which media sources play; addCameras registers two cameras for CameraX; idleUntil
 * pumps the main looper in real time so that background threads can finish; lens and field read a
 * screen's private state, field searching up the superclasses so that CallActivity fields are
 * found from AICallActivity. setUp must run before a screen is built, and addCameras before a
 * video screen binds a camera.
 */
package com.beldatra.gaoguaiphone

import android.app.Application
import android.app.KeyguardManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The phone's part under Robolectric, for the tests and the example. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A call comes in on a locked phone; every media source plays but those refused. CameraX, which
     * outlives each test's application, starts anew.
     */
    fun setUp(vararg refused: DataSource) {
        // Waits for the shutdown future, so the next test's binding does not overlap the old
        // provider.
        ProcessCameraProvider.shutdown().let { done -> idleUntil { done.isDone } }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // A descriptor is known by its offset, so a raw resource reads the same each time.
        DataSource.setFileDescriptorTransform { _, offset -> "fd@$offset" }
        // Every other source reports 60 s of media with no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider { if (it in refused) null else ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /** A back camera "0" and a front camera "1" for CameraX. */
    fun addCameras() {
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
            // A single 320x240 output size is offered for the preview.
            shadowOf(characteristics).set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(320, 240)).build()
            )
            cameras.addCamera(id, characteristics)
        }
    }

    /**
     * Runs the main looper, its clock keeping pace, until [done] holds or [millis] have passed; the
     * other threads run meanwhile.
     */
    fun idleUntil(millis: Long = 3000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // Each round moves the looper clock 20 ms and then sleeps 20 ms of real time, so both
            // clocks advance together; done is checked after every step. With the defaults, done
            // never holds, so the call waits about 3 s and returns false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** The lens of the camera that the video call binds once the one bound [before] is replaced. */
    fun lens(screen: VideoCallActivity, before: Camera? = null): Int? {
        // Returns null if no new camera is bound within 5 s.
        idleUntil(5000) { field<Camera?>(screen, "camera").let { it != null && it !== before } }
        return field<Camera?>(screen, "camera")?.cameraInfo?.lensFacing
    }

    /** A screen's own state that it shows nowhere, such as its players and its bound camera. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(target: Any, name: String): T = generateSequence<Class<*>>(target.javaClass) { it.superclass }
        .first { cls -> cls.declaredFields.any { it.name == name } }
        .getDeclaredField(name).apply { isAccessible = true }.get(target) as T
}
