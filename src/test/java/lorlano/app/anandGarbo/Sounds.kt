/*
 * Test helper that registers a 2000 ms media description for each of the app's raw sounds with
 * Robolectric's MediaPlayer shadow. It records every player the app creates, so tests can find the
 * newest player of a sound and read its shadow state. ringAndBlow() checks the bell and conch
 * behaviour that both play screens share.
 */
package lorlano.app.anandGarbo

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Gives Robolectric's MediaPlayer the app's raw sounds, and keeps each player that the app makes. */
class Sounds(private val context: Context) {
    private val players = ArrayList<MediaPlayer>()

    init {
        for (id in intArrayOf(R.raw.garbo, R.raw.bavani, R.raw.bell, R.raw.shankhsound)) {
            // MediaInfo(2000, 0) means each sound lasts 2000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(source(id), ShadowMediaPlayer.MediaInfo(2000, 0))
        }
        // Every player created after this is appended in creation order, which last() relies on.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * This is the key under which media info is registered and by which last() compares players'
     * data sources.
     */
    private fun source(id: Int) = DataSource.toDataSource("android.resource://" + context.packageName + "/" + id)

    /** The newest player of that sound. */
    fun last(id: Int): MediaPlayer = players.last { shadowOf(it).dataSource == source(id) }

    fun state(player: MediaPlayer): ShadowMediaPlayer.State = shadowOf(player).state

    /**
     * Rings twice and blows the conch twice: the bell swings, a ring that still sounds overlaps the
     * next and is released when it ends, and a quiet conch is released at the next blow.
     */
    fun ringAndBlow(bell: View, secondBell: View, conch: View) {
        bell.performClick()
        val ring = last(R.raw.bell)
        assertTrue(ring.isPlaying)
        assertNotNull(bell.animation)
        secondBell.performClick()
        assertTrue(ring.isPlaying)
        conch.performClick()
        val blow = last(R.raw.shankhsound)
        assertTrue(blow.isPlaying)
        // 2000 ms is the length of each sound. The ring ends and is released, while the conch,
        // which started at the same moment, has also finished but is kept until the next blow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(ShadowMediaPlayer.State.END, state(ring))
        conch.performClick()
        assertEquals(ShadowMediaPlayer.State.END, state(blow))
    }
}
