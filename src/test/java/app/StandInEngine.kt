package app

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import app.dispatch.PlayerDefaults
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer

/**
 * The engine's part for tests and the example: it attaches a plugin, calls its channels as the Dart
 * side does, listens to event channels and keeps what the host sends.
 */
class StandInEngine : BinaryMessenger, TextureRegistry {
  @Suppress("UNCHECKED_CAST")
  val codec = PlayerDefaults.codec.value as MessageCodec<Any?>
  val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
  /** Each message the host sent, with its channel. */
  val sent = ArrayList<Pair<String, Any?>>()
  /** What the Dart side answers to a host message. */
  var dartReply: (String, Any?) -> Any? = { _, _ -> null }
  private var nextTextureId = 100L

  fun attach(plugin: FlutterPlugin, context: Context) =
    plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, this, this))

  /** Sends [args] on [channel] as the Dart side does and returns the decoded reply. */
  fun call(channel: String, vararg args: Any?): List<Any?> {
    var result: Any? = null
    handlers.getValue(channel).onMessage(codec.encodeMessage(args.toList())) { result = codec.decodeMessage(it) }
    return result as List<Any?>
  }

  fun listen(channel: String) = handlers.getValue(channel).onMessage(codec.encodeMessage("listen")) {}

  fun eventsOn(channel: String): List<Any?> = sent.filter { it.first == channel }.map { it.second }

  override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
    val decoded = codec.decodeMessage(message)
    sent.add(channel to decoded)
    callback?.reply(codec.encodeMessage(dartReply(channel, decoded)))
  }

  override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  override fun createSurfaceProducer(): TextureRegistry.SurfaceProducer {
    val id = nextTextureId++
    val surface = Surface(SurfaceTexture(id.toInt()))
    return object : TextureRegistry.SurfaceProducer {
      override fun id() = id
      override fun getSurface() = surface
      override fun getWidth() = 0
      override fun getHeight() = 0
      override fun release() = surface.release()
    }
  }
}
