/*
 * Note record: fixed id and creation time, editable text and update time.
 */
package space.solderel.scribe

data class Note(
    val id: String,
    var text: String,
    val created: Long,
    var updated: Long,
)
