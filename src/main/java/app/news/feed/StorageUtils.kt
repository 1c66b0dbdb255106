@file:JvmName("StorageUtils")

package app.news.feed

import android.content.Context
import java.io.File

/**
 * Milliseconds as "mm:ss"; a negative time (an unprepared player) shows as "00:00".
 */
fun formatDuration(milliseconds: Long): String {
    // Integer division truncates: 125_500 ms gives 125 s, shown as "02:05"; -1 ms gives 0.
    val seconds = Math.max(0L, milliseconds / 1000)
    // Minutes are not capped at 59: 3_600_000 ms shows as "60:00".
    return String.format("%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * The folder that downloads and the cached feed go to.
 */
fun getDirPath(context: Context): String = context.filesDir.absolutePath

/**
 * A file name that any guid or title can be stored under: every character other than letters,
 * digits, '.', '-' and '_' becomes '_'.
 */
fun localFileName(key: String): String = key.replace(Regex("[^A-Za-z0-9._-]"), "_")

/**
 * The key goes through localFileName here as everywhere else, so "a/b c" is looked up as "a_b_c".
 */
fun isFileDownloaded(dirPath: String, key: String): Boolean = File(dirPath, localFileName(key)).exists()
