/*
 * A metadata entry recording the URI and kind a text track came from. It adds nothing to
 * MediaMetadata, wraps no other metadata format, and travels through a Parcel field by field.
 */
package com.valsafen.android.internal.track

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.media3.common.MediaMetadata.Builder
import androidx.media3.common.Metadata.Entry
import androidx.media3.common.Format

import com.valsafen.android.api.player.track.texttrack.TextTrackKind

/**
 * Because this is a data class, two entries with the same source and kind compare equal.
 */
internal data class TextTrackMetadataEntry (
    val source: Uri?,
    val kind: TextTrackKind?,
) : Entry, Parcelable {

    override fun getWrappedMetadataBytes(): ByteArray? {
        return null
    }

    override fun getWrappedMetadataFormat(): Format? {
        return null
    }

    override fun populateMediaMetadata(builder: Builder) {
    }

    /**
     * The layout is the source, then 0 for no kind, or 1 followed by the kind's enum name.
     * createFromParcel reads the fields in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(source, flags)
        if (kind == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(kind.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextTrackMetadataEntry> {
        /**
         * Reads the fields in the order they were written; a nonzero marker means a kind name
         * follows, and valueOf throws if that name is unknown.
         */
        override fun createFromParcel(parcel: Parcel) =
            TextTrackMetadataEntry(
                parcel.readParcelable(TextTrackMetadataEntry::class.java.classLoader),
                parcel.readInt().let { if (it == 0) null else TextTrackKind.valueOf(parcel.readString()!!) }
            )

        override fun newArray(size: Int): Array<TextTrackMetadataEntry?> =
            arrayOfNulls(size)
    }

}
