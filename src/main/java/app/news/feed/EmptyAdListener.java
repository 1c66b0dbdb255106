package app.news.feed;

/**
 * Shared no-op callback. The status passed to a is ignored.
 */
public final class EmptyAdListener implements b.f.b.a.a.x.c {
    public static final EmptyAdListener INSTANCE = new EmptyAdListener();

    @Override
    public final void a(b.f.b.a.a.x.b_2 status) {
    }
}
