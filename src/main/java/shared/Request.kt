package shared

import com.google.android.datatransport.cct.internal.BatchedLogRequest
import java.net.URL

/** A log batch upload: where it goes, the batch and the API key sent with it. */
class Request(@JvmField val url: URL, @JvmField val payload: BatchedLogRequest, @JvmField val apiKey: String?)
