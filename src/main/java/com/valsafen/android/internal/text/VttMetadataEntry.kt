package com.valsafen.android.internal.text

import androidx.media3.common.Metadata

/**
 * The timecode carried by one sample of an "application/timecode" track.
 */
internal class VttMetadataEntry(val timeCode: EmsgBox) : Metadata.Entry
