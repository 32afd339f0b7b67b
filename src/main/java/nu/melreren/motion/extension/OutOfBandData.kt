/*
 * Models an out-of-band data extension in the jabber:x:oob namespace, holding a URL plus optional
 * description text, length and encrypted flag. toXML writes an x element with a url child and a
 * desc child, and the nested Provider reads that same shape back from a pull parser. Note that the
 * mime value travels as the text of desc, so a serialized element parsed again yields the same
 * fields.
 */
package nu.melreren.motion.extension

import java.io.IOException
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.StringUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class OutOfBandData @JvmOverloads constructor(val url: String, val mime: String? = null, val length: Long = -1, val isEncrypted: Boolean = false) : ExtensionElement {

    override fun toXML(): CharSequence {
        val sb = StringBuilder()
                .append(String.format("<%s xmlns='%s'><url", ELEMENT_NAME, NAMESPACE))
        // Length defaults to -1, which means no attribute; a length of 0 still emits length='0'.
        if(length >= 0) {
            sb.append(String.format(" length='%d'", this.length))
        }
        if (isEncrypted) {
            sb.append(" encrypted='true'")
        }
        sb.append(">")
                .append(StringUtils.escapeForXML(this.url))
                .append("</url>")
                .append("<desc>")
                .append(StringUtils.escapeForXML(this.mime ?: ""))
                .append(String.format("</desc></%s>", ELEMENT_NAME))
        return sb.toString()
    }

    override fun getElementName(): String = ELEMENT_NAME

    override fun getNamespace(): String = NAMESPACE

    class Provider : ExtensionElementProvider<OutOfBandData>() {

        @Throws(XmlPullParserException::class, IOException::class, SmackException::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): OutOfBandData? {
            var url: String? = null
            var mime: String? = null
            var length:Long = -1
            var isEncrypted = false
            var done = false
            // inUrl and inDesc record which child the next text event belongs to; the desc start
            // tag clears inUrl so desc text cannot overwrite url.
            var inUrl = false
            var inDesc = false

            while(!done) {
                when(parser.next()) {
                    XmlPullParser.START_TAG -> {
                        if("url" == parser.name) {
                            val lengthStr = parser.getAttributeValue(null, "length")
                            // A missing or non-numeric length attribute throws inside this try and
                            // leaves length at -1.
                            try {
                                length = lengthStr.toLong()
                            }
                            catch (e: Exception) { }
                            // parseBoolean yields true only for "true" in any letter case; an
                            // absent attribute gives false.
                            isEncrypted = java.lang.Boolean.parseBoolean(parser.getAttributeValue(null, "encrypted"))

                            inUrl = true
                        }
                        if("desc" == parser.name) {
                            inUrl = false
                            inDesc = true
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Parsing stops at the closing desc tag, or at the element's end when desc is absent.
                        if("desc" == parser.name || parser.depth == initialDepth) {
                            done = true
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if(inUrl) {
                            // Each text event replaces the previous value rather than appending to
                            // it.
                            url = parser.text
                        }
                        else if(inDesc) {
                            mime = parser.text
                        }
                    }
                }
            }

            // Returns null when no url text was seen, for example when the url element is empty.
            return if(url != null)
                OutOfBandData(url, mime, length, isEncrypted)
            else
                null
        }
    }

    companion object {
        val NAMESPACE = "jabber:x:oob"
        val ELEMENT_NAME = "x"
    }
}
