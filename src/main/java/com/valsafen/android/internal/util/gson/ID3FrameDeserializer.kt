package com.valsafen.android.internal.util.gson

import androidx.media3.common.S_2
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.player.track.texttrack.id3.isYospaceId3Id
import p3.q_2
import p3.r_2
import p3.s_2
import java.lang.reflect.Type

class ID3FrameDeserializer : r_2<ID3Frame> {
    override fun deserialize(json: s_2, typeOfT: Type, context: q_2): ID3Frame {
        val id3FrameId = json.f().l("id").g()
        // Both the three-letter ID3v2.2 ids and the four-letter ids map to the same frame class.
        return when (id3FrameId) {
            "COM", "COMM" -> (context as S_2).I(json, ID3Frame.Comments::class.java)
            "GEO","GEOB" -> (context as S_2).I(json, ID3Frame.GeneralEncapsulatedObject::class.java)
            "PIC","APIC" -> (context as S_2).I(json, ID3Frame.AttachedPicture::class.java)
            "CHAP" -> (context as S_2).I(json, ID3Frame.Chapter::class.java)
            "CTOC" -> (context as S_2).I(json, ID3Frame.ChapterToc::class.java)
            "PRIV" -> (context as S_2).I(json, ID3Frame.Private::class.java)
            else -> if (id3FrameId!!.startsWith("T")) {
                (context as S_2).I(json, ID3Frame.Text::class.java)
            } else if (id3FrameId.startsWith("W")) {
                (context as S_2).I(json, ID3Frame.Url::class.java)
            } else if (id3FrameId.isYospaceId3Id()) {
                (context as S_2).I(json, ID3Frame.Yospace::class.java)
            } else {
                (context as S_2).I(json, ID3Frame.Unknown::class.java)
            }
        }
    }
}
