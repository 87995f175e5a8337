/*
 * Drives PlayActivity, reached from HomePage's first entry, under Robolectric. It covers the
 * repeat-count dialog, the play button, audio focus, bell, conch and flowers, the lyrics link and
 * back. Sounds is made before any activity, so every player the app creates is recorded and plays
 * for 2000 ms. The main looper is idled by the clock so the counted repeats can be followed step
 * by step. Each test first answers the dialog PlayActivity shows when it opens.
 */
package lorlano.app.anandGarbo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var sounds: Sounds

    @Before
    fun saveLanguage() {
        // This is made before any activity is built, so the create listener catches the first
        // player.
        sounds = Sounds(app)
        // Frames wait for the clock, so the endless flowers don't run it on.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        // With a language saved, HomePage shows no chooser dialog during open().
        app.getSharedPreferences("Language_Change", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
    }

    /** Opens the first track from HomePage's entry, as a user does. */
    private fun open(): PlayActivity {
        val home = Robolectric.buildActivity(HomePage::class.java).setup().get()
        home.findViewById<RelativeLayout>(R.id.rl1).performClick()
        // setup() brings PlayActivity up to resumed, with its repeat dialog up for choose().
        return Robolectric.buildActivity(PlayActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Picks a row of the repeat dialog and presses a button. */
    private fun choose(row: Int, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick runs the list's item listener just as a tap on that row would.
        dialog.listView.performItemClick(null, row, row.toLong())
        dialog.getButton(button).performClick()
        // Idling 20 ms goes past one 16 ms frame, so what the button click posts has run before
        // the checks.
        idle(20)
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due; 0 runs only what is
     * due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the resource id the play button's drawable was made from, which tells the play and
     * pause icons apart.
     */
    private fun icon(play: PlayActivity) = shadowOf(play.findViewById<ImageView>(R.id.ivPlay).drawable).createdFromResId

    @Test
    fun playsTheChosenNumberOfTimes() {
        val play = open()
        var repeats = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { repeats++ }
        }, IntentFilter("MEDIA_PLAYER_COUNT"))
        // Row 2 means three plays in one run.
        choose(2, DialogInterface.BUTTON_POSITIVE)
        val track = play.mpPlayer
        // A start in a wrong state fails as on a device.
        shadowOf(track).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        assertTrue(track.isPlaying)
        assertEquals(R.drawable.pause, icon(play))
        val count = play.findViewById<TextView>(R.id.tvCount)
        // Each play lasts the 2000 ms that Sounds gives the track. The count goes 1, 2, 3 at 0,
        // 2000 and 4000 ms, and the run ends at 6000 ms.
        assertEquals("1", count.text)
        idle(2000)
        assertEquals("2", count.text)
        assertTrue(track.isPlaying)
        idle(2000)
        assertEquals("3", count.text)
        idle(2000)
        assertFalse(track.isPlaying)
        assertEquals(R.drawable.ic_white_play, icon(play))
        // One broadcast is sent per repeat: for the second and third plays, not the first.
        assertEquals(2, repeats)
        // The next tap starts a new run from the first play.
        play.findViewById<ImageView>(R.id.ivPlay).performClick()
        // The same player is reused for the new run.
        assertTrue(track.isPlaying)
        assertEquals("1", count.text)
        idle(2000)
        assertEquals("2", count.text)
    }

    @Test
    fun cancelKeepsTheTappedCount() {
        val play = open()
        choose(3, DialogInterface.BUTTON_NEGATIVE)
        // Cancelling still stores the tapped row's count, 5 for row 3, but starts nothing.
        assertEquals("5", play.maxCount)
        assertFalse(play.mpPlayer.isPlaying)
    }

    @Test
    fun countCanBeChosenAgainAndReplacesTheRun() {
        val play = open()
        choose(0, DialogInterface.BUTTON_POSITIVE)
        val track = play.mpPlayer
        val dialog = ShadowDialog.getLatestDialog()
        // Tapping the count opens a new dialog rather than showing the first one again.
        play.findViewById<TextView>(R.id.tvCount).performClick()
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        choose(1, DialogInterface.BUTTON_POSITIVE)
        // Row 1 is a count of 2. The first run's player is released, in END, as the new run
        // replaces it.
        assertEquals("2", play.maxCount)
        assertEquals(State.END, sounds.state(track))
    }

    @Test
    fun playButtonPausesAndResumes() {
        val play = open()
        choose(0, DialogInterface.BUTTON_POSITIVE)
        val button = play.findViewById<ImageView>(R.id.ivPlay)
        // Each tap flips between pause and play and swaps the icon to match.
        button.performClick()
        assertFalse(play.mpPlayer.isPlaying)
        assertEquals(R.drawable.ic_white_play, icon(play))
        button.performClick()
        assertTrue(play.mpPlayer.isPlaying)
        assertEquals(R.drawable.pause, icon(play))
    }

    @Test
    fun bellConchAndFlowers() {
        val play = open()
        // Inside ringAndBlow, ivBell2 is clicked first and ivBell1 second.
        sounds.ringAndBlow(play.findViewById(R.id.ivBell2), play.findViewById(R.id.ivBell1), play.findViewById(R.id.ivShank))
        assertNotNull(play.findViewById<ImageView>(R.id.ivBell1).animation)
        // After the two rings, both bells hold the same animation object.
        assertSame(play.findViewById<ImageView>(R.id.ivBell1).animation, play.findViewById<ImageView>(R.id.ivBell2).animation)

        val flowers = play.findViewById<DropAnimationView>(R.id.drop_animation_view)
        // The flower view runs ten drops from the start, one child per drawable.
        assertEquals(10, flowers.childCount)
        idle(500)
        // Child 0 has no start delay, so by 500 ms it is falling, and it moves again by 1000 ms.
        val top = flowers.getChildAt(0).translationY
        idle(500)
        assertNotEquals(top, flowers.getChildAt(0).translationY)
        // ivFlo toggles the drops: the first tap stops them and removes every child, and the
        // second starts ten again.
        play.findViewById<ImageView>(R.id.ivFlo).performClick()
        assertEquals(0, flowers.childCount)
        play.findViewById<ImageView>(R.id.ivFlo).performClick()
        assertEquals(10, flowers.childCount)
    }

    @Test
    fun lyricsOpenTheSameTrack() {
        val play = open()
        play.findViewById<ImageView>(R.id.ivLyrics).performClick()
        val intent = shadowOf(play).nextStartedActivity
        // Lyrics start PlayerActivity with the same "No" extra, "1" for the first entry.
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("No"))
    }

    @Test
    fun audioFocusPausesResumesAndReleases() {
        val play = open()
        choose(0, DialogInterface.BUTTON_POSITIVE)
        // This is the listener PlayActivity gave in its last focus request, and calling it
        // directly plays the system's part.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss pauses and a gain resumes, and a loss that allows ducking pauses too.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(play.mpPlayer.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(play.mpPlayer.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertFalse(play.mpPlayer.isPlaying)
        // A track that the user paused stays paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        play.findViewById<ImageView>(R.id.ivPlay).performClick()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(play.mpPlayer.isPlaying)
        // A permanent loss releases the player, so its shadow state is END.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(State.END, sounds.state(play.mpPlayer))
    }

    @Test
    fun backReleasesTheTrackAndGoesHome() {
        val play = open()
        choose(0, DialogInterface.BUTTON_POSITIVE)
        // Back releases the track, gives up focus with the activity itself as the listener, starts
        // HomePage and finishes.
        play.onBackPressed()
        assertEquals(State.END, sounds.state(play.mpPlayer))
        assertSame(play, shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusListener)
        assertEquals(HomePage::class.java.name, shadowOf(play).nextStartedActivity.component!!.className)
        assertTrue(play.isFinishing)
    }
}
