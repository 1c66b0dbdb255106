package com.prof.rssparser.caching

/**
 * The feed cache's database; the app caches the feed as a file in the download folder, so this is
 * only a type that CacheManager names.
 */
abstract class CacheDatabase
