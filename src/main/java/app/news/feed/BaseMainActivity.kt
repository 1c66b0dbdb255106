/*
 * Runs the feed screen: a RecyclerView of feed articles with interleaved native ads, a player
 * panel driven by a bound PlayerService, favorites, downloads, search and a sleep timer, while
 * setupAds and openPremiumPurchase are left to subclasses. onCreate reads preferences, binds the
 * service and observes ChannelViewModel.feedData, which is fed from the cached RSS file and a
 * fresh download; each feed result or search query builds a new ArticleAdapter over a filtered
 * list. The selection lives in pressedItemPosition and currentArticle. nextBtn and previousBtn
 * step through adapter.articles with getNextPosition and getPreviousPosition, which skip ads and
 * locked items and report the list edge through reachedListEnd. Player broadcasts call the same
 * button methods, so on-screen buttons and service events share one path.
 */
package app.news.feed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.codemybrainsout.ratingdialog.RatingDialog
import com.deadline.DeadlineChecker
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.downloader.Progress
import com.google.android.gms.ads.nativead.NativeAd
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import app.rss.model.Article
import com.prof.rssparser.sample.kotlin.PlayerService
import com.relax.d2021y.riversoundsforsleep.R
import com.squareup.picasso.Picasso
import java.io.File
import java.util.LinkedHashSet

/**
 * Acts as its own drawer item listener and search query listener; onCreate and onCreateOptionsMenu
 * register it.
 */
