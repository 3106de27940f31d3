/*
 * Robolectric tests that drive TexturePlayerPlugin through the engine's channels the way the Dart
 * side does, against a local HTTP server serving a half-second silent WAV. Each test creates
 * players with the CREATE call. It then checks the players kept in plugin.players, the messages
 * the engine recorded on each player's event channel, and the HTTP requests the server saw.
 * Playback work happens off the test thread, so idleUntil steps the main looper and sleeps until a
 * condition holds. After each test, stop detaches the plugin and shuts the server down.
 */
package app.dispatch

import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.Media
import app.StandInEngine
import app.channel.ChannelError
import app.channel.ChannelReplyHandler
import channel.MessageType
import events.PlayerEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TexturePlayerPluginTest {
  /**
   * The server's handler thread fills this list, so every read here is synchronized on it, as the
   * server's writes are.
   */
  private val requests = ArrayList<Map<String, List<String>>>()
  /**
   * Each test instance gets its own server on a free port; base carries that port.
   */
  private val server = Media.serve(Media.wav(), requests)
  private val base = "http://127.0.0.1:${server.address.port}"
  private val engine = StandInEngine()
  /**
   * Attaching in the initializer registers the plugin's channel handlers before any test calls
   * engine.call.
   */
  private val plugin = TexturePlayerPlugin().also { engine.attach(it, RuntimeEnvironment.getApplication()) }

  @After
  fun stop() {
    plugin.onDetachedFromEngine(null)
    server.stop(0)
  }

  /**
   * Sends CreationOptions with the fixed user agent "agent/1" and takes the first element of the
   * reply as the new ids.
   */
  private fun create(uri: String, hint: StreamingFormat? = null, headers: Map<String, String> = emptyMap()) =
    engine.call(TexturePlayerPlugin.CREATE, CreationOptions(uri, hint, headers, "agent/1"))[0] as TexturePlayerIds

  private fun player(ids: TexturePlayerIds) = plugin.players.getValue(ids.playerId)

  /**
   * A player's event channel is named as the channel name, a dot and the player id; eventsOn
   * returns the messages sent on it, in order.
   */
  private fun events(ids: TexturePlayerIds) = engine.eventsOn(PlayerEventChannel.NAME + "." + ids.playerId)

  /**
   * Alternates 20 ms of main-looper time with 20 ms of real sleep so off-thread loading can
   * progress. After 10 seconds it stops and fails with "timed out".
   */
  private fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(20)
    }
    assertTrue("timed out", done())
  }

  @Test
  fun createBuildsItemMimeTypeAndDataSourcePerUrl() {
    val mimeTypes = mapOf(StreamingFormat.HLS to "application/x-mpegURL",
      StreamingFormat.DASH to "application/dash+xml", StreamingFormat.SS to "application/vnd.ms-sstr+xml")
    // Each hint gets its own player on the same URL, and the media item's MIME type must follow
    // that hint.
    for ((hint, mimeType) in mimeTypes) {
      val ids = create("$base/stream", hint, mapOf("X-Token" to "t1"))
      assertEquals(mimeType, player(ids).exoPlayer.currentMediaItem!!.localConfiguration!!.mimeType)
    }
    // The HTTP data source sends the headers and the user agent.
    idleUntil { synchronized(requests) { requests.isNotEmpty() } }
    // Header names are lowercased because the server's header map does not keep the case they were
    // sent in.
    val headers = synchronized(requests) { requests[0] }.mapKeys { it.key.lowercase() }
    assertEquals(listOf("t1"), headers["x-token"])
    assertEquals(listOf("agent/1"), headers["user-agent"])

    val file = File.createTempFile("clip", ".wav").apply { writeBytes(Media.wav()) }
    // A file URI with no hint leaves the MIME type null, and the player must still reach READY
    // from the file.
    val local = create(file.toURI().toString())
    assertNull(player(local).exoPlayer.currentMediaItem!!.localConfiguration!!.mimeType)
    engine.listen(PlayerEventChannel.NAME + "." + local.playerId)
    // Each event message is a list whose first element is the event, so only that element is
    // compared.
    idleUntil { PlaybackStateChangeEvent(PlaybackState.READY) in events(local).map { (it as List<*>)[0] } }

    // An RTSP URI on port 1 is expected to fail with a cause whose message names RTSP as not on
    // this build.
    val rtsp = create("rtsp://127.0.0.1:1/live")
    idleUntil { player(rtsp).exoPlayer.playerError != null }
    assertTrue(player(rtsp).exoPlayer.playerError!!.cause!!.message!!.startsWith("RTSP is not on this build"))
  }

  @Test
  fun playbackStatesAndErrorsReachTheEventChannel() {
    val ids = create("$base/clip.wav")
    engine.listen(PlayerEventChannel.NAME + "." + ids.playerId)
    // A handled message answers [null]; PLAY starts the clip, which then runs through to ENDED.
    assertEquals(listOf(null), engine.call(TexturePlayerPlugin.HANDLE, ids.playerId, MessageType.PLAY.raw))
    idleUntil { listOf(PlaybackStateChangeEvent(PlaybackState.ENDED)) in events(ids) }
    // 500 matches Media.wav's default clip length of 500 ms. The order expected is initialization,
    // READY, playing, ENDED, then not playing.
    assertEquals(listOf(InitializationEvent(500, 0, 0, 0), PlaybackStateChangeEvent(PlaybackState.READY),
      IsPlayingStateEvent(true), PlaybackStateChangeEvent(PlaybackState.ENDED), IsPlayingStateEvent(false)),
      events(ids).map { (it as List<*>)[0] })

    val missing = create("$base/missing.wav")
    engine.listen(PlayerEventChannel.NAME + "." + missing.playerId)
    // A three-element message is an error report (code, message, details), which sets it apart
    // from one-element event messages.
    idleUntil { events(missing).any { (it as List<*>).size == 3 } }
    val error = events(missing).first { (it as List<*>).size == 3 } as List<*>
    assertEquals("VideoError", error[0])
    assertTrue((error[1] as String).startsWith("Video player had error "))

    // Behind the live window the player goes back to the default position and prepares again.
    val player = player(missing)
    // The listener is built directly and given a behind-live-window error by hand.
    player.createEventListener(player.exoPlayer, player.surfaceProducer)
      .onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
    // Instead of failing, the player is back in BUFFERING. The error count on the channel is still
    // 1, so this error was not reported.
    assertEquals(Player.STATE_BUFFERING, player.exoPlayer.playbackState)
    assertEquals(1, events(missing).count { (it as List<*>).size == 3 })
  }

  @Test
  fun channelAnswersCallsErrorsAndDartReplies() {
    val ids = create("$base/clip.wav")
    // The id may come as an Int; the answer to a handled message is [null].
    assertEquals(listOf(null), engine.call(TexturePlayerPlugin.HANDLE, ids.playerId.toInt(), MessageType.PAUSE.raw))
    // Per-player setters use a channel named as PREFIX, the method name and the player id; 0.5
    // arrives as a Double.
    assertEquals(listOf(null), engine.call(PlayerHostBinding.PREFIX + "setVolume.${ids.playerId}", 0.5))
    // The Double sent on the channel ends up as the float volume 0.5.
    assertEquals(0.5f, player(ids).exoPlayer.volume)
    // Id 99 names no player, so the call fails. The reply is a three-element error list whose
    // first element is the exception's simple class name.
    val failed = engine.call(TexturePlayerPlugin.HANDLE, 99L, MessageType.PLAY.raw)
    assertEquals("NullPointerException", failed[0])
    assertEquals(3, failed.size)

    val results = ArrayList<Result<Unit>>()
    // Host-to-Dart calls go through engine.send, which answers with dartReply, so each send below
    // sets the reply first.
    val channel = BasicMessageChannel(engine, "app.dartApi", engine.codec)
    engine.dartReply = { _, _ -> listOf("bad-call", "went wrong", "details") }
    // A three-element reply becomes a failed Result carrying a ChannelError built from code,
    // message and details.
    channel.send(listOf(1L), ChannelReplyHandler({ results.add(it) }, 0))
    engine.dartReply = { _, _ -> listOf(null) }
    // A one-element reply of [null] is a success.
    channel.send(listOf(1L), ChannelReplyHandler({ results.add(it) }, 5))
    val error = results[0].exceptionOrNull() as ChannelError
    assertEquals(listOf("bad-call", "went wrong", "details"), listOf(error.code, error.message, error.details))
    assertTrue(results[1].isSuccess)
  }

  @Test
  fun disposeClearsChannelsAndReleasesPlayer() {
    val ids = create("$base/clip.wav")
    val player = player(ids)
    val suffix = "." + ids.playerId
    // Five channel handlers are expected for each player, each named with the player id as suffix.
    assertTrue(engine.handlers.keys.count { it.endsWith(suffix) } == 5)
    // Disposing must remove every one of those handlers, release the player and empty
    // plugin.players.
    assertEquals(listOf(null), engine.call(TexturePlayerPlugin.HANDLE, ids.playerId, MessageType.DISPOSE.raw))
    assertFalse(engine.handlers.keys.any { it.endsWith(suffix) })
    assertTrue(player.exoPlayer.isReleased)
    assertTrue(plugin.players.isEmpty())
  }
}
