package app.messaging

import io.flutter.plugin.common.BasicMessageChannel

/** The reply of a message sent on a channel: the Flutter engine's BasicMessageChannel.Reply. */
typealias MessageReply = BasicMessageChannel.Reply<Any?>
