/*
 * Tests the LEGACY file collections that keep manifests, licences, progressive files and task
 * entries under a cache directory. Reads go through waitFor because the adds shown are not
 * awaited. Three cases are covered: removing one task's files takes only the entries that
 * reference it, a task file cut short is skipped when tasks load, and a failed append does not
 * stop later ones.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.cache.model.HttpResponseEntry
import com.valsafen.android.internal.cache.model.OfflineLicenseEntry
import com.valsafen.android.internal.cache.model.SourceEntry
import com.valsafen.android.internal.cache.model.collection.CachingTaskCollection
import com.valsafen.android.internal.cache.model.collection.LicenseCollection
import com.valsafen.android.internal.cache.model.collection.ManifestCollection
import com.valsafen.android.internal.cache.model.collection.ProgressiveCollection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LegacyFileCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls a suspend read up to 200 times, 10 ms apart (about 2 s), and returns the first value
     * that meets the condition; after that it returns one last read either way, so the assertion
     * that follows decides.
     */
    private fun <T> waitFor(read: suspend () -> T, until: (T) -> Boolean): T = runBlocking {
        repeat(200) { read().let { if (until(it)) return@runBlocking it }; Thread.sleep(10) }
        read()
    }

    @Test
    fun legacyEntriesOfATaskAreReadAndRemoved() {
        // All three collections share one directory, the one the cacher below removes entries
        // from.
        val cachePath = CacheDirectoryProvider.getCacheDirectory(context)
        val manifests = ManifestCollection(cachePath)
        val licenses = LicenseCollection(cachePath)
        val progressive = ProgressiveCollection(cachePath)
        val src = "http://127.0.0.1/video.mp4"
        // m1 references task1 and m2 references task2, so m2 must survive the removal of task1.
        manifests.add(HttpResponseEntry("m1", arrayOf("task1"), src, src, "#EXTM3U"))
        manifests.add(HttpResponseEntry("m2", arrayOf("task2"), src, src, "#EXTM3U"))
        licenses.add("""{"key":"l1","references":["task1"],"offlineLicenseKeySetId":"ks"}""")
        progressive.createFile("task1", src).writeBytes(ByteArray(10))

        assertEquals("#EXTM3U", waitFor({ manifests.getEntryWithKey("m1") }) { it != null }!!.data)
        assertEquals("ks", waitFor({ licenses.getEntryWithKey("l1") }) { it != null }!!.offlineLicenseKeySetId)
        // m2 is waited for too, so the final blocking read finds it written rather than still
        // pending.
        waitFor({ manifests.getEntryWithKey("m2") }) { it != null }

        // Set up for task1 with LEGACY storage, then told to remove that task's files.
        FileSourceCacher(context).apply {
            init("task1", SourceDescription(listOf(TypedSource(src))), CachingParameters(storageType = CacheStorageType.LEGACY))
            removeFiles()
        }

        assertNull(waitFor({ manifests.getEntryWithKey("m1") }) { it == null })
        assertNull(waitFor({ licenses.getEntryWithKey("l1") }) { it == null })
        assertNull(waitFor({ progressive.getPathWithKey(src) }) { it == null })
        assertNotNull(manifests.getEntryWithKeyBlocking("m2"))
    }

    @Test
    fun taskFileWithIncompleteJsonIsSkippedOnLoad() {
        // A directory of its own, ending in a slash because paths are built by appending to it.
        val cachePath = File(context.filesDir, "incomplete").path + "/"
        val tasks = CachingTaskCollection(cachePath)
        tasks.add(SourceEntry("kept", "kept", SourceDescription(listOf(TypedSource("http://127.0.0.1/a.mp4"))), CachingParameters(), CacheProgress()))
        // As a write cut short leaves it.
        File(cachePath + "cut/cachingtasks/entry").apply { parentFile!!.mkdirs() }.writeText("""{"key":"cut","id":"cut","sourceDescrip""")

        // Only kept comes back: the truncated JSON is dropped instead of failing the whole load.
        assertEquals(listOf("kept"), waitFor({ tasks.getAll() }) { it.isNotEmpty() }.map { it.id })
    }

    @Test
    fun failedAppendLeavesLaterOperationsWorking() {
        val cachePath = File(context.filesDir, "progressive").path + "/"
        val progressive = ProgressiveCollection(cachePath)
        // The target's directory does not exist, so the write fails and the IOException comes out
        // of the suspend call.
        assertThrows(IOException::class.java) { runBlocking { progressive.append(File(cachePath + "no/such/dir"), ByteArray(1)) } }

        val file = progressive.createFile("task1", "http://127.0.0.1/a.mp4")
        runBlocking { progressive.append(file, ByteArray(3)) }
        // Three appended bytes give a length of 3, and the path is found again by its URL.
        assertEquals(3L, file.length())
        assertEquals(file.path, runBlocking { progressive.getPathWithKey("http://127.0.0.1/a.mp4") })
    }

    private fun ManifestCollection.getEntryWithKeyBlocking(key: String) = runBlocking { getEntryWithKey(key) }
}
