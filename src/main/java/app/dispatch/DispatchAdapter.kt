package app.dispatch

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.media.session.y_2
import android.util.Log
import android.view.View
import androidx.media3.common.AudioAttributes
import androidx.media3.common.F_2
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.h0_2
import androidx.media3.exoplayer.source.c0_2
import androidx.media3.exoplayer.trackselection.h_2
import androidx.media3.exoplayer.trackselection.k_2
import androidx.media3.exoplayer.trackselection.n_2
import callback.Action
import channel.MessageType
import collect.ArrayFixedList
import collect.FixedList
import collect.FixedListBuilder
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.ResultCallback
import compat.ContentCompat
import compat.ContentInfoBuilder
import compat.ContentInfoBuilderImpl
import construction.InstanceFactory
import cueformat.CueSerializer
import cues.CueSet
import database.OpenHelperCallback
import drm.DefaultDrmManager
import drm.DrmManager
import drm.DrmProvider
import encoder.EncodingException
import errors.ErrorWrapper
import extractor.CaptionUtil
import extractor.SampleStream
import extractor.SeiConsumer
import extractor.StreamMetadata
import hostapi.HostApi
import inputcontent.InputContentImpl
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jsonencoding.EncoderConfig
import jsonencoding.JsonWriterEncoder
import logging.LogUtil
import messaging.MessageHandler
import model.BatchRequest
import model.LogResponse
import platform.PlatformContentBuilder
import playback.PlayerHolder
import reflect.ReflectionUtil
import seek.TimeConverter
import shared.InputContentWrapper
import shared.Reply
import shared.Request
import sqlite.OpenHelper
import sqlite.OpenHelperConfig
import sqlite.OpenHelperFactory
import sqliteframework.FrameworkOpenHelper
import subtitle.Sample
import subtitle.SubtitleWriter
import subtitle.TimeValue
import transfer.SampleListener
import transport.HttpBackend
import util.Consumer
import util.ListenerEvent
import util.NumberUtil
import util.ParsableBuffer
import views.ViewMatcher
import widget.ReceiverView

/**
 * Implements many callback interfaces in one object. Each method casts target to the type it needs
 * and some branch on kind, so a wrong kind and target pairing fails with ClassCastException only
 * when that method is called.
 */
