package app.channel

/**
 * An error that crosses the channel: the code, message and details sent to or received from the
 * Dart side.
 */
class ChannelError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

/** The name ChannelReplyHandler uses for the same error. */
typealias ConnectionEvent = ChannelError
