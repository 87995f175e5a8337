/*
 * Drives HomePage under Robolectric through its language chooser, permission requests, entries,
 * drawer items and back handling, and follows the started intents into Settings, About_us and a
 * fresh HomePage. Each test builds its activity with start(), which saves a language first unless
 * given null. The helpers answer the pending permission request, press dialog buttons and pick
 * drawer items, idling the main looper so posted work runs before the checks. Started intents are
 * read from the shadow's queue, so each read consumes one.
 */
package lorlano.app.anandGarbo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import lorlano.app.anandGarbo.permission.PermissionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val languagePrefs = app.getSharedPreferences("Language_Change", Context.MODE_PRIVATE)

    /**
     * A non-null language is committed before the build, so HomePage finds it in onCreate. Null
     * leaves the preference unset, as Robolectric starts each test with empty preferences, and the
     * first-start test relies on that.
     */
    private fun start(language: String? = "en"): HomePage {
        if (language != null) languagePrefs.edit().putString("language", language).commit()
        // setup() runs create, start, post-create, resume and visible, so the layout is in place
        // and any dialog is showing.
        return Robolectric.buildActivity(HomePage::class.java).setup().get()
    }

    /** Answers the pending permission request the way the system does. */
    private fun answer(home: HomePage, vararg results: Int) {
        // This uses the last request HomePage made, so its names and request code go back
        // unchanged.
        val request = shadowOf(home).lastRequestedPermission
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // The framework returns permission answers through dispatchActivityResult under this
        // internal tag, which ends in ActivityManagePermission.onRequestPermissionsResult with the
        // names and results from the extras.
        shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    private fun click(dialog: AlertDialog, button: Int) {
        // A button click posts the dismissal and listener work, so the looper is idled before the
        // caller checks the outcome.
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the drawer's slide finish, as the frames that draw it would. */
    private fun settle(drawer: DrawerLayout) {
        // One second of clock lets the drawer's settle run out, and computeScroll then moves the
        // drawer to where its drag helper has settled, as a drawn frame would.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the drawer, picks the item and checks that the drawer closed again. */
    private fun pick(home: HomePage, itemId: Int): Intent? {
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Passing false opens the drawer at once, without a slide, so the item is picked from an
        // open drawer.
        drawer.openDrawer(GravityCompat.START, false)
        // performIdentifierAction goes through the menu's callback, the same path a tap on the
        // item takes.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // This is null when the item started nothing.
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun startsInTheSavedLanguage() {
        val home = start("hi")
        // With a language saved, no chooser dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The headings and the action bar title come out in the saved language.
        assertEquals("आनंद नो गरबो", home.findViewById<TextView>(R.id.txt1).text)
        assertEquals("बावनी", home.findViewById<TextView>(R.id.txt2).text)
        assertEquals("होम", home.supportActionBar!!.title)
    }

    @Test
    fun firstStartChoosesTheLanguage() {
        // With nothing saved, HomePage asks for a language in a dialog.
        val cancelled = start(null)
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE)
        // Cancelling stores no language and leaves HomePage open.
        assertNull(languagePrefs.getString("language", null))
        assertFalse(cancelled.isFinishing)

        val home = start(null)
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        // The chooser lists three languages, and row 2 is the one stored as "gu".
        assertEquals(3, chooser.listView.adapter.count)
        shadowOf(chooser).clickOnItem(2)
        click(chooser, DialogInterface.BUTTON_POSITIVE)
        assertEquals("gu", languagePrefs.getString("language", null))
        // Choosing finishes HomePage and starts it again. Built from the started intent, the new
        // HomePage shows the new language.
        assertTrue(home.isFinishing)
        val restart = shadowOf(home).nextStartedActivity
        val next = Robolectric.buildActivity(HomePage::class.java, restart).setup().get()
        assertEquals("આનંદ નો ગરબો", next.findViewById<TextView>(R.id.txt1).text)
    }

    @Test
    fun permissionAnswersReachTheResult() {
        // On start, HomePage itself asks for both storage permissions, so a request is already
        // pending before the test's own.
        val home = start()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(storage.toList(), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())

        val answers = ArrayList<String>()
        val result = object : PermissionResult {
            override fun permissionGranted() { answers.add("granted") }
            override fun permissionDenied() { answers.add("denied") }
            override fun permissionForeverDenied() { answers.add("forever") }
        }
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // This answers HomePage's own request, whose result object is not the test's, so nothing
        // is recorded.
        answer(home, granted, granted)
        // The permissions are not yet held in the shadow, so this asks again, and the next answer,
        // both granted, records "granted".
        home.askCompactPermissions(storage, result)
        answer(home, granted, granted)
        home.askCompactPermissions(storage, result)
        // With a rationale for the refused second permission, the answer granted plus denied
        // records "denied".
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[1], true)
        answer(home, granted, denied)
        home.askCompactPermissions(storage, result)
        // Without a rationale, the same answer records "forever".
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[1], false)
        answer(home, granted, denied)
        // Once both permissions are held, askCompactPermissions calls permissionGranted() at once,
        // with no request left to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        home.askCompactPermissions(storage, result)
        assertEquals(listOf("granted", "denied", "forever", "granted"), answers)
    }

    @Test
    fun entriesOpenTheirTracks() {
        val home = start()
        // Each entry starts PlayActivity with its number as the "No" extra: rl1 gives "1" and rl2
        // gives "2".
        home.findViewById<RelativeLayout>(R.id.rl1).performClick()
        assertEquals("1", shadowOf(home).nextStartedActivity.getStringExtra("No"))
        home.findViewById<RelativeLayout>(R.id.rl2).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, intent.component!!.className)
        assertEquals("2", intent.getStringExtra("No"))
    }

    @Test
    fun drawerItemsInsideTheApp() {
        var home = start()
        // Home restarts HomePage and finishes the current one.
        assertEquals(HomePage::class.java.name, pick(home, R.id.nav_home)!!.component!!.className)
        assertTrue(home.isFinishing)

        home = start()
        // Garbo and Bavani open PlayActivity with "1" and "2", as the entries do, and finish
        // HomePage, so a new HomePage is built for each.
        val garbo = pick(home, R.id.nav_garbo)!!
        assertEquals(PlayActivity::class.java.name, garbo.component!!.className)
        assertEquals("1", garbo.getStringExtra("No"))
        assertTrue(home.isFinishing)
        home = start()
        assertEquals("2", pick(home, R.id.nav_bavani)!!.getStringExtra("No"))

        home = start()
        // About us leaves HomePage open, so the same HomePage picks Settings next. Built from the
        // intent, About_us shows the about text.
        val about = Robolectric.buildActivity(About_us::class.java, pick(home, R.id.nav_about_us)).setup().get()
        assertEquals(app.getString(R.string.about_us_text), about.findViewById<TextView>(R.id.tv_about).text)
        val settings = pick(home, R.id.nav_settings)!!
        assertEquals(Settings::class.java.name, settings.component!!.className)
        // The "navi" extra is what makes Settings restart HomePage after a change.
        assertEquals("navi", settings.getStringExtra("activityname"))
        // HomePage stays open under Settings.
        assertFalse(home.isFinishing)
    }

    @Test
    fun settingsChangesTheLanguage() {
        // Index 1 is saved before Settings opens, so the second button must come up checked.
        app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).edit().putInt("SAVED_RADIO_BUTTON_INDEX", 1).commit()
        val home = start("hi")
        val settings = Robolectric.buildActivity(Settings::class.java, pick(home, R.id.nav_settings)).setup().get()
        val group = settings.findViewById<RadioGroup>(R.id.rg_language)
        assertTrue((group.getChildAt(1) as RadioButton).isChecked)
        (group.getChildAt(2) as RadioButton).performClick()
        // Clicking the third button fires the group's listener, which stores its tag in
        // Language_Change and index 2 in MY_SHARED_PREF.
        assertEquals("gu", languagePrefs.getString("language", null))
        assertEquals(2, app.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE).getInt("SAVED_RADIO_BUTTON_INDEX", 0))
        // Opened with "navi", Settings finishes and starts HomePage, which shows the new language.
        assertTrue(settings.isFinishing)
        val next = Robolectric.buildActivity(HomePage::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("બાવની", next.findViewById<TextView>(R.id.txt2).text)
    }

    @Test
    fun drawerItemsThatLeaveTheApp() {
        val home = start()
        val store = "http://play.google.com/store/apps/details?id=lorlano.app.anandGarbo"
        // Rate opens the store app's page for this package.
        assertEquals("market://details?id=lorlano.app.anandGarbo", pick(home, R.id.nav_send)!!.dataString)
        // Both store searches start; the latest comes first.
        assertEquals("market://search?q=pub:Sample Studio", pick(home, R.id.nav_more)!!.dataString)
        assertEquals("market://search?q=SampleStudio", shadowOf(home).nextStartedActivity.dataString)
        // Share sends the store's web page address as plain text.
        val share = pick(home, R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT))

        // With no store app, rating falls back to the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Only the web page address gets a resolving activity. Under checkActivities(true),
        // starting the store-app intent therefore fails, and the intent recorded is HomePage's web
        // fallback.
        val browser = ResolveInfo()
        browser.activityInfo = ActivityInfo()
        browser.activityInfo.packageName = "browser"
        browser.activityInfo.name = "Browser"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser)
        assertEquals(store, pick(home, R.id.nav_send)!!.dataString)
    }

    @Test
    fun backClosesTheDrawerThenAsksBeforeExit() {
        val home = start()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back with the drawer open only closes it, and no exit dialog appears.
        drawer.openDrawer(GravityCompat.START, false)
        home.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With the drawer closed, back asks first: the negative button keeps HomePage and the
        // positive one finishes it.
        home.onBackPressed()
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(home.isFinishing)
    }
}
