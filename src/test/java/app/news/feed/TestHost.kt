/*
 * Test helpers that start MainActivity under Robolectric against a local HTTP server and read its
 * list back as text. launchWithFeed joins the pieces. FeedServer.start resets the served feed and
 * the request log. launchMain wires the service binding, media and network state, then sets up the
 * activity. waitFor pumps the main looper until the feed is listed. FeedServer is a single object
 * holding one server per JVM, so all tests share it and its feed and requests fields, and each
 * start call resets them. list() lays the RecyclerView out, and rows() and row() read children
 * only through it.
 */
package app.news.feed

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prof.rssparser.sample.kotlin.PlayerService
import com.relax.d2021y.riversoundsforsleep.R
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * Serves the sample feed at rss_url (http://localhost:8089/rss.xml), with its audio and images,
 * on this machine.
 */
object FeedServer {
    /**
     * Read from the test classpath root; getResource gives null when feed/rss.xml is absent, so
     * the !! fails as soon as FeedServer is first used.
     */
    val sampleFeed: ByteArray = FeedServer::class.java.getResource("/feed/rss.xml")!!.readBytes()
    /**
     * Public and mutable so a test can serve other XML at /rss.xml; start puts the sample back.
     */
    var feed = sampleFeed
    val requests = mutableListOf<String>()
    private var server: HttpServer? = null

    fun start() {
        feed = sampleFeed
        requests.clear()
        // Only the first call binds port 8089; later calls keep the running server and only reset
        // the state above.
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
            // Daemon threads let the JVM exit after the tests without stopping the server.
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                // Handler threads add concurrently, so each add locks the list.
                synchronized(requests) { requests.add(path) }
                val body = when {
                    path == "/rss.xml" -> feed
                    path.startsWith("/audio/") -> "audio of $path".toByteArray()
                    path.startsWith("/image/") -> File("src/main/res/drawable-nodpi/placeholder.png").readBytes()
                    else -> null
                }
                if (body == null) {
                    // A length of -1 tells HttpServer that no response body follows.
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
    }
}

/**
 * Starts MainActivity as the host would: PlayerService bound through its real binder, MediaPlayer
 * sources that prepare, and the network on or off.
 */
fun launchMain(online: Boolean = true): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val intent = Intent(app, PlayerService::class.java)
    val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
    // Binding to PlayerService hands back the binder of the service instance created above.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), service.onBind(intent))
    // Every data source reports 60_000 ms of duration and 0 ms of preparation delay, so prepare
    // succeeds for any URL.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    if (!online) {
        // With no active network the activity sees itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until the condition holds; work on other threads arrives meanwhile. */
fun waitFor(condition: () -> Boolean) {
    // 400 polls with 25 ms sleeps give roughly 10 seconds before the test fails.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met in time")
}

/** Starts MainActivity online and waits until the feed is listed. */
fun launchWithFeed(): MainActivity {
    FeedServer.start()
    val activity = launchMain().get()
    waitFor { activity.rssLoaded && activity.list().childCount > 0 }
    return activity
}

/** The list, laid out so that its rows are bound. */
fun MainActivity.list(): RecyclerView {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // Measuring and laying out at a fixed 1080 by 5000 pixels makes the RecyclerView create and
    // bind rows, and the tall height lets many rows exist as children at once.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 5000)
    return list
}

/** Each visible row as "title [tags]". */
fun MainActivity.rows(): List<String> = list().let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.title) != null }.map {
        "${it.findViewById<TextView>(R.id.title).text} [${it.findViewById<TextView>(R.id.categories).text}]"
    }
}

/**
 * Throws NoSuchElementException when no child has exactly that title; children without a title
 * view are skipped through the safe call.
 */
fun MainActivity.row(title: String): ViewGroup = list().let { list ->
    (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
            .first { it.findViewById<TextView>(R.id.title)?.text == title }
}