abstract class BaseMainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
        SearchView.OnQueryTextListener {

 /**
  * Returns the next index that holds a playable Article, recursing past NativeAd and locked
  * entries, and sets reachedListEnd as a side effect. From the last index, or from -1, the result
  * is the last index with reachedListEnd true, even when that entry is an ad or locked. Example on
  * [A0, Ad1, A2]: from 0 the step lands on the ad at 1, so it recurses and returns 2. On an empty
  * list it returns -1.
  */
 fun getNextPosition(position: Int) : Int {
    var newPosition = 0
    if (position >= 0 && position < adapter.articles.size-1) {
        newPosition = position + 1
        reachedListEnd = false
    } else {
        newPosition = adapter.articles.size-1
        reachedListEnd = true
    }
    Log.d(TAG, "getNextPosition nextPosition=$newPosition")

    if (!reachedListEnd && (adapter.articles[newPosition] is NativeAd || isPremiumArticle(adapter.articles[newPosition] as Article))) {
        newPosition = getNextPosition(newPosition)
    }
    return newPosition
}

 /**
  * Mirror of getNextPosition, moving toward index 0. From 0, from -1 or from past the end, it
  * returns 0 with reachedListEnd true. Example on [A0, Ad1, A2, A3]: from 3 it returns 2; from 2
  * it lands on the ad at 1 and recurses to 0. If index 0 is itself an ad, the recursion ends there
  * with reachedListEnd true, and the callers keep the playing position.
  */
 fun getPreviousPosition(position: Int) : Int {
    var newPosition = 0
    if (position > 0  && position <= adapter.articles.size-1) {
        newPosition = position - 1
        reachedListEnd = false
        Log.d(TAG, "getPreviousPosition position=$position and nextPosition=$newPosition")
        if (adapter.articles[newPosition] is NativeAd || isPremiumArticle(adapter.articles[newPosition] as Article)) {
            newPosition = getPreviousPosition(newPosition)
        }
    } else {
        reachedListEnd = true
    }
    return newPosition
}

 /**
  * Inserts the loaded native ads into the current adapter's list in place, cycling through them,
  * for non-premium users only. Example with native_ads_first 3, native_ads_offset 5, 12 articles
  * and ads [X, Y]: X goes to 3 (13 items), Y goes to 8 (14 items), and 13 fails the bound, so the
  * ads sit at 3 and 8. Each insert also lengthens the list by one, so the offset must be at least
  * 2 for the loop to end.
  */
 fun insertAdsInListItems() {
    if (!::adapter.isInitialized) return
    Log.d(TAG, "insertAdsInListItems b mainActivity.adapter.articles = ${adapter.articles.size}")
     if (adsController.mNativeAds.size > 0 && !isPremiumUser()) {
         val offset = resources.getInteger(R.integer.native_ads_offset)
         var index = resources.getInteger(R.integer.native_ads_first)
         var nextAdNumber = 0
         // The loaded ads are reused from the start until the end of the list is reached
         while (index < adapter.articles.size - 1) {
             val ad = adsController.mNativeAds[nextAdNumber]
             adapter.articles.add(index, ad)
             index += offset
             nextAdNumber++
             if (nextAdNumber >= adsController.mNativeAds.size) nextAdNumber = 0
         }
         // Every position after an insert has shifted, so the whole list is reported as changed.
         adapter.notifyDataSetChanged()
         Log.d(TAG, "insertAdsInListItems a mainActivity.adapter.articles = ${adapter.articles.size}")
     }
}

 /**
  * An article is locked when its description contains R.string.premium_tag, ignoring case, and the
  * user is not premium. A null description is never locked, and premium users see nothing locked.
  */
 fun isPremiumArticle(article: Article): Boolean {
     val category = article.description
     if (category != null && category.contains(getString(R.string.premium_tag), ignoreCase = true) && !isPremiumUser()) {
         return true
     }
     return false
}

 /**
  * For an Article entry, this stops any current playback. Then, unless the selection is flagged as
  * locked, it makes the entry currentArticle and starts it through the service; item.title must be
  * non-null. An ad entry starts nothing but still refreshes the list and scrolls.
  */
 fun playArticleAt(position: Int) {
     Log.d(TAG, "playNextPrevious isPressedArticleLocked=$isPressedArticleLocked")
     logPositions()

     val item = adapter.articles[position]
     if (item is Article) {
         playerService.stopMediaPlayer()

         if (!isPressedArticleLocked) {
             currentArticle = item
             // The file name falls back from guid to title to "undefined". The same key is used for
             // favorites, downloads and the bundled text assets.
             val fileName = item.guid ?: (item.title ?: "undefined")

             playerService.currentTitle = item.title!!
             playerService.playCommand(item, dirPath, isRepeatOn)

             findViewById<TextView>(R.id.track_title).text = item.title!!

             // The player cover is decoded at up to 1500 px, larger than the 300 px used in list
             // rows.
             Picasso.get().load(item.image).placeholder(R.drawable.placeholder).resize(1500, 1500).into(findViewById<ImageView>(R.id.task_image))

             findViewById<ImageButton>(R.id.button_play).background = resources.getDrawable(R.drawable.media_pause, null)
             updateFavoriteAndDownloadButtons()

             Log.d(TAG, "isTextMode = $isTextMode")
             // In text mode, the new item's bundled HTML is shown when text/<key>.html exists.
             // Otherwise text mode ends and the cover image returns, since there is no text to
             // show.
             if (isTextMode) {
                 val textList = assets.list("text")!!
                 if (textList.contains("$fileName.html")) {
                     findViewById<WebView>(R.id.webview_id).loadUrl("file:///android_asset/text/$fileName.html")
                 } else {
                     findViewById<ImageView>(R.id.task_image).visibility = View.VISIBLE
                     findViewById<WebView>(R.id.webview_id).visibility = View.GONE
                     isTextMode = false
                 }
             }
         }

         updateProgressVisibility()
         // Cleared after each play; nextBtn and previousBtn set it back to true.
         adapter.enabled = false
     }

     adapter.notifyDataSetChanged()
     val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
     // Scrolls to pressedItemPosition, not to position; callers set it to the played index first.
     recyclerView.scrollToPosition(pressedItemPosition)
}

 /**
  * Only a change of the stored flag triggers the rate dialog and ad removal, so repeating the same
  * status does nothing visible. The rate dialog gets 0, which labels its button cancel and counts
  * no session. The flag is written in every case.
  */
 fun savePremiumStatus(key: String, value: Boolean) {
    Log.d(TAG, "savePremiumStatus")
    if (value != preferences.getBoolean(key, false)) {
        showRateDialog(0)
        if (::adapter.isInitialized) {
            adapter.removeNativeAds()
            adapter.notifyDataSetChanged()
        }
        adsController.adContainer?.visibility = View.GONE
    }
    preferences.edit().putBoolean(key, value).apply()
}

 /**
  * The seek bar replaces the buffering spinner once the service reports prepared or the list edge
  * was reached. With no bound service, nothing changes.
  */
 fun updateProgressVisibility() {
     if (isServiceBound) {
         if (playerService.isPrepared || reachedListEnd) {
             findViewById<SeekBar>(R.id.seekingBar_progress).visibility = View.VISIBLE
             findViewById<ProgressBar>(R.id.progress_buffering).visibility = View.INVISIBLE
         } else {
             findViewById<SeekBar>(R.id.seekingBar_progress).visibility = View.INVISIBLE
             findViewById<ProgressBar>(R.id.progress_buffering).visibility = View.VISIBLE
         }
     }
}

 /**
  * After confirmation, deletes the local copy for currentArticle, resets the player's download
  * button and rebinds the list so the row icon follows.
  */
 fun showDeleteDialog() {
     val item = currentArticle
     val fileName = item.guid ?: (item.title ?: "undefined")
     MaterialDialog(this).show {
         title(R.string.delete_dialog_title)
         message(R.string.delete_dialog_message)
         positiveButton(android.R.string.ok) {
             File(dirPath, localFileName(fileName)).delete()
             this@BaseMainActivity.findViewById<ImageButton>(R.id.button_download).background = getDrawable(R.drawable.media_download_alpha)
             adapter.notifyDataSetChanged()
         }
         negativeButton { }
     }
}

 /**
  * isArticleListShown is set false here and set true when a row opens the player; onBackPressed
  * calls this method while it is true.
  */
 fun showArticleList() {
     if (::adapter.isInitialized) {
         adapter.notifyDataSetChanged()
     }
     findViewById<RelativeLayout>(R.id.task_holder).visibility = View.INVISIBLE
     findViewById<LinearLayout>(R.id.player_holder).visibility = View.INVISIBLE
     findViewById<RecyclerView>(R.id.recycler_view).setVisibility(View.VISIBLE)
     isArticleListShown = false

     // The ad holder goes back to wrap_content height, and requestLayout applies the new params.
     val holder = findViewById<RelativeLayout>(R.id.ad_holder)
     holder.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
     findViewById<RelativeLayout>(R.id.ad_holder).requestLayout()
}

 /**
  * Shown only when R.string.storeName equals "google". A positive rateCount is passed to session()
  * and gives the positive button the later text; 0 labels it cancel and calls no session().
  * onCreate passes 4 and savePremiumStatus passes 0.
  */
 fun showRateDialog(rateCount: Int) {
    if (getString(R.string.storeName) == "google") {
        val rateBuilder = RatingDialog.Builder(this).apply {
            threshold(4f)
            title(getString(R.string.new_rate_title))
            formTitle(getString(R.string.new_rate_form_title))
            formHint(getString(R.string.new_rate_form_hint))
            formCancelText(getString(android.R.string.cancel))
            formSubmitText(getString(android.R.string.ok))
            negativeButtonText(getString(R.string.new_rate_button_never))
            ratingBarColor(R.color.gold)
            ratingBarBackgroundColor(R.color.grey_400)
            // Text from the feedback form goes out through a chooser as a mailto: intent to
            // R.string.new_rate_email_address, with the app name in the subject.
            onRatingBarFormSumbit { message ->
                val sendIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:" + getString(R.string.new_rate_email_address))
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.new_rate_email_subject) + " - " + getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, message)
                }
                startActivity(Intent.createChooser(sendIntent, getString(R.string.new_rate_email_chooser)));
            }
            positiveButtonText(if (rateCount > 0) {
                session(rateCount)
                getString(R.string.new_rate_button_later)
            } else {
                getString(android.R.string.cancel)
            })
        }
        RatingDialog(this, rateBuilder).show()
    }
}

 /**
  * Sets the player's favorite, download and text buttons from currentArticle's key, so
  * currentArticle must already be set. The text button shows only when text/<key>.html is among
  * the bundled assets.
  */
 fun updateFavoriteAndDownloadButtons() {
     val article = currentArticle
     val fileName = article.guid ?: (article.title ?: "undefined")
     if (favorites.contains(fileName)) {
         findViewById<ImageButton>(R.id.button_favorite).background = getDrawable(R.drawable.media_favorite_fill)
     } else {
         findViewById<ImageButton>(R.id.button_favorite).background = getDrawable(R.drawable.media_favorite)
     }

     if (isFileDownloaded(dirPath, fileName)) {
         findViewById<ImageButton>(R.id.button_download).background = getDrawable(R.drawable.media_tick)
     } else {
         findViewById<ImageButton>(R.id.button_download).background = getDrawable(R.drawable.media_download_alpha)
     }

     val textList = assets.list("text")!!
     findViewById<ImageButton>(R.id.button_text).visibility = if (textList.contains("$fileName.html")) View.VISIBLE else View.GONE
}

 /**
  * Player-panel counterpart of FavoriteClickListener: it toggles currentArticle's key, saves the
  * set and rebinds every row so the hearts in the list match.
  */
 fun addRemoveFavorites(view: View?) {
     Log.d(TAG, "addRemoveFavorites")
     val item = currentArticle
     val fileName = item.guid ?: (item.title ?: "undefined")
     if (favorites.contains(fileName)) {
         Toast.makeText(this, "File was removed from Favorites", Toast.LENGTH_SHORT).show()
         favorites.remove(fileName)
         findViewById<ImageButton>(R.id.button_favorite).background = getDrawable(R.drawable.media_favorite)
     } else {
         Toast.makeText(this, "File was added to Favorites", Toast.LENGTH_SHORT).show()
         favorites.add(fileName)
         findViewById<ImageButton>(R.id.button_favorite).background = getDrawable(R.drawable.media_favorite_fill)
     }
     preferences.edit().putStringSet("FAVORITES_SET", favorites).apply()
     adapter.notifyDataSetChanged()
}

 /**
  * Reads the cached feed fully on the calling thread and hands the text to ChannelViewModel, which
  * parses it in a coroutine and posts to feedData. rssLoaded is set before parsing finishes, and
  * it stays set even if parsing fails.
  */
 fun loadRssFile() {
    val path = File(dirPath, rssFileName)
    Log.d(TAG, "file_url = $path")
    viewModel.loadFile(path.readText())
    rssLoaded = true
}

