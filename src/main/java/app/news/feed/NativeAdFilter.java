/*
 * Single shared Kotlin one-argument predicate that tests whether a value is a NativeAd.
 */
package app.news.feed;

import com.google.android.gms.ads.nativead.NativeAd;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NativeAdFilter extends Lambda<Boolean> implements Function1<Object, Boolean> {
    public static final NativeAdFilter INSTANCE = new NativeAdFilter();

    public NativeAdFilter() {
        // 1 is the function arity passed to Kotlin's Lambda base class.
        super(1);
    }

    /**
     * True only for objects of type NativeAd, the element type of AdManager.mNativeAds.
     */
    @Override
    public Boolean invoke(Object obj) {
        // A null argument throws here instead of returning false.
        Intrinsics.checkNotNullParameter(obj, "it");
        return Boolean.valueOf(obj instanceof NativeAd);
    }
}
