/*
 * Media message with a URL and an optional body, whose type is fixed to MessageTypes.Media and
 * whose mime may be null.
 */
package nu.melreren.motion.data

class MediaMessage(
    senderJid: String,
    senderName: String,
    senderAvatarUrl: String,
    receivedDateTime: String,
    mime: String?,
    val message: String?,
    val mediaUrl: String?,
    id: String
) : XmppMessage(senderJid, senderName, receivedDateTime, senderAvatarUrl, mime, MessageTypes.Media, id)
