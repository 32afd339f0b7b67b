/*
 * Runs the app's XMPP channel calls against the server on localhost:5222, logging in as alice
 * through Dart. A second Smack connection logs in as bob and watches the results. Bob connects
 * while the test instance is built, and two async listeners fill queues: every message stanza bob
 * receives, and every unavailable presence from an alice resource. Tests either poll those queues
 * or wait through Dart.waitFor, which also runs the main looper so the app can answer. After each
 * test, disconnect closes both sides.
 */
package nu.melreren.motion

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import nu.melreren.motion.extension.OutOfBandData
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.chat.ChatManager
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The XMPP jobs against the prosody that server/start runs; the app is alice, bob is the other party. */
@RunWith(RobolectricTestRunner::class)
class XmppTest {
    private val xmpp = "chat.trainer/xmpp"
    private val dart = Dart()
    /**
     * Connects and logs in during construction, so a server that is not running fails every test
     * before it starts.
     */
    private val bob = connection("bob", "bob-password")
    private val received = LinkedBlockingQueue<Stanza>()
    private val aliceOffline = LinkedBlockingQueue<Stanza>()

    init {
        bob.addAsyncStanzaListener(StanzaListener { received.add(it) }, StanzaTypeFilter.MESSAGE)
        // Passes only unavailable presences whose sender is a full alice JID with a resource.
        val offline = StanzaFilter { it is Presence && !it.isAvailable && it.from.startsWith("alice@localhost/") }
        bob.addAsyncStanzaListener(StanzaListener { aliceOffline.add(it) }, offline)
    }

    @After
    fun disconnect() {
        // JUnit builds a new instance for each test, so each test closes its own app connection
        // and its own bob.
        dart.activity.xmppController.disconnect()
        bob.disconnect()
    }

