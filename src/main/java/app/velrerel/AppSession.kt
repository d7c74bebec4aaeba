package app.velrerel

/**
 * Immutable record of session, uid, package, active flag and usage, compared by all fields.
 */
data class AppSession(val session: Int, val uid: Int, val pkg: String, val active: Boolean, val usage: String = "")
