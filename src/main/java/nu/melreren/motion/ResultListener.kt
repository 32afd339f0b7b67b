/*
 * Callback pair through which XmppController reports success or failure text.
 */
package nu.melreren.motion

interface ResultListener {
    fun onResult(message: String)
    fun onError(message: String)
}
