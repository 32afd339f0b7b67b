/*
 * Converts incoming Smack message stanzas into this package's message records and maps state names
 * back to Smack chat states. getMessage stamps each record with the local time at conversion, not
 * a time carried by the stanza. It picks the record type from the body and the first extension.
 * getState works in the reverse direction for state strings.
 */
package nu.melreren.motion.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nu.melreren.motion.extension.OutOfBandData

import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.delay.packet.DelayInformation

class MessageAdapter {

    /**
     * One formatter is shared by every call, and SimpleDateFormat is not thread-safe, so
     * concurrent getMessage calls on one adapter can interfere.
     */
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun getMessage(receivedMessage: org.jivesoftware.smack.packet.Message, senderName: String, senderJid: String): BareMessage {
        val message = receivedMessage.body
        val stanzaId = receivedMessage.stanzaId
        val date = sdf.format(Date())
        // A body is kept as plain text when the stanza has no extensions, or for any groupchat
        // message whatever its extensions are.
        if (message != null && (receivedMessage.extensions.isEmpty() || receivedMessage.type.name == "groupchat")) {
            return ChatMessage(
                senderJid,
                senderName,
                "",
                date,
                "text/plain",
                message,
                stanzaId
            )
        }

        // Only the first extension decides the record type, and any later extensions are ignored.
        val ext = receivedMessage.extensions[0]
        if (ext is OutOfBandData) {
            val mime = ext.mime
            val url = ext.url
            return MediaMessage(senderJid, senderName, "", date, mime, message, url, stanzaId)
        } else if (ext is ChatStateExtension) {
            val chatState = ext.chatState
            // For example, composing yields "state/composing", the same text getState matches
            // after stripping nothing.
            val state = MessageTypes.State + "/" + chatState.toString()
            return StateMessage(senderJid, senderName, date, state, stanzaId)
        } else if (ext is DelayInformation) {
            return ChatMessage(senderJid, senderName, "", date, "text/plain", message, stanzaId)
        }

        // Reached when the first extension is none of the three kinds handled above.
        throw IllegalArgumentException()
    }

    fun getState(state: String): ChatState {
        if (state == ChatState.composing.toString()) return ChatState.composing
        if (state == ChatState.paused.toString()) return ChatState.paused
        if (state == ChatState.inactive.toString()) return ChatState.inactive
        if (state == ChatState.active.toString()) return ChatState.active
        if (state == ChatState.gone.toString()) return ChatState.gone
        // Unrecognised strings, including ones with the "state/" prefix, fall back to inactive
        // instead of failing.
        return ChatState.inactive
    }

}
