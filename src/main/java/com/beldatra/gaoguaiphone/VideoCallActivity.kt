/*
 * Runs a full-screen incoming video call screen that can wake the device and show over the lock
 * screen. It rings, shows the caller's name and avatar, and shows a live camera preview until the
 * call is accepted. Accepting stops the ring, hides the caller info and plays a looping background
 * video. The camera preview then moves to a small rounded view. Call state, lens, camera, mic and
 * speaker are plain boolean fields; each toggle flips one and redraws the matching buttons and
 * labels. Every opening of the screen also adds one to a daily call counter kept in shared
 * preferences.
 */
package com.beldatra.gaoguaiphone

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.net.toUri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Lifecycle order matters: onCreate binds views before setting listeners or reading intent extras,
 * because the lateinit view fields are only valid after bindViews. onDestroy releases the ringtone
 * and the executor.
 */
class VideoCallActivity : AppCompatActivity() {
    private lateinit var answerLayout: LinearLayout
    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var cameraPreview: PreviewView
    private lateinit var micButton: ImageView
    private lateinit var hangupButton: ImageView
    private lateinit var speakerButton: ImageView
    private lateinit var acceptButton: ImageView
    private lateinit var rejectButton: ImageView
    private lateinit var flipCameraButton: ImageView
    private lateinit var cameraToggleButton: ImageView
    private lateinit var cameraToggleButton2: ImageView
    private lateinit var flipCameraButton2: ImageView
    private lateinit var incomingButtonsLayout: LinearLayout
    private lateinit var callButtonsCallLayout: LinearLayout
    private lateinit var callButtonsLayout: LinearLayout
    private lateinit var micStatusText: TextView
    private lateinit var speakerStatusText: TextView
    private lateinit var cameraStatusText: TextView
    private lateinit var cameraStatusLabel: TextView
    /**
     * True once acceptCall runs; camera methods use it to choose between the full preview (before
     * answering) and the small preview (during the call).
     */
    private var callConnected = false
    /**
     * Chooses the lens for both previews; flipCamera only inverts it, so the next bind picks the
     * front or back default selector.
     */
    private var frontCamera = true
    private var micOn = true
    private var speakerOn = false
    private var cameraOn = true
    private var controlsVisible = true
    private lateinit var backgroundVideo: VideoView
    private lateinit var layoutUserInfo: LinearLayout
    /**
     * Never read in the code here; the background video is shown whenever showVideoCallView runs.
     */
    private var videoEnabled = true
    /**
     * File path or android.resource URI of the looping video shown after answering; null leaves a
     * dark grey background.
     */
    private var callVideoPath: String? = null
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * Either an android.resource URI or a plain file path; playRingtone picks the data source by
     * that prefix.
     */
    private var ringtonePath: String? = null
    private lateinit var cameraPreviewSmall: PreviewView
    /**
     * Set only by startCamera; the small preview fetches its own provider instance, so this stays
     * null until startCamera's listener has run.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var camera: Camera? = null
    /**
     * Created in onCreate and shut down in onDestroy; no camera work in this class is submitted to
     * it, since the listeners run on the main executor.
     */
    private lateinit var cameraExecutor: ExecutorService

