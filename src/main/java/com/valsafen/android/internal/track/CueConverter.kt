package com.valsafen.android.internal.track

internal object CueConverter {

    fun toTheo(cue: b0.b_2): b0.b_2 {
        // Cues with `d` set are rebuilt with `m` reset to the unset value
        var cueToUse = cue
        // Cues without `d` are returned unchanged, as the same instance.
        if (cueToUse.d != null) {
            val builder = cueToUse.a()
            builder.m = -Float.MAX_VALUE
            cueToUse = builder.a()
        }
        return cueToUse
    }

}
