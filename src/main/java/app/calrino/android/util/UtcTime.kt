package app.calrino.android.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** [ms] (epoch milliseconds) as UTC ISO-8601 text, e.g. 2026-12-16T16:03:43.123Z. */
fun utcIso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(ms))

/** The current time as UTC ISO-8601 text. */
fun utcNowIso(): String = utcIso(System.currentTimeMillis())
