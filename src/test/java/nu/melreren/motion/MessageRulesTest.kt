/*
 * Checks, under Robolectric, how MessageAdapter sorts a Smack Message into ChatMessage,
 * MediaMessage or StateMessage by its body and extension, how getState turns a name into a
 * ChatState, and how OutOfBandData writes and reads its XML. The message helper builds a stanza
 * from alice with an optional body and at most one extension, and always passes it to getMessage
 * with the same two further arguments. The parse helper runs OutOfBandData's Provider over a
 * parser made from a string.
 */
package nu.melreren.motion

import java.util.Date
import nu.melreren.motion.data.ChatMessage
import nu.melreren.motion.data.MediaMessage
import nu.melreren.motion.data.MessageAdapter
import nu.melreren.motion.data.StateMessage
import nu.melreren.motion.extension.OutOfBandData
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.PacketParserUtils
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the chat events rest on: MessageAdapter's kinds and OutOfBandData's XML both ways. */
@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {
    private val adapter = MessageAdapter()

    private fun message(body: String?, extension: ExtensionElement?, type: Message.Type = Message.Type.chat) =
        adapter.getMessage(Message("alice@localhost", type).apply {
            this.body = body
            // A null extension adds nothing, so the stanza then carries only its body.
            extension?.let { addExtension(it) }
        }, "Bob", "bob")

    @Test
    fun messageKinds() {
        assertEquals("Hi", (message("Hi", null) as ChatMessage).message)
        // A groupchat stanza with both a body and a chat state is expected to come back as a text
        // ChatMessage. Compare the bodiless chat stanza below, which becomes a StateMessage.
        val groupchat = message("Hi all", ChatStateExtension(ChatState.active), Message.Type.groupchat)
        assertEquals("text", (groupchat as ChatMessage).type)
        val media = message("photo", OutOfBandData("https://localhost/a.png", "image/png")) as MediaMessage
        assertEquals(listOf("media", "image/png", "https://localhost/a.png"), listOf(media.type, media.mime, media.mediaUrl))
        val state = message(null, ChatStateExtension(ChatState.composing)) as StateMessage
        assertEquals("state" to "state/composing", state.type to state.state)
        // A delay stamp does not make a kind of its own: the stanza stays a ChatMessage and keeps
        // its body.
        assertEquals("Late", (message("Late", DelayInformation(Date())) as ChatMessage).message)
        // With no mime there is no desc text, and mime reads back as null.
        val bare = message(null, OutOfBandData("https://localhost/b.png")) as MediaMessage
        assertEquals("https://localhost/b.png" to null, bare.mediaUrl to bare.mime)
        // Even with no body, a delayed stanza is a ChatMessage, and its message is null.
        assertNull((message(null, DelayInformation(Date())) as ChatMessage).message)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownFirstExtensionThrows() {
        // An extension that getMessage does not know makes it throw instead of falling back to
        // plain text.
        message("Hi", DefaultExtensionElement("unknown", "urn:example"))
    }

    @Test
    fun unknownChatStateFallsBackToInactive() {
        assertEquals(ChatState.paused, adapter.getState("paused"))
        // A name that ChatState does not define gives inactive rather than an exception.
        assertEquals(ChatState.inactive, adapter.getState("typing"))
    }

    private fun parse(xml: CharSequence) = OutOfBandData.Provider().parse(PacketParserUtils.getParserFor(xml.toString()))

    @Test
    fun outOfBandDataXml() {
        assertEquals(
            "<x xmlns='jabber:x:oob'><url>https://localhost/a.png</url><desc>image/png</desc></x>",
            OutOfBandData("https://localhost/a.png", "image/png").toXML()
        )
        // Length 0, encrypted true and a null mime: the attributes go on the url element, the
        // ampersand is escaped as &amp;, and a null mime still writes an empty desc.
        val xml = OutOfBandData("https://localhost/a?x=1&y=2", null, 0, true).toXML()
        assertEquals(
            "<x xmlns='jabber:x:oob'><url length='0' encrypted='true'>https://localhost/a?x=1&amp;y=2</url><desc></desc></x>",
            xml
        )
        // Reading the XML back unescapes the ampersand and turns the empty desc into null, so all
        // four fields survive the round trip.
        val back = parse(xml)!!
        assertEquals(
            listOf("https://localhost/a?x=1&y=2", null, 0L, true),
            listOf(back.url, back.mime, back.length, back.isEncrypted)
        )
        // When there is no length attribute, length reads as -1.
        val parsed = parse("<x xmlns='jabber:x:oob'><url encrypted='true'>u</url><desc>m</desc></x>")!!
        assertEquals(listOf("u", "m", -1L, true), listOf(parsed.url, parsed.mime, parsed.length, parsed.isEncrypted))
        // Once the provider is registered, parseStanza turns each oob element into its own
        // OutOfBandData, kept in document order.
        ProviderManager.addExtensionProvider(OutOfBandData.ELEMENT_NAME, OutOfBandData.NAMESPACE, OutOfBandData.Provider())
        val two = PacketParserUtils.parseStanza(
            "<message><x xmlns='jabber:x:oob'><url>u</url></x><x xmlns='jabber:x:oob'><url>v</url><desc>m</desc></x></message>"
        )
        assertEquals(listOf("u" to null, "v" to "m"), two.extensions.map { (it as OutOfBandData).let { it.url to it.mime } })
        // Without a url element the provider gives null instead of an object.
        assertNull(parse("<x xmlns='jabber:x:oob'><desc>m</desc></x>"))
    }
}
