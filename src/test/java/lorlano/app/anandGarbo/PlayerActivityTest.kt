/*
 * Drives PlayerActivity, the lyrics screen, reached through HomePage and PlayActivity just as a
 * user taps, under Robolectric. It covers its language, the text size menu, the play button, bell
 * and conch, audio focus and the two ways out. The controller of the last opened screen is kept in
 * screen, so a test can take it through pause and resume. Sounds is made before any activity, so
 * each player is recorded and its sound lasts 2000 ms.
 */
package lorlano.app.anandGarbo

import android.content.Context
import android.media.AudioManager
import android.text.method.ScrollingMovementMethod
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var sounds: Sounds
    /**
     * Set by open(), this holds the latest PlayerActivity so its lifecycle can be driven.
     */
    private lateinit var screen: ActivityController<PlayerActivity>

    @Before
    fun saveLanguage() {
        sounds = Sounds(app)
        app.getSharedPreferences("Language_Change", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
    }

    /** Opens the lyrics of a home entry (R.id.rl1 or rl2) from its play screen, as a user does. */
    private fun open(entry: Int = R.id.rl1): PlayerActivity {
        val home = Robolectric.buildActivity(HomePage::class.java).setup().get()
        home.findViewById<RelativeLayout>(entry).performClick()
        val play = Robolectric.buildActivity(PlayActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The lyrics button passes the entry's "No" on, so rl2 reaches the second text.
        play.findViewById<ImageView>(R.id.ivLyrics).performClick()
        screen = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(play).nextStartedActivity).setup()
        return screen.get()
    }

    private fun icon(player: PlayerActivity) = shadowOf(player.findViewById<ImageView>(R.id.play).drawable).createdFromResId

    @Test
    fun showsTheLyricsInTheSavedLanguage() {
        // This overrides the "en" that the @Before method saved, before open() builds any screen.
        app.getSharedPreferences("Language_Change", Context.MODE_PRIVATE).edit().putString("language", "gu").commit()
        val garbo = open()
        val text = garbo.findViewById<TextView>(R.id.tv_data)
        assertEquals("આનંદ નો ગરબો", garbo.supportActionBar!!.title)
        assertEquals(app.getString(R.string.tv_garbo), text.text.toString())
        // The lyrics scroll inside the TextView through ScrollingMovementMethod.
        assertTrue(text.movementMethod is ScrollingMovementMethod)
        // A second chain of screens from rl2 shows the other title and text.
        val bavani = open(R.id.rl2)
        assertEquals("બાવની", bavani.supportActionBar!!.title)
        assertEquals(app.getString(R.string.tv_bavani), bavani.findViewById<TextView>(R.id.tv_data).text.toString())
    }

    @Test
    fun menuMakesTheTextBiggerOrSmaller() {
        val player = open()
        val text = player.findViewById<TextView>(R.id.tv_data)
        // One sp in pixels, the step by which each menu item changes the size.
        val sp = player.resources.displayMetrics.scaledDensity
        val size = text.textSize
        shadowOf(player).clickMenuItem(R.id.action_big)
        // One bigger step adds sp, and two smaller steps then leave size - sp, within 0.01 px.
        // Starting at 14 px with sp 2, the sizes go 16, 14, 12.
        assertEquals(size + sp, text.textSize, 0.01f)
        shadowOf(player).clickMenuItem(R.id.action_small)
        shadowOf(player).clickMenuItem(R.id.action_small)
        assertEquals(size - sp, text.textSize, 0.01f)
    }

    @Test
    fun playPauseBellAndConch() {
        val player = open()
        player.findViewById<ImageView>(R.id.play).performClick()
        // This is the newest garbo player, the one the tap started.
        val track = sounds.last(R.raw.garbo)
        assertTrue(track.isPlaying)
        assertEquals(R.drawable.pausebutton, icon(player))
        // Leaving and coming back keeps the track that plays under the button.
        screen.pause().stop().restart().start().resume()
        player.findViewById<ImageView>(R.id.play).performClick()
        assertFalse(track.isPlaying)
        assertEquals(R.drawable.playbutton, icon(player))
        // Playing again starts a new player and releases the paused one.
        player.findViewById<ImageView>(R.id.play).performClick()
        // The paused player is in END, and a newer garbo player plays.
        assertEquals(State.END, sounds.state(track))
        assertTrue(sounds.last(R.raw.garbo).isPlaying)

        // This screen has one bell, so ringAndBlow gets it twice and the second ring comes from
        // the same view.
        val bell = player.findViewById<ImageView>(R.id.ivbell)
        sounds.ringAndBlow(bell, bell, player.findViewById(R.id.ivshankh))
    }

    @Test
    fun audioFocusPausesResumesAndReleases() {
        val player = open()
        player.findViewById<ImageView>(R.id.play).performClick()
        val track = sounds.last(R.raw.garbo)
        // This is the listener given in the last focus request, and calling it directly plays the
        // system's part.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(track.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(track.isPlaying)
        // A track that the user paused stays paused.
        player.findViewById<ImageView>(R.id.play).performClick()
        // Even a duckable transient loss followed by a gain leaves a user's pause in place, with
        // the play icon shown.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(track.isPlaying)
        assertEquals(R.drawable.playbutton, icon(player))
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(State.END, sounds.state(track))
    }

    @Test
    fun backAndUpReleaseTheTrackAndGoHome() {
        // Runs the same checks for the back key and for the action bar's up item, each on a fresh
        // chain of screens.
        for (leave in listOf<(PlayerActivity) -> Unit>({ it.onBackPressed() }, { shadowOf(it).clickMenuItem(android.R.id.home) })) {
            val player = open()
            leave(player)
            // Leaving without tapping play still releases the newest garbo player.
            assertEquals(State.END, sounds.state(sounds.last(R.raw.garbo)))
            // Focus is given up with the activity as the listener, HomePage is started and the
            // screen finishes.
            assertSame(player, shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusListener)
            assertEquals(HomePage::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
            assertTrue(player.isFinishing)
        }
    }
}
