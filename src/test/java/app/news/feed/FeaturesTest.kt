/*
 * Exercises MainActivity under Robolectric against FeedServer, which is started before each test,
 * and checks what the user sees: favourites, downloads, filtering and search, text mode, back
 * navigation, the sleep timer, the offline alert, the drawer links and the rating dialog. Delayed
 * work runs only when a test advances the paused main looper through idle. The private extensions
 * compare icons by the resource id their drawable was created from, and they drive the drawer and
 * dialogs the way a user would. State that one launch saves, such as favourites or premium status,
 * is read back by a later launch in the same test.
 */
package app.news.feed

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.navigation.NavigationView
import com.relax.d2021y.riversoundsforsleep.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    @Before
    fun serve() = FeedServer.start()

    /**
     * Runs main-looper tasks due within the given seconds; with the default of 0, it runs only the
     * tasks that are already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Reports which drawable resource the view's background came from, so icon state can be
     * compared by id.
     */
    private fun MainActivity.bg(id: Int) = shadowOf(findViewById<View>(id).background).createdFromResId
    /**
     * Idles one second first so that a row rebound after a change shows its new icon before the
     * drawable's resource id is read.
     */
    private fun MainActivity.icon(title: String, id: Int) = idle(1).let { shadowOf(row(title).findViewById<ImageView>(id).drawable).createdFromResId }
    /**
     * Clicks the child view with that id inside the titled row, not the row itself.
     */
    private fun MainActivity.tap(title: String, id: Int) = row(title).findViewById<View>(id).performClick()
    /**
     * Drops everything from " [" on, so a row text such as "Calm River [x]" compares as "Calm
     * River".
     */
    private fun MainActivity.titles() = rows().map { it.substringBefore(" [") }
    private val MainActivity.drawer get() = findViewById<DrawerLayout>(R.id.drawer_layout)
    /** Lets the drawer settle as the host's draw pass would (computeScroll); true when it is open. */
    private fun MainActivity.drawerOpen() = idle(1).let { drawer.computeScroll(); idle(); drawer.isDrawerOpen(START) }
    /**
     * Opens the drawer without animation, selects the item as the drawer's listener would, checks
     * that the selection closed the drawer, and pops the next started activity, so each call sees
     * only its own launch or null.
     */
    private fun MainActivity.nav(id: Int): Intent? {
        drawer.openDrawer(START, false)
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        assertFalse(drawerOpen())
        return shadowOf(getApplication()).nextStartedActivity
    }
    /**
     * Fails with a cast error if the latest dialog is not a MaterialDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun favouritesToggleFromPlayerAndRowAndAreRestored() {
        // Toggles Calm River from the player, while it plays, and Forest Birds from its row icon,
        // then checks that a new activity restores only what is still favourited.
        val a = launchWithFeed()
        a.row("Calm River").performClick()
        a.addRemoveFavorites(null)
        assertEquals("File was added to Favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.media_favorite_fill, a.bg(R.id.button_favorite))
        assertEquals(R.drawable.media_favorite_fill, a.icon("Calm River", R.id.image_favorite))
        a.tap("Forest Birds", R.id.image_favorite)
        assertEquals(R.drawable.media_favorite_fill, a.icon("Forest Birds", R.id.image_favorite))
        // The current track is still Calm River, so the second toggle removes it.
        a.addRemoveFavorites(null)
        assertEquals("File was removed from Favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.media_favorite, a.bg(R.id.button_favorite))
        // A row that was never favourited hides its icon as INVISIBLE, not GONE.
        assertEquals(INVISIBLE, a.row("Night Rain").findViewById<View>(R.id.image_favorite).visibility)
        val b = launchWithFeed()
        // The stored set holds the key "forest-birds", not the title.
        assertEquals(setOf("forest-birds"), b.favorites)
        b.tap("Forest Birds", R.id.image_favorite)
        assertEquals("File was removed from Favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.media_favorite, b.icon("Forest Birds", R.id.image_favorite))
        // The default SharedPreferences file is named after the package and ends in
        // _preferences.xml.
        val prefs = File(getApplication().dataDir, "shared_prefs/${b.packageName}_preferences.xml")
        // Polled rather than read once, so the check holds whether the removal reaches the file at
        // once or later.
        waitFor { !prefs.readText().contains("forest-birds") }
    }

    @Test
    fun downloadsFromPlayerAndRowPlayLocallyAndDelete() {
        // Downloads Calm River from the player button and Forest Birds from its row icon, and
        // deletes each through the confirmation dialog.
        val a = launchWithFeed()
        a.row("Calm River").performClick()
        val button = a.findViewById<View>(R.id.button_download)
        val bar = a.findViewById<View>(R.id.button_progressbar)
        a.downloadDeleteFile(button)
        // While a download runs, the progress bar shows and the button is hidden; the button's
        // return marks the end of the download.
        assertEquals(VISIBLE, bar.visibility)
        waitFor { button.visibility == VISIBLE }
        val file = File(getDirPath(a), "calm-river")
        // The test server answers with text built from the request path, which shows that the
        // enclosure URL was fetched and saved under the item's key.
        assertEquals("audio of /audio/calm-river.mp3", file.readText())
        assertEquals(R.drawable.media_tick, a.bg(R.id.button_download))
        assertEquals(R.drawable.media_tick, a.icon("Calm River", R.id.image_download))
        a.row("Calm River").performClick()
        // A downloaded track plays from the local file path, not from the network.
        assertEquals(DataSource.toDataSource(file.absolutePath), shadowOf(a.playerService.mediaPlayer).dataSource)
        a.downloadDeleteFile(button)
        // Pressing the button on a downloaded track asks first; NEGATIVE keeps the file.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(file.exists())
        a.downloadDeleteFile(button)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(file.exists())
        // The player button returns to its alpha variant, while the row icon (checked below)
        // returns to plain media_download.
        assertEquals(R.drawable.media_download_alpha, a.bg(R.id.button_download))
        // With no audio URL there is nothing to fetch, so the progress bar never appears.
        a.currentArticle.audio = null
        a.downloadDeleteFile(button)
        assertEquals(GONE, bar.visibility)

        val birds = File(getDirPath(a), "forest-birds")
        a.tap("Forest Birds", R.id.image_download)
        waitFor { birds.exists() && a.icon("Forest Birds", R.id.image_download) == R.drawable.media_tick }
        a.tap("Forest Birds", R.id.image_download)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(birds.exists())
        assertEquals(R.drawable.media_download, a.icon("Forest Birds", R.id.image_download))
    }

    @Test
    fun searchAndDrawerFilterTheList() {
        val a = launchWithFeed()
        // One favourite and one file written straight into the download folder give the drawer
        // filters known members without any network download.
        a.tap("Forest Birds", R.id.image_favorite)
        File(getDirPath(a), "summer-rain").writeText("x")
        val (c, n, f, s) = listOf("Calm River", "Night Rain", "Forest Birds", "Summer Rain")
        // Each drawer entry leaves its own subset of the four titles; nav_app1 comes last and
        // restores all four, so the search below starts from the full list.
        val ids = listOf(R.id.nav_app2, R.id.nav_app3, R.id.nav_app4, R.id.nav_app5, R.id.nav_app6, R.id.nav_app7, R.id.nav_app1)
        assertEquals(listOf(listOf(f), listOf(n), listOf(s), listOf(n, s), listOf(c), listOf(f), listOf(c, n, f, s)),
                ids.map { a.nav(it); a.titles() })
        // Search ignores case ("BIRD" finds Forest Birds) and matches text beyond the title
        // ("thunder" finds Summer Rain); an empty query brings back every row.
        assertEquals(listOf(listOf(f), listOf(s), listOf(), listOf(c, n, f, s)),
                listOf("BIRD", "thunder", "snow", "").map { a.searchView.setQuery(it, false); a.titles() })
    }

    @Test
    fun textModeShowsTheBundledTextAndFallsBackToTheImage() {
        val a = launchWithFeed()
        val web = a.findViewById<WebView>(R.id.webview_id)
        val image = a.findViewById<View>(R.id.task_image)
        a.row("Calm River").performClick()
        // Calm River has bundled text, so the text button is shown.
        assertEquals(VISIBLE, a.findViewById<View>(R.id.button_text).visibility)
        a.showText(null)
        assertEquals(listOf(VISIBLE, GONE), listOf(web.visibility, image.visibility))
        // The text is loaded from assets under the item's key.
        assertEquals("file:///android_asset/text/calm-river.html", shadowOf(web).lastLoadedUrl)
        a.showText(null)
        assertEquals(listOf(GONE, VISIBLE), listOf(web.visibility, image.visibility))
        // Text mode is switched on again before next, so that leaving it on a track without text
        // is checked too.
        a.showText(null)
        a.nextBtn(null)
        assertEquals("Forest Birds", a.findViewById<TextView>(R.id.track_title).text)
        // Forest Birds has no bundled text: the web view is hidden, the image returns, the button
        // disappears and text mode is left.
        assertEquals(listOf(GONE, VISIBLE, GONE), listOf(web.visibility, image.visibility, a.findViewById<View>(R.id.button_text).visibility))
        assertFalse(a.isTextMode)
    }

    @Test
    fun backClosesDrawerThenTextThenPlayerThenLeaves() {
        // Each back press undoes one layer, in this order: drawer, text mode, player, and finally
        // the activity itself.
        val a = launchWithFeed()
        a.row("Calm River").performClick()
        a.showText(null)
        a.drawer.openDrawer(START, false)
        a.onBackPressed()
        assertFalse(a.drawerOpen())
        assertTrue(a.isTextMode)
        a.onBackPressed()
        val views = listOf(R.id.task_image, R.id.task_holder, R.id.recycler_view).map { a.findViewById<View>(it) }
        // Leaving text mode keeps the player open (image and task_holder visible) with the list
        // hidden beneath it.
        assertEquals(listOf(VISIBLE, VISIBLE, INVISIBLE), views.map { it.visibility })
        a.onBackPressed()
        // Closing the player hides task_holder and shows the list again, and the activity stays
        // open.
        assertEquals(listOf(INVISIBLE, VISIBLE), views.drop(1).map { it.visibility })
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun sleepTimerCountsDownCancelsAndFinishes() {
        val a = launchWithFeed()
        // A one-hour track with no preparation delay, so the timer, not the track's end, is what
        // stops playback.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        a.row("Calm River").performClick()
        idle(1)
        // The dialog's list is measured and laid out by hand so that its first child exists to be
        // clicked; that first choice runs for five minutes, as the numbers below show.
        fun pick() {
            a.showTimerDialog(null)
            val list = dialog().getRecyclerView()
            list.measure(0, 0)
            list.layout(0, 0, 1000, 1000)
            list.getChildAt(0).performClick()
        }
        pick()
        assertEquals(R.drawable.media_timer_pressed, a.bg(R.id.button_timer))
        idle(1)
        a.showTimerDialog(null)
        // Opening the timer while it runs shows the running countdown dialog instead of the choice
        // list.
        assertTrue(dialog() === a.timerDialog)
        // One second into five minutes leaves "04:59".
        assertEquals("04:59", a.timerDialog.findViewById<TextView>(R.id.countdown_time).text)
        a.timerDialog.getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(R.drawable.media_timer, a.bg(R.id.button_timer))
        // After cancelling, 600 seconds pass, well beyond the first deadline, and nothing closes.
        idle(600)
        assertFalse(a.isFinishing)
        pick()
        // 299 seconds after the second choice playback goes on; the 300th second stops it and
        // finishes the activity.
        idle(299)
        assertTrue(a.playerService.isMediaPlayerPlaying())
        assertFalse(a.isFinishing)
        idle(1)
        assertFalse(a.playerService.isMediaPlayerPlaying())
        assertTrue(a.isFinishing)
    }

    @Test
    fun offlineWithoutCacheSaysSoAndTheOnlyButtonCloses() {
        // Offline with no cached feed, a snackbar and an alert say so.
        val a = launchMain(online = false).get()
        idle()
        val snack = a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(a.getString(R.string.snack_offline), snack.text.toString())
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.alert_message), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The alert cannot be dismissed by back or an outside touch; of the buttons -1, -2 and -3
        // (positive, negative, neutral), only the positive one is shown.
        assertFalse(shadowOf(alert).isCancelable)
        assertEquals(listOf(VISIBLE, GONE, GONE), listOf(-1, -2, -3).map { alert.getButton(it).visibility })
        // The positive button closes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun drawerLinksShareRateAndOpenTheStoreLinks() {
        val a = launchWithFeed()
        val pkg = a.packageName
        // nav returns null when nothing was started, so the !! makes each link fail the test if it
        // launched nothing.
        val share = a.nav(R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The share text is the string resource followed by a blank line and the app's store page
        // URL built from its package name.
        assertEquals(a.getString(R.string.share_text) + " \n\nhttps://play.google.com/store/apps/details?id=$pkg", text)
        assertEquals("market://details?id=$pkg", a.nav(R.id.nav_rate)!!.dataString)
        assertEquals(a.getString(R.string.market_all_apps_link), a.nav(R.id.nav_all_apps)!!.dataString)
        assertEquals(a.getString(R.string.privacy_link), a.nav(R.id.nav_privacy)!!.dataString)
        val menu = a.findViewById<NavigationView>(R.id.nav_view).menu
        assertTrue(menu.findItem(R.id.nav_all_apps).isVisible && menu.findItem(R.id.nav_privacy).isVisible)
        assertTrue(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_premium).isVisible)
    }

    @Test
    fun rateDialogAtTheFourthStartAndAfterAPremiumChangeSendsFeedback() {
        // The first three launches show no rating dialog; the fourth does, with "Later" as its
        // positive button, so launches are counted across activities in saved preferences.
        repeat(3) { launchMain() }
        assertFalse(ShadowDialog.getLatestDialog() is RatingDialog)
        launchMain()
        val atStart = ShadowDialog.getLatestDialog() as RatingDialog
        assertEquals("Later", atStart.positiveButtonTextView.text)
        atStart.dismiss()
        val a = launchWithFeed()
        // A change of premium status shows the rating dialog again, this time with cancel as its
        // positive button.
        a.savePremiumStatus(a.premiumForeverKey, true)
        val rate = ShadowDialog.getLatestDialog() as RatingDialog
        assertTrue(rate.isShowing)
        assertEquals(a.getString(android.R.string.cancel), rate.positiveButtonTextView.text)
        // A rating of 2 opens the feedback form; submitting it starts a chooser that wraps a
        // SENDTO mail carrying the typed text.
        rate.findViewById<RatingBar>(R.id.dialog_rating_rating_bar)!!.rating = 2f
        rate.findViewById<EditText>(R.id.dialog_rating_feedback)!!.setText("More rain")
        rate.findViewById<View>(R.id.dialog_rating_button_feedback_submit)!!.performClick()
        val chooser = shadowOf(getApplication()).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:feedback@example.com", "Feedback - Sounds", "More rain"),
                listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        // Saving the same status again shows no new dialog, so the latest dialog is still the one
        // from before.
        a.savePremiumStatus(a.premiumForeverKey, true)
        assertTrue(ShadowDialog.getLatestDialog() === rate)
    }
}
