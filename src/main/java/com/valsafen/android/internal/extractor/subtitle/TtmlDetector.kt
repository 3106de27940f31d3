/*
 * Decides whether buffered bytes look like TTML by pull-parsing them as namespace-aware XML and
 * stopping at the first start tag whose local name is tt. Because only the local name is compared,
 * any namespace prefix or URI is accepted. The peek length constant also sets the size of the
 * sniffing extractor's buffer.
 */
package com.valsafen.android.internal.extractor.subtitle

import androidx.media3.common.util.ParsableByteArray

import java.io.ByteArrayInputStream
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal object TtmlDetector {
    const val maxPeekLength: Int = 16384

    private const val TAG_TT: String = "tt"

    // Returns true when a <tt> start tag is found; unparseable input counts as not TTML.
    fun isTtml(data: ParsableByteArray): Boolean {
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()

            // With position 0, as the sniffing extractor sets it, the stream covers exactly the
            // peeked bytes; the null encoding leaves the parser to detect the encoding.
            parser.setInput(ByteArrayInputStream(data.data, data.position, data.limit()), null)

            var eventType = parser.getEventType()
            // A tt start tag anywhere before the document end or the first parse error counts, not
            // only as the root element.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.getName()

                if (eventType == XmlPullParser.START_TAG && TAG_TT == name) {
                    return true
                }

                parser.next()
                eventType = parser.getEventType()
            }
        } catch (e: XmlPullParserException) {
        } catch (e: IOException) {
        }
        return false
    }
}