/**
 * Category items become search queries. The drawer_app2 and drawer_app4 strings are matched
 * exactly in onQueryTextChange to show favorites and downloads, and the empty query shows
 * everything.
 */
override fun onNavigationItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
        R.id.nav_app1 -> setSearchQuery("")
        R.id.nav_app2 -> setSearchQuery(getString(R.string.drawer_app2))
        R.id.nav_app3 -> setSearchQuery(getString(R.string.premium_tag))
        R.id.nav_app4 -> setSearchQuery(getString(R.string.drawer_app4))
        R.id.nav_app5 -> setSearchQuery(getString(R.string.nav5_tag))
        R.id.nav_app6 -> setSearchQuery(getString(R.string.nav6_tag))
        R.id.nav_app7 -> setSearchQuery(getString(R.string.nav7_tag))
        R.id.nav_remove_ads -> openPremiumPurchase()
        // Shares R.string.share_text followed by the store link with the package name appended.
        R.id.nav_share -> {
            val appPackageName = packageName
            val link = getString(R.string.share_text) + " \n\n" + getString(R.string.http_app_link) + appPackageName
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_text)))
        }
        // The rate link defaults to market_rate_link and switches to a store-specific prefix for
        // three other storeName values; the package name is appended in every case.
        R.id.nav_rate -> {
            val storeName = getString(R.string.storeName)
            val appPackageName = packageName
            val viewIntent = Intent(Intent.ACTION_VIEW)
            var link = getString(R.string.market_rate_link) + appPackageName
            if (storeName == "huawei") {
                link = getString(R.string.market_rate_link_huawei) + appPackageName
            } else if (storeName == "amazon") {
                link = getString(R.string.market_rate_link_amazon) + appPackageName
            } else if (storeName == "samsung") {
                link = getString(R.string.market_rate_link_samsung) + appPackageName
            }
            viewIntent.data = Uri.parse(link)
            startActivity(viewIntent)
        }
        R.id.nav_all_apps -> {
            val allAppsLink = getString(R.string.market_all_apps_link)
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse(allAppsLink)
            startActivity(viewIntent)
        }
        R.id.nav_privacy -> {
            val privacyLink = getString(R.string.privacy_link)
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse(privacyLink)
            startActivity(viewIntent)
        }
    }

    // Every item, including those that open another app, closes the drawer and reports the
    // selection as handled.
    val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
    drawer.closeDrawer(GravityCompat.START)
    return true
}

 /**
  * Acts as a toggle: an existing local file prompts for deletion, otherwise the article's audio url is
  * downloaded. Nothing happens when there is no url.
  */
 fun downloadDeleteFile(v: View) {
     Log.d(TAG, "downloadDeleteFile")
     val item = currentArticle
     val fileName = item.guid ?: (item.title ?: "undefined")
     if (isFileDownloaded(dirPath, fileName)) {
         showDeleteDialog()
     } else {
         val url = currentArticle.audio
         if (url != null) {
             val request = PRDownloader.download(url, dirPath, localFileName(fileName))
             val download = request.build()
             // While the download runs, a progress bar replaces the player's download button;
             // onDownloadComplete swaps them back and shows the tick.
             download.setOnStartOrResumeListener {
                 findViewById<ProgressBar>(R.id.button_progressbar).visibility = View.VISIBLE
                 findViewById<ImageButton>(R.id.button_download).visibility = View.GONE
             }
             // Pause and progress events are accepted but ignored through the shared no-op
             // callbacks.
             download.setOnPauseListener(PauseCallback)
             download.setOnProgressListener(NoOpCallback)
             download.start(object : OnDownloadListener {
                 override fun onDownloadComplete() {
                     Log.d(TAG, "onDownloadComplete fileName = $fileName")
                     findViewById<ProgressBar>(R.id.button_progressbar).visibility = View.GONE
                     findViewById<ImageButton>(R.id.button_download).background = getDrawable(R.drawable.media_tick)
                     findViewById<ImageButton>(R.id.button_download).visibility = View.VISIBLE
                     // Rebinds the list so the row's download icon also shows the tick.
                     adapter.notifyDataSetChanged()
                 }

                 override fun onError(error: Error) {}
             })
         }
     }
}

