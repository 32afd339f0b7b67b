package nu.melreren.motion.data

/**
 * Middle layer adding an avatar URL and a nullable mime to BareMessage, with each subclass
 * supplying the type.
 */
open class XmppMessage(
    senderJid: String,
    senderName: String,
    receivedDateTime: String,
    val senderAvatarUrl: String,
    val mime: String?,
    type: String,
    id: String
) : BareMessage(senderJid, senderName, receivedDateTime, type, id)
