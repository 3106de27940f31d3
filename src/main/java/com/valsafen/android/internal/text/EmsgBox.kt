/*
 * Models one emsg box. decodeEmsg reads it from a buffer and encode writes it back, and both
 * follow the field order of the box version. Version 0 puts the two strings before 32-bit times;
 * other versions put the 64-bit presentation time first and the strings after the id. The message
 * data is also read as a timecode split on colons and semicolons, and each missing or non-numeric
 * field reads as 0.
 */
package com.valsafen.android.internal.text

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * An ISO/IEC 23009-1 event message box (emsg, version 0 or 1) whose message data is a SMPTE
 * timecode "HH:MM:SS:FF" (";" before the frames when drop-frame).
 */
internal class EmsgBox(
    val version: Int,
    val schemeIdUri: String,
    val value: String,
    val timescale: Long,
    val presentationTime: Long,
    val eventDuration: Long,
    val id: Long,
    val messageData: ByteArray,
) {
    /**
     * Example: "01:02:03;04" splits into 1, 2, 3 and 4, while "01:02" leaves seconds and frames at
     * 0.
     */
    private val timeCodeFields = String(messageData, Charsets.UTF_8).trim().split(':', ';')
    val hours: Int get() = timeCodeField(0)
    val minutes: Int get() = timeCodeField(1)
    val seconds: Int get() = timeCodeField(2)
    val frames: Int get() = timeCodeField(3)

    private fun timeCodeField(index: Int): Int = timeCodeFields.getOrNull(index)?.trim()?.toIntOrNull() ?: 0

    fun encode(): ByteArray {
        val payload = ByteArrayOutputStream()
        DataOutputStream(payload).apply {
            // The full-box header word holds the version in its top byte, with the flags left at
            // zero.
            writeInt(version shl 24)
            if (version == 0) {
                writeCString(schemeIdUri)
                writeCString(value)
                // Version 0 writes only the low 32 bits of the timescale and the presentation
                // time.
                writeInt(timescale.toInt())
                writeInt(presentationTime.toInt())
            } else {
                writeInt(timescale.toInt())
                writeLong(presentationTime)
            }
            writeInt(eventDuration.toInt())
            writeInt(id.toInt())
            if (version != 0) {
                writeCString(schemeIdUri)
                writeCString(value)
            }
            write(messageData)
        }
        val body = payload.toByteArray()
        // The size written first counts the 8 header bytes plus the body.
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).putInt(EMSG_TYPE).put(body).array()
    }

    companion object {
        private const val EMSG_TYPE = 0x656d7367 // "emsg"

        fun decode(data: ByteBuffer): EmsgBox = decodeEmsg(data)

        /** Reads one emsg box from the buffer's position and leaves the position after it. */
        fun decodeEmsg(buffer: ByteBuffer): EmsgBox {
            val start = buffer.position()
            val size = buffer.int
            // The size must cover at least the size, type and version words (12 bytes) and must
            // end within the buffer limit.
            require(buffer.int == EMSG_TYPE && size >= 12 && start + size <= buffer.limit()) { "Not an emsg box" }
            val end = start + size
            // The unsigned shift keeps only the version byte and drops the flags.
            val version = buffer.int ushr 24
            val box = if (version == 0) {
                val scheme = buffer.readCString()
                val value = buffer.readCString()
                // Unsigned reads keep 32-bit values above Int.MAX_VALUE positive.
                val timescale = buffer.int.toUInt().toLong()
                val presentationTime = buffer.int.toUInt().toLong()
                val duration = buffer.int.toUInt().toLong()
                val id = buffer.int.toUInt().toLong()
                EmsgBox(0, scheme, value, timescale, presentationTime, duration, id, buffer.readBytes(end))
            } else {
                val timescale = buffer.int.toUInt().toLong()
                val presentationTime = buffer.long
                val duration = buffer.int.toUInt().toLong()
                val id = buffer.int.toUInt().toLong()
                EmsgBox(version, buffer.readCString(), buffer.readCString(), timescale, presentationTime, duration, id, buffer.readBytes(end))
            }
            buffer.position(end)
            return box
        }

        private fun ByteBuffer.readCString(): String {
            val bytes = ByteArrayOutputStream()
            while (true) {
                // A string with no zero terminator runs to the buffer limit and throws
                // BufferUnderflowException.
                val b = get()
                if (b == 0.toByte()) break
                bytes.write(b.toInt())
            }
            return bytes.toString(Charsets.UTF_8.name())
        }

        private fun ByteBuffer.readBytes(end: Int): ByteArray = ByteArray(end - position()).also { get(it) }

        private fun DataOutputStream.writeCString(value: String) {
            write(value.toByteArray(Charsets.UTF_8))
            writeByte(0)
        }
    }
}
