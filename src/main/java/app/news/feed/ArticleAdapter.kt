/*
 * Binds a mixed list of feed Article rows and NativeAd entries into a RecyclerView, choosing the
 * row layout by each element's runtime type. Each bind reads shared state from BaseMainActivity
 * (the favorites set, pressedItemPosition, playerService.paused and the premium check), so the
 * activity must call notifyDataSetChanged or notifyItemChanged after changing any of them. Article
 * rows get three click listeners: the row starts playback through the activity, the download icon
 * fetches or deletes the local audio copy, and the heart toggles the persisted favorites. The list
 * itself is shared with the activity, which inserts ads into it in place and may replace the whole
 * adapter with one built over a new list.
 */
package app.news.feed

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import app.rss.model.Article
import com.relax.d2021y.riversoundsforsleep.R
import com.squareup.picasso.Picasso
import com.afollestad.materialdialogs.MaterialDialog
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

import io.gresse.hugo.vumeterlibrary.VuMeterView

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * articles holds Article and NativeAd elements, and onBindViewHolder casts any element that is not
 * a NativeAd to Article. The list is changed in place by insertAdsInListItems and removeNativeAds,
 * so indices shift after those calls.
 */
class ArticleAdapter(
    val articles: MutableList<Any>,
    private val mainActivity: BaseMainActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "ZDNPLX_ADAPTER"
    /**
     * Written by BaseMainActivity: playArticleAt sets it to false, and nextBtn and previousBtn set
     * it to true.
     */
    var enabled = false
    /**
     * Captured once when the adapter is built, so the new-badge age is measured from that moment
     * rather than from each bind. A long-lived adapter does not re-age its rows until a new one is
     * created.
     */
    private var creationTime = Calendar.getInstance().timeInMillis
    /**
     * Parses RSS-style pubDate strings with day and month names. Locale.ENGLISH keeps those names
     * parseable on devices set to other languages.
     */
    private val dateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
    /**
     * View type for NativeAd elements; every other element uses 0.
     */
    private val adViewType = 1
    /**
     * Resolved once at construction. The download click, the delete click and the tick icon all
     * look in this directory.
     */
    private val downloadDir = getDirPath(mainActivity)

    /**
     * Registers each asset view with the NativeAdView so the ad SDK knows which view shows the
     * headline, body, icon, media and other assets. setNativeAd in onBindViewHolder relies on
     * these assignments.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var adView: NativeAdView= itemView.findViewById(R.id.ad_view)

        init {
            adView.headlineView=adView.findViewById(R.id.ad_headline)
            adView.bodyView=adView.findViewById(R.id.ad_body)
            adView.callToActionView=adView.findViewById(R.id.ad_call_to_action)
            adView.iconView=adView.findViewById(R.id.ad_icon)
            adView.mediaView=adView.findViewById(R.id.ad_media)
            adView.priceView=adView.findViewById(R.id.ad_price)
            adView.storeView=adView.findViewById(R.id.ad_store)
            adView.starRatingView=adView.findViewById(R.id.ad_stars)
            adView.advertiserView=adView.findViewById(R.id.ad_advertiser)
        }

    }

    /**
     * Holds no view references; onBindViewHolder looks up each child with findViewById on every
     * bind.
     */
    inner class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    override fun getItemCount(): Int {
        return articles.size
    }

    /**
     * Only two types are returned: 1 for a NativeAd element and 0 for everything else, including
     * Article.
     */
    override fun getItemViewType(position: Int): Int {
        if(articles[position] is NativeAd) {
            return adViewType
        }
        return 0
    }

    /**
     * Ad rows inflate ad_unified_list and article rows inflate row_list; any other view type also
     * gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when {
            viewType == adViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_list, parent, false)
                return AdViewHolder(view)
            }
            viewType == 0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_list, parent, false)
                return ArticleViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_list, parent, false)
                return AdViewHolder(view)
            }
        }
    }

    /**
     * Every child view is set on each call, because recycled holders keep whatever visibility,
     * image or text the previous element of the same type left behind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            getItemViewType(position) == adViewType -> {
                val nativeAd = articles[position] as NativeAd
                if(holder is AdViewHolder) {
                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.ad_headline).text = nativeAd.headline
                    view.findViewById<TextView>(R.id.ad_body).text = nativeAd.body
                    view.findViewById<Button>(R.id.ad_call_to_action).text = nativeAd.callToAction
                    val icon = nativeAd.icon
                    val mediaContent = nativeAd.mediaContent

                    val iconView = view.findViewById<ImageView>(R.id.ad_icon)

                    // The icon takes priority. Without an icon, the media content's main image is
                    // shown instead, and the view is hidden only when neither exists.
                    if (icon != null) {
                        iconView.setImageDrawable(icon.drawable)
                        iconView.visibility = View.VISIBLE
                    } else if(mediaContent != null) {

                        // no icon: fall back to the main image of the media content
                        iconView.setImageDrawable(mediaContent.mainImage);
                        iconView.visibility = View.VISIBLE

                    } else {
                        iconView.visibility = View.INVISIBLE
                    }

                    // INVISIBLE rather than GONE keeps the slot's space, so ad rows keep the same
                    // layout whether or not price, store or rating is present.
                    if (nativeAd.price == null) {
                        view.findViewById<TextView>(R.id.ad_price).visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.ad_price).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.ad_price).text = nativeAd.price
                    }

                    if (nativeAd.store == null) {
                        view.findViewById<TextView>(R.id.ad_store).visibility = View.INVISIBLE
                    } else {
                        view.findViewById<TextView>(R.id.ad_store).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.ad_store).text = nativeAd.store
                    }

                    if (nativeAd.starRating == null) {
                        view.findViewById<RatingBar>(R.id.ad_stars).visibility = View.INVISIBLE
                    } else {
                        // starRating is a Double, and RatingBar takes a float.
                        val stars = nativeAd.starRating!!
                        view.findViewById<RatingBar>(R.id.ad_stars).rating = stars.toFloat()
                        view.findViewById<RatingBar>(R.id.ad_stars).visibility = View.VISIBLE
                    }

                    if (nativeAd.advertiser != null) {
                        view.findViewById<android.widget.TextView>(R.id.ad_advertiser).text = nativeAd.advertiser
                    }

                    view.findViewById<android.widget.TextView>(R.id.ad_advertiser).visibility = View.GONE

                    // Called after the asset views are filled, so the ad is attached to a view
                    // that already shows its content.
                    holder.adView.setNativeAd(nativeAd);

                }
            }
            getItemViewType(position) == 0 -> {
                if(holder is ArticleViewHolder) {
                    val article = articles[position] as Article
                    // Key for download and favorite lookups. Falls back to guid, then title, then the
                    // literal "undefined", so every untitled item without a guid shares one key.
                    val articleKey = article.guid ?: article.title ?: "undefined"
                    // An item without a pubDate gets a fixed past date, so its age comes out large
                    // and the new badge stays hidden.
                    val articlePubDate = article.pubDate
                            ?: "Thu, 11 Mar 2000 09:00:00 GMT"
                    val articleCategories = article.description ?: ""
                    // -1 marks an unparsable date; the badge test below treats any negative age as
                    // not new.
                    var daysSincePublished = -1L
                    try {
                        val pubDate = dateFormat.parse(articlePubDate)
                        // Whole days between adapter creation and publication, truncated by
                        // integer division. An item published 6 days 20 hours earlier gives 6 and
                        // shows the badge; one published 7 days earlier gives 7 and hides it. A
                        // pubDate more than a day after creationTime gives a negative value and
                        // also hides it.
                        daysSincePublished = ((creationTime - pubDate.time) / 1000 / 60 / 60 / 24)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // True only when the description carries the premium tag and the user has no
                    // premium. Such rows show the lock image and hide the download and favorite
                    // icons.
                    val isPremiumArticle = mainActivity.isPremiumArticle(article)

                    val view = holder.itemView
                    view.findViewById<TextView>(R.id.title).text = article.title
                    // Picasso loads asynchronously into the recycled ImageView. The placeholder
                    // shows until the image arrives, and resize(300, 300) bounds the decoded size.
                    Picasso.get().load(article.image).placeholder(R.drawable.placeholder).resize(300, 300).into(view.findViewById<ImageView>(R.id.image),null)
                    view.findViewById<ImageView>(R.id.image_premium).visibility = if (isPremiumArticle)
                        View.VISIBLE
                    else
                        View.INVISIBLE
                    view.findViewById<ImageView>(R.id.image_new_badge).visibility = if (daysSincePublished < 0 || daysSincePublished > 6)
                        View.INVISIBLE
                    else
                        View.VISIBLE
                    view.findViewById<ImageView>(R.id.image_download).visibility = if (isPremiumArticle)
                        View.INVISIBLE
                    else
                        View.VISIBLE

                    view.findViewById<ImageView>(R.id.image_favorite).visibility = if (isPremiumArticle)
                        View.INVISIBLE
                    else
                        View.VISIBLE
                    // The description is rendered as HTML into the categories line; a null
                    // description was already turned into an empty string above.
                    view.findViewById<TextView>(R.id.categories).text = Html.fromHtml(articleCategories)
                    // Tick when this key is already downloaded into the download directory,
                    // otherwise the download icon.
                    view.findViewById<ImageView>(R.id.image_download).setImageResource(
                            if (isFileDownloaded(this.downloadDir, articleKey))
                                R.drawable.media_tick
                            else
                                R.drawable.media_download)
                    // Favorite state comes from the activity's in-memory set, which both
                    // FavoriteClickListener and addRemoveFavorites update.
                    view.findViewById<ImageView>(R.id.image_favorite).setImageResource(
                            if (mainActivity.favorites.contains(articleKey))
                                R.drawable.media_favorite_fill
                            else
                                R.drawable.media_favorite)

                    val vumeterView = view.findViewById<VuMeterView>(R.id.vumeter)

                    // Highlights the row whose current adapter position matches the activity's
                    // selection, unless it is locked. The VU meter shows only while playback is
                    // not paused. playerService is read only in this branch, so it must be bound
                    // by the time a row is selected.
                    if ((mainActivity.pressedItemPosition == holder.adapterPosition) && !isPremiumArticle) {
                        view.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorSelectedListItem))

                        vumeterView.visibility = View.VISIBLE
                        if (mainActivity.playerService.paused) {
                            vumeterView.visibility = View.GONE
                        }
                    } else {
                        view.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimaryLight))
                        vumeterView.visibility = View.GONE
                    }

                    // set listeners
                    view.findViewById<ImageView>(R.id.image_download).setOnClickListener(DownloadClickListener(holder, article, articleKey))
                    view.findViewById<ImageView>(R.id.image_favorite).setOnClickListener(FavoriteClickListener(holder, article))
                    // New listener objects are created on every bind, so each one captures this
                    // row's article, key and lock state; they read holder.adapterPosition only
                    // when clicked.
                    view.setOnClickListener(ItemClickListener(holder, article, isPremiumArticle, articleKey))

                }
            }
            else -> {
            }
        }
    }

    /**
     * Removes from articles each element that the NativeAdFilter.INSTANCE predicate accepts. The
     * caller must notify the adapter afterwards, as savePremiumStatus does.
     */
    fun removeNativeAds() {
        articles.removeAll(NativeAdFilter.INSTANCE)
    }

    /**
     * A locked premium row offers the purchase; any other row becomes the pressed item and plays
     * in the player view.
     */
    inner class ItemClickListener(
        private val holder: RecyclerView.ViewHolder,
        private val article: Article,
        private val isPremiumArticle: Boolean,
        private val key: String
    ) : View.OnClickListener {
        /**
         * Positions and view flags are set before playArticleAt runs, because it reads
         * pressedItemPosition to scroll and the lock flag to decide whether to play.
         */
        override fun onClick(view: View) {
            if (isPremiumArticle) {
                mainActivity.openPremiumPurchase()
                return
            }
            // Always false at this point, since locked rows returned above; playArticleAt skips
            // starting playback when this flag is true.
            mainActivity.isPressedArticleLocked = isPremiumArticle
            // adapterPosition is read at click time, so it reflects any ads inserted since the row
            // was bound.
            mainActivity.pressedItemPosition = holder.adapterPosition
            mainActivity.previousPressedItemPosition = holder.adapterPosition
            mainActivity.isArticleListShown = true
            // Swaps the list for the player panel; showArticleList reverses these visibilities.
            mainActivity.findViewById<View>(R.id.recycler_view).visibility = View.INVISIBLE
            mainActivity.findViewById<View>(R.id.task_holder).visibility = View.VISIBLE
            mainActivity.findViewById<View>(R.id.player_holder).visibility = View.VISIBLE
            mainActivity.findViewById<View>(R.id.button_forward).visibility = View.VISIBLE
            mainActivity.findViewById<View>(R.id.button_backward).visibility = View.VISIBLE
            mainActivity.playArticleAt(holder.adapterPosition)
        }
    }

    /**
     * Downloads the row's audio into the download folder, or offers to delete the local copy.
     */
    inner class DownloadClickListener(
        private val holder: RecyclerView.ViewHolder,
        private val article: Article,
        private val key: String
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // The local name comes from localFileName(key), the same naming that showDeleteDialog
            // and downloadDeleteFile use for this key.
            val file = File(downloadDir, localFileName(key))
            // An existing file offers deletion. Otherwise the audio is downloaded when the article
            // has a url, and nothing happens when it has none.
            if (file.exists()) {
                MaterialDialog(mainActivity).show {
                    title(R.string.delete_dialog_title)
                    message(R.string.delete_dialog_message)
                    positiveButton(android.R.string.ok) {
                        file.delete()
                        // Rebinds every row so this row's tick turns back into the download icon.
                        notifyDataSetChanged()
                    }
                    negativeButton { }
                }
            } else if (article.audio != null) {
                // Saves under file.name in downloadDir, so the finished file is the one the
                // existence check above finds. No progress is shown in the row.
                PRDownloader.download(article.audio, downloadDir, file.name).build().start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        // Rebinds all rows so this row's icon becomes the tick.
                        notifyDataSetChanged()
                    }

                    override fun onError(error: Error) {}
                })
            }
        }
    }

    /**
     * Toggles the row's key in the favorites and saves the whole set under FAVORITES_SET.
     */
    inner class FavoriteClickListener(
        private val holder: RecyclerView.ViewHolder,
        private val article: Article
    ) : View.OnClickListener {
        /**
         * Toggle: remove returns true when the key was present, so a present key is removed and an
         * absent one is added.
         */
        override fun onClick(view: View) {
            // Same fallback chain as articleKey in onBindViewHolder, so the icon state and the
            // toggle agree.
            val key = article.guid ?: article.title ?: "undefined"
            if (mainActivity.favorites.remove(key)) {
                Toast.makeText(mainActivity, "File was removed from Favorites", Toast.LENGTH_SHORT).show()
            } else {
                mainActivity.favorites.add(key)
                Toast.makeText(mainActivity, "File was added to Favorites", Toast.LENGTH_SHORT).show()
            }
            // Writes the activity's own copy of the set, created in onCreate, so the stored value
            // is replaced rather than changed in place.
            mainActivity.preferences.edit().putStringSet("FAVORITES_SET", mainActivity.favorites).apply()
            // Only this row's heart changes, so only this row is rebound.
            notifyItemChanged(holder.adapterPosition)
        }
    }
}