/**
 * Registers an observer on feedData and rebuilds the adapter from the latest feed result. When the
 * feed already has a value and the activity is started, LiveData runs the observer during
 * observe(), so insertAdsInListItems below works on the newly built adapter's list.
 */
override fun onQueryTextChange(newText: String?): Boolean {
    Log.d(TAG, "newText = $newText")
    viewModel.feedData.observe(this, { result ->
        if (result != null) {
            var articleList = result.articles as MutableList<Any>
            // With an empty mainFilter, the adapter from onCreate wraps result.articles itself,
            // and insertAdsInListItems inserts into the adapter's list. Ads from an earlier pass
            // can therefore be in this list; stripping them keeps them out of the filters and out
            // of a second round of insertion.
            articleList.removeAll { it is NativeAd }
            val filter = getString(R.string.mainFilter)
            // A non-empty mainFilter restricts the list to Articles whose category contains it. description
            // is asserted non-null for every Article here.
            if (!filter.isEmpty()) {
                // filter returns a new list, so with a filter set the adapter no longer shares
                // result.articles.
                articleList = result.articles.filter { it is Article && it.description!!.contains(filter, true) } as MutableList<Any>
            }

            // Branches on the query: empty shows all entries, the drawer_app4 string shows entries
            // whose key is downloaded, the drawer_app2 string shows favorites, and any other text
            // matches description or title, ignoring case. No ad passes any of these lists.
            adapter = if (TextUtils.isEmpty(newText)) {
                ArticleAdapter(articleList, this)
            } else if (newText.equals(getString(R.string.drawer_app4))) {
                val downloaded = articleList.filter { article ->
                    if (article is Article) {
                        val fileName = article.guid ?: (article.title ?: "undefined")
                        isFileDownloaded(dirPath, fileName)
                    } else {
                        false
                    }
                } as MutableList<Any>
                ArticleAdapter(downloaded, this)
            } else if (newText.equals(getString(R.string.drawer_app2))) {
                val favoritItems = articleList.filter { article ->
                    if (article is Article) {
                        val fileName = article.guid ?: (article.title ?: "undefined")
                        favorites.contains(fileName)
                    } else {
                        false
                    }
                } as MutableList<Any>
                ArticleAdapter(favoritItems, this)
            } else {
                val searched = articleList.filter { article ->
                    if (article is Article) {
                        val category = article.description ?: ""
                        // title is asserted non-null for every Article that reaches this branch.
                        category.contains(newText!!, ignoreCase = true) || article.title!!.contains(newText, ignoreCase = true)
                    } else {
                        false
                    }
                } as MutableList<Any>
                ArticleAdapter(searched, this)
            }
            // Indices from the old list do not apply to the new one, so the selection is cleared.
            pressedItemPosition = -1
            findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            adapter.notifyDataSetChanged()
            // Any query change returns from the player panel to the list.
            showArticleList()
        }
    })
    logPositions()
    // Ads go into whichever adapter is current at this point.
    insertAdsInListItems()
    return true
}

 /**
  * Needs a selected item. On reaching the end, the forward button is hidden and the last index is
  * stored without starting playback.
  * When the last entry is locked or an ad, the index stored is the playing item's.
  */
 fun nextBtn(view: View?) {
    // paused is cleared before the move, so the newly selected row's VU meter is visible when the
    // list rebinds.
    adapter.enabled = true
    playerService.paused = false
    if (pressedItemPosition != -1) {
        val playingPosition = pressedItemPosition
        val newPosition = getNextPosition(pressedItemPosition)
        pressedItemPosition= newPosition
        if (reachedListEnd) {
            pressedItemPosition = playingPosition
            findViewById<ImageButton>(R.id.button_forward).visibility = View.INVISIBLE
        } else {
            // previousPressedItemPosition follows each successful move.
            previousPressedItemPosition = newPosition
            Log.d(TAG, "nextBtn newPosition=${pressedItemPosition}")
            playArticleAt(pressedItemPosition)
            // After a forward move there is an earlier entry again, so the backward button
            // returns.
            findViewById<ImageButton>(R.id.button_backward).visibility = View.VISIBLE
        }
    }
}

