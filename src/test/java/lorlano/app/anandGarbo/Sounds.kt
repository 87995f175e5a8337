package lorlano.app.anandGarbo

import android.content.Context
import android.media.MediaPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Gives Robolectric's MediaPlayer the app's raw sounds, and keeps each player that the app makes. */
class Sounds(private val context: Context) {
    private val players = ArrayList<MediaPlayer>()

    init {
        for (id in intArrayOf(R.raw.garbo, R.raw.bavani, R.raw.bell, R.raw.shankhsound)) {
            ShadowMediaPlayer.addMediaInfo(source(id), ShadowMediaPlayer.MediaInfo(2000, 0))
        }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    private fun source(id: Int) = DataSource.toDataSource("android.resource://" + context.packageName + "/" + id)

    /** The newest player of that sound. */
    fun last(id: Int): MediaPlayer = players.last { shadowOf(it).dataSource == source(id) }

    fun state(player: MediaPlayer): ShadowMediaPlayer.State = shadowOf(player).state
}
