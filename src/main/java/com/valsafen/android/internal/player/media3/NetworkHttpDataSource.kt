/*
 * Implements Media3's HttpDataSource by sending each request through NetworkClient and exposing
 * the response body as an InputStream. open merges the header sources, adds Range and
 * Accept-Encoding, and tags the request with a type, subtype and media type taken from
 * DataSpecMetadata. It then blocks until the response arrives, rejects non-2xx codes, and prepares
 * the body stream, skipping ahead when the server ignored the range. read draws from that stream
 * within the bytesToRead limit, and close releases the stream and the request. The fields hold one
 * request's state, so calls must run open, then any reads, then close, one request at a time.
 */
package com.valsafen.android.internal.player.media3

import android.net.Uri
import android.util.Log

import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.upstream.BytesReceivedListener
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.toInputStream

import androidx.media3.common.C
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpDataSource.BaseFactory
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.HttpDataSource.RequestProperties
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.HttpUtil.buildRangeRequestHeader
import androidx.media3.datasource.TransferListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.net.URL

import kotlin.math.min

/**
 * An HTTP data source that performs its requests through {@link NetworkClient}.
 *
 * <p>Note: HTTP request headers will be set using all parameters passed via (in order of decreasing
 * priority) the {@code dataSpec}, {@link #setRequestProperty} and the default parameters used to
 * construct the instance.
 */
