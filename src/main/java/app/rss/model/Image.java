/*
 * Serializable value type for a feed image with four nullable text fields. equals and hashCode
 * compare all four fields, and toString prints them by name.
 */
package app.rss.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Image implements Serializable {
    public String title;
    public String url;
    public String link;
    public String description;

    /**
     * The mask is not read, and every field starts null whatever values are passed.
     */
    public Image(String title, String url, String link, String description, int mask) {
        this.title = null;
        this.url = null;
        this.link = null;
        this.description = null;
    }

    public Image() {
        // 15 sets the low four bits, one per field, but the constructor ignores it.
        this(null, null, null, null, 15);
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once; otherwise the four fields must match, with null
        // equal to null.
        if (this != obj) {
            if (obj instanceof Image) {
                Image image = (Image) obj;
                if (Intrinsics.areEqual(this.title, image.title) && Intrinsics.areEqual(this.url, image.url) && Intrinsics.areEqual(this.link, image.link) && Intrinsics.areEqual(this.description, image.description)) {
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
        // Each step multiplies the running hash by 31 and adds the next field's hash, with 0 for
        // null, so a default Image hashes to 0.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.url;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.link;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.description;
        return hashCode3 + (str4 != null ? str4.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Image(title=");
        builder.append(this.title);
        builder.append(", url=");
        builder.append(this.url);
        builder.append(", link=");
        builder.append(this.link);
        builder.append(", description=");
        return builder.append(this.description).append(")").toString();
    }
}
