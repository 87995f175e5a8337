/*
 * Shows a scrolling text and plays one audio track, both chosen by the "No" intent extra,
 * alongside bell and shankh sound buttons, a play/pause toggle, text-size menu actions and banner
 * plus interstitial ads. initView runs from onCreate and again from onResume. It binds the views,
 * creates each media player only if it does not exist yet, requests audio focus and wires the
 * click and completion listeners. playClick recreates mpPlayer on each play and pauses it on the
 * next tap, keeping paused and playpauseflag in step. Back and up both run onBackClick, which
 * releases the three players, abandons focus, opens HomePage and shows the interstitial if it has
 * loaded.
 */
package lorlano.app.anandGarbo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Serves as its own audio focus listener for the stream-based requestAudioFocus call in initView
 * and for abandonAudioFocus in onBackClick; invoke satisfies the (Int) -> Unit supertype.
 */
class PlayerActivity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener, (Int) -> Unit {

    /**
     * True while no track plays; playClick branches on it, and onAudioFocusChange resumes on a
     * gain only when it is false.
     */
    private var paused = true
    /**
     * Copied from the "No" intent extra; "1" selects the garbo track, text and title, and "2" the
     * bavani ones.
     */
    private lateinit var stringNo: String
    lateinit var ivPlay: ImageView
    lateinit var ivshankh: ImageView
    lateinit var ivbell: ImageView
    lateinit var animationBell: Animation
    /**
     * Nullable so initView can tell whether it was created yet; shankClick swaps in a new player
     * on every tap.
     */
    private var mpShank: MediaPlayer? = null
    /**
     * initView creates it only on the first run; bellClick replaces it on every tap.
     */
    lateinit var mpbell: MediaPlayer
    lateinit var myLocale: Locale
    /**
     * Upper bound for the completion listener's replays; at its initial 0, the first completion
     * raises completedPlays to 1, and 1 < 0 fails, so no replay happens.
     */
    var imax: Int = 0
    /**
     * Counts completions over the activity's life; only a failed restart in the completion
     * listener resets it to 0.
     */
    var completedPlays: Int = 0
    /**
     * Assigned in prepareAudioFocus only on API 26 and above; on older versions it is never
     * initialized.
     */
    lateinit var focusRequest: AudioFocusRequest
    var playbackDelayed = false
    var playbackNowAuthorized = false
    var resumeOnFocusGain = false
    lateinit var admob_adview: AdView
    /**
     * Mirrors paused as a number: 1 after playback starts, 0 after a pause.
     */
    private var playpauseflag = 0
    /**
     * Loaded in initView with the same request as the banner; onBackClick shows it only when
     * isLoaded reports true.
     */
    internal lateinit var mAdMobInterstitialAd: InterstitialAd
    /**
     * Main track player: initView creates it once, playClick replaces it on each play, and the
     * focus listeners and onBackClick start, pause or release it.
     */
    private lateinit var mpPlayer: MediaPlayer
    lateinit var maxCount: String
    var mAudioManager: AudioManager? = null

    override fun invoke(p1: Int) {
        TODO("Not yet implemented")
    }

