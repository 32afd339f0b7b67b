/*
 * Plain value record of message text with its sender and receiver.
 */
package nu.melreren.motion.data

data class TestMessage(
    val message: String,
    val sender: String,
    val receiver: String,
)
