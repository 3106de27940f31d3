/*
 * Every branch copies the frame's own fields into the matching API class. Chapter and
 * table-of-contents frames convert their sub-frames with this same function, so nesting of any
 * depth is handled. Binary frames are split by the imported id check into a text-decoded frame or
 * a raw-bytes frame. Each media3 frame type not listed, and each sub-frame of such a type, gives
 * null, and the parent frame leaves it out.
 */
package com.valsafen.android.internal.metadata.id3

import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.BinaryFrame
import androidx.media3.extractor.metadata.id3.ChapterFrame
import androidx.media3.extractor.metadata.id3.ChapterTocFrame
import androidx.media3.extractor.metadata.id3.CommentFrame
import androidx.media3.extractor.metadata.id3.GeobFrame
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.metadata.id3.PrivFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.texttrack.id3.isYospaceId3Id

/**
 * Turns a media3 ID3 frame into the API's frame. Frame types the API has no class for give null.
 */
internal object ID3Converter {
    /**
     * Sub-frames that give null are dropped by mapNotNull, so a converted chapter may hold fewer
     * sub-frames than subFrameCount.
     */
    fun toTheo(frame: Id3Frame): ID3Frame? = when (frame) {
        is CommentFrame -> ID3Frame.Comments(frame.id, frame.language, frame.description, frame.text)
        is GeobFrame -> ID3Frame.GeneralEncapsulatedObject(frame.id, frame.mimeType, frame.filename, frame.description, frame.data)
        is ApicFrame -> ID3Frame.AttachedPicture(frame.id, frame.mimeType, frame.description, frame.pictureType, frame.pictureData)
        is ChapterFrame -> ID3Frame.Chapter(
            frame.id, frame.chapterId, frame.startTimeMs, frame.endTimeMs, frame.startOffset, frame.endOffset,
            (0 until frame.subFrameCount).mapNotNull { toTheo(frame.getSubFrame(it)) }
        )
        is ChapterTocFrame -> ID3Frame.ChapterToc(
            frame.id, frame.elementId, frame.isRoot, frame.isOrdered, frame.children.toList(),
            (0 until frame.subFrameCount).mapNotNull { toTheo(frame.getSubFrame(it)) }
        )
        is PrivFrame -> ID3Frame.Private(frame.id, frame.owner, frame.privateData)
        is TextInformationFrame -> ID3Frame.Text(frame.id, frame.description, frame.values.joinToString("\u0000"))
        is UrlLinkFrame -> ID3Frame.Url(frame.id, frame.description, frame.url)
        is BinaryFrame -> if (isYospaceId3Id(frame.id)) {
            // The bytes are decoded as UTF-8, and malformed sequences become replacement
            // characters instead of failing.
            ID3Frame.Yospace(frame.id, String(frame.data, Charsets.UTF_8))
        } else {
            // Binary frames the id check does not accept keep their bytes unchanged.
            ID3Frame.Unknown(frame.id, frame.data)
        }
        else -> null
    }
}
