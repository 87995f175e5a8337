/*
 * Keeps the language radio group in step with two preference files. On open it checks the child at
 * the saved index. Each change writes the new index and the checked button's tag, then restarts
 * the home screen when the screen was opened from the drawer.
 */
package lorlano.app.anandGarbo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity

/**
 * Language settings. The checked language is the one HomePage saved under
 * SAVED_RADIO_BUTTON_INDEX in "MY_SHARED_PREF"; its tag goes under "language" in
 * "Language_Change", which HomePage and PlayerActivity read.
 */
class Settings : AppCompatActivity() {
    private val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val indexPrefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE)
        // With no index saved, the first child, index 0, is checked.
        val group = findViewById<RadioGroup>(R.id.rg_language)
        (group.getChildAt(indexPrefs.getInt(KEY_SAVED_RADIO_BUTTON_INDEX, 0)) as RadioButton).isChecked = true

        // The listener is set only after the saved button is checked, so restoring the choice
        // neither rewrites the preferences nor restarts HomePage.
        group.setOnCheckedChangeListener { radioGroup, checkedId ->
            val button = radioGroup.findViewById<RadioButton>(checkedId)
            // commit() writes synchronously, so both values are stored before the restarted
            // HomePage reads them.
            indexPrefs.edit().putInt(KEY_SAVED_RADIO_BUTTON_INDEX, radioGroup.indexOfChild(button)).commit()
            // The checked button's tag is stored as the language, and the cast expects a String
            // tag on each radio button.
            applicationContext.getSharedPreferences("Language_Change", Context.MODE_PRIVATE).edit()
                .putString("language", button.tag as String).commit()
            // Opened from the drawer, a fresh HomePage shows the new language.
            if (intent.getStringExtra("activityname") == "navi") {
                startActivity(Intent(this, HomePage::class.java))
                finish()
            }
        }
    }
}
