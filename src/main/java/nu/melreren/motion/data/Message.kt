/*
 * Plain value record of a type string with its sender and receiver.
 */
package nu.melreren.motion.data

data class Message(
    val type: String,
    val sender: String,
    val receiver: String,
)
