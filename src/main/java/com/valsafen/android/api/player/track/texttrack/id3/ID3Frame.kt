package com.valsafen.android.api.player.track.texttrack.id3

/**
 * An ID3 frame carried by a metadata cue. Its [id] picks the subclass: COMM comments, GEOB
 * encapsulated objects, APIC pictures, CHAP chapters, CTOC tables of contents, PRIV private data,
 * T* text, W* URLs, the Yospace ids (YMID, YTYP, YDUR, YSEQ, YCSP), and any other id as unknown.
 * Times are in milliseconds.
 */
sealed class ID3Frame(val id: String) {

    class Comments(id: String, val language: String, val description: String, val text: String) : ID3Frame(id)

    class GeneralEncapsulatedObject(
        id: String,
        val mimeType: String,
        val filename: String,
        val description: String,
        val data: ByteArray
    ) : ID3Frame(id)

    class AttachedPicture(
        id: String,
        val mimeType: String,
        val description: String?,
        val pictureType: Int,
        val data: ByteArray
    ) : ID3Frame(id)

    class Chapter(
        id: String,
        val chapterId: String,
        val startTime: Int,
        val endTime: Int,
        val startOffset: Long,
        val endOffset: Long,
        val frames: List<ID3Frame>
    ) : ID3Frame(id)

    class ChapterToc(
        id: String,
        val elementId: String,
        val isRoot: Boolean,
        val isOrdered: Boolean,
        val children: List<String>,
        val frames: List<ID3Frame>
    ) : ID3Frame(id)

    class Private(id: String, val owner: String, val data: ByteArray) : ID3Frame(id)

    class Text(id: String, val description: String?, val text: String) : ID3Frame(id)

    class Url(id: String, val description: String?, val url: String) : ID3Frame(id)

    class Yospace(id: String, val text: String) : ID3Frame(id)

    class Unknown(id: String, val data: ByteArray) : ID3Frame(id)
}