class DispatchAdapter(val kind: Int, val target: Any?) : ViewMatcher,
    DrmProvider, SeiConsumer, ResultCallback, OpenHelperFactory,
    n_2, MessageHandler, TimeConverter, Condition,
    Consumer, ListenerEvent, SampleListener, InstanceFactory {

    override fun notifyTracks(timeUs: Long, buffer: ParsableBuffer) {
        when (kind) {
            // Only kind 27 reads the streams from a Request; every other kind reads them from
            // y_2.t.
            27 -> CaptionUtil.consume(timeUs, buffer, (target as Request).payload as Array<SampleStream>)
            else -> CaptionUtil.consumeCaptions(timeUs, buffer, (target as y_2).t as Array<SampleStream>)
        }
    }

    override fun accept(any: Any?) {
        val timeValue = any as TimeValue
        when (kind) {
            12 -> {
                val writer = target as SubtitleWriter
                // Every sample is kept in the list, but it is written out only when no seek time
                // is set or it ends at or after the seek time.
                val sample = Sample(timeValue.startTimeUs, CueSerializer.encode(timeValue.durationUs, timeValue.cues))
                writer.samples.add(sample)
                val seekTimeUs = writer.seekTimeUs
                // -9223372036854775807 marks an unset seek time
                if (seekTimeUs == -9223372036854775807L || timeValue.endTimeUs >= seekTimeUs) {
                    writer.write(sample)
                }
            }
            else -> (target as FixedListBuilder).add(timeValue)
        }
    }

    override fun b(rendererIndex: Int, group: h0_2, formatSupport: IntArray): ArrayFixedList {
        val builder = FixedList.builder()
        // Builds one h_2 per index below group.a, so formatSupport needs at least that many
        // entries.
        for (i2 in 0 until group.a) {
            val parameters = target as k_2
            builder.add(h_2(rendererIndex, group, i2, parameters, formatSupport[i2]))
        }
        return builder.build()
    }

    override fun onMessage(message: Any?, reply: Reply) {
        val api = target as HostApi
        val list = message as List<*>
        val first = list[0]
        // The id may arrive as either Int or Long; both are widened to Long.
        val id = if (first is Int) {
            first.toLong()
        } else {
            first as Long
        }
        val raw = list[1] as Int
        var type: MessageType? = null
        for (value in MessageType.values()) {
            if (value.raw == raw) {
                type = value
                break
            }
        }
        // An unknown raw value throws here, before the try block, so it is not turned into an
        // error reply.
        val found = type!!
        // Success replies with a one-element list holding null; any Throwable from handle becomes
        // the list built by ErrorWrapper.
        val result: List<Any?> = try {
            api.handle(id, found)
            listOf(null)
        } catch (e: Throwable) {
            ErrorWrapper.wrap(e)
        }
        reply.reply(result)
    }

    override fun check(value: Any?): Boolean {
        val condition = target as Condition
        // Inverts the wrapped condition.
        return !condition.check(value)
    }

    override fun create(config: OpenHelperConfig): OpenHelper {
        val context = target as Context
        val callback = config.callback as OpenHelperCallback
        val str = config.name as String?
        if ( str == null || str.length == 0 ) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkOpenHelper(context, str, callback, true, true)
    }

    override fun matches(view: View): Boolean {
        // Returns true on the first class the view is an instance of. An empty array always gives
        // false.
        val clsArr = target as Array<Class<*>>
        var i2 = 0
        val size = clsArr.size
        while (i2 < size) {
            val cls = clsArr[i2]
            i2++
            if (cls.isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun timeToTarget(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        // Converts microseconds to a sample index, clamped to the last sample. For example,
        // 1500000 us at 44100 Hz gives 66150.
        return NumberUtil.constrain((timeUs * metadata.sampleRate) / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    override fun onSample(elapsedMs: Int, bytes: Long, bitrate: Long) {
        com.valsafen.android.internal.upstream.k_2.a(target as com.valsafen.android.internal.upstream.k_2, elapsedMs, bytes, bitrate)
    }

    override fun get(mediaItem: F_2): DrmManager {
        return target as DefaultDrmManager
    }

    override fun construct(): Any {
        val constructor = target as Constructor<*>
        return try {
            constructor.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to invoke constructor '" + ReflectionUtil.describe(constructor) + "' with no args", e)
        } catch (e: InvocationTargetException) {
            // The constructor's own exception is chained, not the reflective wrapper.
            throw RuntimeException("Failed to invoke constructor '" + ReflectionUtil.describe(constructor) + "' with no args", e.cause)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
        }
    }

    @Throws(IOException::class)
    fun sendRequest(request: Request): c0_2 {
        val backend = target as HttpBackend
        val url = request.url as URL
        LogUtil.debug("CctTransportBackend", "Making request to: %s", url)
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed here; a 301, 302 or 307 is returned with its Location so the
        // caller decides whether to resend.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.3"))
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // ConnectException and UnknownHostException are IOException subclasses, so they must be
        // caught before IOException or network failures would be reported as 400 instead of 500.
        try {
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val encoderHolder = backend.encoderHolder
                    val payload = request.payload as BatchRequest
                    val config = encoderHolder.config as EncoderConfig
                    val encoder = JsonWriterEncoder(BufferedWriter(OutputStreamWriter(gzipStream)), config.encoders, config.valueEncoders, config.fallback, config.ignoreNulls)
                    encoder.add(payload)
                    encoder.close()
                    // The writer is flushed inside the gzip use block, so buffered JSON reaches
                    // the compressor before closing the gzip stream writes its trailer.
                    encoder.writer.flush()
                }
            }
        } catch (e2: ConnectException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e2)
            return c0_2(500, null as URL?, 0L)
        } catch (e3: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e3)
            return c0_2(500, null as URL?, 0L)
        } catch (e4: EncodingException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e4)
            return c0_2(400, null as URL?, 0L)
        } catch (e5: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e5)
            return c0_2(400, null as URL?, 0L)
        }
        val responseCode: Int = httpURLConnection.responseCode
        Log.i("TransportRuntime." + "CctTransportBackend", "Status Code: $responseCode")
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return c0_2(responseCode, URL(httpURLConnection.getHeaderField("Location")), 0L)
        }
        if (responseCode != 200) {
            return c0_2(responseCode, null as URL?, 0L)
        }
        return httpURLConnection.inputStream.use { inputStream ->
            val inputStream2 = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            inputStream2.use { stream ->
                val nextRequestMillis = LogResponse.parse(BufferedReader(InputStreamReader(stream))).nextRequestMillis
                c0_2(responseCode, null as URL?, nextRequestMillis)
            }
        }
    }

    override fun invoke(any: Any?) {
        val listener = any as Player.Listener
        // Any kind outside 15 to 21 treats target as a VideoSize.
        when (kind) {
            15 -> listener.onMediaMetadataChanged(target as MediaMetadata)
            16 -> listener.onTrackSelectionParametersChanged(target as com.valsafen.android.internal.trackselection.b_2.b_3)
            17 -> listener.onAudioAttributesChanged(target as AudioAttributes)
            18 -> listener.onCues(target as CueSet)
            19 -> listener.onMediaMetadataChanged((target as PlayerHolder).player.mediaMetadata)
            20 -> listener.onMetadata(target as Metadata)
            21 -> listener.onCues(target as ArrayFixedList)
            else -> listener.onVideoSizeChanged(target as VideoSize)
        }
    }

    fun commitContent(inputContent: InputContentWrapper, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var extras: Bundle? = bundle
        // flag 1: the IME asks for read permission on the content
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (inputContent.impl as InputContentImpl).requestPermission()
            } catch (th: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", th)
                return false
            }
            val info = (inputContent.impl as InputContentImpl).unwrap() as Parcelable
            if (extras == null) {
                extras = Bundle()
            } else {
                // The caller's bundle is copied rather than changed when the content info is
                // added.
                extras = Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        val impl = inputContent.impl as InputContentImpl
        val clip = ClipData(impl.description(), ClipData.Item(impl.contentUri()))
        // source 2: the content comes from the input method
        val builder: ContentInfoBuilder
        // From API 31 the platform builder is used. Below that, the compat builder's clip and
        // source are set directly.
        if (sdkInt >= 31) {
            builder = PlatformContentBuilder(clip, 2)
        } else {
            val builderImpl = ContentInfoBuilderImpl()
            builder = builderImpl
            builderImpl.clip = clip
            builderImpl.source = 2
        }
        builder.setLinkUri(impl.linkUri()); builder.setExtras(extras)
        // Reports success only when receive returns null.
        return ContentCompat.receive(target as ReceiverView, builder.build()) == null
    }

    override fun onResult(any: Any?) {
        com.valsafen.android.internal.integration.c_2.a(target as Action, any as Void?)
    }
}
