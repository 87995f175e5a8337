/*
 * Home screen activity that applies the saved interface language, then shows two tiles, a
 * navigation drawer, a banner ad and an interstitial ad. The saved language is read from the
 * "Language_Change" preferences. If none was ever saved, a language picker is shown; its OK button
 * applies the locale, stores it and restarts this activity. The locale is applied before the
 * layout is inflated, so the views load strings in that language. The tiles and drawer items open
 * the player, store pages, about, settings and share screens, and some items show the interstitial
 * first.
 */
package lorlano.app.anandGarbo

import aidl.mobilleeapps.apps.IAudioPlayerService

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.navigation.NavigationView

import java.util.Locale

import lorlano.app.anandGarbo.permission.ActivityManagePermission
import lorlano.app.anandGarbo.permission.PermissionResult

class HomePage : ActivityManagePermission(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var mpbell: MediaPlayer
    private var mp: MediaPlayer? = null
    lateinit var sharedpreferences: SharedPreferences

    lateinit var play: ImageView
    lateinit var pause: ImageView
    lateinit var stop: ImageView

    lateinit var songTotalDurationLabel: TextView
    lateinit var songCurrentDurationLabel: TextView
    lateinit var seekBar: SeekBar
    lateinit var handler: Handler
    private val JUMP_OFFSET = 3000
    private var myLocale: Locale? = null
    /**
     * Language code picked in the popup; it starts as "en" and is read by the popup's OK handler.
     */
    internal var lang = "en"
    internal var selected_String: String? = null
    internal var lang_name: String? = null
    /**
     * Checked index in the language popup; it starts at 0, so the first entry is preselected each
     * time the popup is built.
     */
    internal var inputSelection = 0
    /**
     * Key under which SavePreferences stores the picked index.
     */
    internal val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX"
    lateinit var ivbell: ImageView
    lateinit var ivshankh: ImageView
    private var service: IAudioPlayerService? = null
    lateinit var mpshank: MediaPlayer
    lateinit var tv_data: TextView
    /**
     * Created in initView; the drawer handlers read it, so initView must run before any drawer
     * item is tapped, as onCreate ensures.
     */
    internal lateinit var mAdMobInterstitialAd: InterstitialAd
    lateinit var admob_adview: AdView
    private val TAG = "NavigationView"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedpreferences = this.applicationContext
            .getSharedPreferences("Language_Change", Context.MODE_PRIVATE)
        // Null means no language was ever saved, so the picker is shown. A stored empty string
        // shows no picker and applies no locale.
        lang_name = sharedpreferences.getString("language", null)
        println("language" + lang_name)
        if (lang_name != null) {
            if (lang_name!!.isNotEmpty()) {
                changeLocale(lang_name!!)
            }
        } else {
            // The picker's OK handler restarts HomePage, so the chosen language takes effect in
            // the new instance.
            show_language_popup()
        }
        // Inflated only after changeLocale has updated the resources configuration, so layout
        // strings use the chosen language.
        setContentView(R.layout.activity_navigation_view)
        //To change Titlebar Color on Status bar//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            // The status bar color is only drawn when the window draws system bar backgrounds. The
            // statusBarColor property needs API 21, hence the version check.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.toolbar_color)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        // Safe to force-unwrap because the toolbar was installed as the action bar on the line
        // above.
        supportActionBar!!.title = getString(R.string.home)
        // Asks for the storage permissions through the base class helper.
        permissionCheck()

        // Runs before the drawer listener is attached, so the interstitial exists before any menu
        // item can be handled.
        initView()

        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
    }

    private fun permissionCheck() {

        askCompactPermissions(arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), object : PermissionResult {
            override fun permissionGranted() {
            }

            override fun permissionDenied() {
            }

            override fun permissionForeverDenied() {
            }

        })

    }

    private fun initView() {
        findViewById<TextView>(R.id.txt1).text = getString(R.string.nav_garbo)
        findViewById<TextView>(R.id.txt2).text = getString(R.string.bavani)
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(status: InitializationStatus) {

            }
        })

        admob_adview = findViewById<AdView>(R.id.admob_adview)

        // The "No" extra is a String: "1" for this tile and "2" for the second. These are the same
        // values the nav_garbo and nav_bavani drawer items send, so each tile and its menu item
        // open the same content.
        findViewById<RelativeLayout>(R.id.rl1).setOnClickListener { view ->
            val intent = Intent(this, PlayActivity::class.java)
            intent.putExtra("No", "1")
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.rl2).setOnClickListener { view ->
            val intent = Intent(this, PlayActivity::class.java)
            intent.putExtra("No", "2")
            startActivity(intent)
        }
        mAdMobInterstitialAd = InterstitialAd(this)
        mAdMobInterstitialAd.adUnitId = getString(R.string.interstitial_full_screen_ad)

        // A single request is reused for both the interstitial and the banner loads.
        val adRequest = AdRequest.Builder().build()
        // Start loading the mAdMobInterstitialAd from the network.
        mAdMobInterstitialAd.loadAd(adRequest)
        mAdMobInterstitialAd.adListener = object : AdListener() {

            override fun onAdLoaded() {
            }
        }

        admob_adview.loadAd(adRequest)
    }

    private fun showInterstitialAd() {
    }

    /**
     * Back first closes an open drawer. Otherwise it asks for confirmation before leaving.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setMessage("Are you sure you want to exit from the application?")
            alertDialog.setPositiveButton("Yes",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // The qualified super call is needed inside the anonymous listener, and it
                        // skips this override. Calling onBackPressed here would only show the
                        // dialog again.
                        super@HomePage.onBackPressed()
                        dialogInterface.dismiss()
                    }
                })
            alertDialog.setNegativeButton("No"
            ) { dialogInterface, i -> dialogInterface.dismiss() }
            val ad: AlertDialog = alertDialog.create()
            ad.show()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_home -> {
                // Starts a new HomePage and finishes this one, so onCreate runs again, for example
                // after a language change.
                startActivity(Intent(this, HomePage::class.java))
                finish()
            }
            R.id.nav_garbo -> {
                val intent = Intent(this, PlayActivity::class.java)
                intent.putExtra("No", "1")
                startActivity(intent)
                // Finishing here removes HomePage from the back stack, so Back from PlayActivity
                // does not return to it.
                finish()
            }
            R.id.nav_bavani -> {
                val intent = Intent(this, PlayActivity::class.java)
                intent.putExtra("No", "2")
                startActivity(intent)
                finish()
            }

            R.id.nav_send -> {
                // The interstitial is shown only if it has finished loading; the store page is
                // opened in either case.
                if (mAdMobInterstitialAd.isLoaded) {
                    mAdMobInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }


                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" +
                                getPackageName()
                    )
                )
                // The store activity is kept out of history and launched as a separate task.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "http://play.google.com/store/apps/details?id=" + getPackageName()
                            )
                        )
                    )
                }
            }
            R.id.nav_about_us -> {
                if (mAdMobInterstitialAd.isLoaded) {
                    mAdMobInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
                startActivity(Intent(this, About_us::class.java))
            }
            // Two store searches are started one after the other. A failure of the first is
            // ignored, and only the second has a web fallback.
            R.id.nav_more -> {
                //App Link
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=SampleStudio")
                        )
                    )
                } catch (anfe: Exception) {
                }
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=Sample Studio")
                        )
                    )
                }
            }
            R.id.nav_settings -> {
                val intent = Intent(this, Settings::class.java)
                intent.putExtra("activityname", "navi")
                startActivity(intent)
            }
            R.id.nav_share -> {
                // Shares a store link for this package as plain text through the system share
                // sheet.
                val link = "http://play.google.com/store/apps/details?id=" + packageName
                println("Link in >>>" + link)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_TEXT, "" + link)
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
            }
        }

        // Reached for every item, including those that finished the activity. Returning true marks
        // the item as selected.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Builds a single-choice language dialog whose labels come from string resources.
     */
    fun show_language_popup() {

        var languages = arrayOf(
            getString(R.string.btn_en),
            getString(R.string.btn_hi)

        )

        // Gujarati is offered only on API 21 and above, so the valid indices are 0 to 1 or 0 to 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            languages = arrayOf(
                getString(R.string.btn_en),
                getString(R.string.btn_hi),
                getString(R.string.btn_GUJ)
            )
        }

        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        builder.setTitle(getString(R.string.language_Settings))
        builder.setSingleChoiceItems(languages, inputSelection,
            DialogInterface.OnClickListener { dialog, which ->
                lang = "en"
                inputSelection = which;
                selected_String = languages[which];
                // Runs before lang is reassigned below, so the "lanname" value written here is the
                // reset "en". The index goes to "MY_SHARED_PREF", not the "Language_Change" file
                // read at startup.
                SavePreferences(
                    KEY_SAVED_RADIO_BUTTON_INDEX, inputSelection
                );
                if (selected_String != null) {

                    if (selected_String.equals(getString(R.string.btn_en), ignoreCase = true)) {
                        lang = "en"
                    } else if (selected_String.equals(
                            getString(R.string.btn_hi),
                            ignoreCase = true
                        )
                    ) {
                        lang = "hi"
                    } else if (selected_String.equals(
                            getString(R.string.btn_GUJ),
                            ignoreCase = true
                        )
                    ) {
                        lang = "gu"
                    }

                }
            })
        // If no item was tapped, lang keeps its current value, "en" on a fresh instance.
        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialogInterface, i ->

                changeLocale(lang)

                val editor = applicationContext
                    .getSharedPreferences("Language_Change", Context.MODE_PRIVATE)
                    .edit()
                // This is the value onCreate reads on the next start. commit writes synchronously,
                // so the restarted activity sees it.
                editor.putString("language", lang)
                editor.commit()

                dialogInterface.dismiss()
                // Restarting re-inflates every view under the new locale; views already built keep
                // their old text.
                val intent: Intent = Intent(this, HomePage::class.java)
                startActivity(intent)
                finish()

            })
        // Nothing is saved on Cancel, so the stored language stays null and the picker appears
        // again on the next launch.
        builder.setNegativeButton("Cancel"
        ) { dialogInterface, i ->
            dialogInterface.dismiss()
        }
        // The dialog buttons exist only after show(), so their colors are set afterwards.
        val dialog: AlertDialog = builder.show()


        val btn_negative: Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btn_negative.setTextColor(ContextCompat.getColorStateList(this, R.color.red_500))
        val btn_positive: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn_positive.setTextColor(ContextCompat.getColorStateList(this, R.color.toolbar_color))

    }

    /**
     * Stores the given int under the key together with the current lang in the "MY_SHARED_PREF"
     * file, committing synchronously.
     */
    private fun SavePreferences(key: String, value: Int) {
        val sharedPreferences: SharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.putString("lanname", lang)
        editor.commit()
    }

    /**
     * An empty code returns early and leaves the locale unchanged. Otherwise it sets both the JVM
     * default locale and a fresh Configuration on the base context's resources. Only strings
     * loaded afterwards are affected, which is why callers call it before setContentView or
     * restart the activity.
     */
    fun changeLocale(lang: String) {
        if (lang.equals("", ignoreCase = true)) return
        myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config: Configuration = Configuration()
        config.locale = myLocale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

    }
}
