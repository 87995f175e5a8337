package lorlano.app.anandGarbo

import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun startsInTheSavedLanguage() {
        app.getSharedPreferences("Language_Change", Context.MODE_PRIVATE).edit().putString("language", "hi").commit()
        val home = Robolectric.buildActivity(HomePage::class.java).setup().get()
        assertEquals("आनंद नो गरबो", home.findViewById<TextView>(R.id.txt1).text)
        assertEquals("बावनी", home.findViewById<TextView>(R.id.txt2).text)
        assertEquals("होम", home.supportActionBar!!.title)
    }
}
