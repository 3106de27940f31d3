/*
 * Robolectric tests that each drive one dispatch class through one input and its edge case:
 * opening a SQLite helper, passing a cue through a Bundle and a Parcel, turning a two-element
 * reply into a ChannelError, mapping rotation codes and degrees, choosing subtitle extractors, and
 * running future tasks. The tests share no state. Each builds its own objects from the application
 * context or plain values. The only order that matters is inside a test, such as cancelling a
 * future before its queued task runs.
 */
package app.dispatch

import android.os.Bundle
import android.os.Parcel
import android.text.SpannableString
import android.text.Spanned
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.text.Cue
import androidx.media3.common.text.RubySpan
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.sqlite.db.SupportSQLiteDatabase
import app.channel.ChannelError
import app.channel.MessageHandler
import fallback.UnsupportedFormatExtractor
import androidx.sqlite.db.SupportSQLiteOpenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class MergedLibraryTest {
  @Test
  fun sqliteHelperOpensInTheNoBackupDirectory() {
    val context = RuntimeEnvironment.getApplication()
    val callback = object : SupportSQLiteOpenHelper.Callback(1) {
      override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE t (x INTEGER)")
      override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    // The configuration names the database "work.db"; the assertion below expects that file under
    // noBackupFilesDir.
    val config = SupportSQLiteOpenHelper.Configuration.builder(context).name("work.db").callback(callback).build()
    val helper = DispatchAdapter(0, context).create(config)
    // Getting the writable database makes the helper create the file and run onCreate; closing it
    // leaves no open handle behind.
    helper.writableDatabase.close()
    assertTrue(java.io.File(context.noBackupFilesDir, "work.db").exists())
    // A configuration with no name is expected to be rejected with IllegalArgumentException rather
    // than opened.
    assertThrows(IllegalArgumentException::class.java) {
      DispatchAdapter(0, context).create(SupportSQLiteOpenHelper.Configuration.builder(context).callback(callback).build())
    }
  }

  @Test
  fun cueBundleDecodesWithItsSpansAndEncodesBack() {
    // The RubySpan covers all five characters, so getSpans(0, 5) below finds exactly one.
    val text = SpannableString("kanji").apply { setSpan(RubySpan("ruby", 1), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    // Line, line type and z-index are set as well as text, so the equality check covers more than
    // the text after the round trip.
    val cue = Cue.Builder().setText(text).setLine(0.25f, Cue.LINE_TYPE_FRACTION).setZIndex(3).build()
    // Through a parcel, as across processes: the custom spans travel only in the bundle's span list.
    val parcel = Parcel.obtain().apply { writeBundle(MessageHandler(27).apply(cue) as Bundle); setDataPosition(0) }
    // The bundle is read back with this class's loader, and the decoded cue must equal the
    // original.
    val decoded = MessageHandler(26).apply(parcel.readBundle(javaClass.classLoader)) as Cue
    assertEquals(cue, decoded)
    // The span is checked apart from cue equality, by its type and its ruby text.
    val span = (decoded.text as Spanned).getSpans(0, 5, RubySpan::class.java).single()
    assertEquals("ruby", span.rubyText)
  }

  @Test
  fun replyOfCodeAndMessageIsAChannelError() {
    // The handler hands its Result to this lambda; if reply never calls back, result stays null
    // and the !! below fails.
    var result: Result<Unit>? = null
    // The reply is a two-element list, code then message, with no third element, so the details
    // are expected to be null.
    MessageHandler({ result = it }, 0).reply(listOf("code", "message"))
    val error = result!!.exceptionOrNull() as ChannelError
    assertEquals("code", error.code)
    assertEquals(null, error.details)
  }

  @Test
  fun rotationHelpersMapCodesAndDegrees() {
    // Codes 1 to 4 map in order to 0, 90, 180 and 270 degrees. 180 is the third of those steps, so
    // it maps back to code 3.
    assertEquals(listOf(0, 90, 180, 270), (1..4).map { Helpers.rotationToDegrees(it) })
    assertEquals(3, Helpers.rotationForDegrees(180))
    // Negative degrees are rejected with IllegalArgumentException; -90 is not accepted as another
    // angle.
    assertThrows(IllegalArgumentException::class.java) { Helpers.rotationForDegrees(-90) }
    assertTrue(Helpers.needsDimensionSwap(6))
  }

  @Test
  fun subtitleExtractorsAndFutureTasksFollowTheirBranches() {
    // Both formats use the same parser factory, so the outcome depends only on each format's
    // sample MIME type.
    val parsers = DefaultSubtitleParserFactory()
    val vtt = Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).build()
    val unknown = Format.Builder().setSampleMimeType("text/x-unknown").build()
    // A WebVTT format yields one SubtitleExtractor. A MIME type the factory does not know yields
    // one UnsupportedFormatExtractor, not an empty list.
    assertTrue(DispatchCallback(parsers, 0, vtt).createExtractors().single() is SubtitleExtractor)
    assertTrue(DispatchCallback(parsers, 0, unknown).createExtractors().single() is UnsupportedFormatExtractor)
    // This executor runs each task at once, so the future is already complete with the block's
    // value when get() is called.
    assertEquals("done", CallbackToFutureAdapter.getFuture(DispatchCallback(Executor { it.run() }, 2, { "done" })).get())
    // A task whose future is cancelled before it runs never runs its block.
    val pending = ArrayList<Runnable>()
    var ran = false
    // This executor only queues the task, so cancel(false) happens before the block has any chance
    // to run.
    CallbackToFutureAdapter.getFuture(DispatchCallback(Executor { pending += it }, 2, { ran = true })).cancel(false)
    // single() also checks that exactly one task was queued; running it after the cancel must
    // leave ran false.
    pending.single().run()
    assertFalse(ran)
  }
}
