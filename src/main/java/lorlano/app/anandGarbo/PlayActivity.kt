/*
 * Plays one of two chant tracks a chosen number of times, with bell and conch sounds on tap and a
 * falling-flower animation over the screen. The launching intent's "No" extra picks the track.
 * initView wires the views and shows the repeat dialog, whose OK builds fresh players through
 * startPlaying and then toggles playback through playClick. The completion listener counts
 * finished plays and restarts the track until count reaches maxCount, then returns to a paused
 * state at count 1. paused and playpauseflag always change together, onAudioFocusChange reads
 * paused to decide whether to resume, and leaving by back releases all three players and gives up
 * audio focus before opening HomePage.
 */
package lorlano.app.anandGarbo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class PlayActivity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Incremented on every completion, including the last play of a run, and never reset in this
     * class.
     */
    var completedPlays: Int = 0
    private lateinit var animationBell: Animation

    lateinit var mpPlayer: MediaPlayer
    lateinit var mpbell: MediaPlayer
    private lateinit var mpShank: MediaPlayer

    private lateinit var mAudioManager: AudioManager

    /**
     * Held as a string, set from the dialog choice, and parsed with toInt in the completion
     * listener; the default "1" means a single play.
     */
    var maxCount = "1"
    var period_String: String? = null
    /**
     * Index of the checked dialog item, so reopening the dialog shows the earlier choice already
     * checked.
     */
    var inputSelection: Int = 0
    /**
     * True means the flower animation is currently off; flowerClick starts it when true and flips
     * the flag.
     */
    var isFlowerBool: Boolean = true

    /**
     * 1 while playing, 0 while paused, set alongside paused.
     */
    private var playpauseflag: Int = 0

    var paused = true

    var imax: Int = 0
    /**
     * One-based number of the current play, shown in tvCount and set back to 1 after the last play
     * of a run.
     */
    var count : Int = 1

    private var sharedpreferences: SharedPreferences?=null
    lateinit var mAdView : AdView
    /**
     * Copied from the "No" extra; only "1" and "2" assign mpPlayer, to the garbo and bavani
     * tracks.
     */
    lateinit var stringNo :String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_play)

        initView()

        admobAd()
    }

    /**
     * Initializes the Mobile Ads SDK, then loads a banner into admob_adview with a default
     * request; the listener overrides nothing.
     */
    fun admobAd()
    {
        MobileAds.initialize(this) { }
        mAdView = findViewById(R.id.admob_adview)
        var adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {}
    }


    private fun initView() {
        val bundle = intent.extras
        // Both !! require extras that carry a "No" string; without them this line throws and the
        // screen does not open.
        stringNo = bundle!!.getString("No")!!

        sharedpreferences = applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // commit writes "activity" = "main" synchronously before the dialog and players are set
        // up.
        var editor: SharedPreferences.Editor = sharedpreferences!!.edit()
        editor.putString("activity", "main")
        editor.commit()

        // show returns at once, so the player setup below runs before the user picks a count.
        mantraPopUP()

        startPlaying()

        // The players that startPlaying just built are released and replaced here, and the
        // listeners and completion handler below are set again on the new mpPlayer.
        releaseMediaPlayer()
        mpbell.release()
        mpShank.release()
        try{
            // Any exception from create in this block is caught and ignored.
            if (stringNo.equals("1")) {
                mpPlayer = MediaPlayer.create(this, R.raw.garbo)

            } else if (stringNo.equals("2")) {
                mpPlayer = MediaPlayer.create(this, R.raw.bavani)

            }

        }catch (e:Exception){

        }



        mpbell = MediaPlayer.create(this, R.raw.bell)

        mpShank = MediaPlayer.create(this, R.raw.shankhsound)

        mAudioManager = (getSystemService(Context.AUDIO_SERVICE)) as AudioManager
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        findViewById<ImageView>(R.id.ivBell1).setOnClickListener { bellClick() }
        findViewById<ImageView>(R.id.ivBell2).setOnClickListener { bellClick() }

        findViewById<ImageView>(R.id.ivFlo).setOnClickListener { flowerClick() }

        findViewById<ImageView>(R.id.ivShank).setOnClickListener { shankClick() }

        findViewById<ImageView>(R.id.ivPlay).setOnClickListener { playClick() }

        findViewById<ImageView>(R.id.ivLyrics).setOnClickListener { lyricsClick() }


        findViewById<TextView>(R.id.tvCount).text = count.toString()

        findViewById<TextView>(R.id.tvCount).setOnClickListener { mantraPopUP() }


        if (isFlowerBool) flowerClick()


        // Example with maxCount "3": after the first play count goes 1 to 2 and the track
        // restarts; after the second, 2 to 3; after the third, 3 < 3 fails, so the player is
        // stopped, re-prepared and shown paused with count 1.
        mpPlayer.setOnCompletionListener {
            completedPlays++
            if (count < maxCount.toInt()) {
                count++

                val intent = Intent("MEDIA_PLAYER_COUNT")

                intent.putExtra("counter", count.toString())

                // Other receivers in the app get the new count as a string under the action
                // MEDIA_PLAYER_COUNT.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                Log.d("--count", "" + count)

                // Rewinds to the start before restarting, since the player sits at the end of the
                // track on completion.
                it.seekTo(0)

                try {
                    it.start()

                } catch (e: Exception) {

                    e.printStackTrace()
                }

                findViewById<TextView>(R.id.tvCount).text = count.toString()
            } else {

                try {

                    mpPlayer.stop()
                    // stop followed by prepare returns the player to the prepared state, so the
                    // next playClick can call start on the same instance.
                    mpPlayer.prepare()
                } catch (e: Exception) {

                    e.printStackTrace()
                }

                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_white_play)
                paused = true
                playpauseflag = 0
                count = 1
                findViewById<TextView>(R.id.tvCount).text = count.toString()

            }
        }

    }

    private fun startPlaying() {
        // Release the players of an earlier run before making new ones.
        if (::mpPlayer.isInitialized) {
            releaseMediaPlayer()
            mpbell.release()
            mpShank.release()
        }
        // Same track choice as in initView; any other value keeps whichever mpPlayer already
        // exists.
        if (stringNo.equals("1")) {
            mpPlayer = MediaPlayer.create(this, R.raw.garbo)

        } else if (stringNo.equals("2")) {
            mpPlayer = MediaPlayer.create(this, R.raw.bavani)

        }

        mpbell = MediaPlayer.create(this, R.raw.bell)

        mpShank = MediaPlayer.create(this, R.raw.shankhsound)

        mAudioManager = (getSystemService(Context.AUDIO_SERVICE)) as AudioManager
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        findViewById<ImageView>(R.id.ivBell1).setOnClickListener { bellClick() }
        findViewById<ImageView>(R.id.ivBell2).setOnClickListener { bellClick() }

        findViewById<ImageView>(R.id.ivFlo).setOnClickListener { flowerClick() }

        findViewById<ImageView>(R.id.ivShank).setOnClickListener { shankClick() }

        findViewById<ImageView>(R.id.ivPlay).setOnClickListener { playClick() }

        findViewById<ImageView>(R.id.ivLyrics).setOnClickListener { lyricsClick() }


        findViewById<TextView>(R.id.tvCount).text = count.toString()

        findViewById<TextView>(R.id.tvCount).setOnClickListener { mantraPopUP() }

        // flowerClick toggles the animation, so it is called only while the flowers are off.
        if (isFlowerBool) flowerClick()


        // Same logic as the listener in initView; a change to one should be made in both.
        mpPlayer.setOnCompletionListener {
            completedPlays++
            if (count < maxCount.toInt()) {
                count++

                val intent = Intent("MEDIA_PLAYER_COUNT")

                intent.putExtra("counter", count.toString())

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                Log.d("--count", "" + count)

                it.seekTo(0)

                try {
                    it.start()

                } catch (e: Exception) {

                    e.printStackTrace()
                }

                findViewById<TextView>(R.id.tvCount).text = count.toString()
            } else {

                try{

                    mpPlayer.stop()
                    mpPlayer.prepare()
                }catch (e:Exception){

                    e.printStackTrace()
                }

                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_white_play)
                paused = true
                playpauseflag = 0
                count = 1
                findViewById<TextView>(R.id.tvCount).text = count.toString()

            }

        }

    }



    /**
     * The players are stopped and released and audio focus is given up before opening HomePage, so
     * no audio continues after this screen.
     */
    fun onBackClick() {
        if (mpPlayer != null) {
            try{
                mpPlayer.stop()
                mpPlayer.release()
            }catch (e:Exception){
                e.printStackTrace()

            }

        }
        // The bell and conch players are released without stop; their current sounds end with the
        // release.
        mpbell.release()
        mpShank.release()
        mAudioManager.abandonAudioFocus(this)

        // finish removes this screen, so back from HomePage does not return here.
        startActivity(Intent(applicationContext, HomePage::class.java))
        finish()

    }

    fun mantraPopUP() {

        // The number in each label becomes maxCount after "Time" is removed and the rest is
        // trimmed.
        val items = arrayOf<String?>("1 Time",
                "2 Time",
                "3 Time",
                "5 Time",
                "7 Time",
                "9 Time",
                "11 Time",
                "21 Time",
                "31 Time",
                "51 Time",
                "108 Time",
                "1008 Time")

        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)

        builder.setTitle(getString(R.string.player_Settings_mantra))

        // The choice takes effect immediately, so maxCount keeps it even if Cancel is pressed
        // afterwards.
        builder.setSingleChoiceItems(items, inputSelection, { dialog, which ->

            inputSelection = which

            period_String = items[which]

            period_String = period_String!!.replace("Time".toRegex(), "")

            println("onclick" + period_String!!.trim { it <= ' ' })

            // Example: "21 Time" becomes "21 " after the replace, "21" after trim, and
            // toInt().toString() gives "21"; a label without a number would throw here.
            maxCount = period_String!!.trim { it <= ' ' }.toInt().toString()

        })


        //perform positive button action here
        builder.setPositiveButton("OK", { dialog, whichButton ->

            val intent = Intent("NAME")

            intent.putExtra("name", "1")
            intent.putExtra("count", maxCount)

            // Receivers listening for "NAME" get the fixed name "1" and the chosen count.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            dialog.dismiss()

            // A new player is built before toggling, so playClick acts on the fresh instance;
            // playClick starts or pauses depending on paused.
            startPlaying()
            playClick()


        })


        //perform negative button action here
        builder.setNegativeButton("Cancel", { dialog, whichButton ->

            val intent = Intent("NAME")

            intent.putExtra("name", "1")
            intent.putExtra("count", maxCount)

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            dialog.dismiss()

        })


        // The buttons exist only after show, so their colors are set afterwards.
        val alert = builder.show()
        val btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNegative.setTextColor(Color.RED)
        val btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        btnPositive.setTextColor(resources.getColorStateList(R.color.toolbar_color))

    }


    private fun lyricsClick() {
        // Opens PlayerActivity with the same "No" value, so it matches the track chosen here.
        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("No", stringNo)
        startActivity(intent)
    }

    private fun playClick() {
        // While paused, the next tap starts playback. The return keeps a successful start out of
        // the pause branch below; if start throws, the code falls through and the play icon is
        // restored.
        if (paused) {
            try {

                mpPlayer.start()
                findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.pause)
                paused = false
                playpauseflag = 1

                return
            } catch (e: Exception) {

                e.printStackTrace()
            }

        }

        // Reached when playback was running, or when start threw in the branch above.
        if (mpPlayer != null) {
            try{
                mpPlayer.pause()

            }catch (e:Exception){
                e.printStackTrace()

            }
        }
        findViewById<ImageView>(R.id.ivPlay).setImageResource(R.drawable.ic_white_play)
        paused = true
        playpauseflag = 0

    }


    private fun shankClick() {

        // The old conch player finishes its sound before it is released, so a fresh player lets
        // taps overlap.
        mpShank.releaseWhenDone()
        mpShank = MediaPlayer.create(this, R.raw.shankhsound)

        if (mpShank != null) {
            try {

                mpShank.start()
            } catch (e: Exception) {

                e.printStackTrace()
            }

        }

    }

    private fun flowerClick() {
        val mAnimationView = findViewById<DropAnimationView>(R.id.drop_animation_view)
        // The same ten drawables are set on each call, before the animation is started or stopped.
        mAnimationView.setDrawables(R.drawable.jasud, R.drawable.flower, R.drawable.jasud,
                R.drawable.jasud, R.drawable.flower, R.drawable.jasud, R.drawable.flower,
                R.drawable.jasud, R.drawable.flower, R.drawable.jasud)
        if (isFlowerBool) {
            mAnimationView.startAnimation()
            mAnimationView.bringToFront()
            isFlowerBool = false

        } else {

            mAnimationView.stopAnimation()
            isFlowerBool = true
        }
    }

    private fun bellClick() {
        mpbell.releaseWhenDone()
        mpbell = MediaPlayer.create(this, R.raw.bell)
        // One Animation object is started on both bells so they swing in step.
        animationBell = AnimationUtils.loadAnimation(this, R.anim.bellanimation)

        if (mpbell != null) {
            try {
                mpbell.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        findViewById<ImageView>(R.id.ivBell1).startAnimation(animationBell)
        findViewById<ImageView>(R.id.ivBell2).startAnimation(animationBell)

    }

    /**
     * Transient losses only pause, and the gain that follows resumes playback that the user had not
     * paused; a permanent loss releases the player, and it cannot be used again afterwards.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        // Ducking and transient losses both pause without touching paused, so the GAIN branch can
        // resume playback the user had left running.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (mpPlayer != null) {
                try{
                    mpPlayer.pause()
                }catch (e: Exception){
                    e.printStackTrace()

                }
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (mpPlayer != null) {
                try{
                    mpPlayer.pause()
                }catch (e: Exception){
                    e.printStackTrace()

                }
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

            // Nothing here recreates mpPlayer; a new one comes only from startPlaying, which runs
            // on the dialog's OK.
            releaseMediaPlayer()
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when the user had not paused, which keeps a user pause in place after
            // focus returns.
            if (mpPlayer != null && !paused) {
                try{
                    mpPlayer.start()
                }catch (e: Exception){
                    e.printStackTrace()

                }
            }

        }
    }

    private fun releaseMediaPlayer() {
        if (mpPlayer != null) {
            try{
                mpPlayer.release()
            }catch (e: Exception){
                e.printStackTrace()

            }
        }

    }


    override fun onBackPressed() {

        // super finishes the activity first; onBackClick then releases audio and starts HomePage.
        super.onBackPressed()

        onBackClick()

    }
}

/**
 * Releases a bell or conch player that a new tap replaces: at once if it is quiet, else when its
 * sound ends, so taps can still overlap.
 */
fun MediaPlayer.releaseWhenDone() {
    // Setting this listener replaces any completion listener the player already had.
    if (isPlaying) setOnCompletionListener { it.release() } else release()
}
