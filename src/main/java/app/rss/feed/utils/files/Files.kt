package app.rss.feed.utils.files

import app.news.feed.isFileDownloaded
import app.news.feed.localFileName

fun file(dirPath: String, key: String) = isFileDownloaded(dirPath, key)

fun formatGUID(key: String) = localFileName(key)
