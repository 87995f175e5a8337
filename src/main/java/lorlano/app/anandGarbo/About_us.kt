/*
 * Shows the about screen: the activity only inflates its layout and keeps no state of its own.
 */
package lorlano.app.anandGarbo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class About_us : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
    }
}
