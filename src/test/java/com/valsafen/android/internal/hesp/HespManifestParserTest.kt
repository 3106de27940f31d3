/*
 * Parses the bundled HESP manifest against a base URI and checks the parent links, the
 * presentation epoch and the URLs built from the base URLs. It also checks that the parser fails
 * when a required field is missing.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import kotlinx.serialization.SerializationException
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HespManifestParserTest {
    /**
     * Every test uses this same JSON and varies single fields by plain string replacement.
     */
    private val manifestJson = javaClass.getResource("/hesp/manifest.json")!!.readText()
    private val uri = Uri.parse("http://127.0.0.1:8080/live/manifest.json")

    @Test
    fun parsesManifestWithParentsAndResolvedUrls() {
        val manifest = HespManifestParser().parse(uri, manifestJson.byteInputStream())
        val presentation = manifest.fullActivePresentation()
        val video = presentation.video[0].qualities[0]
        val audio = presentation.audio[0].qualities[0]
        // Children are linked back to their parents, so a quality reaches its presentation through
        // its track and the presentation reaches the manifest.
        assertSame(manifest, presentation.parent)
        assertSame(presentation, video.parent.parent)
        // The creation date minus the presentation epoch start comes to 600 000 ms, which is 600 s
        // of media time.
        assertEquals(600_000L, manifest.creationDateAsDate().time - HespTimeUtils.calculatePresentationEpochStart(presentation).inWholeMilliseconds)
        // 2 s at 25 fps is frame 50; every base URL on the way is applied.
        assertEquals("http://127.0.0.1:8080/live/content/main/video/v1/init.mp4?initId=50", video.initializationUrl(2.seconds).toString())
        // The packet index goes straight into the query, so index 7 gives index=7 under the audio
        // track's path.
        assertEquals("http://127.0.0.1:8080/live/content/main/a1/cont.mp4?index=7", audio.continuationUrl(7).toString())
    }

    @Test
    fun creationDateReadsItsNineDigitFraction() {
        // Only the fraction changes, to .250000000. Read as nine digits of nanoseconds, that adds
        // 250 ms to the whole seconds.
        val manifest = HespManifestParser().parse(uri, manifestJson.replace("10.000000000Z", "10.250000000Z").byteInputStream())
        assertEquals(1_704_067_210_250L, manifest.creationDateAsDate().time)
    }

    @Test(expected = SerializationException::class)
    fun missingRequiredFieldFails() {
        // Deleting the activePresentation entry leaves a required field absent, and
        // kotlinx.serialization reports that as SerializationException.
        HespManifestParser().parse(uri, manifestJson.replace("\"activePresentation\": \"main\",", "").byteInputStream())
    }
}
