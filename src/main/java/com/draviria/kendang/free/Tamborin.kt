/*
 * Runs a landscape, full-screen tambourine screen where each of three images plays a sound on the
 * KendangPlayer when touched. When the drag toggle is on, the images can be moved instead, and
 * their positions are stored in preferences under keys built from each view's tag. A volume bar
 * maps progress 0–100 to a gain of 0–3 and saves the final value; onStart reapplies it after
 * setting up the stream and loading the samples, and onStop tears both down. A music button either
 * stops the current song or opens a dialog, whose chosen path comes back through onMusicFileName
 * to be played while the button spins. An inner AudioDeviceCallback restarts the stream after a
 * short delay when output devices change, unless the player already reports a reset.
 */
package com.draviria.kendang.free

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.time.LocalDateTime
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as its own click listener for the music button and as the dialog listener that receives the
 * chosen song path.
 */
class Tamborin : AppCompatActivity(), View.OnClickListener, AnyDialogListenerMusic {
    val TAG = "Tamborin"
    /**
     * The single player driven by the touch listeners, the volume bar, the lifecycle methods and
     * the device listener.
     */
    val mKendangPlayer = KendangPlayer()
    /**
     * True while a song started through playSong is playing; onStop, onClick and the completion
     * listener check or clear it before touching mMediaPlayer.
     */
    private var play_background_music = false
    private var mMediaPlayer: MediaPlayer? = null
    private var btn_musicTamborin: Button? = null
    private lateinit var sharedPreferencesTamborin: SharedPreferences
    private var mAudioMgr: AudioManager? = null
    /**
     * When true, onStart registers mDeviceListener and onStop unregisters it, so both calls must
     * read the same value.
     */
    private var mUseDeviceChangeFallback = false
    /**
     * Delay before a stream restart is attempted after a device change, giving the player time to
     * report its own reset first.
     */
    private val mSwitchTimerMs = 500L
    /**
     * Lets the device listener skip the first onAudioDevicesAdded call, which on registration
     * reports the devices already present rather than a newly attached one.
     */
    private var mDevicesInitialized = false
    private val mDeviceListener = DeviceListener()
    private var isDragEnabledTamborin = false
    /**
     * Offset from the finger's raw screen position to the view's x/y, captured on ACTION_DOWN so
     * the view keeps its place under the finger instead of jumping.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Last drag action seen, so ACTION_UP saves a position only after a real move and not after a
     * plain tap.
     */
    private var lastAction = 0

    // Konstanta untuk SharedPreferences
    private val PREFS_NAME = "TamborinPrefs"
    /**
     * Full keys are the prefix plus the view's tag, e.g. position_x_kecrek1.
     */
    private val POSITION_X_KEY = "position_x_" // Prefix untuk setiap imageView X
    private val POSITION_Y_KEY = "position_y_" // Prefix untuk setiap imageView Y


    private lateinit var dragToggleTamborin: ToggleButton

    /**
     * Loads the native library when the activity object is constructed, before onStart calls the
     * player.
     */
    init {
        System.loadLibrary("realkendangfree")
    }

