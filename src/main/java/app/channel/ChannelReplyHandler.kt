/*
 * Converts a channel reply of unknown type into a Result for a ReplyCallback. ChannelReplyHandler
 * implements MessageReply, and its reply method does all the work. It checks the runtime type and
 * size of the value. It then either calls delegate directly with Result.success(Unit), or builds a
 * ConnectionEvent and routes it through the private ChannelErrors object. ChannelErrors wraps the
 * event in Result.failure before calling that same delegate. Both fields are fixed at construction
 * and nothing is cached between calls, so the order and number of reply calls do not affect how
 * any one reply is handled.
 */
package app.channel

import app.config.ReplyCallback
import app.messaging.MessageReply

/**
 * Adapts one MessageReply callback into a call of the delegate with the result: a ChannelErrors
 * failure or success. The handler keeps no state between calls, so the same instance can take any
 * number of replies, and kind only chooses between branches that act the same.
 */
class ChannelReplyHandler(val delegate: ReplyCallback, val kind: Int) :
  MessageReply {
  /** Hands a failure to the delegate as the reply's result. */
  private val ChannelErrors = object {
    // ChannelErrors is a private property, so Kotlin keeps the anonymous object's own type visible
    // inside the class, and that is what lets reply call failure on it. The object reads delegate
    // from the enclosing instance, so failures and the success path in reply reach the same
    // callback.
    fun failure(error: Throwable) = delegate(Result.failure(error))
  }

  /**
   * There are three outcomes, decided only by the shape of reply. A non-list reports the fixed
   * channel error. A list of more than one element reports its own first three elements. A shorter
   * list reports success. There is no return value, so callers learn the outcome only through the
   * delegate.
   */
  override fun reply(reply: Any?) {
    // The arms 0 through 28 and the else arm hold the same statements, so all thirty must be
    // edited together. Changing one arm alone would make handlers built with that kind behave
    // differently from the rest. kind is not checked against any range before this when.
    when (kind) {
      0 -> {
        // Only a List counts as a reply from the other side of the channel. A list of zero or one
        // element counts as success, which the delegate receives.
        if (reply is List<*>) {
          // This when has no subject, so it tests its conditions top to bottom, and it looks only
          // at size, never at element values. Size 0 gives 0 > 1 false and success, while size 3
          // gives true and the error arm.
          when {
            // The list is read by position. reply[0] and reply[1] become the first two
            // ConnectionEvent arguments and reply[2] the third, so listOf("timeout", "no answer",
            // "retry") is delivered as ConnectionEvent("timeout", "no answer", "retry"). Index 2
            // is read whenever this arm runs, so the arm expects at least three elements.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // null reaches this arm, since null is never an instance of List<*>, and so do strings,
          // maps and arrays. An Array<Any?> holding three strings is not a List, so it gets the
          // fixed channel-error event instead of its own contents.
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      1 -> {
        // Any List implementation passes this check, whether an ArrayList or a read-only listOf
        // result. A Set or a Sequence with the same items does not pass, and falls to the fixed
        // error.
        if (reply is List<*>) {
          when {
            // If a cast fails, the exception leaves reply before ChannelErrors.failure runs. For
            // example, listOf(1, "msg", "x") has an Int as its first element. The delegate then
            // gets no Result for that reply, and the caller of reply sees the exception instead.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // A non-list reply does not throw here. The error travels as a value inside
          // Result.failure, so reply returns normally and the delegate can recover the
          // ConnectionEvent through exceptionOrNull().
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      2 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      3 -> {
        if (reply is List<*>) {
          when {
            // Only the third cast allows null, so listOf("code", "message", null) passes null as
            // the third argument. A null at index 0 or 1 fails its non-null String cast and throws
            // instead of reaching the delegate.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // No try or catch surrounds the delegate calls. An exception thrown by the delegate
          // itself while handling this failure therefore propagates out of reply to its caller.
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      4 -> {
        if (reply is List<*>) {
          when {
            // Elements past index 2 are never read. listOf("a", "b", "c", "d") yields the same
            // ConnectionEvent as listOf("a", "b", "c"), and the "d" is dropped.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      5 -> {
        if (reply is List<*>) {
          when {
            // Element values are not examined before this test. A one-element list such as
            // listOf("error") still counts as success, because 1 > 1 is false.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      6 -> {
        if (reply is List<*>) {
          when {
            // Each reply call reaches the delegate at most once, because exactly one of the three
            // paths runs. Each path makes a single delegate call, either directly or through
            // ChannelErrors.failure.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      7 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      8 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      9 -> {
        if (reply is List<*>) {
          when {
            // When this test is false, the success value sent is Unit, so a delegate inspecting
            // the Result learns only that isSuccess is true. No data from a short list, such as
            // the single element of a one-element reply, is passed on.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      10 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // The handler stores nothing per call. Calling reply twice on one instance, first with
          // emptyList() and then with null, sends two independent Results to the delegate: a
          // success, then a failure.
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      11 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      12 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      13 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      14 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      15 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      16 -> {
        if (reply is List<*>) {
          when {
            // All three casts are evaluated as constructor arguments before ChannelErrors.failure
            // is called. A failing cast therefore stops the call before the delegate runs, so the
            // delegate never receives a partly built event.
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      17 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      18 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      19 -> {
        // reply is typed Any?, so this is check both tests and smart-casts it. That is what lets
        // size and indexing be used on the following lines without a separate cast.
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      20 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      21 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      22 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      23 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      24 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      25 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // ChannelErrors.failure takes a Throwable, so ConnectionEvent must be a Throwable
          // subtype for this call to compile. The delegate receives the event itself inside
          // Result.failure.
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      26 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      27 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      28 -> {
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
      else -> {
        // Any kind not listed above, such as 29 or -1, comes here. This arm matches the numbered
        // ones, so an unknown kind still yields a normal success or failure rather than being
        // skipped.
        if (reply is List<*>) {
          when {
            reply.size > 1 ->
              ChannelErrors.failure(ConnectionEvent(
                reply[0] as String,
                reply[1] as String,
                reply[2] as String?
              ))
            else -> {
              // No error to report
              delegate(Result.success(Unit))
            }
          }
        } else {
          // This fixed-error call passes the same three arguments as the non-list path of every
          // other arm. Every non-list reply therefore looks identical to the delegate, whatever
          // the kind.
          ChannelErrors.failure(ConnectionEvent(
            "channel-error",
            "Unable to establish connection on channel.",
            ""
          ))
        }
      }
    }
  }
}
