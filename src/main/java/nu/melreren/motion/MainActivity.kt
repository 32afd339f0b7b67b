/*
 * Connects a Flutter UI to an XMPP chat controller. Dart calls on one method channel are matched
 * by method name, and each runs on a background AsyncTask that calls the matching XmppController
 * method. Replies go back to Dart on the UI thread, either through a ResultListener or straight
 * after the call returns. Two event channels hand the controller listeners that stream incoming
 * one-to-one and room messages to Dart. The controller is created in configureFlutterEngine before
 * any handler is registered, so every handler can rely on the lateinit field.
 */
package nu.melreren.motion

import android.os.AsyncTask
import com.google.gson.Gson
import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    /**
     * Assigned only in configureFlutterEngine; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var xmppController: XmppController

    /**
     * Channel names must match the names the Dart side opens, or its calls and streams never reach
     * these handlers.
     */
    private val CHANNEL_XMPP_CONNECT = "chat.trainer/xmpp"
    private val CHANNEL_EVENT_CONNECT = "chat.trainer/event"
    private val CHANNEL_EVENT_MUC_CONNECT = "chat.trainer/muc"
    private val CHANNEL_EVENT_ADYEN = "chat.trainer/payment"

    private var gson = Gson()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        xmppController = XmppController()
        // Kept as a named value because inside the anonymous listener objects below `this` would
        // mean the listener, not the activity, and runOnUiThread is needed there.
        val activity = this
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_XMPP_CONNECT
        ).setMethodCallHandler { call, result ->
            val map = call.arguments as? HashMap<String, String>
            // If the arguments are not a HashMap, map is null and every lookup below yields null,
            // which is passed on to the controller unchanged.
            if (call.method == "connectXmpp") {
                // The controller call runs off the main thread; the Dart future completes only
                // when the listener reports back.
                doAsync {
                    val userName = map?.get("userName")
                    val password = map?.get("password")
                    val host = map?.get("host")
                    xmppController.connectXmpp(userName, password, host, object :
                        ResultListener {
                        override fun onResult(message: String) {
                            // Flutter requires MethodChannel results to be delivered on the
                            // platform thread, so the callback hops back from the worker thread
                            // before replying.
                            activity.runOnUiThread {
                                result.success(message)
                            }
                        }

                        override fun onError(message: String) {
                            activity.runOnUiThread {
                                // The same text is used as both the error code and the error
                                // message seen by Dart.
                                result.error(message, message, null)
                            }
                        }


                    })
                }.execute()
            } else if (call.method == "updateVCard") {
                doAsync {
                    val fullName = map?.get("fullName")
                    val avatarUrl = map?.get("avatarUrl")
                    // No reply is posted for this method; the block only calls the controller.
                    xmppController.updateVcard(fullName, avatarUrl)
                }.execute()

            } else if (call.method == "sendMessage") {
                doAsync {
                    val message = map?.get("message")
                    // Logs the message text at warning level before it is sent.
                    Log.w("app", "message is $message")
                    xmppController.sendMessage(message)
                }.execute()
            } else if (call.method == "sendMultiUserMessage") {
                doAsync {
                    val message = map?.get("message")
                    val avatarUrl = map?.get("avatarUrl")
                    Log.w("app", "message is $message")
                    xmppController.sendMultiUserMessage(message, avatarUrl)
                }.execute()
            } else if (call.method == "sendMedia") {
                doAsync {
                    val message = map?.get("message")
                    val url = map?.get("url")
                    val mime = map?.get("mime")
                    // The log label says url but prints the message value.
                    Log.w("app", "url is $message")
                    xmppController.sendMedia(message, url, mime)
                }.execute()
            } else if (call.method == "connectToUser") {
                doAsync {
                    val userName = map?.get("userName")
                    // Same reply pattern as connectXmpp: success or error is chosen by which
                    // listener method the controller calls.
                    xmppController.connectToUser(userName, object :
                        ResultListener {
                        override fun onResult(message: String) {
                            activity.runOnUiThread {
                                result.success(message)
                            }
                        }

                        override fun onError(message: String) {
                            activity.runOnUiThread {
                                result.error(message, message, null)
                            }
                        }

                    })
                }.execute()
            } else if (call.method == "connectToMultiUserChat") {
                doAsync {
                    val userName = map?.get("userName")
                    val chatRoom = map?.get("chatRoom")
                    // Joins a room by user name and room name, replying through the listener like
                    // connectToUser.
                    xmppController.connectToChatRoom(userName, chatRoom, object :
                        ResultListener {
                        override fun onResult(message: String) {
                            activity.runOnUiThread {
                                result.success(message)
                            }
                        }

                        override fun onError(message: String) {
                            activity.runOnUiThread {
                                result.error(message, message, null)
                            }
                        }

                    })
                }.execute()
            } else if (call.method == "sendPresence") {
                doAsync {
                    val presence = map?.get("presence")
                    xmppController.sendPresence(presence)
                }.execute()
            } else if (call.method == "disconnect") {
                // "Success" is sent only after disconnect returns on the worker thread, so Dart
                // waits for the whole disconnect.
                doAsync {
                    xmppController.disconnect()
                    activity.runOnUiThread {
                        result.success("Success")
                    }
                }.execute()
            } else if (call.method == "disconnectChat") {
                doAsync {
                    xmppController.disconnectChat()
                    activity.runOnUiThread {
                        result.success("Success")
                    }
                }.execute()
            } else if (call.method == "sendChatState") {
                // Like disconnect, the reply is a fixed "Success" posted after the controller call
                // returns.
                doAsync {
                    val chatState = map?.get("chatState")
                    xmppController.sendChatState(chatState)
                    activity.runOnUiThread {
                        result.success("Success")
                    }
                }.execute()
            }


        }

        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_EVENT_CONNECT
        ).setStreamHandler(object :
            EventChannel.StreamHandler {
            // Each new Dart subscription gives the controller a fresh listener bound to this
            // stream's sink; onCancel below only logs and does not touch the controller's
            // listener.
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink) {
                Log.w("App", "adding listener")
                xmppController.setChatListener(object :
                    XmppController.ChatListener {
                    override fun onMessageReceived(message: String) {
                        // EventSink calls must also run on the platform thread, since the
                        // controller may report messages from another thread.
                        activity.runOnUiThread {
                            eventSink.success(message)
                        }
                    }
                })
            }

            override fun onCancel(p0: Any?) {
                Log.w("App", "cancelling listener")
            }
        })
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_EVENT_MUC_CONNECT
        ).setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink) {
                Log.w("App", "adding listener")
                // Same as the chat stream, but registered through setMultiChatListener for room
                // messages on the muc channel.
                xmppController.setMultiChatListener(object :
                    XmppController.ChatListener {
                    override fun onMessageReceived(message: String) {
                        activity.runOnUiThread {
                            eventSink.success(message)
                        }
                    }
                })
            }

            override fun onCancel(p0: Any?) {
                Log.w("App", "cancelling listener")
            }
        })
    }

    /**
     * Wraps a lambda in an AsyncTask; execute() with no executor uses AsyncTask's serial executor,
     * so queued calls such as connect then send run one at a time in the order they were started.
     */
    class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            Log.w("app", "doing in background")
            handler()
            // There is no onPostExecute, so the null result is discarded; any reply to Dart is
            // made inside the handler itself.
            return null
        }
    }
}
