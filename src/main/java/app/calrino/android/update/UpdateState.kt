/*
 * Immutable update snapshot; defaults give an idle state with empty version, zero progress and no
 * message.
 */
package app.calrino.android.update

data class UpdateState(
    val status: String = "idle",
    val version: String = "",
    val progress: Int = 0,
    val message: String = "",
)
