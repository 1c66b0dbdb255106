package app.news.feed

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import app.rss.model.Article
import com.relax.d2021y.riversoundsforsleep.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

/**
 * The system's part that Robolectric leaves out: a media button that a controller dispatches reaches the
 * session (the test names it), as system_server routes it on a device.
 */
@Implements(MediaController::class)
class SessionRouting : ShadowMediaController() {
    /**
     * Runs when a controller dispatches a media button and sends the event to the hidden
     * MediaSession.dispatchMediaButton.
     */
    @Implementation
    fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
        // session must be set before a press; invoking on null throws NullPointerException. The
        // key travels as an ACTION_MEDIA_BUTTON intent, as the session receives it.
        MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(session, RemoteUserInfo("android", 0, 0),
                        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event))
        // True means the event was handled.
        return true
    }
    /**
     * Static, so it outlives a test and is never reset; only the media-button test sets it.
     */
    companion object { var session: Any? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionRouting::class])
class PlaybackTest {
    private lateinit var activity: MainActivity
    /**
     * Getters, not stored values, so each read follows the current activity and player.
     */
    private val service get() = activity.playerService
    private val player get() = shadowOf(service.mediaPlayer)

    @Before
    fun start() {
        // Each test starts with the server running and the feed's rows bound.
        activity = launchWithFeed()
    }

    /**
     * With zero seconds this runs only what is already due; more seconds also move the fake clock.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Tells which drawable resource the background was made from.
     */
    private fun drawn(id: Int) = shadowOf(activity.findViewById<View>(id).background).createdFromResId
    private fun vuMeter(title: String) = activity.row(title).findViewById<View>(R.id.vumeter).visibility

    private fun tap(title: String) {
        activity.row(title).performClick()
        idle()
    }

    /** The service plays this source, and the player shows its title. */
    private fun assertPlays(source: String, title: String) {
        // Lets posted preparation and UI updates run before the checks.
        idle()
        assertEquals(DataSource.toDataSource(source), player.dataSource)
        assertEquals(State.STARTED, player.state)
        assertEquals(title, text(R.id.track_title))
    }

    private fun audio(guid: String) = "http://localhost:8089/audio/$guid.mp3"

