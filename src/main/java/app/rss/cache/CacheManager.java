package app.rss.cache;

import com.prof.rssparser.caching.CacheDatabase;

import d.a.a0;
import d.a.t;

import h.n.c.i_2;

public final class CacheManager {
    public static final CacheManager defaultInstance = null;
    public static final Object lock = new Object();
    public static CacheManager instance;

    /**
     * The dispatcher argument is replaced: bit 4 of mask selects a0.b, otherwise null. time is not
     * stored.
     */
    public CacheManager(CacheDatabase cacheDatabase, long time, t dispatcher, int mask) {
        dispatcher = (mask & 4) != 0 ? a0.b : null;
        i_2.e(cacheDatabase, "database");
        i_2.e(dispatcher, "coroutineDispatcher");
    }
}
