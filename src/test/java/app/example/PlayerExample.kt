package app.example

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.Media
import app.StandInEngine
import app.dispatch.CreationOptions
import app.dispatch.TexturePlayerIds
import app.dispatch.TexturePlayerPlugin
import channel.MessageType
import events.PlayerEventChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine's part: attaches the plugin to the stand-in engine, creates a player for a WAV file
 * served on 127.0.0.1, plays it and prints the events that reach the event channel.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
  @Test
  fun playServedFile() {
    val server = Media.serve(Media.wav(), ArrayList())
    val engine = StandInEngine()
    engine.attach(TexturePlayerPlugin(), RuntimeEnvironment.getApplication())
    val url = "http://127.0.0.1:${server.address.port}/clip.wav"
    val ids = engine.call(TexturePlayerPlugin.CREATE, CreationOptions(url, null, emptyMap<String, String>(), "example"))[0] as TexturePlayerIds
    println("created $ids for $url")
    val events = PlayerEventChannel.NAME + "." + ids.playerId
    // Listening comes before PLAY so that no playback event is sent before the engine records the
    // channel.
    engine.listen(events)
    engine.call(TexturePlayerPlugin.HANDLE, ids.playerId, MessageType.PLAY.raw)
    var printed = 0
    val end = System.currentTimeMillis() + 10_000
    // ENDED is found by searching each event's string form, so any event whose text contains it
    // ends the loop.
    while (System.currentTimeMillis() < end && engine.eventsOn(events).none { "ENDED" in it.toString() }) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
      Thread.sleep(20)
      // printed counts the events already shown, so each pass prints only the new ones.
      engine.eventsOn(events).drop(printed).forEach { println("event: $it") }
      printed = engine.eventsOn(events).size
    }
    engine.call(TexturePlayerPlugin.HANDLE, ids.playerId, MessageType.DISPOSE.raw)
    server.stop(0)
  }
}