    private fun connection(user: String, password: String) = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(user, password)
            .setHost("localhost").setServiceName("localhost").setPort(5222).build()
    ).apply { connect(); login() }

    /**
     * The default password logs in; any other password tests the failure answer.
     */
    private fun login(password: String = "alice-password") =
        dart.call(xmpp, "connectXmpp", hashMapOf("userName" to "alice", "password" to password, "host" to "localhost"))

    private fun chatWithBob() {
        assertEquals("Success", login().value)
        assertEquals("Success", dart.call(xmpp, "connectToUser", hashMapOf("userName" to "bob@localhost")).value)
    }

    /** The next message that bob receives from alice with a [T] extension, or a body when T is Message. */
    private inline fun <reified T> bobReceives(): T {
        // Waits up to ten seconds. The !! fails the test if no message arrived.
        val stanza = received.poll(10, TimeUnit.SECONDS)!!
        // For Message the whole stanza is returned. Otherwise it is the first extension of type T,
        // and first throws if the stanza has none.
        return (if (T::class == Message::class) stanza else stanza.extensions.first { it is T }) as T
    }

    /** Bob joins the lobby, then alice joins it through the app and says hello; returns bob's side of the room. */
    private fun lobbyWithAlice(): MultiUserChat {
        val room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat("lobby@conference.localhost")
        // Bob is in the room before alice joins, so he receives what she says there.
        room.join("bob")
        val args = hashMapOf("userName" to "alice", "chatRoom" to "lobby@conference.localhost")
        assertEquals("Success", dart.call(xmpp, "connectToMultiUserChat", args).value)
        aliceSaysInRoom(room, "Hello room")
        return room
    }

    private fun aliceSaysInRoom(room: MultiUserChat, text: String) {
        // Sent without waiting for the answer; success is judged by what bob receives.
        dart.send(xmpp, "sendMultiUserMessage", hashMapOf("message" to text, "avatarUrl" to ""))
        // nextMessage(100) waits briefly and may give null. waitFor keeps taking messages,
        // skipping older ones, until the text appears or ten seconds pass.
        assertTrue(dart.waitFor(10.0) { room.nextMessage(100)?.body == text })
    }

    /**
     * Takes the oldest event as JSON. If none arrives within ten seconds, removeAt(0) throws and
     * the test fails.
     */
    private fun awaitEvent() = dart.waitFor(10.0) { dart.events.isNotEmpty() }.let { JSONObject(dart.events.removeAt(0)) }

    private fun bobSeesAlice(type: Presence.Type): Boolean {
        val roster = Roster.getInstanceFor(bob)
        // Bob only sees alice's presence once his roster has an entry for her, so callers create
        // it first.
        return dart.waitFor(10.0) { roster.getPresence("alice@localhost").type == type }
    }

    @Test
    fun connectXmpp() {
        assertEquals("success", login().kind)
    }

    @Test
    fun mistakesAnswerErrors() {
        // A wrong password answers "Failed to connect", and logging in again with the right
        // password still succeeds.
        assertEquals("Failed to connect", login("wrong").value)
        assertEquals("Success", login().value)
        // Calling connectToUser without userName answers "Failed".
        assertEquals("Failed", dart.call(xmpp, "connectToUser", hashMapOf<String, String>()).value)
    }

    @Test
    fun updateVCard() {
        // The name is unique to each run, so a vCard left over from an earlier run cannot satisfy
        // the wait.
        val name = "Alice ${System.nanoTime()}"
        val avatar = File.createTempFile("avatar", ".png").apply { writeText(name) }
        login()
        dart.send(xmpp, "updateVCard", hashMapOf("fullName" to name, "avatarUrl" to avatar.toURI().toString()))
        val cards = VCardManager.getInstanceFor(bob)
        // loadVCard can throw before the card is stored. runCatching turns that into null so
        // waitFor keeps trying.
        val fullName = { runCatching { cards.loadVCard("alice@localhost").getField("FN") }.getOrNull() }
        assertTrue(dart.waitFor(10.0) { fullName() == name })
        assertArrayEquals(avatar.readBytes(), cards.loadVCard("alice@localhost").avatar)
    }

    @Test
    fun sendMessage() {
        chatWithBob()
        dart.send(xmpp, "sendMessage", hashMapOf("message" to "Hello Bob"))
        assertEquals("Hello Bob", bobReceives<Message>().body)
    }

    /** Each call's reconnect branch: the call is carried out on the new connection. */
    @Test
    fun callsAfterDisconnectReconnect() {
        login()
        // Bob subscribes to alice, so his Presence listener and the offline queue hear when she
        // goes away.
        Roster.getInstanceFor(bob).createEntry("alice@localhost", "Alice", null)
        assertTrue(bobSeesAlice(Presence.Type.available))
        fun aliceDisconnects() {
            dart.call(xmpp, "disconnect")
            // Waiting until bob sees alice go offline ensures the next call finds the connection
            // closed and must reconnect.
            assertNotNull(aliceOffline.poll(10, TimeUnit.SECONDS))
        }
        aliceDisconnects()
        assertEquals("Success", dart.call(xmpp, "connectToUser", hashMapOf("userName" to "bob@localhost")).value)
        dart.send(xmpp, "sendMessage", hashMapOf("message" to "Back again"))
        assertEquals("Back again", bobReceives<Message>().body)
        aliceDisconnects()
        // The chat opened before the last disconnect is reused once the call reconnects.
        dart.send(xmpp, "sendMessage", hashMapOf("message" to "Still here"))
        assertEquals("Still here", bobReceives<Message>().body)
        aliceDisconnects()
        val room = lobbyWithAlice()
        aliceDisconnects()
        // After reconnecting, the message must still reach the room that alice joined earlier.
        aliceSaysInRoom(room, "Hello again")
        aliceDisconnects()
        // Even an Offline presence reconnects first, and bob then sees alice go unavailable again.
        dart.send(xmpp, "sendPresence", hashMapOf("presence" to "Offline"))
        assertNotNull(aliceOffline.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun sendMedia() {
        chatWithBob()
        dart.send(xmpp, "sendMedia", hashMapOf("message" to "photo", "url" to "https://localhost/a.png", "mime" to "image/png"))
        // Media reaches bob as an OutOfBandData extension carrying the url and mime.
        val media = bobReceives<OutOfBandData>()
        assertEquals("https://localhost/a.png" to "image/png", media.url to media.mime)
    }

    @Test
    fun sendChatState() {
        chatWithBob()
        assertEquals("Success", dart.call(xmpp, "sendChatState", hashMapOf("chatState" to "composing")).value)
        assertEquals(ChatState.composing, bobReceives<ChatStateExtension>().chatState)
    }

    @Test
    fun messagesFromThePeerArriveAsEvents() {
        login()
        // The event channel is listened to before bob sends anything.
        dart.listen("chat.trainer/event")
        val chat = ChatManager.getInstanceFor(bob).createChat("alice@localhost")
        chat.sendMessage("Hi Alice")
        // A plain body arrives as a text event, an oob extension as a media event, and a chat
        // state as a state event.
        assertEquals("text" to "Hi Alice", awaitEvent().let { it.getString("type") to it.getString("message") })
        chat.sendMessage(Message().apply { body = "photo"; addExtension(OutOfBandData("https://localhost/b.png", "image/png")) })
        assertEquals("media" to "https://localhost/b.png", awaitEvent().let { it.getString("type") to it.getString("mediaUrl") })
        chat.sendMessage(Message().apply { addExtension(ChatStateExtension(ChatState.paused)) })
        assertEquals("state/paused", awaitEvent().getString("state"))
    }

    @Test
    fun multiUserChat() {
        login()
        dart.listen("chat.trainer/muc")
        val room = lobbyWithAlice()
        room.sendMessage("Hi from Bob")
        // Any event in the list may match, so events from the room other than bob's line do not
        // matter.
        assertTrue(dart.waitFor(10.0) { dart.events.any { JSONObject(it).getString("message") == "Hi from Bob" } })
    }

    @Test
    fun sendPresence() {
        login()
        Roster.getInstanceFor(bob).createEntry("alice@localhost", "Alice", null)
        assertTrue(bobSeesAlice(Presence.Type.available))
        // Presence changes are sent without waiting for an answer, and each is checked through
        // bob's roster.
        dart.send(xmpp, "sendPresence", hashMapOf("presence" to "Offline"))
        assertTrue(bobSeesAlice(Presence.Type.unavailable))
        dart.send(xmpp, "sendPresence", hashMapOf("presence" to "Online"))
        assertTrue(bobSeesAlice(Presence.Type.available))
    }

    @Test
    fun disconnectChatThenDisconnect() {
        chatWithBob()
        Roster.getInstanceFor(bob).createEntry("alice@localhost", "Alice", null)
        assertTrue(bobSeesAlice(Presence.Type.available))
        // disconnectChat and disconnect both answer Success, and only after disconnect does bob
        // see alice go unavailable.
        assertEquals("Success", dart.call(xmpp, "disconnectChat").value)
        assertEquals("Success", dart.call(xmpp, "disconnect").value)
        assertTrue(bobSeesAlice(Presence.Type.unavailable))
    }
}