/**
 * Back first closes the drawer, then leaves text mode, then returns from the player to the list,
 * and only after that leaves the activity.
 */
override fun onBackPressed() {
    val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
    if (drawer.isDrawerOpen(GravityCompat.START)) {
        drawer.closeDrawer(GravityCompat.START)
    } else if (isTextMode) {
        isTextMode = false
        findViewById<ImageView>(R.id.task_image).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webview_id).visibility = View.GONE
    } else if (isArticleListShown) {
        showArticleList()
    } else {
        super.onBackPressed()
    }
}

/**
 * Order matters here: preferences and dirPath are set before anything reads favorites or the
 * download folder, and PRDownloader is initialized before the feed download below. The adapter
 * exists only once feedData delivers a result.
 */
override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme_NoActionBar)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    preferences = PreferenceManager.getDefaultSharedPreferences(this)
    // The premium flags are read once here, and isPremiumUser uses these fields.
    hasPremiumForever = preferences.getBoolean(premiumForeverKey, false)
    hasPremiumSubscription = preferences.getBoolean(premiumSubscriptionKey, false)
    favorites = preferences.getStringSet("FAVORITES_SET", LinkedHashSet<String>()) as MutableSet<String>
    // A copy: the preferences' own set must not change in place, or the next save is not written.
    favorites = LinkedHashSet(favorites)
    dirPath = getDirPath(this)

    // The 20000 ms read and connect timeouts apply to PRDownloader downloads started after this
    // call, including the row downloads in ArticleAdapter.
    PRDownloader.initialize(applicationContext, PRDownloaderConfig.newBuilder().setReadTimeout(20000).setConnectTimeout(20000)
            .setUserAgent("PRDownloader").build())
    setupAds()
    // Posted on a Handler created on the main thread, so DelayedAdsRunnable runs there 500 ms
    // later.
    Handler().postDelayed(DelayedAdsRunnable(adsController), 500L)
    val startIntent = Intent(this, PlayerService::class.java)
    // playerService is assigned only in onServiceConnected, which comes later. Anything that reads
    // it, such as playBtn or the row highlight, needs the connection to have completed.
    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE)

    // Prebuilt dialog for a running sleep timer. Its negative button cancels the timer and nulls
    // sleepTimer, so the next showTimerDialog offers the duration list again.
    timerDialog = MaterialDialog(this).apply {
        title(R.string.timer_dialog_title)
        customView(R.layout.dialog_countdown)
        negativeButton(R.string.timer_dialog_negative) {
            sleepTimer?.cancel()
            this@BaseMainActivity.findViewById<ImageButton>(R.id.button_timer).background = getDrawable(R.drawable.media_timer)
            sleepTimer = null
        }
    }

    findViewById<RecyclerView>(R.id.recycler_view).run {
        layoutManager = LinearLayoutManager(this@BaseMainActivity, LinearLayoutManager.VERTICAL, false)
    }
    findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = DefaultItemAnimator()
    // setHasFixedSize tells RecyclerView that adapter changes do not alter the RecyclerView's own
    // size.
    findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
    findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    setSupportActionBar(findViewById(R.id.toolbar))
    val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
    val toggle = ActionBarDrawerToggle(
            this, drawer, findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close
    )

    drawer.addDrawerListener(toggle)
    toggle.syncState()
    findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
    // Each feed result replaces the adapter; with no mainFilter, the adapter wraps result.articles
    // itself. No ads are inserted on this path.
    viewModel.feedData.observe(this, { result ->
        if (result != null) {
            val filter = getString(R.string.mainFilter)
            adapter = if (filter.isNotEmpty()) {
                val articleList = result.articles.filter { x -> x is Article && x.description!!.contains(filter, true) }
                ArticleAdapter(articleList as MutableList<Any>, this)
            } else {
                ArticleAdapter(result.articles as MutableList<Any>, this)
            }
            findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            adapter.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    })

    viewModel.errorMessage.observe(this, {
        if (it != null) {
            Snackbar.make(findViewById<RelativeLayout>(R.id.root_layout), it, Snackbar.LENGTH_LONG).show()
            // Cleared after display, so the same message is not shown again when an observer
            // receives the stored value anew.
            viewModel.errorMessage.value = null
        }
    })

    // The same bool both hides the seek bar and repeat button and starts with repeat on, so builds
    // without those controls begin with repeat switched on.
    isRepeatOn = resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)
    if (resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)) {
        findViewById<RelativeLayout>(R.id.seek_holder).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.button_repeat).visibility = View.GONE
    } else {
        findViewById<RelativeLayout>(R.id.seek_holder).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.button_repeat).visibility = View.VISIBLE
    }

    findViewById<SeekBar>(R.id.seekingBar_progress).setOnSeekBarChangeListener(seekBarListener)
    progressRunnable = ProgressUpdater(this)
    // progressRunnable is first posted one second after start.
    handler.postDelayed(progressRunnable!!, 1000L)
    // Receives the player's action broadcasts for playerActionReceiver; onDestroy unregisters it.
    val filter = IntentFilter("com.rss.player.PLAYER_ACTION_INFORMATION")
    filter.priority = 5
    registerReceiver(playerActionReceiver, filter)

    showRateDialog(4)

    // The cached feed is shown first. The download below rewrites the cached file, but it is
    // parsed only when no cached copy was loaded, so otherwise a refreshed feed appears on the
    // next launch.
    if (isFileDownloaded(dirPath, rssFileName)) {
        loadRssFile()
    }

    if (isOnline()) {
        val source = getString(R.string.rss_url)
        val download = PRDownloader.download(source, dirPath, rssFileName)
        download.build().start(object : OnDownloadListener {
            override fun onDownloadComplete() {
                Log.d(TAG, "onDownloadComplete: rss file cached")
                if (!rssLoaded) {
                    loadRssFile()
                }
            }

            override fun onError(error: Error) {}
        })
    } else {
        // Offline with no cache there is nothing to show, so a non-cancellable dialog closes the
        // activity.
        if (!isFileDownloaded(dirPath, rssFileName)) {
            AlertDialog.Builder(this).apply {
                setMessage(R.string.alert_message)
                setTitle(R.string.alert_title)
                setCancelable(false)
                setPositiveButton(R.string.alert_positive) { dialog, which ->
                    finish()
                }
            }.show()
        }
        Log.d(TAG, "no Inernet")
    }
    showOfflineMessage()
    showArticleList()

    val navigationView = findViewById<NavigationView>(R.id.nav_view)
    val navMenu = navigationView.menu
    // The all-apps and privacy drawer entries show only for the "google" store value.
    if (getString(R.string.storeName) != "google") {
        navMenu.findItem(R.id.nav_all_apps).isVisible = false
        navMenu.findItem(R.id.nav_privacy).isVisible = false
    }
    if (isPremiumUser()) { navMenu.findItem(R.id.nav_remove_ads).isVisible = false }
}

 /**
  * Unlike nextBtn, this runs whenever the list is non-empty. With no selection,
  * getPreviousPosition(-1) returns 0 with reachedListEnd set, so index 0 is selected and nothing
  * starts playing.
  */
 fun previousBtn(view: View?) {
    adapter.enabled = true
    playerService.paused = false
    if (adapter.articles.size > 0) {
        val playingPosition = pressedItemPosition
        val newPosition = getPreviousPosition(pressedItemPosition)
        pressedItemPosition = newPosition
        if (reachedListEnd) {
            // As in nextBtn; with no selection the first index is taken.
            if (playingPosition != -1) pressedItemPosition = playingPosition
            findViewById<ImageButton>(R.id.button_backward).visibility = View.INVISIBLE
        } else {
            previousPressedItemPosition = newPosition
            Log.d(TAG, "previousBtn newPosition=${pressedItemPosition}")
            playArticleAt(pressedItemPosition)
            // After a backward move there is a later entry again, so the forward button returns.
            findViewById<ImageButton>(R.id.button_forward).visibility = View.VISIBLE
        }
    }
}

 /**
  * The service's looping flag covers tracks started later, and a prepared MediaPlayer is switched
  * at once so the current track follows too.
  */
 fun setRepeatOn(v: View) {
    Log.d(TAG, "setRepeatOn")
    if (isRepeatOn) {
        isRepeatOn = false
        findViewById<ImageButton>(R.id.button_repeat).background = getDrawable(R.drawable.media_repeat)
    } else {
        isRepeatOn = true
        findViewById<ImageButton>(R.id.button_repeat).background = getDrawable(R.drawable.media_repeat_on)
    }
    playerService.looping = isRepeatOn
    if (playerService.isPrepared) {
        playerService.mediaPlayer.isLooping = isRepeatOn
    }
}

 /**
  * Toggles between the cover image and currentArticle's bundled HTML. The text button that calls
  * this is visible only when text/<key>.html exists, as set by updateFavoriteAndDownloadButtons.
  */
 fun showText(view: View?) {
    if (isTextMode) {
        isTextMode = false
        findViewById<ImageView>(R.id.task_image).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webview_id).visibility = View.GONE
    } else {
        isTextMode = true
        findViewById<ImageView>(R.id.task_image).visibility = View.GONE
        findViewById<WebView>(R.id.webview_id).visibility = View.VISIBLE
        val item = currentArticle
        val fileName = item.guid ?: item.title ?: "undefined"
        findViewById<WebView>(R.id.webview_id).loadUrl("file:///android_asset/text/$fileName.html")
    }
}

 /**
  * With no timer running, a duration list is shown; with one running, the prebuilt timerDialog
  * lets the user cancel it. The timer button switches to its pressed icon in both cases.
  */
 fun showTimerDialog(view: View?) {
     val dialog: MaterialDialog
     if (sleepTimer == null) {
         dialog = MaterialDialog(this).apply {
             title(R.string.timer_dialog_title)
             listItemsSingleChoice(R.array.timer_dialog_array) { _, index, text ->
                 Log.d(TAG, "Selected item $text at index $index")
                 // Maps the list index to milliseconds: 0 is 5 minutes, 1 is 15, 2 is 30, 3 is 45
                 // and 4 is 60; any other index gives 0.
                 val milliseconds = when (index) {
                     0 -> 300000L
                     1 -> 900000L
                     2 -> 1800000L
                     3 -> 2700000L
                     4 -> 3600000L
                     else -> 0L
                 }
                 sleepTimer = SleepTimer(this@BaseMainActivity, milliseconds, 1000L)
                 sleepTimer?.start()
             }
         }
     } else {
         dialog = timerDialog
     }
     dialog.show()
     findViewById<ImageButton>(R.id.button_timer).background = getDrawable(R.drawable.media_timer_pressed)
}

 /**
  * setQuery changes the text, which reaches onQueryTextChange, and submit true also calls
  * onQueryTextSubmit. An empty query iconifies the search view, and the soft keyboard is hidden
  * from whichever view has focus. searchView exists only after onCreateOptionsMenu.
  */
 fun setSearchQuery(query: String) {
    searchView.setQuery(query, true)
    searchView.isIconified = query.isEmpty()
    currentFocus?.let { view ->
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

 /**
  * Online means an active network that reports itself connected; having no active network counts
  * as offline.
  */
 fun isOnline(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    return netInfo != null && netInfo.isConnected
}

 /**
  * Premium comes from either stored flag, or holds while DeadlineChecker.isBeforeDeadline returns
  * true for R.string.deadline.
  */
 fun isPremiumUser(): Boolean {
    return hasPremiumForever || hasPremiumSubscription || DeadlineChecker.isBeforeDeadline(getString(R.string.deadline))
}

 fun logPositions() {
    Log.d(TAG, "nextBtn pressedItemPosition = $pressedItemPosition")
    Log.d(TAG, "nextBtn previousPressedItemPosition = $previousPressedItemPosition")
}

 /**
  * Zero-pads values below 10: 5 becomes "05", and 12 stays "12".
  */
 fun Long.formatTwoDigits(): String {
    return if (this >= 10) {
        this.toString()
    } else {
        "0$this"
    }
}

/**
 * Subclasses set up the ads and provide the purchase flow used by locked rows, the drawer and the
 * options menu.
 */
abstract fun setupAds()
abstract fun openPremiumPurchase()

/**
 * Returning false leaves submit handling to SearchView; the filtering happens in
 * onQueryTextChange.
 */
override fun onQueryTextSubmit(query: String?): Boolean {
    Log.d(TAG, "query = $query")
    return false
}

fun showOfflineMessage() {
    if (!isOnline()) {
        Snackbar.make(findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.snack_offline), Snackbar.LENGTH_LONG).show()
    }
}

/**
 * Called for play, pause and stop broadcasts, so the button follows playback changes made outside
 * the activity.
 */
fun updatePlayButton() {
    findViewById<ImageButton>(R.id.button_play).background =
        resources.getDrawable(if (playerService.isMediaPlayerPlaying()) R.drawable.media_pause else R.drawable.media_play, null)
}

/**
 * searchView is assigned here, so setSearchQuery works only after the menu has been created.
 */
override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_main, menu)
    val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
    searchView = menu.findItem(R.id.search).actionView as SearchView
    searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
    searchView.setOnQueryTextListener(this)
    return true
}

