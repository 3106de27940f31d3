package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.extractor.text.CuesWithTiming

/**
 * The cues of one text sample, with the format of the track they belong to.
 */
internal class SubtitleCueEntry(val format: Format, val cue: CuesWithTiming) : Metadata.Entry
