package app.news.feed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity launched in Robolectric, its host here, with the sample feed served at
 * rss_url; prints what the screen shows. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Starts the server and waits until rows are bound, so rows() has rows.
        val activity = launchWithFeed()
        println("Toolbar: ${activity.supportActionBar?.title}")
        activity.rows().forEach { println("Row: $it") }
    }
}
