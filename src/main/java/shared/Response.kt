package shared

import java.net.URL

/** The answer to a log batch upload: HTTP code, redirect target and the wait before the next. */
class Response(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestMillis: Long)
