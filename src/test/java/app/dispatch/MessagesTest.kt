/*
 * Plain JVM tests of the dispatch message types. Data classes must compare and hash by their
 * fields, and the enum lookups must turn raw codes back into constants or null.
 */
package app.dispatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MessagesTest {
  @Test
  fun dataClassesCompareAndHashByFields() {
    val options = CreationOptions("u", StreamingFormat.HLS, mapOf("h" to "v"), "a")
    // The map here is a HashMap with the same entries, showing that equality follows map contents,
    // not the map class.
    val same = CreationOptions("u", StreamingFormat.HLS, HashMap(mapOf("h" to "v")), "a")
    assertEquals(options, same)
    assertEquals(options.hashCode(), same.hashCode())
    assertNotEquals(options, CreationOptions("u", StreamingFormat.DASH, mapOf("h" to "v"), "a"))
    // Swapping the two ids gives unequal values, so the position of each id counts.
    assertNotEquals(TexturePlayerIds(1, 2), TexturePlayerIds(2, 1))
    assertEquals(InitializationEvent(1, 2, 3, 90), InitializationEvent(1, 2, 3, 90))
    assertNotEquals(IsPlayingStateEvent(true), IsPlayingStateEvent(false))
    assertEquals(VideoViewCreationParams(4).hashCode(), VideoViewCreationParams(4).hashCode())
  }

  @Test
  fun enumsMapToAndFromRawCodes() {
    assertEquals(PlaybackState.READY, PlaybackState.stateLookup.ofRaw(PlaybackState.READY.code))
    assertEquals(StreamingFormat.SS, StreamingFormat.formatLookup.ofRaw(2))
    // Codes with no constant, such as 9 here or -1 below, give null instead of throwing.
    assertNull(PlaybackState.stateLookup.ofRaw(9))
    assertNull(StreamingFormat.formatLookup.ofRaw(-1))
  }
}