    @Test
    fun tappingARowPlaysItInTheForegroundWithItsTitleImageAndVuMeter() {
        // A file named after the guid in the download folder makes the app play it instead of the
        // URL (see the last check).
        val downloaded = File(getDirPath(activity), "forest-birds").apply { writeText("audio") }
        tap("Calm River")
        assertTrue(visible(R.id.task_holder) && visible(R.id.player_holder) && !visible(R.id.recycler_view))
        assertPlays(audio("calm-river"), "Calm River")
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals("Calm River", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("Previous", "Stop", "Pause", "Next"), posted.actions.map { it.title })
        // Only the playing row shows its VU meter.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
                listOf("Calm River", "Night Rain", "Forest Birds", "Summer Rain").map { vuMeter(it) })
        // Picasso hands its result over after a short delay on the fake clock.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.findViewById<ImageView>(R.id.task_image).drawable.intrinsicWidth == 1500 }
        // Back to the list, so the next row can be tapped.
        activity.onBackPressed()
        tap("Forest Birds")
        assertPlays(downloaded.absolutePath, "Forest Birds")
    }

    @Test
    fun playPauseGoesThroughTheServiceAndTheSpinnerWaitsForPreparation() {
        // A 60 s track whose preparation takes 3 s: after 1 s the spinner shows, after 4 s the
        // seek bar does.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 3_000) }
        tap("Calm River")
        idle(1)
        assertTrue(visible(R.id.progress_buffering) && !visible(R.id.seekingBar_progress))
        idle(3)
        assertTrue(!visible(R.id.progress_buffering) && visible(R.id.seekingBar_progress))
        // First press pauses, second resumes.
        activity.playBtn(null)
        assertEquals(State.PAUSED, player.state)
        assertEquals(R.drawable.media_play, drawn(R.id.button_play))
        activity.playBtn(null)
        assertEquals(State.STARTED, player.state)
        assertEquals(R.drawable.media_pause, drawn(R.id.button_play))
        activity.onBackPressed()
        assertEquals(View.VISIBLE, vuMeter("Calm River"))
    }

    @Test
    fun nextAndPreviousSkipAdsAndLockedItemsAndStopAtTheEnds() {
        tap("Calm River")
        // Order is now Calm River, Ad, Night Rain (locked), Forest Birds, Summer Rain, Locked;
        // next skips both the ad and Night Rain.
        activity.adapter.articles.add(1, Ad())
        activity.adapter.articles.add(Article().apply { title = "Locked"; description = "premium" })
        activity.nextBtn(null)
        assertPlays(audio("forest-birds"), "Forest Birds")
        activity.nextBtn(null)
        activity.nextBtn(null) // the locked last entry ends the list
        assertPlays(audio("summer-rain"), "Summer Rain")
        assertFalse(visible(R.id.button_forward))
        activity.previousBtn(null)
        activity.previousBtn(null)
        assertPlays(audio("calm-river"), "Calm River")
        assertTrue(visible(R.id.button_forward))
        activity.previousBtn(null)
        assertPlays(audio("calm-river"), "Calm River")
        assertFalse(visible(R.id.button_backward))
    }

    @Test
    fun previousAtALockedFirstItemKeepsTheSelectionOnThePlayingOne() {
        activity.adapter.articles.add(0, Article().apply { title = "First"; description = "premium" })
        // Rebinds the list so the tap finds the shifted rows.
        activity.adapter.notifyDataSetChanged()
        tap("Calm River")
        // Previous would land on a locked item, so the selection stays and next still goes to
        // Forest Birds.
        activity.previousBtn(null)
        assertFalse(visible(R.id.button_backward))
        activity.nextBtn(null)
        assertPlays(audio("forest-birds"), "Forest Birds")
    }

    @Test
    fun aLockedRowTapLeavesWhatPlaysAndWhatFollows() {
        tap("Calm River")
        activity.onBackPressed()
        // Night Rain is locked, so this tap must not interrupt the playing track.
        tap("Night Rain")
        assertPlays(audio("calm-river"), "Calm River")
        // 60 s is the track's full length; at its end next plays, skipping Night Rain.
        idle(60)
        assertPlays(audio("forest-birds"), "Forest Birds")
    }

    @Test
    fun repeatLoopsThePlayingTrack() {
        assertFalse(activity.isRepeatOn)
        assertTrue(visible(R.id.seek_holder) && visible(R.id.button_repeat))
        tap("Calm River")
        activity.setRepeatOn(activity.findViewById(R.id.button_repeat))
        assertTrue(service.mediaPlayer.isLooping)
        assertEquals(R.drawable.media_repeat_on, drawn(R.id.button_repeat))
        // 90 s is longer than the 60 s track, yet looping keeps the same track.
        idle(90)
        assertPlays(audio("calm-river"), "Calm River")
        activity.setRepeatOn(activity.findViewById(R.id.button_repeat))
        assertFalse(service.mediaPlayer.isLooping)
        assertEquals(R.drawable.media_repeat, drawn(R.id.button_repeat))
    }

    @Test
    fun progressShowsTheTimesAndTheSeekBarSeeksToAWholeSecond() {
        tap("Calm River")
        // Paused, so the position stays where the seek puts it while the clock moves.
        activity.playBtn(null)
        val bar = activity.findViewById<SeekBar>(R.id.seekingBar_progress)
        // 33 % of 60 000 ms is 19 800 ms, cut to the whole second 19 000; the bar then shows 19
        // 000 * 100 / 60 000 = 31.
        bar.progress = 33
        activity.seekBarListener.onStopTrackingTouch(bar)
        idle(1)
        assertEquals(19_000, service.mediaPlayer.currentPosition)
        assertEquals("00:19", text(R.id.current_time))
        assertEquals("01:00", text(R.id.total_time))
        assertEquals(31, bar.progress)
    }

    @Test
    fun aFinishedTrackPlaysTheNextItem() {
        // Forest Birds ends after 60 s, then Summer Rain follows.
        tap("Forest Birds")
        idle(60)
        val sent = shadowOf(activity.application).broadcastIntents.map { it.getStringExtra("action") }
        assertTrue(sent.contains("PLAYER_ACTION_TRACK_FINISHED"))
        assertPlays(audio("summer-rain"), "Summer Rain")
    }

    @Test
    fun mediaButtonsReachTheSessionAndTheActivity() {
        tap("Calm River")
        // Set after the tap, once the service has its session.
        SessionRouting.session = service.mSession.mediaSession
        fun press(key: Int) {
            // Reaches the session through SessionRouting.
            service.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)), 0, 1)
            idle()
        }
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertEquals(State.PAUSED, player.state)
        assertEquals(R.drawable.media_play, drawn(R.id.button_play))
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(State.STARTED, player.state)
        assertEquals(R.drawable.media_pause, drawn(R.id.button_play))
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertPlays(audio("forest-birds"), "Forest Birds")
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertPlays(audio("calm-river"), "Calm River")
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(State.STOPPED, player.state)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(R.drawable.media_play, drawn(R.id.button_play))
    }

    @Test
    fun aPlayerErrorResetsSoTheNextPlayPreparesAgain() {
        // The player errors 5 s in; idle(6) passes that point.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60_000, 0).apply { scheduleErrorAtOffset(5_000, 1, 0) } }
        tap("Calm River")
        idle(6)
        assertEquals(State.IDLE, player.state)
        activity.playBtn(null)
        assertPlays(audio("calm-river"), "Calm River")
        // setDataSource for this URL throws, so the player stays IDLE.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio("forest-birds")), IOException("unreadable"))
        tap("Forest Birds")
        assertEquals(State.IDLE, player.state)
    }

    /** An ad entry as insertAdsInListItems puts it in the list. */
    class Ad : NativeAd() {
        override fun getHeadline() = ""
        override fun getBody() = ""
        override fun getCallToAction() = ""
        override fun getIcon(): Image? = null
        override fun getMediaContent(): MediaContent? = null
        override fun getPrice(): String? = null
        override fun getStore(): String? = null
        override fun getStarRating(): Double? = null
        override fun getAdvertiser(): String? = null
        override fun destroy() {}
    }
}
