/*
 * Turns feed XML into a FeedResult in a single pull-parser pass. While it walks the events, parse
 * keeps three pieces of state: the current Article (non-null only between an item's start and end
 * tags), an inImage flag for the channel's image block, and a map of the channel's own fields.
 * getChannel only downloads the text on the IO dispatcher and hands it to parse. An article is
 * added to the list only when its end tag is reached.
 */
package com.prof.rssparser

import android.util.Xml
import app.rss.model.Article
import app.rss.model.FeedResult
import app.rss.model.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.URL

/**
 * Reads an RSS 2.0 feed into a FeedResult: the channel's own fields and one Article per item, with the
 * audio from the item's enclosure and the image from its image element or media content.
 */
class Parser {

    suspend fun getChannel(url: String): FeedResult = withContext(Dispatchers.IO) {
        parse(URL(url).readText())
    }

    fun parse(xml: String): FeedResult {
        val parser = Xml.newPullParser()
        // With namespace processing off, prefixed tags keep their full names, so the branches
        // below match "media:content", "dc:creator" and "sy:updatePeriod" as plain strings.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(xml))
        val fields = HashMap<String, String>()
        val image = Image()
        val articles = ArrayList<Article>()
        var article: Article? = null
        var inImage = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // name is null for text and document events; only tag events reach the branches that
            // compare it.
            val name = parser.name
            if (event == XmlPullParser.START_TAG) {
                // Branch order carries the logic: the three article == null cases come first, so
                // every later branch runs inside an item and can use article without a null check.
                when {
                    name == "item" -> article = Article()
                    // An image element inside an item does not set inImage; it reaches
                    // readItemField and becomes the item's image URL text.
                    name == "image" && article == null -> inImage = true
                    article == null && inImage -> when (name) {
                        "title" -> image.title = parser.nextText().trim()
                        "url" -> image.url = parser.nextText().trim()
                        "link" -> image.link = parser.nextText().trim()
                        "description" -> image.description = parser.nextText().trim()
                    }
                    // A repeated channel field overwrites the earlier value; channel-level
                    // elements not in CHANNEL_FIELDS are skipped.
                    article == null -> if (name in CHANNEL_FIELDS) fields[name] = parser.nextText().trim()
                    name == "enclosure" -> article.audio = parser.getAttributeValue(null, "url")
                    // Only the first media URL is kept: media:thumbnail url="a" followed by
                    // media:content url="b" leaves image "a". An item's image element overwrites
                    // it regardless.
                    name == "media:content" || name == "media:thumbnail" ->
                        article.image = article.image ?: parser.getAttributeValue(null, "url")
                    // nextText reads the element's text and leaves the parser on its end tag,
                    // which the parser.next() at the bottom of the loop steps past.
                    name in ITEM_FIELDS -> readItemField(article, name, parser.nextText().trim())
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (name == "item" && article != null) {
                    articles.add(article)
                    article = null
                } else if (name == "image") {
                    inImage = false
                }
            }
            event = parser.next()
        }
        // The image is returned only when its url was found, so an image block without a url
        // element yields null.
        return FeedResult(fields["title"], fields["link"], fields["description"], image.takeIf { it.url != null },
                fields["lastBuildDate"], fields["sy:updatePeriod"], articles)
    }

    /**
     * Only names in ITEM_FIELDS are passed in. Categories accumulate, one entry per element; every
     * other field keeps the last value seen, and author and dc:creator write the same field.
     */
    private fun readItemField(article: Article, name: String, text: String) {
        when (name) {
            "guid" -> article.guid = text
            "title" -> article.title = text
            "author", "dc:creator" -> article.author = text
            "link" -> article.link = text
            "pubDate" -> article.pubDate = text
            "description" -> article.description = text
            "content:encoded" -> article.content = text
            "image" -> article.image = text
            "category" -> article.categories.add(text)
            "source" -> article.sourceName = text
        }
    }

    private companion object {
        val CHANNEL_FIELDS = setOf("title", "link", "description", "lastBuildDate", "sy:updatePeriod")
        val ITEM_FIELDS = setOf("guid", "title", "author", "dc:creator", "link", "pubDate", "description",
                "content:encoded", "image", "category", "source")
    }
}
