package app.news.feed;

public final class NativeAdFilter extends h.n.c.j_2 implements h.n.b.l {
    public static final NativeAdFilter INSTANCE = new NativeAdFilter();

    public NativeAdFilter() {
        super(1);
    }

    /**
     * True only for objects of type b_2, the element type of AdManager.nativeAds.
     */
    @Override
    public Object f(Object obj) {
        h.n.c.i_2.e(obj, "it");
        return Boolean.valueOf(obj instanceof b.f.b.a.a.b0.b_2);
    }
}
