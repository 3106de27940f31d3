package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import callback.Callback
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.ResultCallback
import app.config.Config
import content.ContentExtractor
import app.dispatch.Helpers
import event.EventHandler
import extractor.Extractor
import extractor.ExtractorFactory
import label.Label
import listener.ChannelListener
import message.MessageReply
import subtitle.AnnotationSpan
import subtitle.Cue
import subtitle.EmptySpan
import subtitle.MarkupSpan
import subtitle.RubySpan
import subtitle.SpanBundle
import time.TimeValue
import util.ImageUtil
import java.io.ByteArrayOutputStream
import java.util.Objects

/**
 * One instance serves a single behaviour, fixed by kind; apply and onResult branch on it, and kind
 * never changes after construction.
 */
class MessageHandler(@JvmField val kind: Int) : MessageReply, ExtractorFactory, Condition,
  ResultCallback, ChannelListener, Callback, EventHandler {

  /** The reply callback: onMessage hands it the outcome of each reply. */
  private var config: Config? = null

  constructor(config: Config, kind: Int) : this(kind) {
    this.config = config
  }

  fun describe(eventHandler: Label): String {
    // Falls back to the numeric id when the label has no text.
    return eventHandler.text ?: eventHandler.id.toString()
  }

  override fun apply(o: Any?): Any? {
    when (kind) {
      26 -> {
        val bundle = o as Bundle
        var text: CharSequence? = bundle.getCharSequence(Cue.FIELD_TEXT)
        if (text != null) {
          val parcelableArrayList = bundle.getParcelableArrayList<Bundle>(Cue.FIELD_CUSTOM_SPANS)
          if (parcelableArrayList != null) {
            // setSpan throws if a stored start or end lies outside the text.
            val spannableString = SpannableString.valueOf(text)
            for (spanBundle in parcelableArrayList) {
              val start = spanBundle.getInt(SpanBundle.FIELD_START)
              val end = spanBundle.getInt(SpanBundle.FIELD_END)
              val flags = spanBundle.getInt(SpanBundle.FIELD_FLAGS)
              // A missing type reads as -1, so such an entry matches no branch and adds no span.
              val type: Int = spanBundle.getInt(SpanBundle.FIELD_TYPE, -1)
              val params = spanBundle.getBundle(SpanBundle.FIELD_PARAMS)
              // span types other than 1 to 4 are skipped
              when (type) {
                // Types 1, 2 and 4 need a params bundle; a missing one, or a null ruby text or
                // annotation name, throws instead of being skipped.
                1 -> spannableString.setSpan(
                  RubySpan(
                    Objects.requireNonNull(
                      params!!.getString(RubySpan.FIELD_TEXT)
                    ), params.getInt(RubySpan.FIELD_POSITION)
                  ), start, end, flags
                )

                2 -> spannableString.setSpan(
                  MarkupSpan(
                    params!!.getInt(MarkupSpan.FIELD_MARK_SHAPE),
                    params.getInt(MarkupSpan.FIELD_MARK_FILL),
                    params.getInt(MarkupSpan.FIELD_POSITION)
                  ), start, end, flags
                )

                3 -> spannableString.setSpan(EmptySpan(), start, end, flags)
                4 -> spannableString.setSpan(
                  AnnotationSpan(
                    Objects.requireNonNull(params!!.getString(AnnotationSpan.FIELD_NAME))
                  ), start, end, flags
                )
              }
            }
            text = spannableString
          }
        } else {
          text = null
        }
        val serializable: Layout.Alignment? = bundle.getSerializable(Cue.FIELD_TEXT_ALIGNMENT) as Layout.Alignment?
        val alignment = serializable
        val multiRowSerializable = bundle.getSerializable(Cue.FIELD_MULTI_ROW_ALIGNMENT) as Layout.Alignment?
        val multiRowAlignment = multiRowSerializable
        // A parcelled bitmap wins over the byte form; the bytes are decoded only when no
        // parcelable is present.
        val parcelable: Parcelable? = bundle.getParcelable(Cue.FIELD_BITMAP_PARCELABLE)
        var bitmap = parcelable as Bitmap?
        // a cue that carries a bitmap carries no text
        if (bitmap == null) {
          val byteArray = bundle.getByteArray(Cue.FIELD_BITMAP_BYTES)
          if (byteArray != null) {
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            text = null
          }
        } else {
          text = null
        }
        val line: Float
        val lineType: Int
        // Line and line type are read only as a pair; if either key is absent both take the unset
        // markers.
        if (bundle.containsKey(Cue.FIELD_LINE) && bundle.containsKey(Cue.FIELD_LINE_TYPE)) {
          line = bundle.getFloat(Cue.FIELD_LINE)
          lineType = bundle.getInt(Cue.FIELD_LINE_TYPE)
        } else {
          // -Float.MAX_VALUE and Int.MIN_VALUE mark a value as unset; kind 27 writes every field,
          // so these markers survive a round trip unchanged.
          line = -Float.MAX_VALUE
          lineType = Int.MIN_VALUE
        }
        val lineAnchor =
          if (bundle.containsKey(Cue.FIELD_LINE_ANCHOR)) bundle.getInt(Cue.FIELD_LINE_ANCHOR) else Int.MIN_VALUE
        val position =
          if (bundle.containsKey(Cue.FIELD_POSITION)) bundle.getFloat(Cue.FIELD_POSITION) else -Float.MAX_VALUE
        val positionAnchor =
          if (bundle.containsKey(Cue.FIELD_POSITION_ANCHOR)) bundle.getInt(Cue.FIELD_POSITION_ANCHOR) else Int.MIN_VALUE
        val textSize: Float
        val textSizeType: Int
        if (bundle.containsKey(Cue.FIELD_TEXT_SIZE) && bundle.containsKey(Cue.FIELD_TEXT_SIZE_TYPE)) {
          textSize = bundle.getFloat(Cue.FIELD_TEXT_SIZE)
          textSizeType = bundle.getInt(Cue.FIELD_TEXT_SIZE_TYPE)
        } else {
          textSize = -Float.MAX_VALUE
          textSizeType = Int.MIN_VALUE
        }
        val size = if (bundle.containsKey(Cue.FIELD_SIZE)) bundle.getFloat(Cue.FIELD_SIZE) else -Float.MAX_VALUE
        val bitmapHeight =
          if (bundle.containsKey(Cue.FIELD_BITMAP_HEIGHT)) bundle.getFloat(Cue.FIELD_BITMAP_HEIGHT) else -Float.MAX_VALUE
        val windowColor: Int
        var hasWindowColor = true
        if (bundle.containsKey(Cue.FIELD_WINDOW_COLOR)) {
          windowColor = bundle.getInt(Cue.FIELD_WINDOW_COLOR)
        } else {
          windowColor = -16777216
          hasWindowColor = false
        }
        // The set flag counts only when a colour key is also present; a flag without a colour
        // reads as false.
        val windowColorSet = bundle.getBoolean(Cue.FIELD_WINDOW_COLOR_SET, false) && hasWindowColor
        val verticalType =
          if (bundle.containsKey(Cue.FIELD_VERTICAL_TYPE)) bundle.getInt(Cue.FIELD_VERTICAL_TYPE) else Int.MIN_VALUE
        // Shear and z-index default to 0 rather than an unset marker.
        val shearDegrees =
          if (bundle.containsKey(Cue.FIELD_SHEAR_DEGREES)) bundle.getFloat(Cue.FIELD_SHEAR_DEGREES) else 0.0f
        val zIndex = if (bundle.containsKey(Cue.FIELD_Z_INDEX)) bundle.getInt(Cue.FIELD_Z_INDEX) else 0
        return Cue(
          text,
          alignment,
          multiRowAlignment,
          bitmap,
          line,
          lineType,
          lineAnchor,
          position,
          positionAnchor,
          textSizeType,
          textSize,
          size,
          bitmapHeight,
          windowColorSet,
          windowColor,
          verticalType,
          shearDegrees,
          zIndex
        )
      }

      // Inverse of kind 26: the span type ids 1 to 4 written here must match the decoder's
      // branches, or spans are lost or rebuilt as the wrong class.
      27 -> {
        val cue = o as Cue
        val bundle = Bundle()
        val text = cue.text
        if (text != null) {
          bundle.putCharSequence(Cue.FIELD_TEXT, text)
          if (text is Spanned) {
            val spanBundles = ArrayList<Bundle>()
            for (rubySpan in text.getSpans(0, text.length, RubySpan::class.java)) {
              val params = Bundle()
              params.putString(RubySpan.FIELD_TEXT, rubySpan.rubyText)
              params.putInt(RubySpan.FIELD_POSITION, rubySpan.position)
              spanBundles.add(SpanBundle.create(text, rubySpan, 1, params))
            }
            for (markupSpan in text.getSpans(0, text.length, MarkupSpan::class.java)) {
              val params = Bundle()
              params.putInt(MarkupSpan.FIELD_MARK_SHAPE, markupSpan.markShape)
              params.putInt(MarkupSpan.FIELD_MARK_FILL, markupSpan.markFill)
              params.putInt(MarkupSpan.FIELD_POSITION, markupSpan.position)
              spanBundles.add(SpanBundle.create(text, markupSpan, 2, params))
            }
            for (emptySpan in text.getSpans(0, text.length, EmptySpan::class.java)) {
              spanBundles.add(SpanBundle.create(text, emptySpan, 3, null))
            }
            for (annotationSpan in text.getSpans(0, text.length, AnnotationSpan::class.java)) {
              val params = Bundle()
              params.putString(AnnotationSpan.FIELD_NAME, annotationSpan.name)
              spanBundles.add(SpanBundle.create(text, annotationSpan, 4, params))
            }
            // The span list is written only when non-empty; the decoder then keeps the text as a
            // plain CharSequence.
            if (!spanBundles.isEmpty()) {
              bundle.putParcelableArrayList(Cue.FIELD_CUSTOM_SPANS, spanBundles)
            }
          }
        }
        // A null alignment is stored as null and reads back as null.
        bundle.putSerializable(Cue.FIELD_TEXT_ALIGNMENT, cue.textAlignment)
        bundle.putSerializable(Cue.FIELD_MULTI_ROW_ALIGNMENT, cue.multiRowAlignment)
        bundle.putFloat(Cue.FIELD_LINE, cue.line)
        bundle.putInt(Cue.FIELD_LINE_TYPE, cue.lineType)
        bundle.putInt(Cue.FIELD_LINE_ANCHOR, cue.lineAnchor)
        bundle.putFloat(Cue.FIELD_POSITION, cue.position)
        bundle.putInt(Cue.FIELD_POSITION_ANCHOR, cue.positionAnchor)
        bundle.putInt(Cue.FIELD_TEXT_SIZE_TYPE, cue.textSizeType)
        bundle.putFloat(Cue.FIELD_TEXT_SIZE, cue.textSize)
        bundle.putFloat(Cue.FIELD_SIZE, cue.size)
        bundle.putFloat(Cue.FIELD_BITMAP_HEIGHT, cue.bitmapHeight)
        bundle.putBoolean(Cue.FIELD_WINDOW_COLOR_SET, cue.windowColorSet)
        bundle.putInt(Cue.FIELD_WINDOW_COLOR, cue.windowColor)
        bundle.putInt(Cue.FIELD_VERTICAL_TYPE, cue.verticalType)
        bundle.putFloat(Cue.FIELD_SHEAR_DEGREES, cue.shearDegrees)
        bundle.putInt(Cue.FIELD_Z_INDEX, cue.zIndex)
        // The bitmap is always sent as bytes, never as a parcelable, so the decoder takes its byte
        // path.
        val bitmap = cue.bitmap
        if (bitmap != null) {
          val byteArrayOutputStream = ByteArrayOutputStream()
          // PNG is lossless and ignores the quality argument, so 0 loses nothing; a failed
          // compress stops here via checkState.
          ImageUtil.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream))
          bundle.putByteArray(Cue.FIELD_BITMAP_BYTES, byteArrayOutputStream.toByteArray())
        }
        return bundle
      }

      else -> {
        // Every kind other than 26 and 27 lands here and must pass a TimeValue.
        val value = (o as TimeValue).value
        // an unset time is reported as zero
        return if (value == -9223372036854775807L) 0L else value
      }
    }
  }

  override fun check(o: Any?): Boolean {
    return com.valsafen.android.internal.cache.model.collection.d_2.a(
      o as com.valsafen.android.internal.cache.model.b_2?
    )
  }

  override fun createExtractors(): Array<Extractor> {
    return arrayOf<Extractor>(ContentExtractor())
  }

  /**
   * A list with at least two entries is reported as a channel error; a shorter list as success,
   * and anything that is not a list as a generic connection error.
   */
  override fun onMessage(o: Any?) {
    if (o is List<*>) {
      val list = o
      if (list.size > 1) {
        val code = list[0] as String
        val message = list[1] as String
        val details = list[2] as String?
        config?.invoke(Result.failure(ChannelError(code, message, details)))
      } else {
        config?.invoke(Result.success(Unit))
      }
    } else {
      config?.invoke(Result.failure(ChannelError("channel-error", "Unable to establish connection on channel.", "")))
    }
  }

  override fun onResult(o: Any?) {
    val kind = kind
    val result = o as Void?
    when (kind) {
      // Kind 23 has its own result route; every other kind shares the second one.
      23 -> com.valsafen.android.internal.player.a_2.a(result)
      else -> com.valsafen.android.internal.player.media3.m_2.b(result)
    }
  }
}
