/*
 * Converts byte arrays to and from one JSON string of Base64 text. It uses Base64.NO_WRAP, so no
 * line breaks are written.
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class ByteArrayTypeAdapter : TypeAdapter<ByteArray>() {

    /**
     * nextString throws if the next token is not a string or number, for example a JSON null.
     */
    override fun read(reader: JsonReader) = Base64.decode(reader.nextString(), Base64.NO_WRAP)

    @Throws(IOException::class)
    override fun write(writer: JsonWriter, value: ByteArray) {
        writer.value(Base64.encodeToString(value, Base64.NO_WRAP))
    }
}
