/*
 * Text message with a nullable body, whose type is fixed to MessageTypes.Text while mime comes
 * from the caller.
 */
package nu.melreren.motion.data

open class ChatMessage(
    senderJid: String,
    senderName: String,
    senderAvatarUrl: String,
    receivedDateTime: String,
    mime: String,
    val message: String?,
    id: String
) : XmppMessage(senderJid, senderName, receivedDateTime, senderAvatarUrl, mime, MessageTypes.Text, id)
