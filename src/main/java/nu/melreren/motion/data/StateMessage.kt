/*
 * Chat-state record whose mutable state string holds values such as "state/composing".
 */
package nu.melreren.motion.data

class StateMessage(
    senderJid: String,
    senderName: String,
    receivedDateTime: String,
    var state: String,
    id: String
) : BareMessage(senderJid, senderName, receivedDateTime, MessageTypes.State, id)
