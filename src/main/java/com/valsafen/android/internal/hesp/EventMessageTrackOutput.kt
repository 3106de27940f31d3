/*
 * Decodes event message samples and acts only on those whose scheme is the HESP scheme. An
 * init-data message carries JSON that is parsed into emsgInitData. A timestamps message carries an
 * ahead timestamp, a live timestamp and a playlist duration, which are passed to
 * timestampsHandler. If an emsg box is embedded after those fields, it is re-encoded and written
 * into sampleQueue as a sample timed at the start timestamp. The other TrackOutput calls do
 * nothing, and any message that fails to decode is dropped silently.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.emsg.EventMessageDecoder
import kotlinx.serialization.json.Json
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.exoplayer.source.SampleQueue
import com.valsafen.android.internal.text.EmsgBox
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration.Companion.milliseconds

private const val HESP_EMSG_SCHEME_ID_URI = "urn:theo:hesp:2020"
private const val EMSG_INIT_DATA = "initdata"
private const val EMSG_TIMESTAMPS = "timestamps:v2"

internal class EventMessageTrackOutput(
    private val timestampsHandler: TimestampsHandler,
    private val sampleQueue: SampleQueue,
) : TrackOutput {
    /**
     * Stays null until an init-data message parses, and each later one replaces it.
     */
    var emsgInitData: HespEmsgInitData? = null
        private set

    private val eventMessageDecoder = EventMessageDecoder()

    override fun durationUs(durationUs: Long) {}

    override fun format(format: Format) {}

    /**
     * Consumes no input and reports zero bytes, so only the ParsableByteArray overload handles
     * data.
     */
    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        sampleDataPart: Int
    ): Int = 0

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        val eventMessage = try {
            eventMessageDecoder.decode(data)
        } catch (e: Exception) {
            return
        }
        // Messages with no scheme, no value or another scheme are ignored.
        val schemeIdUri = eventMessage.schemeIdUri ?: return
        val value = eventMessage.value ?: return
        if (schemeIdUri != HESP_EMSG_SCHEME_ID_URI) {
            return
        }
        try {
            val message = eventMessage.messageData
            if (value == EMSG_INIT_DATA) {
                val messageString = String(message, Charsets.UTF_8)
                emsgInitData = Json.decodeFromString(HespEmsgInitData.serializer(), messageString)
            } else if (value == EMSG_TIMESTAMPS) {
                val buffer = ByteBuffer.wrap(message).apply {
                    order(ByteOrder.BIG_ENDIAN)
                }

                // The payload starts with 20 big-endian bytes: start and end times as 8-byte
                // millisecond longs, then a 4-byte duration. A shorter payload fails here and is
                // caught below, so nothing is handled.
                require(buffer.remaining() >= 20)

                val startTime = buffer.long.milliseconds
                val endTime = buffer.long.milliseconds
                val duration = buffer.int.milliseconds

                // An embedded emsg box follows if at least a box header is left
                if (buffer.remaining() >= 8) {
                    val emsg = EmsgBox.decodeEmsg(buffer)
                    val emsgData = ParsableByteArray(emsg.encode())
                    val length = emsgData.bytesLeft()
                    emsgData.setPosition(0)
                    sampleQueue.sampleData(emsgData, length, 0)
                    // Times are converted to microseconds, so a start of 1500 ms gives 1,500,000.
                    // The sample uses the bytes just written, so its offset is 0.
                    sampleQueue.sampleMetadata(
                        startTime.inWholeMicroseconds,
                        // key frame flag
                        1,
                        length,
                        0,
                        null
                    )
                }

                // Runs whether or not a box is embedded, but a box that fails to decode skips it.
                timestampsHandler.handleTimestamps(
                    aheadTimestamp = startTime,
                    liveTimestamp = endTime,
                    playlistDuration = duration
                )
            } else {
                return
            }
        } catch (e: Exception) {
            return
        }
    }

    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        cryptoData: TrackOutput.CryptoData?
    ) {}
}
