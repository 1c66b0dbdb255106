/*
 * Serializable value type for a parsed feed: channel text fields, an optional Image and the list
 * of Article items. The articles list must be non-null, while every other field may be null.
 * equals and hashCode compare all seven fields, and toString prints them under the label Channel.
 */
package app.rss.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class FeedResult implements Serializable {
    public final String title;
    public final String link;
    public final String description;
    public final Image image;
    public final String lastBuildDate;
    public final String updatePeriod;
    public final List<Article> articles;

    public FeedResult() {
        // The default instance has only null fields and an empty, modifiable article list.
        this(null, null, null, null, null, null, new ArrayList());
    }

    public FeedResult(String title, String link, String description, Image image, String lastBuildDate, String updatePeriod, List<Article> articles) {
        // A null list throws here, so articles can only be null in a subclass-free path that
        // bypasses this constructor, which none of the shown code does.
        Intrinsics.checkNotNullParameter(articles, "articles");
        this.title = title;
        this.link = link;
        this.description = description;
        this.image = image;
        this.lastBuildDate = lastBuildDate;
        this.updatePeriod = updatePeriod;
        // The list is stored as passed, not copied, so later changes by the caller show in this
        // object and in its equals and hashCode.
        this.articles = articles;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once; otherwise all seven fields must match, and articles
        // is compared element by element through Article.equals.
        if (this != obj) {
            if (obj instanceof FeedResult) {
                FeedResult feedResult = (FeedResult) obj;
                if (Intrinsics.areEqual(this.title, feedResult.title) && Intrinsics.areEqual(this.link, feedResult.link) && Intrinsics.areEqual(this.description, feedResult.description) && Intrinsics.areEqual(this.image, feedResult.image) && Intrinsics.areEqual(this.lastBuildDate, feedResult.lastBuildDate) && Intrinsics.areEqual(this.updatePeriod, feedResult.updatePeriod) && Intrinsics.areEqual(this.articles, feedResult.articles)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.title;
        // Same 31-multiplier scheme as Article, with 0 for null fields; the default instance
        // hashes to 1, the hash of its empty list.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.link;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.description;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        Image image = this.image;
        int hashCode4 = (hashCode3 + (image != null ? image.hashCode() : 0)) * 31;
        String str4 = this.lastBuildDate;
        int hashCode5 = (hashCode4 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.updatePeriod;
        int hashCode6 = (hashCode5 + (str5 != null ? str5.hashCode() : 0)) * 31;
        List<Article> list = this.articles;
        return hashCode6 + (list != null ? list.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Channel(title=");
        builder.append(this.title);
        builder.append(", link=");
        builder.append(this.link);
        builder.append(", description=");
        builder.append(this.description);
        builder.append(", image=");
        builder.append(this.image);
        builder.append(", lastBuildDate=");
        builder.append(this.lastBuildDate);
        builder.append(", updatePeriod=");
        builder.append(this.updatePeriod);
        builder.append(", articles=");
        builder.append(this.articles);
        builder.append(")");
        return builder.toString();
    }
}