    companion object {
        /**
         * The only runtime permission checked; hasCameraPermission requires every entry here to be
         * granted.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // From O_MR1 the activity methods are used; both paths keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ replaces the window flags with activity methods, so the call screen shows
            // over the lock screen and turns the display on.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        //解锁界面
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(
                this,
                null
            )
        } else {
            // Below API 26 there is no requestDismissKeyguard, so the deprecated window flag asks
            // the system to drop the keyguard.
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
        // Translucent bar flags would override the colors set below, so they are cleared before
        // the bars are made transparent.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // Lets the layout draw behind the status and navigation bars, so the video can fill the
        // whole screen.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // 透明状态栏和导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_video_call)
        // Created before bindViews so onDestroy can always shut it down once onCreate has passed
        // this point.
        cameraExecutor = Executors.newSingleThreadExecutor()
        bindViews()
        bindClickListeners()

        val avatarPath = intent.getStringExtra("avatar_path")
        // Falls back to a fixed display name when the launching intent gives none.
        val userName = intent.getStringExtra("user_name") ?: "小八"
        callVideoPath = intent.getStringExtra("call_video_path")
        ringtonePath = intent.getStringExtra("ringtone_path")
        nameText.text = userName
        // Starts before the camera and UI setup; prepareAsync means the sound begins later, once
        // the player is prepared.
        playRingtone()
        avatarPath?.let { loadAvatar(it) }
        // If permission is missing, the request uses code 10, which onRequestPermissionsResult
        // matches before retrying startCamera.
        if (hasCameraPermission()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10)
        }
        showIncomingUi()
        // Counted on every creation, so a call rejected on the incoming screen still uses up
        // quota.
        updateCallQuota()
    }

    /**
     * Besides finding views, this sets the first camera state: with cameraOn true by default it
     * shows the full preview and binds the camera at once.
     */
    private fun bindViews() {
        answerLayout = findViewById(R.id.jietin)
        nameText = findViewById(R.id.txt_name)
        statusText = findViewById(R.id.txt_status)
        avatarImage = findViewById(R.id.img_avatar)
        cameraPreview = findViewById(R.id.camera_preview)
        micButton = findViewById(R.id.btn_mic)
        hangupButton = findViewById(R.id.btn_hangup)
        speakerButton = findViewById(R.id.btn_speaker)
        acceptButton = findViewById(R.id.btn_accept)
        rejectButton = findViewById(R.id.btn_reject)
        flipCameraButton = findViewById(R.id.btn_flip_camera)
        cameraToggleButton = findViewById(R.id.btn_camera_toggle)
        // The field name and the layout id differ; this view acts as the second camera toggle.
        cameraToggleButton2 = findViewById(R.id.btn_speaker2)
        flipCameraButton2 = findViewById(R.id.btn_flip_camera1)
        incomingButtonsLayout = findViewById(R.id.layout_incoming_buttons)
        callButtonsCallLayout = findViewById(R.id.layout_call_buttonscall)
        callButtonsLayout = findViewById(R.id.layout_call_buttons)
        micStatusText = findViewById(R.id.mkef)
        cameraStatusLabel = findViewById(R.id.ysqss)
        speakerStatusText = findViewById(R.id.ysq)
        cameraStatusText = findViewById(R.id.txt_camera_status)
        backgroundVideo = findViewById(R.id.background_video)
        cameraPreviewSmall = findViewById(R.id.camera_preview_small)
        layoutUserInfo = findViewById(R.id.layout_user_info)
        
        // Paints only the first toggle; updateCameraUi below also covers the second toggle and the
        // second label.
        updateCameraButtons()
        
        if (cameraOn) {
            cameraPreview.visibility = View.VISIBLE
            startCamera()
        } else {
            cameraPreview.visibility = View.INVISIBLE
            cameraProvider?.unbindAll()
        }
        
        // The last outline assignment wins, so the small preview is clipped to its background
        // drawable's outline with clipToOutline on.
        cameraPreviewSmall.outlineProvider = PreviewOutlineProvider()
        // COMPATIBLE makes PreviewView render through a TextureView, which can be clipped to an
        // outline.
        cameraPreviewSmall.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        cameraPreviewSmall.clipToOutline = true
        cameraPreviewSmall.outlineProvider = ViewOutlineProvider.BACKGROUND
        
        updateCameraButtons()
        updateCameraUi()
    }


    private fun bindClickListeners() {
        acceptButton.setOnClickListener { acceptCall() }
        rejectButton.setOnClickListener { rejectCall() }
        hangupButton.setOnClickListener { hangUp() }
        micButton.setOnClickListener { toggleMic() }
        speakerButton.setOnClickListener { toggleSpeaker() }
        flipCameraButton.setOnClickListener { flipCamera() }
        flipCameraButton2.setOnClickListener { flipCamera() }
        cameraToggleButton.setOnClickListener { toggleCamera() }
        // Its id says speaker, but this button toggles the camera; updateCameraUi gives it camera
        // icons.
        cameraToggleButton2.setOnClickListener { toggleCamera() }
        // Tapping anywhere on the background video shows or hides the in-call controls.
        backgroundVideo.setOnClickListener { toggleControls() }
    }

    /**
     * Silently keeps the layout's default avatar if the file is missing or cannot be decoded.
     */
    private fun loadAvatar(path: String) {
        try {
            val file = File(path)
            if (file.exists()) {
                val bitmap = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    val roundedBitmap = RoundedBitmapDrawableFactory.create(resources, bitmap)
                    // The radius is in pixels; for a bitmap of 200 px or less on its short side,
                    // 100 makes the avatar a full circle.
                    roundedBitmap.cornerRadius = 100f
                    avatarImage.setImageDrawable(roundedBitmap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun playRingtone() {
        try {
            if (ringtonePath != null) {
                val player = MediaPlayer()
                
                // The bundled "wx" tone is opened straight from the raw resource by file
                // descriptor rather than resolved through the URI.
                if (ringtonePath!!.startsWith("android.resource://") && ringtonePath!!.contains("/raw/wx")) {
                    val afd = resources.openRawResourceFd(R.raw.wx)
                    player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    afd.close()
                } else if (ringtonePath!!.startsWith("android.resource://")) {
                    val uri = ringtonePath!!.toUri()
                    player.setDataSource(this, uri)
                } else {
                    // Anything without the resource prefix is treated as a file path or URL that
                    // MediaPlayer reads directly.
                    player.setDataSource(ringtonePath)
                }
                
                player.isLooping = true
                // Playback begins only after asynchronous preparation; the player is stored at
                // once so releaseRingtone can stop it even before it starts.
                player.setOnPreparedListener { 
                    it.start()
                }
                // On a playback error the custom player is released and the system default
                // ringtone takes its place.
                player.setOnErrorListener { mp, what, extra ->
                    mp.release()
                    playDefaultRingtone()
                    true
                }
                player.prepareAsync()
                ringtonePlayer = player
            }
        } catch (e: Exception) {
            // Any failure while setting up the source, such as a bad path, also falls back to the
            // default ringtone.
            playDefaultRingtone()
        }
    }
    
    /**
     * Prepares synchronously on the main thread; if this also fails, the call stays silent.
     */
    private fun playDefaultRingtone() {
        try {
            val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val player = MediaPlayer()
            player.setDataSource(this, defaultUri)
            player.isLooping = true
            player.prepare()
            player.start()
            ringtonePlayer = player
        } catch (e: Exception) {

        }
    }

    /**
     * Called when the call is accepted and on destroy; clearing the field afterwards keeps a
     * second call from touching a released player.
     */
    private fun releaseRingtone() {
        try {
            ringtonePlayer?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
            ringtonePlayer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Switches to the connected layout: caller info and the big preview are hidden and the video
     * is shown. The small self-view is bound only while the camera is enabled.
     */
    private fun showVideoCallView() {
        layoutUserInfo.visibility = View.GONE
        backgroundVideo.visibility = View.VISIBLE
        cameraPreview.visibility = View.GONE
        if (cameraOn) {
            cameraPreviewSmall.visibility = View.VISIBLE
            startSmallCameraPreview()
        }
        showBackgroundVideo()
    }

    /**
     * Any problem, whether no path, a parse failure or a playback error, leaves a dark grey
     * background instead of the video.
     */
    private fun showBackgroundVideo() {
        callVideoPath?.let { videoPath ->
            try {
                // Resource URIs are parsed as they are; any other string is taken as a local file
                // path.
                val videoUri = if (videoPath.startsWith("android.resource://")) {
                    Uri.parse(videoPath)
                } else {
                    Uri.fromFile(File(videoPath))
                }
                
                backgroundVideo.setVideoURI(videoUri)
                backgroundVideo.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    
                    val displayMetrics = resources.displayMetrics
                    val screenWidth = displayMetrics.widthPixels
                    val screenHeight = displayMetrics.heightPixels
                    
                    val videoWidth = mediaPlayer.videoWidth
                    val videoHeight = mediaPlayer.videoHeight
                    
                    // Scales the view like center-crop: the larger ratio makes the video cover the
                    // screen. For example, a 1080x2400 screen and a 720x1280 video give scaleX 1.5
                    // and scaleY 1.875. The view becomes 1350x2400, centred, with 135 px
                    // overflowing each side.
                    if (videoWidth > 0 && videoHeight > 0) {
                        val scaleX = screenWidth / videoWidth.toFloat()
                        val scaleY = screenHeight / videoHeight.toFloat()
                        val scale = max(scaleX, scaleY)
                        
                        val scaledWidth = (videoWidth * scale).toInt()
                        val scaledHeight = (videoHeight * scale).toInt()
                        
                        // The cast assumes the VideoView's parent is a CoordinatorLayout; gravity
                        // CENTER keeps the oversized view centred.
                        val layoutParams = backgroundVideo.layoutParams as CoordinatorLayout.LayoutParams
                        layoutParams.width = scaledWidth
                        layoutParams.height = scaledHeight
                        layoutParams.gravity = android.view.Gravity.CENTER
                        backgroundVideo.layoutParams = layoutParams
                        
                        backgroundVideo.scaleX = 1f
                        backgroundVideo.scaleY = 1f
                    } else {
                        // Without known video dimensions the view simply fills the screen.
                        val layoutParams = backgroundVideo.layoutParams
                        layoutParams.width = screenWidth
                        layoutParams.height = screenHeight
                        backgroundVideo.layoutParams = layoutParams
                    }
                    
                    // Keeps the prepared player on the view so updateSpeakerUi can change its
                    // volume later.
                    backgroundVideo.tag = mediaPlayer
                    // Speaker off (the default) plays at 0.2, speaker on at 0.8, matching the
                    // levels used when the speaker is toggled.
                    val volume = if (speakerOn) 0.8f else 0.2f
                    mediaPlayer.setVolume(volume, volume)
                    mediaPlayer.start()
                }
                backgroundVideo.setOnErrorListener { mp, what, extra ->
                    backgroundVideo.setBackgroundColor(0xFF2C2C2C.toInt())
                    true
                }
            } catch (e: Exception) {
                backgroundVideo.setBackgroundColor(0xFF2C2C2C.toInt())
            }
        } ?: run {
            backgroundVideo.setBackgroundColor(0xFF2C2C2C.toInt())
        }
    }

    /**
     * Rebinds whichever preview matches the call state, using the new lens. With the camera off,
     * the lens is only noted for when it is turned on again.
     */
    private fun flipCamera() {
        frontCamera = !frontCamera
        if (!cameraOn) return
        if (callConnected) {
            startSmallCameraPreview()
        } else {
            startCamera()
        }
    }

    /**
     * Visibility changes at once while alpha animates over 200 ms; only the answer area and
     * in-call button row are affected.
     */
    private fun toggleControls() {
        controlsVisible = !controlsVisible
        val visibility = if (controlsVisible) View.VISIBLE else View.GONE
        answerLayout.visibility = visibility
        callButtonsLayout.visibility = visibility
        val alpha = if (controlsVisible) 1f else 0f
        answerLayout.animate().alpha(alpha).setDuration(200).start()
        callButtonsLayout.animate().alpha(alpha).setDuration(200).start()
    }

    /**
     * Order matters: callConnected is set first, so later camera toggles and flips target the
     * small preview.
     */
    private fun acceptCall() {
        callConnected = true
        statusText.text = "通话中"
        releaseRingtone()
        showVideoCallView()
        showInCallUi()
    }

    /**
     * Rejecting and hanging up both just close the screen; onDestroy then stops the ringtone.
     */
    private fun rejectCall() {
        finish()
    }

    private fun hangUp() {
        finish()
    }

    private fun hasCameraPermission(): Boolean {
        return REQUIRED_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(baseContext, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The provider future completes asynchronously, and the listener runs on the main thread.
     * There it binds a new Preview to the full-screen view with the chosen lens. unbindAll first
     * means only one preview is bound at a time, so binding here replaces the small preview and
     * the reverse.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                preview = Preview.Builder().build().also { preview ->
                    preview.setSurfaceProvider(cameraPreview.surfaceProvider)
                }
                val cameraSelector = if (frontCamera) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                try {
                    cameraProvider?.unbindAll()
                    // Binding to this activity's lifecycle lets CameraX stop the camera when the
                    // activity stops or is destroyed.
                    camera = cameraProvider?.bindToLifecycle(
                        this, cameraSelector, preview
                    )
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Same flow as startCamera but into the small view. It uses local provider and preview values
     * and leaves the camera field unset.
     */
    private fun startSmallCameraPreview() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(cameraPreviewSmall.surfaceProvider)
            }
            val cameraSelector = if (frontCamera) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
            try {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Hides the preview that matches the current call state and unbinds the camera, or shows and
     * rebinds it. The status text set here is set again by updateCameraUi.
     */
    private fun toggleCamera() {
        cameraOn = !cameraOn
        if (cameraOn) {
            if (callConnected) {
                cameraPreviewSmall.visibility = View.VISIBLE
                startSmallCameraPreview()
            } else {
                cameraPreview.visibility = View.VISIBLE
                startCamera()
            }
            cameraStatusText.text = "摄像头已开"
        } else {
            if (callConnected) {
                cameraPreviewSmall.visibility = View.GONE
            } else {
                cameraPreview.visibility = View.GONE
            }
            // Only the provider stored by startCamera is used here; it is null if startCamera's
            // listener has not yet run.
            cameraProvider?.unbindAll()
            cameraStatusText.text = "摄像头已关"
        }
        updateCameraUi()
    }

    /**
     * Keeps both camera toggles and both camera labels in step with cameraOn.
     */
    private fun updateCameraUi() {
        if (cameraOn) {
            cameraToggleButton.setBackgroundResource(R.drawable.call_btn_bg_on)
            cameraStatusText.text = "摄像头已开"
            cameraToggleButton.setImageResource(R.drawable.ic_camera_on)
            cameraToggleButton2.setBackgroundResource(R.drawable.call_btn_bg_on)
            cameraToggleButton2.setImageResource(R.drawable.ic_camera_on)
            cameraStatusLabel.text = "摄像头已开"

        } else {
            cameraToggleButton.setBackgroundResource(R.drawable.call_btn_bg_off)
            cameraToggleButton.setImageResource(R.drawable.ic_camera_off)
            cameraStatusText.text = "摄像头已关"
            cameraToggleButton2.setBackgroundResource(R.drawable.call_btn_bg_off)
            cameraToggleButton2.setImageResource(R.drawable.ic_camera_off)
            cameraStatusLabel.text = "摄像头已关"
        }
    }


    /**
     * Only request code 10, the camera request from onCreate, is handled. A denial shows a toast
     * and hides the full preview.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                startCamera()
            } else {
                Toast.makeText(this, "需要摄像头权限才能显示视频", Toast.LENGTH_SHORT).show()
                cameraPreview.visibility = View.GONE
            }
        }
    }

    /**
     * Swaps the incoming accept/reject rows for the in-call controls; showIncomingUi is the
     * reverse.
     */
    private fun showInCallUi() {
        incomingButtonsLayout.visibility = View.GONE
        callButtonsCallLayout.visibility = View.GONE
        callButtonsLayout.visibility = View.VISIBLE
    }
    private fun showIncomingUi() {
        incomingButtonsLayout.visibility = View.VISIBLE
        callButtonsCallLayout.visibility = View.VISIBLE
        callButtonsLayout.visibility = View.GONE
    }

    /**
     * Changes only the icon and label; nothing here mutes any audio source.
     */
    private fun toggleMic() {
        micOn = !micOn
        updateMicUi()
    }

    /**
     * Besides redrawing, updateSpeakerUi changes the background video's volume.
     */
    private fun toggleSpeaker() {
        speakerOn = !speakerOn
        updateSpeakerUi()
    }

    /**
     * Updates only the first toggle and cameraStatusText; updateCameraUi repaints the full set.
     */
    private fun updateCameraButtons() {
        if (cameraOn) {
            cameraToggleButton.setBackgroundResource(R.drawable.call_btn_bg_on)
            cameraStatusText.text = "摄像头已开"
            cameraToggleButton.setImageResource(R.drawable.ic_camera_on)
        } else {
            cameraToggleButton.setBackgroundResource(R.drawable.call_btn_bg_off)
            cameraToggleButton.setImageResource(R.drawable.ic_camera_off)
            cameraStatusText.text = "摄像头已关"
        }
    }

    private fun updateMicUi() {
        if (micOn) {
            micButton.setBackgroundResource(R.drawable.call_btn_bg_on)
            micButton.setImageResource(R.drawable.ic_mic_on)
            micStatusText.text = "麦克风已开"
        } else {
            micButton.setBackgroundResource(R.drawable.call_btn_bg_off)
            micButton.setImageResource(R.drawable.ic_mic_off)
            micStatusText.text = "麦克风已关"
        }
    }

    /**
     * Volume goes to the player stored in the view's tag, which is set only once the video is
     * prepared. Before that the cast gives null and nothing changes, and showBackgroundVideo
     * applies the current speakerOn at start.
     */
    private fun updateSpeakerUi() {
        if (speakerOn) {
            speakerButton.setImageResource(R.drawable.ic_speaker_on)
            speakerStatusText.text = "扬声器已开"
            speakerButton.setBackgroundResource(R.drawable.call_btn_bg_on)
            try {
                val player = backgroundVideo.tag as? MediaPlayer
                player?.setVolume(0.8f, 0.8f)
            } catch (e: Exception) {
                try {
                    // Runs only if the tag lookup throws; it reads VideoView's private player
                    // field by reflection.
                    val mediaPlayerField = VideoView::class.java.getDeclaredField("mMediaPlayer")
                    mediaPlayerField.isAccessible = true
                    val mediaPlayer = mediaPlayerField.get(backgroundVideo) as? MediaPlayer
                    mediaPlayer?.setVolume(0.8f, 0.8f)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
        } else {
            speakerButton.setImageResource(R.drawable.ic_speaker_off)
            speakerStatusText.text = "扬声器已关"
            speakerButton.setBackgroundResource(R.drawable.call_btn_bg_off)
            try {
                val player = backgroundVideo.tag as? MediaPlayer
                player?.setVolume(0.2f, 0.2f)
            } catch (e: Exception) {
                try {
                    val mediaPlayerField = VideoView::class.java.getDeclaredField("mMediaPlayer")
                    mediaPlayerField.isAccessible = true
                    val mediaPlayer = mediaPlayerField.get(backgroundVideo) as? MediaPlayer
                    mediaPlayer?.setVolume(0.2f, 0.2f)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
        }
    }

    /**
     * Uses the file and key prefix of Flutter's shared_preferences plugin, so the Dart side can
     * read these values. A stored date equal to today continues its count, and any other date
     * restarts at zero. For example, a stored count of 3 from today becomes 4, while a count from
     * an earlier day becomes 1.
     */
    private fun updateCallQuota() {
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            
            // The date key uses the default locale, so the same-day test only works if the stored
            // string was written in this format.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val currentDate = dateFormat.format(Date())
            
            // Get current quota data
            val lastUsedDate = prefs.getString("flutter.daily_call_date", "")
            var usedCount: Long = if (lastUsedDate == currentDate) {
                prefs.getLong("flutter.daily_call_used_count", 0)
            } else {
                0 // New day, reset count
            }
            
            usedCount++
            
            prefs.edit()
                .putString("flutter.daily_call_date", currentDate)
                .putLong("flutter.daily_call_used_count", usedCount)
                .apply()

            Log.d("VideoCallActivity", "Updated call quota: $usedCount for date: $currentDate")
        } catch (e: Exception) {
            Log.e("VideoCallActivity", "Error updating call quota", e)
        }
    }

    /**
     * The camera needs no explicit unbind here because it is bound to this activity's lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseRingtone()
        cameraExecutor.shutdown()
    }
}

/**
 * Clips a view to a rounded rectangle covering its full bounds, with a fixed 48 px corner radius.
 */
class PreviewOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val cornerRadius = 48f
        outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
    }
}
