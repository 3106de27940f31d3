package com.valsafen.android.internal.util.gson

import android.util.Base64
import p3.G_2
import x3.a_2
import x3.b_2
import java.io.IOException

/**
 * Byte arrays are stored as one Base64 string with no line breaks.
 */
class ByteArrayTypeAdapter : G_2<ByteArray>() {

    /**
     * Malformed Base64 makes decode throw IllegalArgumentException.
     */
    override fun read(reader: a_2) = Base64.decode(reader.A(), Base64.NO_WRAP)

    @Throws(IOException::class)
    override fun write(writer: b_2, value: ByteArray) {
        writer.w(Base64.encodeToString(value, Base64.NO_WRAP))
    }
}
