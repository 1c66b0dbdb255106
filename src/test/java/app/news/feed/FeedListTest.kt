package app.news.feed

import android.widget.TextView
import com.prof.rssparser.Parser
import com.relax.d2021y.riversoundsforsleep.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedListTest {
    private val sampleRows = listOf("Calm River [river, water]", "Night Rain [rain, premium]",
            "Forest Birds [forest, birds]", "Summer Rain [rain, thunder]")

    @Before
    fun serve() = FeedServer.start()

    @Test
    fun onlineStartDownloadsCachesAndListsTheFeed() {
        val activity = launchWithFeed()
        assertTrue(FeedServer.requests.contains("/rss.xml"))
        assertEquals(String(FeedServer.sampleFeed), File(getDirPath(activity), "en_rss").readText())
        assertEquals(sampleRows, activity.rows())
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
    }

    @Test
    fun offlineStartShowsTheCachedFeed() {
        // Seeds the cache so an offline start lists it without any request.
        File(getDirPath(RuntimeEnvironment.getApplication()), "en_rss").writeBytes(FeedServer.sampleFeed)
        val activity = launchMain(online = false).get()
        waitFor { activity.list().childCount > 0 }
        assertEquals(sampleRows, activity.rows())
        assertTrue(FeedServer.requests.isEmpty())
    }

    @Test
    fun viewModelFetchesAndParsesAFeed() {
        val viewModel = ChannelViewModel()
        // Port 8089 is the feed server; port 1 refuses the connection, so an error is posted.
        viewModel.fetchStringData(Parser(), "http://localhost:8089/rss.xml")
        waitFor { viewModel.feedData.value != null }
        val articles = viewModel.feedData.value!!.articles
        assertEquals(listOf("calm-river", "night-rain", "forest-birds", "summer-rain"), articles.map { it.guid })
        assertEquals("http://localhost:8089/audio/night-rain.mp3", articles[1].audio)
        assertEquals("http://localhost:8089/image/night-rain.png", articles[1].image)
        // Each sample item's description holds its tags.
        assertEquals("rain, premium", articles[1].description)
        assertEquals("Sample sounds", viewModel.feedData.value!!.title)
        viewModel.fetchStringData(Parser(), "http://localhost:1/rss.xml")
        waitFor { viewModel.errorMessage.value != null }
    }

    @Test
    fun aFeedThatFailsToParseReachesTheSnackbar() {
        // The title is never closed, so parsing fails.
        FeedServer.feed = "<rss><channel><item><title>Broken</item>".toByteArray()
        val activity = launchMain().get()
        var shown: TextView? = null
        waitFor {
            shown = activity.window.decorView.findViewById(com.google.android.material.R.id.snackbar_text)
            shown != null
        }
        assertTrue(shown!!.text.isNotEmpty())
        // The message reaches the snackbar, and errorMessage is expected to be null again
        // afterwards.
        assertEquals(null, activity.viewModel.errorMessage.value)
    }
}