/**
 * Playback is stopped only while bound, since playerService may be unset otherwise. The receiver
 * registered in onCreate is removed.
 */
override fun onDestroy() {
    super.onDestroy()
    Log.d(TAG, "onDestroy")
    if (isServiceBound) {
        playerService.stopPlaybackAndForeground()
    }
    unbindService(serviceConnection)
    isServiceBound = false
    unregisterReceiver(playerActionReceiver)
}

override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_premium) {
        openPremiumPurchase()
    }
    return super.onOptionsItemSelected(item)
}

/**
 * The premium action is hidden for one storeName value, and the menu is shown in every case.
 */
override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    val premiumMenuItem = menu.findItem(R.id.action_premium)
    if (getString(R.string.storeName) == "huawei") {
        premiumMenuItem.isVisible = false
    }
    return true
}

 /**
  * Toggles playback: it pauses when playing, and otherwise plays currentArticle under the title
  * shown in the player. currentArticle must therefore have been set by playArticleAt first.
  */
 fun playBtn(view: View?) {
    Log.d(TAG, "playBtn")
    logPositions()
    if (playerService.isMediaPlayerPlaying()) {
        playerService.pausePlayback()
        findViewById<ImageButton>(R.id.button_play).background =
                resources.getDrawable(R.drawable.media_play, null)
    } else {
        playerService.currentTitle = findViewById<TextView>(R.id.track_title).text.toString()
        playerService.playCommand(currentArticle, dirPath, isRepeatOn)

        findViewById<ImageButton>(R.id.button_play).background =
                resources.getDrawable(R.drawable.media_pause, null)

        updateProgressVisibility()
    }
    // adsController.reset() runs on every press, whether it pauses or plays.
    adsController.reset();
}

