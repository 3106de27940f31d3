package app.channel

import android.os.Bundle
import androidx.media3.common.text.Cue
import app.config.ReplyCallback
import com.google.common.base.Function
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.ResultCallback
import io.flutter.plugin.common.BasicMessageChannel

/**
 * One instance serves a single behaviour, fixed by kind; apply and onResult branch on it, and kind
 * never changes after construction.
 */
class MessageHandler(@JvmField val kind: Int) : BasicMessageChannel.Reply<Any?>, Condition<Any?>,
  ResultCallback<Any?>, Function<Any?, Any?> {

  /** The reply callback: reply hands it the outcome of each reply. */
  private var replyCallback: ReplyCallback? = null

  constructor(replyCallback: ReplyCallback, kind: Int) : this(kind) {
    this.replyCallback = replyCallback
  }

  override fun apply(o: Any?): Any? {
    when (kind) {
      // media3 keeps the cue's bundle keys and its span bundler private: Cue.fromBundle decodes the
      // text with its ruby, emphasis, horizontal-in-vertical and voice spans, the alignments, the
      // bitmap (parcelled or as bytes), line, position, sizes, window colour, vertical type, shear
      // and z-index, with the unset markers for absent keys.
      26 -> return Cue.fromBundle(o as Bundle)

      // Inverse of kind 26: the spans are written with their type ids and the bitmap as PNG bytes.
      27 -> return (o as Cue).toSerializableBundle()

      // The other kinds took a time value of a type this tree does not name.
      else -> throw IllegalArgumentException("kind $kind")
    }
  }

  override fun check(o: Any?): Boolean {
    // FileCollection's condition that matches every entry.
    return true
  }

  /**
   * A list with at least two entries is reported as a channel error; a shorter list as success,
   * and anything that is not a list as a generic connection error.
   */
  override fun reply(o: Any?) {
    if (o is List<*>) {
      val list = o
      if (list.size > 1) {
        val code = list[0] as String
        val message = list[1] as String
        val details = list.getOrNull(2) as String?
        replyCallback?.invoke(Result.failure(ChannelError(code, message, details)))
      } else {
        replyCallback?.invoke(Result.success(Unit))
      }
    } else {
      replyCallback?.invoke(Result.failure(ChannelError("channel-error", "Unable to establish connection on channel.", "")))
    }
  }

  override fun onResult(o: Any?) {
    val kind = kind
    val result = o as Void?
    when (kind) {
      // Kind 23 is AbstractContentPlayer's empty callback; every other kind is
      // Media3ContentPlayer's, empty too.
      23 -> {}
      else -> {}
    }
  }
}
