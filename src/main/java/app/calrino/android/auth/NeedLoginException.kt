package app.calrino.android.auth

/** Thrown when the user has to sign in (again). */
class NeedLoginException(message: String) : Exception(message)