/**
 * Activity-scoped ViewModel that viewModels() keeps across configuration changes.
 */
val viewModel: ChannelViewModel by viewModels()
var adsController = AdManager(this)
@JvmField
var handler = Handler()

@JvmField
val TAG = "ZDNPLX_MAIN"
val premiumForeverKey = "premiumForever"
val premiumSubscriptionKey = "premiumSubscription"
/**
 * -1 means no selection; otherwise this is an index into adapter.articles, ads included.
 */
var pressedItemPosition = -1
/**
 * Set together with pressedItemPosition on each successful move or row click.
 */
var previousPressedItemPosition = -1
/**
 * Replaced in onCreate by a copy of the stored set. Entries are article keys: the guid, else the
 * title, else "undefined".
 */
var favorites = mutableSetOf<String>()
/**
 * Set only in playArticleAt; playBtn and the player buttons that read it need a play first.
 */
lateinit var currentArticle: Article
lateinit var dirPath: String
var isArticleListShown = false
/**
 * Side result of getNextPosition and getPreviousPosition: true when the last step hit the list
 * edge.
 */
var reachedListEnd = false
/**
 * Name of the cached RSS file inside dirPath.
 */
val rssFileName = "en_rss"
/**
 * Set once a feed file has been handed to the parser; it keeps the post-download load from parsing
 * a second time.
 */
