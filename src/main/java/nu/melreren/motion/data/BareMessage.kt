/*
 * Base record holding the sender, receive time, message type string and stanza id.
 */
package nu.melreren.motion.data

open class BareMessage(
    val senderJid: String,
    val senderName: String,
    val receivedDateTime: String,
    val type: String,
    val stanzaId: String
)