    //audio focus listener===================================
    private val afChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // Attached only through focusRequest. On a duckable loss it releases mpPlayer
                // outright, whereas onAudioFocusChange only pauses it.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    releaseMediaPlayer()
                }
                // Restarts without checking paused, unlike the AUDIOFOCUS_GAIN branch of
                // onAudioFocusChange.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (mpPlayer != null) {
                        mpPlayer.start()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (mpPlayer != null) {
                        mpPlayer.pause()
                    }
                }
                // On a permanent loss, the player and the session's transport controls pause, and
                // handler later runs delayedStopRunnable to stop those controls.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    if (mpPlayer != null) {
                        mpPlayer.pause()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mediaController.getTransportControls()
                        .pause()
                    // Schedule a stop of the transport controls in 30 sec.
                    handler.postDelayed(
                        delayedStopRunnable,
                        TimeUnit.SECONDS.toMillis(30)
                    )
                }
                else -> {
                }
            }
        }

    /**
     * Returns true for the two text-size items so the event counts as handled; any other item, the
     * home arrow included, goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_big -> {
                BigText()
                true
            }

            R.id.action_small -> {
                smallText()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * textSize reads in pixels, so it is divided by scaledDensity to get sp before one is
     * subtracted, because the textSize setter takes sp. At 16sp with a scaled density of 2, it
     * reads 32px, 32 / 2 = 16, and the new size is 15sp.
     */
    private fun smallText() {
        val sp = findViewById<TextView>(R.id.tv_data).textSize / resources.displayMetrics.scaledDensity
        findViewById<TextView>(R.id.tv_data).textSize = sp-1
    }

    /**
     * Same pixel-to-sp conversion as smallText, but adds one sp: 16sp becomes 17sp.
     */
    private fun BigText(){
        val sp = findViewById<TextView>(R.id.tv_data).textSize / resources.displayMetrics.scaledDensity
        findViewById<TextView>(R.id.tv_data).textSize = sp+1
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.navigation_view, menu)
        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // initView also runs from onResume, so on first launch everything it builds but the
        // players is created twice.
        initView()
    }

    /**
     * Because each player is guarded by an initialization check, repeated runs keep the existing
     * players. Window colour, toolbar, texts, listeners and ad loads are set up again on every
     * run.
     */
    private fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this,R.color.toolbar_color)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        // Default title; the "1" branch below replaces it with the garbo title.
        supportActionBar!!.title = this.getString(R.string.bavani)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Both the extras bundle and the "No" string are required: the !! operators throw if the
        // launching intent lacks them.
        val extras: Bundle = intent.extras!!
        stringNo = extras.getString("No")!!
        ivPlay = findViewById<ImageView>(R.id.play)
        ivshankh = findViewById<ImageView>(R.id.ivshankh)
        ivbell = findViewById<ImageView>(R.id.ivbell)
        if (!::mpbell.isInitialized) mpbell = MediaPlayer.create(this@PlayerActivity, R.raw.bell)
        if (mpShank == null) mpShank = MediaPlayer.create(
            this@PlayerActivity,
            R.raw.shankhsound
        )

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // On API 26 and above this only builds focusRequest without requesting it. The request
        // that follows always uses the stream-based call, with this activity as the listener.
        prepareAudioFocus()

        mAudioManager!!.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )


        // Only "1" and "2" assign mpPlayer. Any other value leaves it unset, and
        // setOnCompletionListener below then throws. A resume keeps the player that plays.
        if (stringNo.equals("1")) {
            if (!::mpPlayer.isInitialized) mpPlayer = MediaPlayer.create(this@PlayerActivity, R.raw.garbo)
            findViewById<TextView>(R.id.tv_data).setText(R.string.tv_garbo)
            findViewById<TextView>(R.id.tv_data).setMovementMethod(ScrollingMovementMethod())

            supportActionBar!!.title = this.getString(R.string.nav_garbo)
        } else if (stringNo.equals("2")) {
            if (!::mpPlayer.isInitialized) mpPlayer = MediaPlayer.create(this@PlayerActivity, R.raw.bavani)
            findViewById<TextView>(R.id.tv_data).setText(R.string.tv_bavani)
            findViewById<TextView>(R.id.tv_data).setMovementMethod(ScrollingMovementMethod())
            supportActionBar!!.title = this.getString(R.string.bavani)
        }

        ivbell.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                bellClick()
            }
        })

        ivshankh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                shankClick()
            }
        })

        ivPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                playClick()
            }
        })

        // Hidden on every run; the single play view swaps between the play and pause images
        // instead.
        findViewById<LinearLayout>(R.id.timerDisplay).visibility = View.GONE
        findViewById<ImageView>(R.id.pause).visibility = View.GONE
        findViewById<ImageView>(R.id.stop).visibility = View.GONE

        // Replays until completedPlays reaches imax. With imax = 3, the track plays three times in
        // all. A failed restart resets the count to 0.
        mpPlayer.setOnCompletionListener { mp ->
            ++completedPlays
            if (completedPlays < imax) {
                try {
                    mp.start()
                } catch (e: Exception) {
                    completedPlays = 0
                    e.printStackTrace()
                }
            }

        }

        // The empty completion listener means the ad loads below are issued without waiting for
        // initialization to finish.
        MobileAds.initialize(this@PlayerActivity, OnInitializationCompleteListener { })

        admob_adview = findViewById<AdView>(R.id.admob_adview)

        mAdMobInterstitialAd = InterstitialAd(this@PlayerActivity)
        mAdMobInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen_ad))
        // One request object serves both the banner and the interstitial.
        val adRequest: AdRequest = AdRequest.Builder().build()
        admob_adview.loadAd(adRequest)
        mAdMobInterstitialAd.loadAd(adRequest)
        mAdMobInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }
        }
    }

    /**
     * On API 26 and above it builds focusRequest with afChangeListener and handler, accepting a
     * delayed gain. Below that it requests focus at once with an empty listener. The local
     * mAudioManager shadows the field.
     */
    private fun prepareAudioFocus() {
        var mAudioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            focusRequest =

                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

                    .setAudioAttributes(

                        AudioAttributes.Builder()

                            .setUsage(AudioAttributes.USAGE_GAME)

                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)

                            .build()

                    )

                    .setAcceptsDelayedFocusGain(true)

                    .setOnAudioFocusChangeListener(afChangeListener, handler)

                    .build()


        } else {

            mAudioManager.requestAudioFocus(

                AudioManager.OnAudioFocusChangeListener { },

                AudioManager.STREAM_MUSIC,

                AudioManager.AUDIOFOCUS_GAIN

            )

        }

    }

    /**
     * Hands the current bell player to releaseWhenDone, then starts a fresh one and reloads the
     * swing animation, so each tap plays the sound from its start.
     */
    private fun bellClick() {
        mpbell.releaseWhenDone()
        mpbell = MediaPlayer.create(this@PlayerActivity, R.raw.bell)
        animationBell = AnimationUtils.loadAnimation(this, R.anim.bellanimation)

        mpbell.start()

        ivbell.startAnimation(animationBell)
    }

    /**
     * Same pattern as bellClick, for the shankh sound and without an animation.
     */
    private fun shankClick() {
        mpShank!!.releaseWhenDone()
        mpShank = MediaPlayer.create(
            this@PlayerActivity,
            R.raw.shankhsound
        )
        mpShank!!.start()
    }

    private fun playClick() {
        // Playing always creates a new player, so playback starts from the beginning rather than
        // resuming at the pause point. The previous player is released first.
        if (paused) {
            releaseMediaPlayer()
            if (stringNo.equals("1")) {
                mpPlayer = MediaPlayer.create(this@PlayerActivity, R.raw.garbo)
            } else if (stringNo.equals("2")) {
                mpPlayer = MediaPlayer.create(this@PlayerActivity, R.raw.bavani)
            }
            // If start() throws, paused stays true, so the next tap tries to play again.
            try {
                mpPlayer.start()
                ivPlay.setImageResource(R.drawable.pausebutton)
                paused = false
                playpauseflag = 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Whether or not pause() throws, the button image, paused and playpauseflag switch to
            // the paused state.
            if (mpPlayer != null) {
                try {
                    mpPlayer.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            ivPlay.setImageResource(R.drawable.playbutton)
            paused = true
            playpauseflag = 0
        }

    }

    /**
     * Receives changes for the stream-based request made in initView. Transient losses, duckable
     * or not, only pause mpPlayer, so the same player can resume later; a permanent loss releases
     * it.
     */
    override fun onAudioFocusChange(focusChange: Int) {

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (mpPlayer != null) {
                try {
                    mpPlayer.pause()
                    println("print" + focusChange)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mpPlayer != null) {
                try {
                    mpPlayer.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            releaseMediaPlayer()
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only playback that the user had not paused resumes.
            if (mpPlayer != null && !paused) {
                try {
                    mpPlayer.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * The saved language is applied before initView, so the strings and titles set there use it;
     * an absent or empty value leaves the locale unchanged.
     */
    override fun onResume() {
        val prefs = getSharedPreferences("Language_Change", MODE_PRIVATE)
        val restoredText = prefs.getString("language", null)
        println("language" + restoredText)
        if (restoredText != null && restoredText.length > 0) {
            changeLocale(restoredText)
        }
        initView()
        super.onResume()
    }

    /**
     * Sets the process default locale and updates the base context's resources. An empty code, in
     * any case, returns before any change.
     */
    fun changeLocale(lang:String) {
        if (lang.equals("", ignoreCase = true)) {
            return
        }
        myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config = Configuration()
        config.locale = myLocale
        baseContext.resources
            .updateConfiguration(config, baseContext.resources.displayMetrics)
    }

    private fun releaseMediaPlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (mpPlayer != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            try {
                mpPlayer.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the toolbar up arrow through onBackPressed, so both exits run onBackClick.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // super.onBackPressed() already finishes this activity. The steps that follow still run:
        // releasing the players, giving up audio focus, opening HomePage and showing the ad.
        super.onBackPressed()
        onBackClick()
    }

    /**
     * Stops and releases the main, bell and shankh players and abandons the focus held by this
     * listener. Then it opens HomePage, finishes, and finally tries the interstitial.
     */
    fun onBackClick() {
        if (mpPlayer != null) {
            try {
                mpPlayer.stop()
                mpPlayer.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mpbell.release()
        mpShank?.release()
        mAudioManager!!.abandonAudioFocus(this)

        val intent = Intent(applicationContext, HomePage::class.java)
        startActivity(intent)
        finish()
        showInterstitialAd()
    }

    private fun showInterstitialAd() {
        // Show the ad if it's ready.
        if (mAdMobInterstitialAd.isLoaded){
            mAdMobInterstitialAd.show()
        }
    }


    val focusLock = Any()

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the activity. It delivers afChangeListener callbacks and the delayed stop.
     */
    private val handler = Handler()
    /**
     * Posted by afChangeListener 30 seconds after a permanent focus loss; it stops the session's
     * transport controls, on API 21 and above only.
     */
    private var delayedStopRunnable = Runnable { // Android 5.0 (API 21) and greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaController.getTransportControls().stop()
        }
    }

}
