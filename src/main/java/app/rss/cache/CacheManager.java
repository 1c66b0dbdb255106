package app.rss.cache;

import com.prof.rssparser.caching.CacheDatabase;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import kotlin.jvm.internal.Intrinsics;

public final class CacheManager {
    public static final CacheManager defaultInstance = null;
    public static final Object lock = new Object();
    public static CacheManager instance;

    /**
     * The dispatcher argument is replaced: bit 4 of mask selects Dispatchers.getIO(), otherwise null. time is not
     * stored.
     */
    public CacheManager(CacheDatabase cacheDatabase, long time, CoroutineDispatcher dispatcher, int mask) {
        dispatcher = (mask & 4) != 0 ? Dispatchers.getIO() : null;
        Intrinsics.checkNotNullParameter(cacheDatabase, "database");
        Intrinsics.checkNotNullParameter(dispatcher, "coroutineDispatcher");
    }
}