class NetworkHttpDataSource(
    private val network: NetworkClient,
    private val defaultRequestProperties: RequestProperties
) : HttpDataSource {

    /**
     * Each data source it creates receives this factory's NetworkClient and the default request
     * properties that BaseFactory hands to createDataSourceInternal.
     */
    class NetworkHttpDataSourceFactory(
        private val network: NetworkClient
    ) : BaseFactory() {

        override fun createDataSourceInternal(defaultRequestProperties: RequestProperties): HttpDataSource {
            return NetworkHttpDataSource(network, defaultRequestProperties)
        }
    }

    /** Data spec of the current request */
    private var dataSpec: DataSpec? = null

    /** Request properties set by the user */
    private val requestProperties = RequestProperties()

    /** Input stream of the response body */
    private var inputStream: InputStream? = null

    /** Status code received from server */
    private var responseCode: Int = 0

    /** Headers received from server */
    private var responseHeaders: Map<String, List<String>> = mutableMapOf()

    /** [Uri] of the current response */
    private var responseUri: Uri? = null

    /** flag indicate if connection has been opened for read request */
    private var opened: Boolean = false

    /** Transfer listeners */
    private val listeners: MutableList<TransferListener> = mutableListOf()

    /** [BytesReceivedListeners][BytesReceivedListener] */
    private val bytesReceivedListeners: MutableList<BytesReceivedListener> = mutableListOf()

    /** Number of bytes left to read in the response */
    private var bytesToRead: Long = 0L

    /** Number of bytes we've already read from the response */
    private var bytesRead: Long = 0L

    /** Instance of request object */
    private var httpRequest: HttpRequest? = null

    /**
     * Returns null before the first open, and the dataSpec URI until a response arrives; after
     * that it returns the URL reported by the response.
     */
    override fun getUri(): Uri? {
        return responseUri ?: dataSpec?.uri
    }

    override fun getResponseCode(): Int {
        return responseCode
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return responseHeaders
    }

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        // Listeners that are BytesReceivedListener and report support also receive raw body chunks
        // in open. Adding the same listener twice adds it to both lists twice, so it is notified
        // twice.
        if (transferListener is BytesReceivedListener && transferListener.supportsBytesReceived()) {
            bytesReceivedListeners.add(transferListener)
        }
    }

    /**
     * All three mutators hold the requestProperties lock, so they never interleave.
     */
    override fun setRequestProperty(name: String, value: String) {
        synchronized(requestProperties) {
            requestProperties.set(name, value)
        }
    }

    override fun clearRequestProperty(name: String) {
        synchronized(requestProperties) {
            requestProperties.remove(name)
        }
    }

    override fun clearAllRequestProperties() {
        synchronized(requestProperties) {
            requestProperties.clear()
        }
    }

    @Throws(HttpDataSourceException::class, MalformedURLException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        // The counters are reset on every open, so state from an earlier request cannot limit the
        // new one.
        bytesRead = 0
        bytesToRead = 0

        listeners.forEach {
            it.onTransferInitializing(this, dataSpec, true)
        }

        // Later putAll calls overwrite equal keys, which gives the priority described above. Range
        // and Accept-Encoding are then set last, so they replace any exact-case header of the same
        // name from those sources.
        val headers = HashMap<String, String>()
        headers.putAll(defaultRequestProperties.snapshot)
        headers.putAll(requestProperties.snapshot)
        headers.putAll(dataSpec.httpRequestHeaders)

        val position = dataSpec.position
        val length = dataSpec.length
        // For example, position 100 with length -1 gives an open-ended range from byte 100.
        // Position 0 with unset length gives null, and no Range header is sent.
        val rangeHeader = buildRangeRequestHeader(position, length)
        if (rangeHeader != null) {
            headers["Range"] = rangeHeader
        }

        val allowGzip = ((dataSpec.flags and DataSpec.FLAG_ALLOW_GZIP) == DataSpec.FLAG_ALLOW_GZIP)
        headers["Accept-Encoding"] = if (allowGzip) "gzip" else "identity"

        val requestInfo = dataSpec.customData as? DataSpecMetadata
        // Missing metadata, or custom data of another type, becomes -1 and falls to UNKNOWN. Media
        // and initialization both map to SEGMENT. Only initialization also gets its subtype below.
        val requestType = when (requestInfo?.dataType ?: -1) {
            C.DATA_TYPE_MANIFEST -> RequestType.MANIFEST
            C.DATA_TYPE_MEDIA -> RequestType.SEGMENT
            C.DATA_TYPE_MEDIA_INITIALIZATION -> RequestType.SEGMENT
            C.DATA_TYPE_DRM -> RequestType.CONTENT_PROTECTION
            else -> RequestType.UNKNOWN
        }
        // The subtype is INITIALIZATION_SEGMENT only when dataType is
        // C.DATA_TYPE_MEDIA_INITIALIZATION, and UNKNOWN in every other case, including missing
        // metadata.
        val requestSubType =
            if ((requestInfo?.dataType
                    ?: -1) == C.DATA_TYPE_MEDIA_INITIALIZATION
            ) {
                RequestSubType.INITIALIZATION_SEGMENT
            } else {
                RequestSubType.UNKNOWN
            }
        val requestMediaType = when (requestInfo?.trackType ?: -1) {
            C.TRACK_TYPE_VIDEO -> RequestMediaType.VIDEO
            C.TRACK_TYPE_AUDIO -> RequestMediaType.AUDIO
            C.TRACK_TYPE_TEXT -> RequestMediaType.TEXT
            C.TRACK_TYPE_IMAGE -> RequestMediaType.IMAGE
            else -> RequestMediaType.UNKNOWN
        }
        // The URL constructor can throw MalformedURLException, which is declared on open and
        // escapes without being wrapped. The response type is left UNKNOWN.
        val requestObject = network.createInterceptableRequest(
            DataSpec.getStringForHttpMethod(dataSpec.httpMethod),
            URL(dataSpec.uri.toString()),
            headers,
            dataSpec.httpBody,
            requestType,
            requestSubType,
            requestMediaType,
            ResponseType.UNKNOWN
        )
        // Keeping the request lets closeHttpRequest release it on every failure path and in close.
        httpRequest = requestObject

        // Logging happens only when LoggerImpl has the tag enabled. The merged headers and query
        // are then written both to logcat and through dispatchLog.
        if (LoggerImpl.isTagEnabled(NETWORK_TAG)) {
            val message = "HTTP request headers: $headers | HTTP query parameters: ${dataSpec.uri.query}"
            Log.v(NETWORK_TAG, message)
            LoggerImpl.dispatchLog(Log.VERBOSE, NETWORK_TAG, message)
        }

        val response = try {
            // runBlocking blocks the calling thread until the request opens on the IO dispatcher.
            runBlocking(Dispatchers.IO) { requestObject.open() }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before the request is released, so callers higher up
            // can still see the interruption.
            Thread.currentThread().interrupt()
            closeHttpRequest()
            throw HttpDataSourceException(InterruptedIOException(), checkNotNull(this.dataSpec), 2000, 1)
        } catch (e: IOException) {
            closeHttpRequest()
            throw HttpDataSourceException.createForIOException(e, checkNotNull(dataSpec), 1)
        }

        val responseCode = response.status
        val statusText = response.statusText

        // Each header carries a single value, so every value is wrapped in a one-element list to
        // fit the Map<String, List<String>> shape.
        val fields = response.headers.mapValues { (_, value) -> listOf(value) }
        this.responseCode = responseCode
        this.responseHeaders = fields
        // The code, headers and URI are stored before the status check, so the getters reflect the
        // response even when open throws.
        this.responseUri = Uri.parse(response.url.toString())


        // Check for a valid response code.
        if (responseCode !in 200..299) {

            // If the server answers 416 with Content-Range stating a size of 5000 and the
            // requested position is 5000, the request is at end of resource and is not treated as
            // an error.
            if (responseCode == 416 && position == HttpUtil.getDocumentSize(response.headers["Content-Range"])) {
                // The requested position is the end of the resource.
                opened = true

                listeners.forEach {
                    it.onTransferStart(this, dataSpec, true)
                }
                // bytesToRead stays 0 from the reset, so the next read returns -1 before touching
                // the still-null inputStream, even when a nonzero length is returned here. Setting
                // opened means close still fires onTransferEnd.
                return if (length != -1L) {
                    length
                } else {
                    0L
                }
            }

            // Read the error body before releasing the request.
            val responseBody = try {
                    runBlocking(Dispatchers.IO) { response.getBody() }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Util.EMPTY_BYTE_ARRAY
            } catch (e: IOException) {
                Util.EMPTY_BYTE_ARRAY
            } finally {
                closeHttpRequest()
            }

            // Only a 416 gets a DataSourceException cause attached. Other codes carry none.
            val exception = InvalidResponseCodeException(
                responseCode,
                statusText,
                if (responseCode == 416) DataSourceException(2008) else null,
                fields,
                dataSpec,
                responseBody
            )
            throw exception
        }

        // If we requested a range starting from a non-zero position and received a 200 rather than a
        // 206, then the server does not support partial requests. We'll need to manually skip to the
        // requested position.
        val bytesToSkip = if (responseCode == 200 && position != 0L) position else 0L

        // check throws IllegalStateException when Content-Encoding is gzip in any letter case. An
        // absent header passes, because the nullable equals returns false.
        check(!response.headers["Content-Encoding"].equals("gzip", ignoreCase = true))

        // With Content-Length 1000 and a 200 response for position 100, bytesToRead becomes 900,
        // which is the bytes left after the skip. An unknown content length keeps -1, meaning read
        // until end of stream.
        bytesToRead = if (length != -1L) {
            length
        } else {
            val contentLength = HttpUtil.getContentLength(
                response.headers["Content-Length"],
                response.headers["Content-Range"]
            )
            if (contentLength != -1L) contentLength - bytesToSkip else -1L
        }

        val bytesReceivedListenersEmpty = bytesReceivedListeners.isEmpty()
        // This 131072-byte size is passed to both body readers below.
        val flowBuffer = 131072

        inputStream = try {
            // With bytes-received listeners present, the body is read as a flow. Each chunk goes
            // to those listeners before it is turned back into a stream.
            if (!bytesReceivedListenersEmpty) {
                response.getBodyAsFlow(flowBuffer)
                    .onEach { bytes ->
                        bytesReceivedListeners.forEach {
                            it.onBytesReceived(this, dataSpec, bytes, true)
                        }
                    }
                    .toInputStream(flowBuffer)
            } else {
                response.getBodyAsStream(flowBuffer)
            }
        } catch (e: IOException) {
            closeHttpRequest()
            throw HttpDataSourceException(e, checkNotNull(this.dataSpec), 2000, 1)
        }

        // opened is set only after the stream exists, so a failure earlier in open does not lead
        // close to fire onTransferEnd.
        opened = true

        listeners.forEach {
            it.onTransferStart(this, dataSpec, true)
        }


        try {
            // The skip runs after onTransferStart, so the discarded bytes are still reported
            // through onBytesTransferred.
            consumeBytes(inputStream!!, bytesToSkip, dataSpec)
        } catch (e: IOException) {
            closeHttpRequest()
            // A HttpDataSourceException is rethrown as is so it is not wrapped a second time.
            if (e is HttpDataSourceException) {
                throw e
            }
            throw HttpDataSourceException(
                e,
                dataSpec,
                2000,
                1
            )
        }


        return bytesToRead
    }

    @Throws(HttpDataSourceException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            readInternal(buffer, offset, length)
        } catch (e: IOException) {
            // IOExceptions from the read are wrapped with the current dataSpec.
            checkNotNull(dataSpec)
            throw HttpDataSourceException.createForIOException(e, checkNotNull(dataSpec), 2)
        }
    }

    /**
     * The finally block always clears the stream and releases the request, even when stream close
     * throws. onTransferEnd fires at most once per successful open, because opened is reset first.
     */
    override fun close() {
        try {
            inputStream?.close()
        } catch (e: IOException) {
            checkNotNull(dataSpec)
            throw HttpDataSourceException(e, checkNotNull(this.dataSpec), 2000, 3)
        } finally {
            inputStream = null
            closeHttpRequest()

            if (opened) {
                opened = false
                listeners.forEach {
                    it.onTransferEnd(this, checkNotNull(dataSpec), true)
                }
            }
        }
    }

    /**
     * Discards bytes in chunks of at most 8192. For example, 20000 bytes are read as 8192, 8192
     * and 3616. These bytes are not added to bytesRead, because bytesToRead was already reduced by
     * the skip.
     */
    @Throws(HttpDataSourceException::class)
    fun consumeBytes(stream: InputStream, bytesToSkip: Long, dataSpec: DataSpec) {
        // Consume the bytes read so far up to bytesToSkip
        var skipped = bytesToSkip
        if (skipped != 0L) {
            val skipBuffer = ByteArray(8192)
            while (skipped > 0) {
                val readLength = if (skipped > skipBuffer.size) skipBuffer.size else skipped.toInt()
                val read = stream.read(skipBuffer, 0, readLength)

                // Check if the thread was interrupted during the stream.read() operation.
                if (Thread.currentThread().isInterrupted) {
                    throw HttpDataSourceException(
                        InterruptedIOException(),
                        dataSpec,
                        2000,
                        1
                    )
                }

                // If the stream ends before the requested position is reached, a HttpDataSourceException is thrown.
                if (read == -1) {
                    // The stream ended before the requested position was reached, so there is no
                    // data at that position.
                    throw HttpDataSourceException(dataSpec, 2008, 1)
                }
                skipped -= read.toLong()

                listeners.forEach {
                    it.onBytesTransferred(this, dataSpec, true, read)
                }
            }
        }

    }

    /**
     * Reads up to length bytes, capped by what remains of bytesToRead. With bytesToRead 900, 850
     * already read and a request for 100 bytes, it reads at most 50. When all 900 are read, it
     * returns -1 without touching the stream.
     */
    @Throws(IOException::class)
    fun readInternal(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }

        var readLength = length
        // -1 means the length is unknown, so no cap is applied and the stream's own end decides.
        if (bytesToRead != -1L) {
            val bytesRemaining = bytesToRead - bytesRead
            if (bytesRemaining == 0L) {
                return -1
            }
            readLength = min(readLength.toLong(), bytesRemaining).toInt()
        }

        val bytesRead = checkNotNull(inputStream).read(buffer, offset, readLength)
        if (bytesRead == -1) {
            return -1
        }

        // The local count from this read is added to the field, which the cap above uses on the
        // next call.
        this.bytesRead += bytesRead

        listeners.forEach {
            it.onBytesTransferred(this, checkNotNull(dataSpec), true, bytesRead)
        }

        return bytesRead
    }

    /**
     * Clearing the reference makes a second call a no-op. It is called on every failure path as
     * well as from close.
     */
    fun closeHttpRequest() {
        httpRequest?.close()
        httpRequest = null
    }

    companion object {
        private const val NETWORK_TAG = "THEO_CMCD"
    }
}
