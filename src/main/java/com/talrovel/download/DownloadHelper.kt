/*
 * Builds a download's file name from the Content-Disposition header: it URL-decodes the header,
 * cuts at the first matching filename prefix, and strips path parts in baseName; otherwise it
 * falls back to the current millisecond timestamp.
 */
package com.talrovel.download

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLDecoder

class DownloadHelper {


    data class PatternItem(val start: String, val end: Int, val startIndex: Int)


    @Throws(UnsupportedEncodingException::class)
    fun findNameFromResponse(conn: HttpURLConnection): String {
        val header = conn.getHeaderField("Content-Disposition") ?: return System.currentTimeMillis().toString()
        val content = URLDecoder.decode(header, "utf-8")


        // end trims the closing quote for quoted names; startIndex skips the matched prefix
        val pattern = listOf(
            PatternItem("filename*=UTF-8''", 0, 17),
            PatternItem("filename='", -1, 10),
            PatternItem("filename=\"", -1, 10),
            PatternItem("filename=", 0, 9)

        )

        try {
            // The bare filename= entry comes last because it also matches both quoted forms, and
            // matching it first would keep their opening quote.
            val usePattern = pattern.firstOrNull { content.indexOf(it.start) >= 0 }
            if (usePattern != null) {
                val index = content.indexOf(usePattern.start)
                val startIndex = index + usePattern.startIndex
                // Example: for attachment; filename="a.txt" the index is 12, so start is 22 and
                // end is 28 - 1 = 27, which gives a.txt.
                val endIndex = content.length + usePattern.end

                return baseName(content.substring(startIndex, endIndex))
            }
            return System.currentTimeMillis().toString()
        } catch (ex: Exception) {
            // A quoted prefix at the very end of the header makes start exceed end, so substring
            // throws and lands here.
            return System.currentTimeMillis().toString()
        }


    }

    private fun baseName(name: String): String {
        // Only the text after the last forward or back slash is kept, with NUL characters removed.
        val last = name.substringAfterLast('/').substringAfterLast('\\').replace("\u0000", "")
        if (last.isBlank() || last == "." || last == "..") {
            return System.currentTimeMillis().toString()
        }
        return last
    }
}
