/*
 * Serializable value type for one feed item: twelve nullable text fields plus a category list.
 * equals and hashCode compare all thirteen fields, and toString prints each field by name.
 */
package app.rss.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Article implements Serializable {
    public String guid;
    public String title;
    public String author;
    public String link;
    public String pubDate;
    public String description;
    public String content;
    public String image;
    public String audio;
    public String video;
    public String sourceName;
    public String sourceUrl;
    public List<String> categories;

    /**
     * Only bit 4096 of mask is read: if set, categories gets a new empty ArrayList, otherwise it
     * stays null. Every text field starts null here, whatever values are passed.
     */
    public Article(String guid, String title, String author, String link, String pubDate, String description, String content, String image, String audio, String video, String sourceName, String sourceUrl, List categories, int mask) {
        // The no-argument constructor passes 8191, and 8191 & 4096 = 4096, so a default Article
        // starts with an empty category list. Without that bit, categories is null and the next
        // check throws.
        categories = (mask & 4096) != 0 ? new ArrayList() : null;
        Intrinsics.checkNotNullParameter(categories, "_categories");
        this.guid = null;
        this.title = null;
        this.author = null;
        this.link = null;
        this.pubDate = null;
        this.description = null;
        this.content = null;
        this.image = null;
        this.audio = null;
        this.video = null;
        this.sourceName = null;
        this.sourceUrl = null;
        this.categories = categories;
    }

    public Article() {
        // Every argument is null, so the mask alone decides the starting state.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, 8191);
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once; otherwise all thirteen fields must match.
        if (this != obj) {
            if (obj instanceof Article) {
                Article article = (Article) obj;
                // Intrinsics.areEqual is a null-safe equals, so two null fields count as equal;
                // categories is compared by list contents.
                if (Intrinsics.areEqual(this.guid, article.guid) && Intrinsics.areEqual(this.title, article.title) && Intrinsics.areEqual(this.author, article.author) && Intrinsics.areEqual(this.link, article.link) && Intrinsics.areEqual(this.pubDate, article.pubDate) && Intrinsics.areEqual(this.description, article.description) && Intrinsics.areEqual(this.content, article.content) && Intrinsics.areEqual(this.image, article.image) && Intrinsics.areEqual(this.audio, article.audio) && Intrinsics.areEqual(this.video, article.video) && Intrinsics.areEqual(this.sourceName, article.sourceName) && Intrinsics.areEqual(this.sourceUrl, article.sourceUrl) && Intrinsics.areEqual(this.categories, article.categories)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.guid;
        // Each step multiplies the running hash by 31 and adds the next field's hash, with 0 for
        // null. A default Article has only an empty list (hash 1) and hashes to 1.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.title;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.author;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.link;
        int hashCode4 = (hashCode3 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.pubDate;
        int hashCode5 = (hashCode4 + (str5 != null ? str5.hashCode() : 0)) * 31;
        String str6 = this.description;
        int hashCode6 = (hashCode5 + (str6 != null ? str6.hashCode() : 0)) * 31;
        String str7 = this.content;
        int hashCode7 = (hashCode6 + (str7 != null ? str7.hashCode() : 0)) * 31;
        String str8 = this.image;
        int hashCode8 = (hashCode7 + (str8 != null ? str8.hashCode() : 0)) * 31;
        String str9 = this.audio;
        int hashCode9 = (hashCode8 + (str9 != null ? str9.hashCode() : 0)) * 31;
        String str10 = this.video;
        int hashCode10 = (hashCode9 + (str10 != null ? str10.hashCode() : 0)) * 31;
        String str11 = this.sourceName;
        int hashCode11 = (hashCode10 + (str11 != null ? str11.hashCode() : 0)) * 31;
        String str12 = this.sourceUrl;
        int hashCode12 = (hashCode11 + (str12 != null ? str12.hashCode() : 0)) * 31;
        List<String> list = this.categories;
        return hashCode12 + (list != null ? list.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Article(guid=");
        builder.append(this.guid);
        builder.append(", title=");
        builder.append(this.title);
        builder.append(", author=");
        builder.append(this.author);
        builder.append(", link=");
        builder.append(this.link);
        builder.append(", pubDate=");
        builder.append(this.pubDate);
        builder.append(", description=");
        builder.append(this.description);
        builder.append(", content=");
        builder.append(this.content);
        builder.append(", image=");
        builder.append(this.image);
        builder.append(", audio=");
        builder.append(this.audio);
        builder.append(", video=");
        builder.append(this.video);
        builder.append(", sourceName=");
        builder.append(this.sourceName);
        builder.append(", sourceUrl=");
        builder.append(this.sourceUrl);
        // The categories field is printed under the label _categories.
        builder.append(", _categories=");
        builder.append(this.categories);
        builder.append(")");
        return builder.toString();
    }
}