    private var isColorFilterEnabledTamborin = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tamborin)
        AdiManager.loadBanner(this)
        AdiManager.loadInterstitial(this)

        val imageViewTamborin1 = findViewById<ImageView>(R.id.kecrek1)
        val imageViewTamborin2 = findViewById<ImageView>(R.id.kecrek2)
        val imageViewTamborinSimbal = findViewById<ImageView>(R.id.simbalkecrek)



        // Each image gets its own listener bound to one sound index, but all of them share the
        // drag flag and the offsets held in the activity.
        imageViewTamborin1.setOnTouchListener(createTouchListener(KendangPlayer.KECREK1))
        imageViewTamborin2.setOnTouchListener(createTouchListener(KendangPlayer.KECREK2))

        imageViewTamborinSimbal.setOnTouchListener(createTouchListener(KendangPlayer.SIMBAL_KECREK))

        // Mengaktifkan mode layar penuh (immersive sticky)
        val decorView = window.decorView
        val uiOptions =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Menyembunyikan navigasi bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) // Bar sistem muncul sementara saat digeser
        decorView.systemUiVisibility = uiOptions

        // Mengunci orientasi ke landscape
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Inisialisasi SharedPreferences
        sharedPreferencesTamborin = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Inisialisasi seekbar
        val volumeSeekBarTamborin = findViewById<SeekBar>(R.id.volumeSeekBarTamborin)
        // Set initial volume (re-using sharedPreferencesTamborin)
        val initialVolume =
            sharedPreferencesTamborin.getFloat("volume_tamborin", 3f)
        // Maps the stored 0–3 volume to progress, e.g. 1.5 / 3 × 100 = 50; the default of 3 gives
        // 100.
        volumeSeekBarTamborin.progress =
            ((initialVolume / 3f) * 100).toInt()


        volumeSeekBarTamborin.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Convert progress (0-100) to volume (0-3)
                    val volume = (progress / 100f) * 3
                    // Applied live while the thumb moves; saving waits for onStopTrackingTouch, so
                    // preferences are written once per gesture.
                    mKendangPlayer.setVolume(volume)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Save final volume to SharedPreferences
                    val finalVolume = (seekBar?.progress ?: 0) / 100f * 3
                    sharedPreferencesTamborin.edit()
                        .putFloat("volume_tamborin", finalVolume)
                        .apply()
                }
            })


        val btnMusicTamborin2 = findViewById<Button>(R.id.btnMusic2Tamborin)
        btnMusicTamborin2.setOnClickListener {
            val intent = Intent(this, Songs::class.java)
            startActivity(intent)
        }


        // Tags must be set before loading because they form the preference keys.
        imageViewTamborin1.tag = "kecrek1"
        // This load runs before layout, so its default is the view's current x/y; a stored
        // position is applied straight away.
        loadPositionTamborin(imageViewTamborin1)

        imageViewTamborin2.tag = "kecrek2"
        loadPositionTamborin(imageViewTamborin2)

        imageViewTamborinSimbal.tag = "kecreksimbal"
        loadPositionTamborin(imageViewTamborinSimbal)

        dragToggleTamborin = findViewById(R.id.dragToggleTamborin)

        dragToggleTamborin.setOnCheckedChangeListener { _, isEnabled ->
            isDragEnabledTamborin = isEnabled
            if (isDragEnabledTamborin) {
                Toast.makeText(this, "Silakan Atur Posisi Tamborin", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Berhasil Disimpan", Toast.LENGTH_SHORT).show()
                AdiManager.showInterstitial(this)
            }
        }

        val rootLayoutTamborin = findViewById<View>(R.id.rootLayoutTamborin)
        // Loads the positions again after the first layout pass, when unsaved views fall back to
        // their laid-out coordinates, then removes itself so it runs only once.
        rootLayoutTamborin.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {


                loadPositionTamborin(imageViewTamborin1)
                loadPositionTamborin(imageViewTamborin2)
                loadPositionTamborin(imageViewTamborinSimbal)

                rootLayoutTamborin.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })


        btn_musicTamborin = findViewById(R.id.btn_music_playTamborin)


        btn_musicTamborin!!.setOnClickListener(this)

        val toggleVolumeTamborin = findViewById<ToggleButton>(R.id.toggleVolumeTamborin)
        // Slides the seek bar in from 1000 px to the left when checked. When unchecked it slides
        // the bar out and hides it only once the animation ends, so it stays visible while moving.
        toggleVolumeTamborin.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                volumeSeekBarTamborin.visibility = View.VISIBLE
                val animator = ObjectAnimator.ofFloat(
                    volumeSeekBarTamborin,
                    "translationX",
                    -1000f,
                    0f
                )
                animator.duration = 500
                animator.start()
            } else {
                val animator = ObjectAnimator.ofFloat(
                    volumeSeekBarTamborin,
                    "translationX",
                    0f,
                    -1000f
                )
                animator.duration = 500
                animator.start()
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        volumeSeekBarTamborin.visibility = View.INVISIBLE
                    }
                })
            }
        }
        val toggleWarnaTamborin = findViewById<Button>(R.id.toggleWarnaTamborin)
        toggleWarnaTamborin.setOnClickListener {
            toggleColorFilter()
        }



        mAudioMgr =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }


    /**
     * The stream is set up and the samples are loaded before the saved volume is applied and the
     * stream is started; onStop tears the stream down and unloads the samples.
     */
    override fun onStart() {
        super.onStart()
        mKendangPlayer.setupAudioStream()
        mKendangPlayer.loadWavAssets(assets)
        val savedVolume = sharedPreferencesTamborin.getFloat("volume_tamborin", 3f)
        mKendangPlayer.setVolume(savedVolume)
        mKendangPlayer.startAudioStream()
        if (mUseDeviceChangeFallback) {
            mAudioMgr!!.registerAudioDeviceCallback(mDeviceListener, null)
        }
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Builds the touch handler for one image. In drag mode it moves the view and saves its
     * position; otherwise it tints the image while pressed and triggers drumIndex on press.
     */
    private fun createTouchListener(drumIndex: Int): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            if (isDragEnabledTamborin) { // Mode drag aktif
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dX = v.x - event.rawX
                        dY = v.y - event.rawY
                        lastAction = MotionEvent.ACTION_DOWN
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {

                        // Adding the offset keeps the touch point fixed on the view. For example,
                        // a view at x=200 pressed at rawX=250 gives dX=-50, so a move to rawX=300
                        // puts the view at 250.
                        val newX = event.rawX + dX
                        val newY = event.rawY + dY

                        // Each axis is checked on its own, so a move that would cross the parent's
                        // edge on one axis still applies on the other.
                        if (newX >= 0 && newX + v.width <= (v.parent as ViewGroup).width) {
                            v.x = newX
                        }
                        if (newY >= 0 && newY + v.height <= (v.parent as ViewGroup).height) {
                            v.y = newY
                        }

                        lastAction = MotionEvent.ACTION_MOVE
                        true
                    }

                    MotionEvent.ACTION_UP -> {

                        // Returning true for every drag event keeps the gesture with this view and
                        // stops a sound from playing while dragging.
                        if (lastAction == MotionEvent.ACTION_MOVE) {
                            savePositionTamborin(v)
                        }
                        true
                    }

                    else -> false
                }
            } else { // Mode main drum aktif


                when (event.action) {


                    // The sound fires on press; releases and cancels only clear the
                    // half-transparent black tint.
                    MotionEvent.ACTION_DOWN -> {
                        if (isColorFilterEnabledTamborin) {
                            (v as? ImageView)?.setColorFilter(Color.parseColor("#80000000"))

                        }
                        mKendangPlayer.trigger(drumIndex)
                        true
                    }
                    // ACTION_CANCEL is handled as well, so the tint is also cleared when the
                    // gesture is taken away from the view.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (isColorFilterEnabledTamborin) {
                            (v as? ImageView)?.clearColorFilter()
                        }

                        true
                    }

                    else -> false
                }
            }
        }
    }

    /**
     * The flag guards the stop call because mMediaPlayer stays null until a song has been chosen.
     */
    override fun onStop() {
        super.onStop()
        if (mUseDeviceChangeFallback) {
            mAudioMgr!!.unregisterAudioDeviceCallback(mDeviceListener)

        }
        mKendangPlayer.teardownAudioStream()
        mKendangPlayer.unloadWavAssets()
        if (play_background_music) {
            mMediaPlayer!!.stop()
        }
    }

    override fun onDestroy() {
        mMediaPlayer?.release()
        super.onDestroy()
    }


    /**
     * Writes both coordinates under keys built from the view's tag; apply() commits them
     * asynchronously.
     */
    private fun savePositionTamborin(imageView: View) {
        val editor = sharedPreferencesTamborin.edit()
        val id = imageView.tag.toString()
        editor.putFloat(POSITION_X_KEY + id, imageView.x)
        editor.putFloat(POSITION_Y_KEY + id, imageView.y)
        editor.apply()
    }


    /**
     * Falls back to the view's current position when nothing is stored, so a view that was never
     * dragged keeps where the layout put it.
     */
    private fun loadPositionTamborin(imageView: View) {
        val id = imageView.tag.toString()
        val defaultX = imageView.x
        val defaultY = imageView.y

        val x = sharedPreferencesTamborin.getFloat(POSITION_X_KEY + id, defaultX)
        val y = sharedPreferencesTamborin.getFloat(POSITION_Y_KEY + id, defaultY)

        imageView.x = x
        imageView.y = y
    }

    /**
     * Only the play button is routed here. With a song playing it stops the song and the spin;
     * otherwise it opens the song picker dialog, whose choice returns through onMusicFileName.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_music_playTamborin -> {
                if (play_background_music) {
                    btn_musicTamborin!!.setBackgroundResource(R.drawable.music_album)

                    mMediaPlayer!!.stop()
                    play_background_music = false
                    stopRotateAnimation()

                } else {
                    AnyDiaglogFragmentForMusic().show(supportFragmentManager, "music")
                }
            }


            else -> {
            }
        }
    }

    /**
     * The flag is set only if playSong returns without throwing; a bad path, a wrong player state
     * or an I/O error is printed and leaves the flag as it was.
     */
    override fun onMusicFileName(name: String) {
        try {
            playSong(name)
            play_background_music = true
            btn_musicTamborin!!.setBackgroundResource(R.drawable.music_album)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()


        }
    }


    @Throws(IllegalArgumentException::class, IllegalStateException::class, IOException::class)
    private fun playSong(mediaFileName: String) {

        // A new player is created for each song, after the previous one is released. prepare() is
        // synchronous, so this blocks until the file is ready and only then calls start().
        mMediaPlayer?.release()
        mMediaPlayer = MediaPlayer()

        mMediaPlayer!!.reset()
        mMediaPlayer!!.setDataSource(mediaFileName)

        mMediaPlayer!!.prepare()
        mMediaPlayer!!.start()
        startRotateAnimation()


        // When the song ends on its own, the player is stopped and released and the flag is
        // cleared, so onStop and onClick no longer touch it.
        mMediaPlayer!!.setOnCompletionListener { mp ->
            play_background_music = false
            mp.stop()
            mp.release() // Rilis resource MediaPlayer
            stopRotateAnimation()
            btn_musicTamborin!!.setBackgroundResource(R.drawable.music_album)
        }


    }

    fun stopRotateAnimation() {
        btn_musicTamborin!!.clearAnimation()
    }

    /**
     * Spins the button once every 3 seconds around its center, repeating until stopRotateAnimation
     * clears it.
     */
    fun startRotateAnimation() {
        val rotation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotation.duration = 3000
        rotation.repeatCount = Animation.INFINITE


        btn_musicTamborin!!.startAnimation(rotation)

    }


    /**
     * Reacts to output devices being added or removed by resetting the stream, and logs each
     * device's name, type and direction.
     */
    inner class DeviceListener : AudioDeviceCallback() {
        private fun logDevices(label: String, devices: Array<AudioDeviceInfo>) {
            Log.i(TAG, "$label ${devices.size}")
            for (device in devices) {
                Log.i(
                    TAG, ("  "
                            + device.productName
                            + " type:" + device.type
                            + " source:" + device.isSource
                            + " sink:" + device.isSink)
                )
            }
        }

        /**
         * The first call after registration only sets mDevicesInitialized and causes no reset.
         */
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            if (mDevicesInitialized) {
                logDevices("onAudioDevicesAdded", addedDevices)
                Toast.makeText(
                    applicationContext, "Added Device",
                    Toast.LENGTH_LONG
                ).show()

                resetOutput()
            }
            mDevicesInitialized = true
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            logDevices("onAudioDevicesRemoved", removedDevices)
            Toast.makeText(
                applicationContext, "Removed Device",
                Toast.LENGTH_LONG
            ).show()

            resetOutput()
        }


        /**
         * If the player already reports an output reset, the flag is just cleared. Otherwise a
         * one-shot timer waits mSwitchTimerMs and restarts the stream, unless a reset was reported
         * in the meantime.
         */
        private fun resetOutput() {
            Log.i(
                TAG,
                "resetOutput() time:" + LocalDateTime.now() +
                        " native reset:" + mKendangPlayer.outputReset
            )
            if (mKendangPlayer.outputReset) {
                mKendangPlayer.clearOutputReset()
            } else {

                val timer = Timer(
                    "stream restart timer time:"
                            + LocalDateTime.now(), false
                )
                // run() executes on the timer's own thread, not the main thread, and checks
                // outputReset again at that moment.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        if (!mKendangPlayer.outputReset) {
                            Log.i(TAG, "restartStream() time:" + LocalDateTime.now())
                            mKendangPlayer.restartStream()
                        }
                    }
                }, mSwitchTimerMs)
            }
        }
    }

    /**
     * Flips whether pressed images are tinted; the touch listeners read it on every press and
     * release.
     */
    fun toggleColorFilter() {
        isColorFilterEnabledTamborin = !isColorFilterEnabledTamborin
    }


}
