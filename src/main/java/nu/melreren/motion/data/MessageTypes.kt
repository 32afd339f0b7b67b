/*
 * Constant strings stored in the type field of message records.
 */
package nu.melreren.motion.data

class MessageTypes {
    companion object {
        const val Text = "text"
        const val State = "state"
        const val Media = "media"
    }
}
