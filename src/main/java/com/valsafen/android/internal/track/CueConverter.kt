package com.valsafen.android.internal.track

import androidx.media3.common.text.Cue

internal object CueConverter {

    fun toTheo(cue: Cue): Cue {
        // Bitmap cues are rebuilt with their size reset to the unset value
        var cueToUse = cue
        // Cues without a bitmap are returned unchanged, as the same instance.
        if (cueToUse.bitmap != null) {
            cueToUse = cueToUse.buildUpon().setSize(Cue.DIMEN_UNSET).build()
        }
        return cueToUse
    }

}