var rssLoaded = false

var isRepeatOn = false
var isTextMode = false
/**
 * Read by playArticleAt, where a true value stops it from starting playback.
 */
var isPressedArticleLocked = false

var hasPremiumForever = false
var hasPremiumSubscription = false

lateinit var preferences: SharedPreferences
lateinit var searchView: SearchView
lateinit var adapter: ArticleAdapter
lateinit var playerService: PlayerService
@JvmField
var isServiceBound = false
@JvmField
var progressRunnable: Runnable? = null
/**
 * null when no sleep timer is running; showTimerDialog chooses its dialog by this.
 */
var sleepTimer: CountDownTimer? = null
lateinit var timerDialog: MaterialDialog
var titleView: TextView? = null
@JvmField
var timerView: TextView? = null

/**
 * Binding is asynchronous: the service object arrives here after bindService. Disconnection only
 * clears the flag and leaves the last playerService in place.
 */
val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        val binder = service as PlayerService.LocalBinder
        playerService = binder.service
        isServiceBound = true
    }
    override fun onServiceDisconnected(arg0: ComponentName) {
        isServiceBound = false
    }
}

/**
 * Track end and next both advance like the forward button, previous goes back like the backward
 * button, and play-state changes only refresh the play button.
 */
val playerActionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.rss.player.PLAYER_ACTION_INFORMATION") {
            val action = intent.getStringExtra("action")
            Log.d(TAG, "playerActionReceiver action=$action")

            when (action) {
                "PLAYER_ACTION_TRACK_FINISHED", "PLAYER_ACTION_NEXT" -> {
                    nextBtn(null)
                }
                "PLAYER_ACTION_PREVIOUS" -> {
                    previousBtn(null)
                }
                "PLAYER_ACTION_PAUSE", "PLAYER_ACTION_PLAY", "PLAYER_ACTION_STOP" -> {
                    updatePlayButton()
                }
            }
        }
    }
}

val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
    // Seeks only when the user releases the thumb; changes made while dragging are ignored.
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (isServiceBound) {
            val duration = if (playerService.isPrepared) playerService.mediaPlayer.duration else 0
            // Progress is treated as a percent of the duration, rounded down to whole seconds.
            // Example: a duration of 185400 ms and progress 50 give 185 s times 0.5 = 92.5,
            // truncated to 92, so the seek goes to 92000 ms. An unprepared player is not seeked.
            val progress = (seekBar.progress.toDouble() / 100 * (duration / 1000)).toInt() * 1000
            if (playerService.isPrepared) playerService.mediaPlayer.seekTo(progress)
        }
    }
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
}
    object IgnoreResultHandler : (MaterialDialog) -> Unit {
        override fun invoke(result: MaterialDialog) {
        }
    }

    /**
     * Progress listener that ignores every update; downloadDeleteFile uses it.
     */
    object NoOpCallback : OnProgressListener {
        override fun onProgress(progress: Progress) {
        }
    }

    /**
     * Pause listener that ignores the event; downloadDeleteFile uses it.
     */
    object PauseCallback : OnPauseListener {
        override fun onPause() {
        }
    }

    /**
     * Supplies the activity's default ViewModel factory as a function object, the shape that
     * viewModels() takes for its factory producer.
     */
    class ActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    /**
     * Supplies the activity's ViewModelStore as a function object.
     */
    class ActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

}
