package app.calrino.android.net

import java.io.IOException

/** A non-2xx backend response carrying the backend's error code. */
class ApiException(
    val code: String,
    val status: Int,
    message: String,
) : IOException(message)
