/*
 * Maps an ID3 frame JSON object to an ID3Frame subclass using its "id" string, then lets the
 * context deserialize it as that subclass. Some kinds accept both a three-letter and a four-letter
 * id sharing one class, such as "PIC" and "APIC". Exact ids are tried first, then the "T" and "W"
 * prefixes, then isYospaceId3Id. ID3Frame.Unknown is the fallback, so every string id maps to some
 * class.
 */
package com.valsafen.android.internal.util.gson

import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.texttrack.id3.isYospaceId3Id
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ID3FrameDeserializer : JsonDeserializer<ID3Frame> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ID3Frame {
        // A missing "id" key makes get return null and this line throw. Ids are compared
        // case-sensitively.
        val id3FrameId = json.asJsonObject.get("id").asString
        return when (id3FrameId) {
            "COM", "COMM" -> context.deserialize<ID3Frame.Comments>(json, ID3Frame.Comments::class.java)
            "GEO","GEOB" -> context.deserialize<ID3Frame.GeneralEncapsulatedObject>(json, ID3Frame.GeneralEncapsulatedObject::class.java)
            "PIC","APIC" -> context.deserialize<ID3Frame.AttachedPicture>(json, ID3Frame.AttachedPicture::class.java)
            "CHAP" -> context.deserialize<ID3Frame.Chapter>(json, ID3Frame.Chapter::class.java)
            "CTOC" -> context.deserialize<ID3Frame.ChapterToc>(json, ID3Frame.ChapterToc::class.java)
            "PRIV" -> context.deserialize<ID3Frame.Private>(json, ID3Frame.Private::class.java)
            else -> if (id3FrameId.startsWith("T")) {
                // Any id starting with "T" that the exact cases did not match, such as "TIT2",
                // becomes a Text frame.
                context.deserialize<ID3Frame.Text>(json, ID3Frame.Text::class.java)
            } else if (id3FrameId.startsWith("W")) {
                context.deserialize<ID3Frame.Url>(json, ID3Frame.Url::class.java)
            } else if (isYospaceId3Id(id3FrameId)) {
                // Only ids that start with neither "T" nor "W" reach isYospaceId3Id, so ids with
                // those prefixes are never classed as Yospace frames.
                context.deserialize<ID3Frame.Yospace>(json, ID3Frame.Yospace::class.java)
            } else {
                // Unmatched ids still deserialize, as Unknown, rather than failing.
                context.deserialize<ID3Frame.Unknown>(json, ID3Frame.Unknown::class.java)
            }
        }
    }
}
