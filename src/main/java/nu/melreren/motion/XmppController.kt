/*
 * Wraps a Smack XMPP client for one-to-one chats and multi-user rooms over a single stored
 * connection. connectXmpp stores the configuration and connects, and every later reconnect
 * rebuilds the connection from that configuration, so connectXmpp must run first. connectToUser or
 * connectToChatRoom then opens the chat or joins the room that the send methods use. Before
 * sending, each send checks the connection and, if it is down, rebuilds it through the no-argument
 * connect. Incoming chat messages go through chatCreated, processMessage and handleMessage, and
 * room messages go through incomingMessageListener; both are turned into Gson JSON and handed to a
 * ChatListener that must already be set.
 */
package nu.melreren.motion

import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson

import java.io.IOException
import java.net.URL

import nu.melreren.motion.data.MessageAdapter
import nu.melreren.motion.extension.OutOfBandData

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat.Chat
import org.jivesoftware.smack.chat.ChatManager
import org.jivesoftware.smack.chat.ChatManagerListener
import org.jivesoftware.smack.chat.ChatMessageListener
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.muc.DiscussionHistory
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.vcardtemp.packet.VCard

/**
 * chat and multiUserChat are public and are reassigned by connectToUser, by room joins and by each
 * no-argument connect.
 */
class XmppController(
    var chat: Chat? = null,
    var multiUserChat: MultiUserChat? = null
) : ChatManagerListener, ChatMessageListener {
    /** The connection to the server  */
    private var connection: XMPPTCPConnection? = null
    /**
     * Reassigned from the current connection on each connect and connectToUser, so it follows the
     * newest connection.
     */
    private lateinit var chatManager: ChatManager
    private lateinit var multiUserChatManager: MultiUserChatManager
    /**
     * Must be set through setChatListener before any one-to-one message arrives, because reading
     * an unset lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var chatListener: ChatListener
    private lateinit var multiChatListener: ChatListener
    private var gson = Gson()
    /**
     * Null until connectXmpp runs; connect builds every new connection from it.
     */
    private var config: XMPPTCPConnectionConfiguration? = null
    private var messageAdapter = MessageAdapter()

    // userBareJid@domain/resourceid
    private lateinit var connectedUser: String

    /**
     * Builds a configuration with TLS required, port 5222 and the host also used as service name,
     * then connects; the credentials are kept only inside config.
     */
    fun connectXmpp(userName: String?, password: String?, host: String?, result: ResultListener) {
        config = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(userName, password)
            .setHost(host)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .setServiceName(host)
            .setPort(5222)
            .setDebuggerEnabled(false)
            .build()
        connect(result)
    }

    /**
     * Closes the previous connection and builds a fresh one from the stored config on every call,
     * then connects and logs in; any failure reports onError.
     */
    private fun connect(result: ResultListener) {
        // Drops the previous session first, so the old one does not stay open beside the new one.
        connection?.disconnect()
        /** The connection to the server  */
        connection = XMPPTCPConnection(config)
        try {
            // connect opens the stream and login authenticates; an exception from either skips the
            // listener setup and reports onError.
            connection?.connect()
            connection?.login()
            chatManager = ChatManager.getInstanceFor(connection)
            // Remove previous listener if exist
            chatManager.removeChatListener(this)
            // Add listener
            chatManager.addChatListener(this)
            // onResult comes only after login and listener registration, which the retry in
            // connectToChatRoom relies on.
            result.onResult("Success")
        } catch (e: Exception) {
            Log.w("app", e.toString())
            result.onError("Failed to connect")
        }
        // Runs after the try on success and failure alike, and registers the out-of-band data
        // provider again on every connect.
        ProviderManager.addExtensionProvider(
            OutOfBandData.ELEMENT_NAME,
            OutOfBandData.NAMESPACE, OutOfBandData.Provider()
        )
    }

    /**
     * If no connection exists yet, nothing happens and result is never called. An unauthenticated
     * connection is rebuilt through connect(), whose outcome is ignored, and the chat is then made
     * on whatever connection results.
     */
    fun connectToUser(userName: String?, result: ResultListener) {
        val connection = this.connection
        if (connection != null) {
            // If it's the same connection
            if (connection.isAuthenticated) {
                connectToUser(connection, userName, result)
            } else {
                // If it's a connection recreate it or re connect
                connect()
                connectToUser(this.connection!!, userName, result)
            }
        }
    }

    private fun connectToUser(
        connection: XMPPTCPConnection,
        userName: String?,
        result: ResultListener
    ) {
        // or userBareJId@domain/resourceid
        try {
            chatManager = ChatManager.getInstanceFor(connection)
            // A null userName throws here, and the catch turns it into onError("Failed").
            connectedUser = userName!!
            // The new chat passes through chatCreated, which attaches this controller as its
            // message listener.
            chat = chatManager.createChat(connectedUser)
            result.onResult("Success")
        } catch (e: Exception) {
            result.onError("Failed")
        }
    }

    /*
     userBareJId@domain/resourceid
     Ex. roomName@conference.chat.example
    */
    fun connectToChatRoom(userName: String?, mucJid: String?, result: ResultListener) {
        val connection = this.connection
        if (connection != null) {
            if (connection.isAuthenticated) {
                Log.w("app", "Auth done")
                try {
                    // The manager and room object come from the current connection, so a join
                    // after a reconnect binds to the new one.
                    multiUserChatManager = MultiUserChatManager.getInstanceFor(connection)
                    multiUserChat = multiUserChatManager.getMultiUserChat(mucJid)
                    /*
                      * Here we are asking for no history;
                      * You can also set history using methods .setMaxChars(), .setMaxStanzas() , .setSince() and .setSeconds()
                      */
                    val history = DiscussionHistory()
                    history.setMaxStanzas(0)
                    // Waits up to the connection's reply timeout for the join and passes no room
                    // password.
                    multiUserChat?.join(
                        userName,
                        null,
                        history,
                        connection.packetReplyTimeout
                    )
                    // Removing first keeps a single listener even when the same room is joined
                    // again after a reconnect.
                    multiUserChat?.removeMessageListener(incomingMessageListener)
                    multiUserChat?.addMessageListener(incomingMessageListener)
                    result.onResult("Success")
                } catch (e: Exception) {
                    result.onError("Failed")
                }
            } else {
                // Reconnects, then joins the room on the new connection.
                connect(object : ResultListener {
                    // Retries on the fresh connection; because connect reports onResult only after
                    // login, the retry takes the authenticated branch.
                    override fun onResult(message: String) = connectToChatRoom(userName, mucJid, result)

                    override fun onError(message: String) = result.onError(message)
                })
            }
        }
    }

    private val incomingMessageListener = MessageListener { message ->
        if (!TextUtils.isEmpty(message?.body) && message != null) {
            val jid = message.from
            val userName = jid.substringAfter("jid=").substringBefore("@")
            val msg = messageAdapter.getMessage(message, "Anonymous", userName)
            val json = gson.toJson(msg)
            // Throws if setMultiChatListener was never called.
            multiChatListener.onMessageReceived(json)
        }
    }

    /**
     * Sends are silent: a null connection sends nothing, and every exception is swallowed.
     */
    fun sendMultiUserMessage(messageBody: String?, avatarUrl: String?) {
        try {
            val connection = this.connection
            if (connection != null) {
                val message = Message()
                if (connection.isConnected) {
                    message.body = messageBody
                    multiUserChat?.sendMessage(message)
                } else {
                    // Reconnect, rejoin the room, then send
                    connect()
                    // Rejoins with the previous nickname and room address, which reassigns
                    // multiUserChat before the send below.
                    multiUserChat?.let { connectToChatRoom(it.nickname, it.room, ignoredResult) }
                    message.body = messageBody
                    multiUserChat?.sendMessage(message)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null connection sends nothing, and failures are swallowed without logging.
     */
    fun sendMessage(message: String?) {
        try {
            val connection = this.connection
            if (connection != null) {
                if (connection.isConnected) {
                    chat?.sendMessage(message)
                } else {
                    // Reconnect, then send
                    connect()
                    chat?.sendMessage(message)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun sendMedia(message: String?, url: String?, mime: String?) {
        try {
            val msg = Message()
            msg.body = message
            // A null url throws here, and the catch drops the whole send.
            val outOfBandData = OutOfBandData(url!!, mime, 10000, false)
            msg.addExtension(outOfBandData)
            val connection = this.connection
            if (connection != null) {
                if (connection.isConnected) {
                    chat?.sendMessage(msg)
                } else {
                    // Reconnect, then send
                    connect()
                    chat?.sendMessage(msg)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun sendChatState(state: String?) {
        try {
            state?.let {
                // A null state, or a null result from getState, skips the send entirely.
                messageAdapter.getState(it)
            }?.let {
                val message = Message()
                // The message carries only the chat-state extension.
                message.body = null
                message.addExtension(ChatStateExtension(it))
                val connection = this.connection
                if (connection != null) {
                    if (connection.isConnected) {
                        chat?.sendMessage(message)
                    } else {
                        // Reconnect, then send
                        connect()
                        chat?.sendMessage(message)
                    }
                }
            }

        } catch (e: Exception) {
        }
    }

    fun updateVcard(fullName: String?, avatarUrl: String?) {
        try {
            val vCard = VCard()
            vCard.setField("FN", fullName)
            // setAvatar reads the image that the url points to.
            vCard.setAvatar(URL(avatarUrl))
            // A null or malformed avatarUrl throws at URL() before this save, so the full name is
            // not saved either; errors are only logged.
            VCardManager.getInstanceFor(connection).saveVCard(vCard)
        } catch (e: Exception) {
            Log.w("app", e.toString())
        }
    }

    /** Discards the outcome, for the reconnects that a send makes. */
    private val ignoredResult = object : ResultListener {
        override fun onResult(message: String) {}

        override fun onError(message: String) {}

    }

    private fun connect() {
        // Reconnects with the outcome discarded; the send that follows runs either way. The chat
        // is made again on the new connection.
        connect(ignoredResult)
        chat = chat?.let { chatManager.createChat(it.participant) }
    }

    fun setChatListener(chatListener: ChatListener) {
        this.chatListener = chatListener
    }

    fun setMultiChatListener(chatListener: ChatListener) {
        this.multiChatListener = chatListener
    }

    /**
     * Smack calls this for each message on a chat that chatCreated registered.
     */
    override fun processMessage(chat: Chat?, message: Message?) {
        Log.w("app", message.toString())
        handleMessage(message)
        Log.w("app", chat.toString())
    }

    override fun chatCreated(chat: Chat?, createdLocally: Boolean) {
        // Removing first keeps a single registration of this controller if the same chat is
        // reported again.
        chat?.removeMessageListener(this)
        chat?.addMessageListener(this)
    }

    private fun handleMessage(message: Message?) {
        if (message != null) {
            // For a sender "bob@host/phone", split("@")[0] gives "bob", which is passed as both
            // name arguments.
            val msg =
                messageAdapter.getMessage(
                    message,
                    message.from.split("@")[0],
                    message.from.split("@")[0]
                )
            val json = gson.toJson(msg)
            // Throws if setChatListener was never called.
            chatListener.onMessageReceived(json)
        }
    }

    fun disconnectChat() {
        // Closes the one-to-one chat only; the connection and any room are left as they are, and
        // the chat field keeps its reference.
        chat?.close()
    }

    fun disconnect() {
        // config is left in place, so a later send finds the connection down and rebuilds it from
        // config.
        connection?.disconnect()
    }

    @Throws(IOException::class, SmackException::class, XMPPException::class)
    fun reconnect() {
        // Reopens the existing connection object rather than building one from config, and lets
        // its exceptions reach the caller.
        connection?.connect()
    }

    fun sendPresence(presenceString: String?) {
        try {
            // The match is case-sensitive: "Offline" gives unavailable, while "offline", null or
            // any other text gives available.
            val packet = if (presenceString.equals("Offline", false)) {
                Presence(Presence.Type.unavailable)
            } else {
                Presence(Presence.Type.available)
            }
            val connection = this.connection
            if (connection != null) {
                if (connection.isConnected) {
                    connection.sendStanza(packet)
                } else {
                    // Reconnect in case we're offline
                    connect()
                    // Uses this.connection, because connect() has replaced the connection captured
                    // in the local above.
                    this.connection?.sendStanza(packet)
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Receives each incoming message as the Gson JSON of what MessageAdapter built.
     */
    interface ChatListener {
        fun onMessageReceived(message: String)
    }
}
